import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Moving between pages and changing the view: Back and Forward from the page cache, Refresh, Stop, the
 * split-screen overview and the font size. Each test opens the pages it needs through the Go-to-URL box.
 */
public class BrowsingTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        // a phone-sized budget: THJava takes a tenth of the heap the JVM shows at class load, often more than is free
    }

    static Phone.Ops page(int index, String url) {
        return Phone.page(index, url, url).op(10).v(20).v(100).v(0).v(0).s("Go").v(0).op(16);
    }

    @Test
    public void backAndForwardShowCachedPagesWithoutARequest() {
        Phone.goTo("p0", page(0, "http://h.example/0"));
        Phone.goTo("p1", page(1, "http://h.example/1"));
        int requests = Phone.gateway.requests().size();
        Phone.key(-7); // the right soft key is Back; a short press
        assertEquals("http://h.example/0", PageLoader.currentPage.getUrl());
        assertEquals(0, THJava.currentPage);
        Phone.key(57); // '9' is Forward
        assertEquals("http://h.example/1", PageLoader.currentPage.getUrl());
        assertEquals(1, THJava.currentPage);
        Phone.settle();
        assertEquals(requests, Phone.gateway.requests().size());
    }

    @Test
    public void backToAPageNotInTheCacheAsksTheServer() {
        Phone.goTo("p7", page(7, "http://h.example/7"));
        THJava.instance.onCommand(113);
        Phone.settle();
        assertTrue(Phone.lastRequest(), Phone.lastRequest().contains("<FB 7 7>\r\n<XY,0,0,0,0,0>\r\n<GB>\r\n"));
    }

    @Test
    public void refreshSendsRfForTheShownPage() {
        Phone.goTo("p2", Phone.page(2, "http://h.example/2", "2").op(38).v(2).v(3).op(16));
        THJava.instance.onCommand(7);
        Phone.settle();
        assertTrue(Phone.lastRequest(), Phone.lastRequest().contains("<FB 2 3>\r\n<RF>\r\n"));
    }

    @Test
    public void stopDropsTheLatePage() {
        Phone.goTo("shown", page(0, "http://h.example/shown"));
        Phone.gateway.delay = 500;
        try {
            Phone.gateway.reply(page(1, "http://h.example/late").bytes());
            THJava.instance.onCommand(7);
            Phone.gateway.await("<RF>");
            assertTrue(Progress.running);
            THJava.instance.onCommand(6);
            assertFalse(Progress.running);
            Phone.settle();
        } finally {
            Phone.gateway.delay = 0;
        }
        assertEquals("http://h.example/shown", PageLoader.currentPage.getUrl());
        assertFalse(Progress.running);
    }

    @Test
    public void keyFiveSwitchesTheSplitScreenOverviewOnAndOff() {
        Phone.goTo("v", page(0, "http://h.example/v"));
        Phone.key(53);
        assertEquals(2, Phone.canvas.viewMode);
        Phone.key(53);
        assertEquals(0, Phone.canvas.viewMode);
    }

    @Test
    public void aNewFontSizeAsksForItsFontsAndLoadsThem() {
        Phone.goTo("z", page(0, "http://h.example/z"));
        Phone.Ops fonts = new Phone.Ops();
        for (int size = 9; size <= 11; size++) {
            fonts.op(2).v(2).v(0).v(size).s(Phone.fontRecord(size));
        }
        Phone.gateway.reply(fonts.op(90).bytes());
        THJava.instance.onCommand(26); // Settings, font size: a list of the sizes
        Phone.key(-2);
        Phone.key(-5);
        Phone.settle();
        assertTrue(Phone.lastRequest(), Phone.lastRequest().contains("<FZ,2,1,8,9,10>\r\n<url,http://h.example/z>\r\n"));
        assertEquals(2, SettingsStore.sizeLevel);
        assertArrayEquals(new int[] {9, 10, 11}, PageLoader.sizeTable);
    }

    @Test
    public void aSelectBoxOpenedOnItsLastOfManyOptionsShowsThatOption() {
        StringBuilder options = new StringBuilder("o0");
        for (int i = 1; i < 30; i++) {
            options.append('\0').append('o').append(i);
        }
        // op 25: a select box 50x15 at (10,50) with 30 options, the last one chosen
        Phone.goTo("sel", Phone.page(0, "http://h.example/sel", "S").op(25).v(20).v(100).v(100).v(30).v(29)
                .s(options.toString()).op(16));
        Phone.canvas.cursorX = 20;
        Phone.canvas.cursorY = 70;
        Phone.key(-5);
        Object list = ReaderCanvas.overlay;
        int top = (Integer) Phone.get(list, "topIndex");
        int shown = (Integer) Phone.get(list, "visibleCount");
        Phone.key(-7);
        assertTrue(top + "+" + shown, shown < 30 && 29 < top + shown);
    }

    @Test
    public void aVeryWidePagesHorizontalBarIsDrawnAlongItAndStepsBackToItsStart() {
        // op 28: the page is 6000 px wide, so the bar's thumb is narrower than the bar is tall
        Phone.goTo("wide", new Phone.Ops().op(1).v(0).v(1000).v(0).op(28).v(0).v(0).v(0).v(12000).v(800).v(12000).v(800)
                .v(0).op(38).v(0).v(0).op(3).s("http://h.example/wide").s("W").v(0).v(0).op(16));
        // the bar as ReaderCanvas.attachDocument makes it when the screen's size changes
        ScrollBar bar = new ScrollBar(0, 170, 176, 6, PageLoader.currentPage.root, false, true);
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(176, 220);
        bar.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 100, bar.top + 1, 1, 1);
        assertEquals("the track's top row", 10263451, rgb[0] & 0xffffff);
        assertTrue(bar.step(true));
        assertTrue(bar.step(false));
        assertEquals(bar.left, bar.thumb.left);
    }
}
