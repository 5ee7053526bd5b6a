final class ScreenCell {
    public short left;
    public short top;
    public short right;
    public short bottom;
    public short flags;
    public int color;
    public int index;
    public int count;
    public int[] pixels;
}
