/*
 * Draws a labelled button at its bounds, shifted by the owner's scroll offsets, and reacts to taps
 * that land inside it. On a hit it draws itself pressed, forces an immediate repaint, then redraws
 * itself unpressed, all between the owner's beginUpdate and endUpdate calls. It then marks the
 * HTTP session busy and either sends the widget's markup or stores it as a pending command. The
 * label width is measured once and reused to centre the text.
 */
import javax.microedition.lcdui.Graphics;

final class Button extends Widget {
    private boolean pressed = false;
    private byte[] labelBytes;
    private int labelWidth;

    Button(int x, int y, int w, int h, byte[] labelBytes, Container owner) {
        this.labelBytes = labelBytes;
        // Measured once with the current font set; update() centres the label using this cached
        // width.
        labelWidth = PageLoader.currentSet.measureBytes(this.labelBytes);
        setBounds(x, y, w, h);
        this.owner = owner;
        // Type 1 makes update() draw the label in black; any other value draws it grey.
        linkType = 1;
    }

    final void update() {
        Graphics g = PageLoader.graphics;
        BitmapFont font = PageLoader.getTable(0, false);
        int fh = font.getHeight();

        int x = left - (owner != null ? owner.getScrollX() : 0);
        int y = top - (owner != null ? owner.getScrollY() : 0);
        int w = width();
        int h = height();

        // The caller's colour is restored at the end, so later drawing is not affected by the
        // button's colours.
        int saved = g.getColor();

        // Draw the shadow and fill the button
        if (pressed) {
            g.setColor(0xbebcb9);
            ReaderCanvas.fillClipped(x, y, w, h, g);
            g.setColor(0x848381);
            g.drawLine(x + 1, y + 1, x + w - 3, y + 1);
            g.drawLine(x + 1, y + 1, x + 1, y + h - 3);
        } else {
            g.setColor(0xf4f4f0);
            ReaderCanvas.fillClipped(x, y, w, h, g);
            g.setColor(0xd6d0c5);
            g.drawLine(x + 2, y + h - 2, x + w - 2, y + h - 2);
            g.drawLine(x + w - 2, y + 2, x + w - 2, y + h - 2);
        }

        // Draw the border
        g.setColor(0x3c74);
        g.drawRect(x, y, w - 1, h - 1);

        // Draw the text
        int tx = x + 1 + ((w - labelWidth) >> 1),
            ty = y + ((h - fh) >> 1);

        g.setColor((linkType == 1 ? 0 : 0x808080));

        font.drawBytes(g, labelBytes, tx, ty + font.getAscent());

        if (THJava.instance.getCanvas().viewMode != 0 && ReaderCanvas.fastPaint) {
            THJava.instance.getCanvas().drawScaledRegionOwner(this, 0, null);
        }

        g.setColor(saved);
    }

    final boolean hitTest(int x, int y) {
        if (!contains(x, y)) {
            return false;
        }

        // The tap acts only when no request is in flight, unless upgrade flag bit 2 is set, in
        // which case the markup is queued rather than sent.
        if (!HttpSession.busy || (SettingsStore.upgradeFlags & 2) == 2) {
            pressed = true;
            owner.beginUpdate();
            update();
            THJava.repaintNow();
            pressed = false;
            update();
            owner.endUpdate();

            HttpSession.busy = true;
            String markup;

            if (!(markup = toMarkup()).equals("")) {
                if ((SettingsStore.upgradeFlags & 2) == 2) {
                    // deferred start
                    HttpSession.pendingCommand = markup;
                } else {
                    THJava.sendMessage(markup);
                }
            }
        }

        // A tap inside the bounds counts as handled even when the busy check skips the action.
        return true;
    }

}
