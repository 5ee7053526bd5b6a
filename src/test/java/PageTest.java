import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A page from the server and its elements: open a URL, follow a link, type into a field and submit, choose in a
 * select box. Each test opens its own page through the Go-to-URL box. Coordinates on the wire are doubled; the
 * client adds the title bar (16 px on the test device) to y and takes it off again in <mc>.
 */
public class PageTest {
    // a link "Go" at (10,50), a text field 40x15 at (10,70), a select box 50x15 at (10,100) with 3 options
    static Phone.Ops form(int index, String url) {
        return Phone.page(index, url, "Form").op(10).v(20).v(100).v(0).v(0).s("Go").v(0)
                .op(4).v(20).v(140).v(80).v(30).v(0).v(0).s("abc").v(0)
                .op(24).v(20).v(200).v(100).v(30).v(0).v(1).s("one\0two\0three").op(16);
    }

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        // a phone-sized budget: THJava takes a tenth of the heap the JVM shows at class load, often more than is free
    }

    @Test
    public void openUrlSendsItAndShowsTheReplyPageWithItsWidgets() throws Exception {
        long imageId = (1L << 35) + 5;
        Phone.goTo("shop.example/a", Phone.page(4, "http://shop.example/a", "Shop")
                .op(8).v(20).v(60).v(0).v(0).s("Hello").v(0)
                .op(10).v(20).v(100).v(0).v(0).s("Go").v(0)
                .op(12).v(0).v(0).v(6).v(4).v(imageId).s(png(6, 4, 0xff0000)).op(13).v(imageId).v(200).v(60)
                .op(4).v(20).v(140).v(80).v(30).v(0).v(0).s("abc").v(0)
                .op(23).v(120).v(140).v(60).v(30).v(0).v(0).s("OK").v(0)
                .op(24).v(20).v(200).v(100).v(30).v(0).v(1).s("one\0two").op(16));
        assertTrue(Phone.lastRequest(), Phone.lastRequest().matches("(?s).*<XY,[0-9,]*>\r\n<url,shop.example/a>\r\n.*"));
        Page page = PageLoader.currentPage;
        assertEquals("http://shop.example/a", page.getUrl());
        assertEquals("Shop", page.getTitle());
        assertEquals(4, THJava.currentPage);
        List<Widget> items = items();
        assertEquals("[ActionItem, ActionItem, Frame, AuthState, Button, Picture]", names(items));
        assertEquals(0, items.get(0).linkType);
        assertEquals(1, items.get(1).linkType);
        assertEquals(6, items.get(2).width());
        assertEquals(0xff0000, pixel(items.get(2).left + 1, items.get(2).top + 1));
        assertEquals(0, pixel(items.get(0).left + 1, items.get(0).top + 2));
    }

    @Test
    public void fireOnALinkSendsItsCentreAndShowsTheNextPage() {
        Phone.goTo("x", form(0, "http://x.example/0"));
        Phone.gateway.reply(Phone.page(1, "http://x.example/1", "Next").op(16).bytes());
        // the link's box is x 10..19, y 61..68 in the page buffer
        Phone.canvas.cursorX = 14;
        Phone.canvas.cursorY = 64;
        Phone.key(-5);
        Phone.settle();
        assertTrue(Phone.lastRequest(), Phone.lastRequest().contains("<FB 0 0>\r\n<XY,0,0,0,0,0>\r\n<mc,14,48,0,0,0>\r\n"));
        assertEquals("http://x.example/1", PageLoader.currentPage.getUrl());
        assertEquals(1, THJava.currentPage);
    }

    @Test
    public void aFieldTakesTheTypedTextSendsItWithOkAndSubmitsWithSubmit() throws Exception {
        Phone.goTo("f", form(0, "http://f.example/"));
        AuthState field = (AuthState) items().get(1);
        type(field, "hi there", THJava.cmdPrimary.getLabel());
        String ok = Phone.lastRequest();
        assertTrue(ok, ok.contains("<XY,0,0,0,0,0>\r\n<mc,29,77,0,0,0>\r\n<SE 8 hi there>\r\n"));
        assertFalse(ok, ok.contains("<FB") || ok.contains("<SM>"));
        assertEquals("hi there", new String(field.textBytes, "UTF-8"));
        Phone.gateway.reply(Phone.page(1, "http://f.example/sent", "Sent").op(16).bytes());
        type(field, "more", THJava.cmdSubmit.getLabel());
        assertTrue(Phone.lastRequest(), Phone.lastRequest().contains("<mc,29,77,0,0,0>\r\n<SE 4 more>\r\n<SM>\r\n"));
        assertEquals("http://f.example/sent", PageLoader.currentPage.getUrl());
    }

    @Test
    public void choosingAnOptionOfASelectBoxSendsItsIndex() {
        Phone.goTo("s", form(0, "http://s.example/"));
        Picture box = (Picture) items().get(2);
        Phone.canvas.cursorX = 20;
        Phone.canvas.cursorY = 121;
        Phone.key(-5);
        assertTrue(ReaderCanvas.overlay instanceof ListMenu);
        Phone.key(-2);
        Phone.key(-5);
        Phone.settle();
        assertTrue(Phone.lastRequest(), Phone.lastRequest().contains("<XY,0,0,0,0,0>\r\n<mc,34,107,0,0,0>\r\n<lm,1>\r\n"));
        assertEquals(1, box.selected);
        assertSame(null, ReaderCanvas.overlay);
    }

    @Test
    public void aCharacterAbove7fffIsDrawnFromTheFontsSparseIndex() {
        // a size-8 font whose sparse index holds U+AC00, twice as wide as its other glyphs
        Phone.goTo("k", new Phone.Ops().op(2).v(1).v(0).v(8).s(sparseFont(8, '\uAC00')).op(90)
                .add(Phone.page(0, "http://k.example/", "K").op(8).v(20).v(60).v(0).v(0).s("\uAC00").v(0).op(16)));
        assertEquals(9, items().get(0).width());
    }

    @Test
    public void aFieldWhoseValueHasMoreBytesThanItsMaxLengthOpensItsTextBox() throws Exception {
        Phone.goTo("m", Phone.page(0, "http://m.example/", "M").op(4).v(20).v(140).v(80).v(30).v(0).v(4)
                .s("\u00e4\u00f6\u00fc").v(0).op(16));
        Phone.canvas.cursorX = items().get(0).left + 2;
        Phone.canvas.cursorY = items().get(0).top + 2;
        Phone.key(-5);
        assertEquals("\u00e4\u00f6\u00fc", Phone.screen(TextBox.class).getString());
        Phone.command(TextBox.class, THJava.cmdBack.getLabel());
        Phone.waitFor(() -> Phone.screen() == Phone.canvas);
    }

    @Test
    public void hashWhileTheOverviewRedrawsLeavesScrollingFree() {
        Phone.goTo("h", form(0, "http://h.example/"));
        // commitDrag turns smoothing off while it redraws; the hash reaches applyScroll while a page loads
        Progress.running = true;
        ReaderCanvas.smoothEnabled = false;
        Phone.key(35);
        ReaderCanvas.smoothEnabled = true;
        Progress.running = false;
        assertFalse(Phone.canvas.scrolling);
    }

    @Test
    public void releasingMemoryKeepsThePicturesItNeedNotDrop() {
        Phone.Ops page = Phone.page(0, "http://r.example/", "R");
        for (int i = 1; i <= 3; i++) {
            page.op(12).v(0).v(0).v(6).v(4).v(i).s(new byte[3 << 20]);
        }
        Phone.goTo("r", page.op(16));
        System.gc();
        // memory is short by less than one picture's data
        PageLoader.currentPage.releaseMemory((int) THJava.availableMemory() + (3 << 19));
        assertEquals(2, PageLoader.currentPage.images.size());
    }

    // FIRE on the field opens its TextBox; the text is typed and the command chosen.
    private static void type(AuthState field, String text, String command) throws Exception {
        Phone.canvas.cursorX = field.left + 2;
        Phone.canvas.cursorY = field.top + 2;
        Phone.key(-5);
        Phone.waitFor(() -> Phone.screen() instanceof TextBox);
        ((TextBox) Phone.screen()).setString(text);
        Phone.command(TextBox.class, command);
        Phone.waitFor(() -> Phone.screen() == Phone.canvas);
        Phone.settle();
    }

    // Phone.fontRecord(size) with one sparse-index entry: ch, a box twice as wide as the others
    static byte[] sparseFont(int size, char ch) {
        byte[] r = Phone.fontRecord(size);
        int glyphs = 4 + 14 + 512, w = 2 * (size / 2);
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        blob.write(r, 4, 12);
        blob.write(0);
        blob.write(1); // one sparse entry
        for (int i = 0; i < 256; i++) {
            blob.write(530 >> 8);
            blob.write(530 & 0xff);
        }
        int wide = 530 + r.length - glyphs;
        blob.write(ch >> 8);
        blob.write(ch & 0xff);
        blob.write(wide >> 8);
        blob.write(wide & 0xff);
        blob.write(r, glyphs, r.length - glyphs);
        Phone.box(blob, size - 2, w + 1, w);
        return Phone.record(blob.toByteArray());
    }

    // The page's items other than colours, fonts and shapes.
    static List<Widget> items() {
        List<Widget> items = new ArrayList<Widget>();
        for (Object o : PageLoader.currentPage.root.children) {
            if (!(o instanceof ColorItem || o instanceof StyleSet || o instanceof Shape)) {
                items.add((Widget) o);
            }
        }
        return items;
    }

    static String names(List<Widget> items) {
        List<String> names = new ArrayList<String>();
        for (Widget w : items) {
            names.add(w.getClass().getName());
        }
        return names.toString();
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        Phone.canvas.getPageBuffer().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static byte[] png(int w, int h, int rgb) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < w * h; i++) {
            image.setRGB(i % w, i / w, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
