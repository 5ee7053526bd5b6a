import javax.microedition.lcdui.Graphics;

/**
 * A text input field of a page (ops 4, 5, 6, 74) or of the home page (the
 * address box, type 0, and the search box, type 6). It is edited in a TextBox
 * (TextEditor); the value goes to the server as <SE len text>.
 */
final class AuthState extends Widget {
    // the field being edited
    static AuthState current = null;
    byte[] textBytes;
    boolean multiline, readOnly, compact;
    int maxLength;
    // 4 text, 5 password, 6 search box, 0 address box
    int inputType;
    private BitmapFont font;

    AuthState(int x, int y, int w, int h, int inputType, byte[] text, Container owner, int maxLength) {
        font = PageLoader.currentSet;
        setBounds(x, y, w, h > 0 ? h : font.getHeight() + 6);
        this.inputType = inputType;
        this.textBytes = text;
        this.owner = owner;
        this.maxLength = maxLength;
        linkType = 1;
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
        g.setColor(compact ? 0x808080 : 0x3c74);
        g.drawRect(x, y, w - 1, h - 1);
        g.clipRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(0);
        byte[] shown = textBytes;
        if (inputType == 5) {
            StringBuffer stars = new StringBuffer();
            for (int i = BitmapFont.fromUtf8Bytes(textBytes).length(); i > 0; i--) {
                stars.append('*');
            }
            shown = BitmapFont.toUtf8Bytes(stars.toString());
        }
        font.drawBytes(g, shown, x + 2, y + ((h - font.getHeight()) >> 1) + font.getAscent());
        g.setClip(cx, cy, cw, ch);
        g.setColor(color);
    }

    final boolean hitTest(int x, int y) {
        if (!contains(x, y)) {
            return false;
        }
        if (inputType == 0) {
            THJava.instance.onCommand(3);
        } else if (inputType == 6) {
            THJava.instance.onCommand(157);
        } else {
            current = this;
            new TextEditor(this).start();
        }
        return true;
    }

    // Sends the edited value; with more, the form holding the field is submitted.
    void submit(String text, boolean more) {
        String markup = toMarkup() + "<SE " + text.length() + " " + text + ">\r\n";
        if (more) {
            HttpSession.busy = true;
            THJava.sendMessage(markup + "<SM>\r\n");
        } else {
            THJava.sendDefault(markup);
        }
    }

    // The caret at the end of the text while the field is being edited in place.
    void drawOverlay(Graphics g) {
        ReaderCanvas canvas = THJava.instance.getCanvas();
        int x = left - owner.getScrollX() - canvas.viewX + 2 + Math.max(0, font.measureBytes(textBytes));
        int y = top - owner.getScrollY() - canvas.viewY + 2;
        g.setColor(0);
        g.drawLine(x, y, x, y + height() - 5);
    }
}
