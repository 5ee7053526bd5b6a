import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Frame extends Widget {
    boolean hasBorder, showIcon, scaled, tiled;
    Frame(int x, int y, long imageId, Container owner) { }
    static Image loadImage(String name) { return null; }
    static void drawBox(Graphics g, int x, int y, int w, int h) { }
}
