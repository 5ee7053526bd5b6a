import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TitleBar extends Widget {
    static int headerHeight = 0;
    Image cachedImage = null;
    TitleBar(int width) { }
    void setText(String s) { }
    void paint(Graphics g) { }
}
