import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** A page arrives before any fonts (a clean phone whose handshake reply brings no op 2/op 90): no font tables exist. */
public class NoFontsTest {
    @Test
    public void aPageWithoutFontTablesDoesNotStopTheClient() throws Exception {
        MidpTestSupport.init();
        MidpTestSupport.wipeRecordStores();
        MidpTestSupport.setAppProperty("MIDlet-Version", "2.0.0");
        Phone.gateway = new TestGateway();
        // the test device's page buffer is 176 px wide: 352 on the wire
        Phone.gateway.reply(new Phone.Ops().op(0).s("S1").op(1).v(0).v(1000).v(0)
                .op(28).v(0).v(0).v(0).v(352).v(800).v(352).v(800).v(0).op(38).v(0).v(0).op(3).s("http://n.example/").v(0).v(0).v(0)
                .op(18).v(0).v(0xffffff).op(18).v(0).op(20).v(0).v(0).v(352).v(800).op(18).v(1).v(0).op(19).v(16).v(0)
                .op(10).v(20).v(100).v(0).v(0).s("Go").v(0).op(16).bytes());
        Phone.midlet = MidpTestSupport.newMidlet(THJava.class);
        Phone.canvas = Phone.midlet.getCanvas();
        Phone.waitFor(() -> THJava.loader != null && PageLoader.currentPage != null);
        Phone.settle();
        assertEquals("http://n.example/", PageLoader.currentPage.getUrl());
        assertEquals("S1", THJava.instance.sessionId);
        assertNull("no error dialog", Dialog.current);
        // the client goes on: the next reply brings the fonts and a page with its link
        Phone.Ops next = new Phone.Ops();
        for (int size : Phone.SIZES) {
            next.op(2).v(1).v(0).v(size).s(Phone.fontRecord(size));
        }
        Phone.goTo("n2", next.op(90).add(Phone.page(1, "http://n.example/2", "N2").op(10).v(20).v(100).v(0).v(0).s("Go").v(0).op(16)));
        assertEquals("http://n.example/2", PageLoader.currentPage.getUrl());
        assertEquals("[ActionItem]", PageTest.names(PageTest.items()));
    }
}
