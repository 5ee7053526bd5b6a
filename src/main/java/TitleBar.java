import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The bar above the page with the address being loaded or the page's title.
 * It scrolls away with the top of the page.
 */
final class TitleBar extends Widget {
    static int headerHeight = 0;
    Image cachedImage = null;
    // the address being loaded; empty when the bar shows the page's title
    private String text = "";
    private String drawn = null;
    private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    TitleBar(int width) {
        headerHeight = font.getHeight() + 4;
        setBounds(0, 0, width, headerHeight);
    }

    void setText(String s) {
        text = s == null ? "" : s;
        cachedImage = null;
    }

    void paint(Graphics g) {
        Page page = PageLoader.currentPage;
        String shown = text.length() > 0 || page == null || page.type == 1 ? text
                : page.title != null ? page.title : page.pageUrl != null ? page.pageUrl : "";
        Image image = cachedImage;
        if (image == null || !shown.equals(drawn)) {
            drawn = shown;
            image = Image.createImage(width(), headerHeight);
            Graphics ig = image.getGraphics();
            Util.drawBox(ig, 0, 0, width(), headerHeight, 0x148fc2, 0xd6e4f2, 0, 0, 0);
            int x = 2;
            Image logo = THJava.instance.getCanvas().mastheadImage;
            if (logo != null) {
                ig.drawImage(logo, x, headerHeight >> 1, Graphics.LEFT | Graphics.VCENTER);
                x += logo.getWidth() + 3;
            }
            ig.setFont(font);
            ig.setColor(0);
            ig.drawString(Util.fitText(shown, width() - x - 2, font, -1), x, 2, Graphics.LEFT | Graphics.TOP);
            cachedImage = image;
        }
        g.drawImage(image, 0, ReaderCanvas.bottomMargin - headerHeight, Graphics.LEFT | Graphics.TOP);
    }
}
