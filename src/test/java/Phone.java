import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

/**
 * Starts THJava in the test JVM as MicroEmulator would, against a TestGateway, and builds the server's byte
 * streams for the tests: varints, strings, pages, and a plain bitmap font whose glyphs are solid boxes.
 */
public final class Phone {
    static TestGateway gateway;
    static THJava midlet;
    static ReaderCanvas canvas;
    // the font sizes of size level 1
    static final int[] SIZES = {8, 9, 10};

    private Phone() {
    }

    /**
     * A clean phone: the handshake brings a session id and the fonts, the home page shows, and the licence prompt
     * the gateway sends for the held-back first request is accepted with the left soft key.
     */
    static THJava start() throws Exception {
        MidpTestSupport.init();
        MidpTestSupport.wipeRecordStores();
        MidpTestSupport.setAppProperty("MIDlet-Version", "2.0.0");
        gateway = new TestGateway();
        Ops handshake = new Ops().op(0).s("S1");
        for (int i = 0; i < SIZES.length; i++) {
            handshake.op(2).v(1).v(0).v(SIZES[i]).s(fontRecord(SIZES[i]));
        }
        gateway.reply(handshake.op(90).op(81).v(1).bytes());
        gateway.reply(new Ops().op(75).s("Licence text").bytes());
        midlet = MidpTestSupport.newMidlet(THJava.class);
        canvas = midlet.getCanvas();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Dialog.current != null && ReaderCanvas.overlay == Dialog.current && THJava.offlineMode;
            }
        });
        sleep(200);
        key(-6);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return (SettingsStore.statusFlags & 1) == 1 && HttpSession.instance == null;
            }
        });
        return midlet;
    }

    /** Presses and releases a key on the browser's canvas (-6/-7 soft keys, -5 FIRE, -1..-4 arrows). */
    static void key(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 600; i++) {
                if (condition.call()) {
                    return;
                }
                sleep(50);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
    }

    /** Waits until no request is running and the page is drawn. */
    static void settle() {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return HttpSession.instance == null && !THJava.session.active;
            }
        });
        sleep(100);
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** A page: op 1, the root screen, history position, URL and title, a white background, black, small font. */
    static Ops page(int index, String url, String title) {
        int w = canvas.getPageBuffer().getWidth() * 2;
        return new Ops().op(1).v(0).v(1000).v(0).op(28).v(0).v(0).v(0).v(w).v(800).v(w).v(800).v(0)
                .op(38).v(index).v(index).op(3).s(url).s(title).v(0).v(0)
                .op(18).v(0).v(0xffffff).op(18).v(0).op(20).v(0).v(0).v(w).v(800)
                .op(18).v(1).v(0).op(19).v(SIZES[0] * 2).v(0);
    }

    /** Font record as op 2 stores it: no headers, then the blob (4-bit grey glyphs: the test device has alpha). */
    static byte[] fontRecord(int size) {
        int ascent = size - 2;
        int advance = size / 2 + 1;
        int w = advance - 1;
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        blob.write(size);
        for (int i = 1; i < 8; i++) {
            blob.write(0);
        }
        blob.write(ascent);
        blob.write(-2);
        for (int i = 10; i < 14; i++) {
            blob.write(0);
        }
        for (int i = 0; i < 256; i++) {
            blob.write(526 >> 8);
            blob.write(526 & 0xff);
        }
        blob.write(ascent);
        blob.write(0);
        blob.write(advance);
        blob.write(w);
        blob.write(ascent);
        for (int i = (w * ascent + 1) / 2; i > 0; i--) {
            blob.write(0xff);
        }
        byte[] b = blob.toByteArray();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(0);
        record.write(0);
        record.write(b.length >> 8);
        record.write(b.length & 0xff);
        record.write(b, 0, b.length);
        return record.toByteArray();
    }

    /** The server's encodings: opcodes, varints (7 bits a byte, the last byte marked), strings. */
    static final class Ops {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Ops op(int code) {
            out.write(code);
            return this;
        }

        Ops v(long value) {
            int n = 1;
            while (value >> (7 * n) != 0) {
                n++;
            }
            for (int i = n - 1; i >= 0; i--) {
                out.write((int) (value >> (7 * i)) & 0x7f | (i == 0 ? 0x80 : 0));
            }
            return this;
        }

        Ops s(byte[] data) {
            v(data.length);
            out.write(data, 0, data.length);
            return this;
        }

        Ops s(String text) {
            try {
                return s(text.getBytes("UTF-8"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
