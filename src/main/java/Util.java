import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class Util {
    static String platformId = System.getProperty("microedition.platform");
    static long currentTime() { return System.currentTimeMillis(); }
    static void sleep(int ms) { }
    static void drawBox(Graphics g, int x, int y, int w, int h, int c1, int c2, int a, int b, int c) { }
    static void drawHatch(Graphics g, int x, int y, int w, int h) { }
    static void drawMarker(Graphics g, int x, int y, int w, int h) { }
    static String fitText(String s, int w, BitmapFont f, int e) { return s; }
    static String fitText(String s, int w, Font f, int e) { return s; }
    static String escape(long n) { return ""; }
    static long currentTimestamp() { return 0; }
    static String formatTimestamp(long t) { return ""; }
    static void transform(byte[] src, int off, int len, byte[] dst, int dstOff, boolean encrypt) { }
}
