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
                return HttpSession.instance == null && !THJava.loader.active;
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

    /** Types the URL into the Go-to-URL box (as THJava.showEditor(0) opens it), chooses OK, waits for the reply. */
    static void goTo(String url, Ops reply) {
        gateway.reply(reply.bytes());
        TextEditor.mode = 1;
        TextEditor box = new TextEditor((byte) 0);
        box.state = 4;
        box.run();
        box.input.setString(url);
        box.commandAction(THJava.cmdPrimary, box.input);
        settle();
    }

    /** The body of the last request, or "" before any. */
    static String lastRequest() {
        java.util.List<String> all = gateway.requests();
        return all.isEmpty() ? "" : all.get(all.size() - 1);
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
        box(blob, ascent, advance, w);
        return record(blob.toByteArray());
    }

    /** A glyph: its offsets and sizes, then a solid box w wide and ascent high. */
    static void box(ByteArrayOutputStream blob, int ascent, int advance, int w) {
        blob.write(ascent);
        blob.write(0);
        blob.write(advance);
        blob.write(w);
        blob.write(ascent);
        for (int i = (w * ascent + 1) / 2; i > 0; i--) {
            blob.write(0xff);
        }
    }

    /** The font record around a blob: no headers, then the blob's 2-byte length and the blob. */
    static byte[] record(byte[] b) {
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

        /** Appends another stream. */
        Ops add(Ops more) {
            byte[] b = more.bytes();
            out.write(b, 0, b.length);
            return this;
        }
    }

    // ---- UI helpers: soft-key menus, lists, native screens, platform requests ----

    /** A private field's value (e.g. a ListMenu's "items", a MenuForm's "rows"). */
    static Object get(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** The labels of a soft-key menu's rows. */
    static java.util.List<String> labels(MenuForm menu) {
        java.util.List<String> labels = new java.util.ArrayList<String>();
        for (Object row : (java.util.Vector<?>) get(menu, "slots")) { // the rows as added (the paint lays them out)
            if (row != null) {
                labels.add((String) get(row, "label"));
            }
        }
        return labels;
    }

    /** Chooses rows of the open soft-key menu with the keys: DOWN to each label, then FIRE (a submenu opens). */
    static void choose(String... path) {
        for (String label : path) {
            MenuForm menu = SoftKeys.menu;
            while (menu.nextForm != null) {
                menu = menu.nextForm;
            }
            for (int i = 0; !label.equals(labels(menu).get((Integer) get(menu, "selected"))); i++) {
                if (i > 30) {
                    throw new AssertionError(label + " not in " + labels(menu));
                }
                key(-2);
            }
            key(-5);
        }
    }

    /** Closes what a previous test left open: a native screen, dialogs, a menu or a list. */
    static void closeAll() {
        ReaderCanvas.showScreen(canvas);
        Dialog.clear();
        THJava.instance.onCommand(2);
        settle();
    }

    /** The open dialog's text and, once it is painted, the labels of its soft keys. */
    static java.util.List<String> dialog() {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return SoftKeys.instance.leftLabel == Dialog.current.okLabel;
            }
        });
        return java.util.Arrays.asList((String) get(Dialog.current, "text"), SoftKeys.instance.leftLabel,
                SoftKeys.instance.rightLabel);
    }

    /** The items of the open list (a ListMenu overlay). */
    static java.util.List<String> items() {
        return java.util.Arrays.asList((String[]) get(ReaderCanvas.overlay, "items"));
    }

    /** Chooses an item of the open list with the keys: DOWN to it, then the left soft key. */
    static void pick(String item) {
        for (int i = 0; !item.equals(items().get((Integer) get(ReaderCanvas.overlay, "selectedIndex"))); i++) {
            if (i > 30) {
                throw new AssertionError(item + " not in " + items());
            }
            key(-2);
        }
        key(-6);
    }

    /**
     * Moves the cursor with the arrow keys until the widget has the focus: sideways while it is beside the widget or
     * on the widget's row (on a tab, sideways turns the tab), else up or down.
     */
    static void focus(Widget w) {
        for (int i = 0; ReaderCanvas.focusWidget != w; i++) {
            if (i > 40) {
                throw new AssertionError("cannot reach " + w + " at " + w.left + "," + w.top + " from " + canvas.cursorX
                        + "," + canvas.cursorY + " on " + ReaderCanvas.focusWidget);
            }
            int x = canvas.cursorX + canvas.viewX + w.owner.getScrollX();
            int dx = (w.left + w.right) / 2 - x;
            int dy = (w.top + w.bottom) / 2 - w.owner.getScrollY() - canvas.cursorY - canvas.viewY;
            key(x >= w.left && x <= w.right && Math.abs(dy) > 9 ? (dy < 0 ? -1 : -2) : dx < 0 ? -3 : -4);
        }
        sleep(100); // the next paint makes a home-page row MenuItem.current
    }

    /** The native screen shown (a Form or TextBox), or the canvas. */
    static javax.microedition.lcdui.Displayable screen() {
        return javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the screen shown is of this class (a Form, a TextBox or ReaderCanvas) and returns it. */
    static <T> T screen(final Class<T> type) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(screen());
            }
        });
        return type.cast(screen());
    }

    /** Waits for a screen of this class, then gives the command with this label to its listener. */
    static void command(Class<?> type, String label) throws Exception {
        javax.microedition.lcdui.Displayable d = (javax.microedition.lcdui.Displayable) screen(type);
        java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        java.lang.reflect.Method listener = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (java.util.Vector<?>) commands.invoke(d)) {
            if (((javax.microedition.lcdui.Command) c).getLabel().equals(label)) {
                ((javax.microedition.lcdui.CommandListener) listener.invoke(d))
                        .commandAction((javax.microedition.lcdui.Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /**
     * From now on records the MIDlet's platformRequest URLs and notifyDestroyed calls ("destroyed") instead of
     * doing them; notifyDestroyed then throws, so the MIDlet's context (its Display) stays for the test.
     */
    static java.util.List<String> recordPlatform() {
        final org.microemu.MicroEmulator real = org.microemu.MIDletBridge.getMicroEmulator();
        final java.util.List<String> calls = new java.util.Vector<String>();
        org.microemu.MIDletBridge.setMicroEmulator(new org.microemu.MicroEmulator() {
            public org.microemu.RecordStoreManager getRecordStoreManager() {
                return real.getRecordStoreManager();
            }

            public org.microemu.app.launcher.Launcher getLauncher() {
                return real.getLauncher();
            }

            public String getAppProperty(String key) {
                return real.getAppProperty(key);
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return real.getResourceAsStream(name);
            }

            public void notifyDestroyed(org.microemu.MIDletContext context) {
                calls.add("destroyed");
                throw new IllegalStateException("destroyed");
            }

            public void destroyMIDletContext(org.microemu.MIDletContext context) {
            }

            public int checkPermission(String permission) {
                return real.checkPermission(permission);
            }

            public boolean platformRequest(String url) {
                calls.add(url);
                return false;
            }
        });
        return calls;
    }
}
