import javax.microedition.lcdui.Graphics;

final class Progress {
    static boolean running = false;
    static int offset = 0;
    int count, counter, lastCount, level, progressValue, statusCode, width;
    void advance(int value) { }
    void pause(int level) { }
    void paint(Graphics g) { }
}
