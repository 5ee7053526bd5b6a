import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture of the page, placed by the server and filled with the image data
 * (ImageHolder) of the same id, which may arrive later in the stream.
 */
final class Frame extends Widget {
    // a linked picture draws a border
    boolean hasBorder;
    // a box of known size is drawn while the picture is missing
    boolean showIcon;
    boolean scaled, tiled;
    private long imageId;

    Frame(int x, int y, long imageId, Container owner) {
        setBounds(x, y, 0, 0);
        this.imageId = imageId;
        this.owner = owner;
    }

    static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    // Marks a link that was just selected.
    static void drawBox(Graphics g, int x, int y, int w, int h) {
        int color = g.getColor();
        g.setColor(0x55CC);
        g.drawRect(x, y, w, h);
        g.setColor(color);
    }

    private Image image() {
        ImageHolder holder = PageLoader.currentPage == null ? null : PageLoader.currentPage.findImage(imageId);
        if (holder == null || holder.data == null) {
            return holder == null ? null : holder.image;
        }
        if (ImageCache.images == null) {
            ImageCache.images = new Hashtable();
        }
        Image img = (Image) ImageCache.images.get(this);
        if (img == null) {
            try {
                img = Image.createImage(holder.data, 0, holder.data.length);
            } catch (Exception e) {
                return null;
            }
            ImageCache.images.put(this, img);
            resourceId = 1;
        }
        return img;
    }

    final void update() {
        Image img = image();
        if (img != null && right < left) {
            setWidth(img.getWidth());
            setHeight(img.getHeight());
        }
        Graphics g = PageLoader.graphics;
        int x = left - owner.getScrollX();
        int y = top - owner.getScrollY();
        int color = g.getColor();
        if (img != null) {
            g.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
        } else if (showIcon) {
            g.setColor(0x808080);
            g.drawRect(x, y, width() - 1, height() - 1);
        }
        if (hasBorder && right >= left) {
            g.setColor(0xCC);
            g.drawRect(x, y, width() - 1, height() - 1);
        }
        g.setColor(color);
    }

    final void tick() {
        Image img = image();
        if (img != null) {
            THJava.instance.getCanvas().drawScaledRegionOwner(this, 3, img);
        }
    }

    final boolean hitTest(int x, int y) {
        if (linkType != 1 || !contains(x, y)) {
            return false;
        }
        if (!HttpSession.busy) {
            HttpSession.busy = true;
            THJava.sendMessage(toMarkup());
        }
        return true;
    }
}
