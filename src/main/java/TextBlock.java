import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A paragraph of page text: UTF-8 lines separated by '\n', drawn in the
 * current font. An interactive block is selected like a link.
 */
final class TextBlock extends Widget {
    private byte[][] lines;
    private boolean underline;
    private boolean interactive;

    TextBlock(int x, int y, byte[] data, boolean underline, Container owner, boolean interactive) {
        this.owner = owner;
        this.underline = underline;
        this.interactive = interactive;
        Vector parts = new Vector();
        int start = 0;
        for (int i = 0; i <= data.length; i++) {
            if (i == data.length || data[i] == '\n') {
                byte[] line = new byte[i - start];
                System.arraycopy(data, start, line, 0, line.length);
                parts.addElement(line);
                start = i + 1;
            }
        }
        lines = new byte[parts.size()][];
        parts.copyInto(lines);
        BitmapFont font = PageLoader.currentSet;
        int w = 0;
        for (int i = 0; i < lines.length; i++) {
            w = Math.max(w, font.measureBytes(lines[i]));
        }
        setBounds(x, y, w, lines.length * font.getHeight());
        if (interactive) {
            linkType = 1;
        }
    }

    final void update() {
        Graphics g = PageLoader.graphics;
        BitmapFont font = PageLoader.currentSet;
        font.setStyle(underline ? 4 : 0);
        int x = left - owner.getScrollX();
        int y = top - owner.getScrollY() + font.getAscent();
        for (int i = 0; i < lines.length; i++) {
            font.drawBytes(g, lines[i], x, y + i * font.getHeight());
        }
        font.setStyle(0);
    }

    final boolean hitTest(int x, int y) {
        if (!interactive || !contains(x, y)) {
            return false;
        }
        if (!HttpSession.busy) {
            HttpSession.busy = true;
            THJava.sendMessage(toMarkup());
        }
        return true;
    }
}
