import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// Static helpers: clock and sleep, the platform string, box drawing for the
// soft keys, title bars and the search button, text fitting, byte-count and
// time-stamp formatting, and the payload cipher of "server encryption" mode.
final class Util {
    static String platformId = System.getProperty("microedition.platform");

    // radius (in rows) of a rounded corner in drawBox
    private static final int CORNER = 3;

    static long currentTime() {
        return System.currentTimeMillis();
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // Fills a box with a vertical gradient from c1 (top row) to c2 (bottom
    // row).  roundLeft != 0 rounds the top-left corner, roundRight != 0 the top-right one (the
    // left soft key rounds its inner right corner, the right soft key its
    // inner left one); horizontal != 0 draws the gradient left to right instead.
    static void drawBox(Graphics g, int x, int y, int w, int h, int c1, int c2, int roundLeft, int roundRight, int horizontal) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int steps = horizontal != 0 ? w : h;
        for (int i = 0; i < h; i++) {
            int inset = i < CORNER ? CORNER - 1 - i : 0;
            int x0 = x + (roundLeft != 0 ? inset : 0);
            int x1 = x + w - 1 - (roundRight != 0 ? inset : 0);
            if (horizontal != 0) {
                for (int j = x0; j <= x1; j++) {
                    g.setColor(blend(c1, c2, j - x, steps));
                    g.drawLine(j, y + i, j, y + i);
                }
            } else {
                g.setColor(blend(c1, c2, i, steps));
                g.drawLine(x0, y + i, x1, y + i);
            }
        }
    }

    private static int blend(int c1, int c2, int i, int n) {
        if (c1 == c2 || n <= 1) {
            return c1;
        }
        int r = (c1 >> 16 & 0xff) + ((c2 >> 16 & 0xff) - (c1 >> 16 & 0xff)) * i / (n - 1);
        int gr = (c1 >> 8 & 0xff) + ((c2 >> 8 & 0xff) - (c1 >> 8 & 0xff)) * i / (n - 1);
        int bl = (c1 & 0xff) + ((c2 & 0xff) - (c1 & 0xff)) * i / (n - 1);
        return r << 16 | gr << 8 | bl;
    }

    // Light diagonal hatching over an area (the search button when there is
    // more than one search engine to choose from).
    static void drawHatch(Graphics g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int color = g.getColor();
        g.clipRect(x, y, w, h);
        g.setColor(0xc0c0c0);
        for (int i = -h; i < w; i += 4) {
            g.drawLine(x + i, y + h - 1, x + i + h - 1, y);
        }
        g.setColor(color);
        g.setClip(cx, cy, cw, ch);
    }

    // A small down-pointing arrow at the right end of the area (the search
    // button opens a drop-down list of engines).
    static void drawMarker(Graphics g, int x, int y, int w, int h) {
        int size = 3;
        int cx = x + w - 2 * size - 3;
        int cy = y + (h - size >> 1);
        int color = g.getColor();
        g.setColor(0x000000);
        for (int i = 0; i < size; i++) {
            g.drawLine(cx + i, cy + i, cx + 2 * (size - 1) - i, cy + i);
        }
        g.setColor(color);
    }

    // Cuts s so that it fits in width pixels, ending it with "..." when cut.
    // ellipsisWidth < 0 means: measure "..." with the font.
    static String fitText(String s, int width, BitmapFont f, int ellipsisWidth) {
        return fit(s, width, f, null, ellipsisWidth);
    }

    // Same for a system font; null means the default font.
    static String fitText(String s, int width, Font f, int ellipsisWidth) {
        return fit(s, width, null, f != null ? f : Font.getDefaultFont(), ellipsisWidth);
    }

    private static String fit(String s, int width, BitmapFont bf, Font f, int ellipsisWidth) {
        if (s == null || bf == null && f == null || (bf != null ? bf.getStringWidth(s) : f.stringWidth(s)) <= width) {
            return s;
        }
        if (ellipsisWidth < 0) {
            ellipsisWidth = bf != null ? bf.getStringWidth("...") : f.stringWidth("...");
        }
        int room = width - ellipsisWidth;
        int used = 0;
        int n = 0;
        while (n < s.length()) {
            used += bf != null ? bf.getCharAdvance(s.charAt(n)) : f.charWidth(s.charAt(n));
            if (used > room) {
                break;
            }
            n++;
        }
        return s.substring(0, n) + "...";
    }

    // Record 1 of a RecordStore, or null.
    static byte[] loadRecord(String store) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, false);
            return rs.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    // Replaces a RecordStore by one holding data as record 1; no data, no store.
    static void saveRecord(String store, byte[] data) {
        try {
            RecordStore.deleteRecordStore(store);
        } catch (Exception e) {
        }
        RecordStore rs = null;
        try {
            if (data != null && data.length > 0) {
                rs = RecordStore.openRecordStore(store, true);
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // Formats a byte count for the page-info dialog: "512 B", "1.2 KB", "3.4 MB".
    static String formatSize(long n) {
        if (n < 1024L) {
            return n + " B";
        }
        String unit = " KB";
        long tenths = n * 10L / 1024L;
        if (n >= 1048576L) {
            unit = " MB";
            tenths = n * 10L / 1048576L;
        }
        return tenths / 10L + "." + tenths % 10L + unit;
    }

    // Time stamps sent to the server (<LT ts>, <LR (ts)title ...>) are
    // seconds since 1970-01-01 UTC.
    static long currentTimestamp() {
        return System.currentTimeMillis() / 1000L;
    }

    // t is a time in milliseconds (MenuEntry.timestamp); gives it in seconds.
    static String formatTimestamp(long t) {
        return String.valueOf(t / 1000L);
    }

    // Payload cipher of "server encryption" mode: XTEA, 32 rounds, applied to
    // each whole 8-byte block (big-endian words) on its own; a trailing part
    // shorter than 8 bytes is copied unchanged.  encrypt false decrypts.
    // Key: the 16 bytes made by repeating the UTF-8 bytes of the session id
    // (THJava.instance.sessionId) from its start; all zero while there is none.
    static void transform(byte[] src, int off, int len, byte[] dst, int dstOff, boolean encrypt) {
        int[] k = new int[4];
        String id = THJava.instance != null ? THJava.instance.sessionId : null;
        byte[] idBytes = id != null ? BitmapFont.toUtf8Bytes(id) : null;
        if (idBytes != null && idBytes.length > 0) {
            for (int i = 0; i < 16; i++) {
                k[i >> 2] = k[i >> 2] << 8 | idBytes[i % idBytes.length] & 0xff;
            }
        }
        int delta = 0x9E3779B9;
        int blocks = len >> 3;
        for (int b = 0; b < blocks; b++) {
            int p = off + (b << 3);
            int v0 = readInt(src, p);
            int v1 = readInt(src, p + 4);
            if (encrypt) {
                int sum = 0;
                for (int r = 0; r < 32; r++) {
                    v0 += ((v1 << 4 ^ v1 >>> 5) + v1) ^ (sum + k[sum & 3]);
                    sum += delta;
                    v1 += ((v0 << 4 ^ v0 >>> 5) + v0) ^ (sum + k[sum >>> 11 & 3]);
                }
            } else {
                int sum = delta * 32;
                for (int r = 0; r < 32; r++) {
                    v1 -= ((v0 << 4 ^ v0 >>> 5) + v0) ^ (sum + k[sum >>> 11 & 3]);
                    sum -= delta;
                    v0 -= ((v1 << 4 ^ v1 >>> 5) + v1) ^ (sum + k[sum & 3]);
                }
            }
            int q = dstOff + (b << 3);
            writeInt(dst, q, v0);
            writeInt(dst, q + 4, v1);
        }
        int done = blocks << 3;
        if (done < len) {
            System.arraycopy(src, off + done, dst, dstOff + done, len - done);
        }
    }

    // The big-endian int at b[p..p+3].
    static int readInt(byte[] b, int p) {
        return (b[p] & 0xff) << 24 | (b[p + 1] & 0xff) << 16 | (b[p + 2] & 0xff) << 8 | b[p + 3] & 0xff;
    }

    private static void writeInt(byte[] b, int p, int v) {
        b[p] = (byte) (v >> 24);
        b[p + 1] = (byte) (v >> 16);
        b[p + 2] = (byte) (v >> 8);
        b[p + 3] = (byte) v;
    }
}
