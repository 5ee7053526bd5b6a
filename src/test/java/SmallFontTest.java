import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A phone without alpha blending (platform "j2me", as run.sh's device): size 8 of size level 1 comes from the jar's
 * /res/fonts/FontData.dat, not from a FontData8 record, and a page at that level is drawn with it; when that file is
 * cut short, the other sizes still load.
 */
public class SmallFontTest {
    @BeforeClass
    public static void boot() throws Exception {
        MidpTestSupport.init(); // it sets the default device's properties
        System.setProperty("microedition.platform", "j2me"); // before the client's classes read it
        Phone.start();
    }

    @Test
    public void aPageAtSizeLevelOneIsDrawnWithTheJarsSize8Font() throws Exception {
        Phone.goTo("small", Phone.page(1, "http://small.example/", "Small").op(8).v(20).v(60).v(0).v(0).s("Hello")
                .v(0).op(16));
        assertEquals(0, PageLoader.isCacheEnabled());
        assertEquals(1, FontLoader.legacy);
        assertEquals(1, SettingsStore.sizeLevel);
        // the size-8 table is the resource's (its header is 6 bytes), not the record that op 2 stored
        DataInputStream in = new DataInputStream(SmallFontTest.class.getResourceAsStream("/res/fonts/FontData.dat"));
        in.skipBytes(4);
        byte[] table = new byte[in.readUnsignedShort()];
        in.readFully(table);
        assertEquals(8, FontLoader.sizeCodes[0]);
        assertArrayEquals(table, FontLoader.fontData[0][0]);
        int dark = dark(PageTest.items().get(0));
        assertTrue("glyph pixels drawn: " + dark, dark > 10);
    }

    @Test
    public void whenTheJarsFontIsCutShortTheOtherSizesStillLoad() throws Exception {
        // the font resource cut short: its size-8 table ends early
        byte[] part = new byte[1000];
        new DataInputStream(SmallFontTest.class.getResourceAsStream("/res/fonts/FontData.dat")).readFully(part);
        java.io.File cut = new java.io.File(new java.io.File(SmallFontTest.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()), "FontDataCut.dat");
        java.nio.file.Files.write(cut.toPath(), part);
        java.lang.reflect.Field path = FontLoader.class.getDeclaredField("resourcePath");
        path.setAccessible(true);
        path.set(null, "/FontDataCut.dat");
        try {
            // a new font record makes the client load its fonts again (op 90)
            Phone.goTo("cut", new Phone.Ops().op(2).v(1).v(0).v(9).s(Phone.fontRecord(9)).op(90)
                    .add(Phone.page(1, "http://cut.example/", "Cut").op(8).v(20).v(60).v(0).v(0).s("Hello").v(0).op(16)));
            assertEquals(9, FontLoader.sizeCodes[0]);
            assertTrue(dark(PageTest.items().get(0)) > 10);
        } finally {
            cut.delete();
            path.set(null, "/res/fonts/FontData.dat");
            PageLoader.reloadTables();
        }
    }

    static int dark(Widget text) {
        int dark = 0;
        for (int y = text.top; y < text.bottom; y++) {
            for (int x = text.left; x < text.right; x++) {
                dark += PageTest.pixel(x, y) == 0 ? 1 : 0;
            }
        }
        return dark;
    }
}
