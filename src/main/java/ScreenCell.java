/**
 * A plain holder of public short metrics, int offsets and position, a colour and a pixel array.
 */
final class ScreenCell {
    public short bearingY;
    public short bearingX;
    public short advance;
    public short width;
    public short height;
    public int dataOffset;
    public int color;
    public int textPos;
    public int[] pixels;
}
