import javax.microedition.lcdui.Graphics;

// Load progress (THJava.progressMonitor).  While a page loads (running) a
// progress bar with a moving throbber is drawn at the top of the screen,
// in place of the title bar.
final class Progress {
    // a page load is in progress
    static boolean running = false;
    // throbber position; 0 when the title bar is rebuilt
    static int offset = 0;
    // count: load percentage; counter: base the caller adds to its steps;
    // lastCount: the percentage painted last; level: back-off level of the
    // throbber thread; progressValue: percentage already used by an upload
    // (the response then fills the rest); statusCode: set by HttpSession
    // (21) when a transfer starts, not shown; width: canvas width.
    int count, counter, lastCount, level, progressValue, statusCode, width;

    Progress() {
        width = THJava.instance.getCanvas().getWidth();
    }

    // value: percentage of the load after the upload share (progressValue).
    void advance(int value) {
        count = Math.max(0, Math.min(100, progressValue + value));
    }

    // One step of the throbber thread: moves the throbber and waits a
    // little, longer as the back-off level grows.
    void pause(int level) {
        offset += 6;
        Util.sleep(level << 3);
    }

    void paint(Graphics g) {
        if (!running) {
            progressValue = 0;
            return;
        }
        int h = Math.max(TitleBar.headerHeight, 8);
        Util.drawBox(g, 0, 0, width, h, 0x148fc2, 0xd6e4f2, 0, 0, 0);
        int bw = width - 8;
        int bh = 4;
        int by = h - bh >> 1;
        if (bw <= 0) {
            return;
        }
        g.setColor(0xffffff);
        g.fillRect(4, by, bw, bh);
        g.setColor(0x0f49d4);
        g.fillRect(4, by, bw * count / 100, bh);
        int seg = Math.max(bw / 6, 4);
        int sx = offset % (bw + seg) - seg;
        int x0 = Math.max(sx, 0);
        int x1 = Math.min(sx + seg, bw);
        if (x1 > x0) {
            g.setColor(0xf0b62b);
            g.fillRect(4 + x0, by, x1 - x0, bh);
        }
        lastCount = count;
    }
}
