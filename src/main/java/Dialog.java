import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Modal message / confirmation box painted over the canvas.  Its two soft
// keys carry the commands 9001 (OK) and 9002 (Cancel); THJava.onCommand
// passes them to the overlay (onCommand), which fires okCmd / cancelCmd.
// Open dialogs form a stack through Panel.parent; `current` is the top one.
final class Dialog extends Panel implements Runnable {
    static Dialog current = null;
    static Font bodyFont, titleFont;
    String okLabel, cancelLabel;
    // false: neither key closes the dialog; the commands it fires do
    // (op 36 / low memory: 118 opens a menu over it, 119/120/122 clear it)
    boolean closeOnBack = true;

    private static final int OK = 9001;
    private static final int CANCEL = 9002;
    private static final int MARGIN = 6;

    private String title;
    private String text;
    private int okCmd;
    private int cancelCmd;
    private MenuItem payload;
    private Vector lines = new Vector();
    private int firstLine = 0;
    private int visibleLines = 1;
    private int titleHeight = 0;
    private int lineHeight = 1;

    private Dialog(String title, String text, int okCmd, int cancelCmd, String okLabel, String cancelLabel, MenuItem payload) {
        this.title = title != null ? title : "";
        this.text = text != null ? text : "";
        this.okCmd = okCmd;
        this.cancelCmd = cancelCmd;
        this.okLabel = okLabel;
        this.cancelLabel = cancelLabel;
        this.payload = payload;
    }

    // type 1 = information and 2 = message (one OK key), 3 = confirmation
    // (OK and Cancel).  The commands are THJava.onCommand numbers; 0 = just close.
    static Dialog show(String title, String text, int type, int okCmd, int cancelCmd) {
        return show(title, text, type, okCmd, cancelCmd, null);
    }

    // payload: the list row the command applies to (it becomes MenuItem.current).
    static Dialog show(String title, String text, int type, int okCmd, int cancelCmd, MenuItem payload) {
        return open(new Dialog(title, text, okCmd, cancelCmd, Strings.get(48), type == 3 ? Strings.get(20) : "", payload));
    }

    // Explicit labels; an empty label hides that key.
    static Dialog showOptions(String title, String text, String okLabel, int okCmd, String cancelLabel, int cancelCmd) {
        return open(new Dialog(title, text, okCmd, cancelCmd, okLabel != null ? okLabel : "", cancelLabel != null ? cancelLabel : "", null));
    }

    private static Dialog open(Dialog d) {
        d.onShow();
        current = d;
        d.layout();
        d.applyLabels();
        ReaderCanvas.overlay = d;
        THJava.prepareMenu();
        THJava.instance.getCanvas().repaint();
        return d;
    }

    // Closes every open dialog.
    static void clear() {
        while (current != null) {
            Dialog d = current;
            d.close();
            if (current == d) {
                current = null;
            }
        }
    }

    // Takes the open dialog off the screen before the canvas is resized;
    // run() lays it out for the new size and shows it again.
    static void stopCurrent() {
        if (current != null && ReaderCanvas.overlay == current) {
            ReaderCanvas.overlay = null;
        }
    }

    public void run() {
        if (current != this) {
            return;
        }
        layout();
        if (ReaderCanvas.overlay == null || ReaderCanvas.overlay == this) {
            ReaderCanvas.overlay = null;
            applyLabels();
            ReaderCanvas.overlay = this;
            THJava.prepareMenu();
        }
        THJava.instance.getCanvas().repaint();
    }

    // Shows okLabel / cancelLabel on the soft keys (also when a caller
    // changed them after show()).
    private void applyLabels() {
        Panel saved = ReaderCanvas.overlay;
        ReaderCanvas.overlay = null;
        SoftKeys.instance.setLabel(okLabel != null ? okLabel : "", OK, 0);
        SoftKeys.instance.setLabel(cancelLabel != null ? cancelLabel : "", CANCEL, 1);
        ReaderCanvas.overlay = saved;
    }

    private static Font body() {
        return bodyFont != null ? bodyFont : SoftKeys.plainFont;
    }

    private static Font head() {
        return titleFont != null ? titleFont : SoftKeys.boldFont;
    }

    // Wraps the text to the screen width and places the box above the
    // soft-key bar; a text taller than the room scrolls.
    private void layout() {
        ReaderCanvas canvas = THJava.instance.getCanvas();
        int w = canvas.getScreenWidth() - 2 * MARGIN;
        int limit = SoftKeys.barTop > 0 ? SoftKeys.barTop : canvas.getScreenHeight();
        Font f = body();
        lineHeight = f.getHeight();
        titleHeight = title.length() > 0 ? head().getHeight() + 4 : 0;
        visibleLines = Math.max(1, (limit - 2 * MARGIN - titleHeight - 6) / lineHeight);
        lines = wrap(text, f, w - 8);
        if (lines.size() > visibleLines) {
            lines = wrap(text, f, w - 14);
        }
        firstLine = Math.max(0, Math.min(firstLine, lines.size() - visibleLines));
        int h = titleHeight + Math.min(lines.size(), visibleLines) * lineHeight + 6;
        setBounds(MARGIN, Math.max(0, (limit - h) / 2), w, h);
    }

    private static Vector wrap(String text, Font f, int width) {
        Vector out = new Vector();
        int len = text.length();
        int start = 0;
        while (start <= len) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = len;
            }
            int p = start;
            if (p == end) {
                out.addElement("");
            }
            while (p < end) {
                int q = p;
                int used = 0;
                int space = -1;
                while (q < end) {
                    char c = text.charAt(q);
                    used += f.charWidth(c);
                    if (used > width) {
                        break;
                    }
                    if (c == ' ') {
                        space = q;
                    }
                    q++;
                }
                if (q < end) {
                    if (space > p) {
                        q = space;
                    } else if (q == p) {
                        q = p + 1;
                    }
                }
                out.addElement(strip(text.substring(p, q)));
                p = q;
                while (p < end && text.charAt(p) == ' ') {
                    p++;
                }
            }
            start = end + 1;
        }
        return out;
    }

    private static String strip(String s) {
        return s.length() > 0 && s.charAt(s.length() - 1) == '\r' ? s.substring(0, s.length() - 1) : s;
    }

    void paint(Graphics g) {
        if (ReaderCanvas.overlay == this && SoftKeys.menu == null
                && (SoftKeys.instance.leftLabel != okLabel || SoftKeys.instance.rightLabel != cancelLabel)) {
            applyLabels();
        }
        int x = left;
        int y = top;
        int w = width();
        int h = height();
        g.setColor(0x808080);
        g.fillRect(x + 3, y + 3, w, h);
        if (titleHeight > 0) {
            Util.drawBox(g, x, y, w, titleHeight, 0x148fc2, 0xd6e4f2, 1, 1, 0);
            g.setColor(0xffffff);
            g.setFont(head());
            g.drawString(Util.fitText(title, w - 6, head(), -1), x + 3, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        int by = y + titleHeight;
        int bh = h - titleHeight;
        g.setColor(0xffffff);
        g.fillRect(x, by, w, bh);
        g.setColor(0x148fc2);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0x000000);
        g.setFont(body());
        int ly = by + 3;
        Vector v = lines;
        int n = v.size();
        int first = firstLine;
        for (int i = first; i < n && i < first + visibleLines; i++) {
            g.drawString((String) v.elementAt(i), x + 4, ly, Graphics.TOP | Graphics.LEFT);
            ly += lineHeight;
        }
        if (n > visibleLines) {
            int trackX = x + w - 6;
            int trackH = bh - 6;
            g.setColor(0xd6e4f2);
            g.fillRect(trackX, by + 3, 3, trackH);
            g.setColor(0x148fc2);
            g.fillRect(trackX, by + 3 + trackH * first / n, 3, Math.max(3, trackH * visibleLines / n));
        }
    }

    // Up/down scroll a long text, FIRE is the OK key.
    boolean keyPressed(int key, boolean repeat) {
        int action = mapKey(key);
        if (action == Canvas.UP || action == Canvas.DOWN) {
            if (scrollBy(action == Canvas.UP ? -1 : 1) && !repeat) {
                THJava.instance.getCanvas().startTimer(key);
            }
        } else if (action == Canvas.FIRE && !repeat && okLabel != null && okLabel.length() > 0) {
            THJava.instance.onCommand(OK);
        }
        return true;
    }

    // Soft-key commands (THJava.onCommand hands every command to the overlay).
    void onCommand(int command) {
        if (command == OK && okLabel != null && okLabel.length() > 0) {
            fire(okCmd);
        } else if (command == CANCEL && cancelLabel != null && cancelLabel.length() > 0) {
            fire(cancelCmd);
        }
    }

    private void fire(int command) {
        if (closeOnBack) {
            close();
        }
        if (payload != null) {
            MenuItem.current = payload;
        }
        if (command != 0) {
            THJava.instance.onCommand(command);
        }
    }

    // Dragging over a long text scrolls it.
    boolean pointerPressed(int x, int y) {
        if (lines.size() > visibleLines) {
            if (dragY == 0) {
                dragY = y;
            } else if (Math.abs(dragY - y) >= lineHeight) {
                scrollBy((dragY - y) / lineHeight);
                dragY = y;
            }
        }
        return true;
    }

    // The canvas size changed: lay out again.
    void onResize() {
        layout();
    }

    private boolean scrollBy(int n) {
        int old = firstLine;
        firstLine = Math.max(0, Math.min(firstLine + n, lines.size() - visibleLines));
        if (firstLine != old) {
            THJava.instance.getCanvas().repaint();
            return true;
        }
        return false;
    }
}
