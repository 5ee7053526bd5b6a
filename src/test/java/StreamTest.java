import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

import org.junit.BeforeClass;
import org.junit.Test;

/** How PageLoader reads the server's stream: varints, block lists, the end of the stream and the 0xFF end byte. */
public class StreamTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        // a phone-sized budget: THJava takes a tenth of the heap the JVM shows at class load, often more than is free
    }

    static Phone.Ops link(Phone.Ops ops, int x, String text) {
        return ops.op(10).v(x).v(100).v(0).v(0).s(text).v(0);
    }

    @Test
    public void multiByteVarintsAndABlockListAreReadWhole() {
        // op 3 again, with two blocks: (tag 7, "ab", second part "x") and (tag 9, "", no second part)
        Phone.Ops blocks = Phone.page(200, "http://v.example/", "V").op(3).s("http://v.example/").s("V")
                .v(2).v(7).s("ab").s("x").v(9).v(0).v(0).v(0);
        Phone.goTo("v", link(blocks, 300, "Far").op(16));
        assertEquals(200, THJava.currentPage);
        assertEquals(150, PageTest.items().get(0).left);
        byte[][][] forms = ((MenuEntry) PageLoader.cache.historyEntries.elementAt(0)).forms;
        assertArrayEquals(new byte[] {7, 'a', 'b'}, forms[0][0]);
        assertArrayEquals(new byte[] {'x'}, forms[1][0]);
        assertArrayEquals(new byte[] {9}, forms[0][1]);
        assertNull(forms[1][1]);
    }

    @Test
    public void theEndByteAndTheEndOfTheStreamEndThePageKeepingWhatWasBuilt() {
        Phone.goTo("e", link(link(Phone.page(0, "http://e.example/ff", "FF"), 20, "Kept").op(0xff), 20, "Lost").op(16));
        assertEquals("http://e.example/ff", PageLoader.currentPage.getUrl());
        assertEquals("[ActionItem]", PageTest.names(PageTest.items()));
        // cut short inside a rectangle (op 20): its x is there, the rest is missing
        Phone.goTo("c", link(Phone.page(1, "http://e.example/cut", "Cut"), 20, "Kept").op(20).v(300));
        assertEquals("http://e.example/cut", PageLoader.currentPage.getUrl());
        assertEquals(1, THJava.currentPage);
        assertEquals("[ActionItem]", PageTest.names(PageTest.items()));
        Object last = PageLoader.currentPage.root.children.lastElement();
        assertEquals("the half-read rectangle is not added", ActionItem.class, last.getClass());
    }

    @Test(timeout = 3000)
    public void bytesReadAheadAreTakenWhileTheServerStalls() throws Exception {
        final CountDownLatch stalled = new CountDownLatch(1);
        InputReader reader = new InputReader(new InputStream() { // three bytes, then nothing for 5 s, then the end
            int n;

            public int read() {
                if (n == 3) {
                    stalled.countDown();
                    Phone.sleep(5000);
                    return -1;
                }
                return n++;
            }
        });
        reader.open(); // op 11: the read-ahead thread starts
        new Thread(reader).start();
        stalled.await();
        byte[] b = new byte[3];
        reader.readFully(b);
        assertArrayEquals(new byte[] {0, 1, 2}, b);
    }
}
