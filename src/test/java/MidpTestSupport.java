import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs MIDP code (Image, Graphics, Font, RecordStore, Display, Canvas) in the test JVM against
 * MicroEmulator 2.0.4, without a window: the same set-up as org.microemu.app.Headless, with the
 * default device (canvas 176x176, full screen 176x220) and RecordStores kept in memory.
 * The MIDlet classes are loaded by the test class loader (no MicroEmulator instrumentation).
 */
public final class MidpTestSupport {

    private static Common emulator;

    private MidpTestSupport() {
    }

    /** Sets up the emulator once per JVM; later calls do nothing. */
    public static synchronized void init() {
        if (emulator != null) {
            return;
        }
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return MidpTestSupport.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context); // also calls MIDletBridge.setMicroEmulator(common)
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        DeviceEntry device = new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false);
        common.initParams(args, device, J2SEDevice.class);
        MIDletBridge.getRecordStoreManager().init(common);
        emulator = common;
    }

    /**
     * Constructs a MIDlet the way MicroEmulator does (inside a fresh MIDlet context) and makes it
     * the current MIDlet, so Display.getDisplay(midlet), getAppProperty and RecordStore work from
     * any thread. startApp() is not called.
     */
    public static <T extends MIDlet> T newMidlet(Class<T> midletClass) {
        init();
        MIDletContext context = new MIDletContext();
        MIDletBridge.setThreadMIDletContext(context);
        try {
            T midlet = midletClass.newInstance();
            MIDletBridge.setCurrentMIDlet(midlet);
            return midlet;
        } catch (InstantiationException e) {
            throw new IllegalStateException("cannot construct " + midletClass.getName(), e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("cannot construct " + midletClass.getName(), e);
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
    }

    /** Deletes every RecordStore (call from @Before or @After). */
    public static void wipeRecordStores() {
        init();
        RecordStoreManager manager = MIDletBridge.getRecordStoreManager();
        manager.deleteStores();
    }

    /** Sets a value that MIDlet.getAppProperty(name) returns (as from the JAD; kept until changed). */
    public static void setAppProperty(String name, String value) {
        try {
            java.lang.reflect.Field jad = Common.class.getDeclaredField("jad");
            jad.setAccessible(true);
            java.util.jar.Attributes attributes = ((java.util.jar.Manifest) jad.get(emulator())).getMainAttributes();
            if (value == null) {
                attributes.remove(new java.util.jar.Attributes.Name(name));
            } else {
                attributes.putValue(name, value);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot set app property " + name, e);
        }
    }

    /** The emulator, for tests that need more (e.g. emulator().getDevice()). */
    public static Common emulator() {
        init();
        return emulator;
    }
}
