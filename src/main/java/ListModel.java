import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A select box: its options, the chosen one and the font it is drawn with.
 * Selecting it opens the options in a ListMenu.
 */
class ListModel extends Widget {
    short selected;
    Vector itemList = new Vector();
    BitmapFont font;
    int rowHeight;
    // changes are sent as <dm,i> instead of <lm,i>
    boolean detailed;

    // The markup that names this box to the server.
    String getName() {
        return toMarkup();
    }

    final void update() {
        Graphics g = PageLoader.graphics;
        int x = left - owner.getScrollX();
        int y = top - owner.getScrollY();
        int w = width();
        int h = height();
        int color = g.getColor();
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.setColor(0xFFFFFF);
        ReaderCanvas.fillClipped(x, y, w, h, g);
        g.setColor(0xD6D0C5);
        ReaderCanvas.fillClipped(x + w - h, y, h, h, g);
        g.setColor(0);
        g.fillTriangle(x + w - h + 3, y + h / 3, x + w - 4, y + h / 3, x + w - (h >> 1), y + h * 2 / 3);
        g.setColor(0x808080);
        g.drawRect(x, y, w - 1, h - 1);
        if (selected >= 0 && selected < itemList.size()) {
            g.clipRect(x + 1, y, w - h - 1, h);
            g.setColor(0);
            font.drawBytes(g, BitmapFont.toUtf8Bytes((String) itemList.elementAt(selected)), x + 2,
                    y + ((h - font.getHeight()) >> 1) + font.getAscent());
        }
        g.setClip(cx, cy, cw, ch);
        g.setColor(color);
    }

    final boolean hitTest(int x, int y) {
        if (!contains(x, y)) {
            return false;
        }
        new ListMenu(this).onEnter();
        return true;
    }
}
