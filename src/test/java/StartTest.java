import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartFetchesFontsShowsHomePageAndAsksForTheLicenceOnce() throws Exception {
        Phone.start();
        String handshake = Phone.gateway.requests().get(0);
        assertTrue(handshake.startsWith("http://us.browser.example:80/cgi-bin/thdoorkeeper?5%20"));
        assertTrue(handshake.contains("<DFC 1>") && handshake.contains("<FZ,1,0>"));
        assertEquals("S1", THJava.instance.sessionId);
        assertTrue(THJava.hasAllFonts(1));
        assertEquals(1, PageLoader.currentPage.type);
        assertTrue(Phone.gateway.requests().get(1).contains("<EU>"));
        assertTrue(Phone.gateway.await("<FID>").contains("<UI S1>"));
    }
}
