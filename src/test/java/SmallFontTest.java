import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * A phone without alpha blending (platform "j2me", as run.sh's device): size 8 of size level 1 comes from the jar's
 * /res/fonts/FontData.dat, not from a FontData8 record, and a page at that level is drawn with it.
 */
public class SmallFontTest {
    @Test
    public void aPageAtSizeLevelOneIsDrawnWithTheJarsSize8Font() throws Exception {
        MidpTestSupport.init(); // it sets the default device's properties
        System.setProperty("microedition.platform", "j2me"); // before the client's classes read it
        Phone.start();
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
        assertEquals(8, FontLoader.charCodes[0]);
        assertArrayEquals(table, FontLoader.fontData[0][0]);
        Widget text = PageTest.items().get(0);
        int dark = 0;
        for (int y = text.top; y < text.bottom; y++) {
            for (int x = text.left; x < text.right; x++) {
                dark += PageTest.pixel(x, y) == 0 ? 1 : 0;
            }
        }
        assertTrue("glyph pixels drawn: " + dark, dark > 10);
    }
}
