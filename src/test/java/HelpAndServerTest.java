import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Help, share, search and frames from the menu, and the dialogs the server asks for. */
public class HelpAndServerTest {
    static List<String> platform;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        platform = Phone.recordPlatform();
    }

    @Before
    public void closeAll() {
        Phone.closeAll();
    }

    /** The server answers a Refresh with these ops. */
    static void serve(Phone.Ops ops) {
        Phone.gateway.reply(ops.bytes());
        THJava.instance.onCommand(7);
        Phone.settle();
    }

    @Test
    public void helpListOpensItsFormsItsPagesAndThePageInfo() throws Exception {
        Phone.key(48);
        Phone.settle();
        THJava.instance.onCommand(17);
        assertEquals(asList("About", "Keys", "License Agreement", "FAQ", "Support", "Feedback", "Tips"), Phone.items());
        Phone.key(-7);
        Phone.goTo("help.example/", Phone.page(1, "http://help.example/", "Helpful"));
        THJava.instance.onCommand(17);
        assertEquals("Page Info", Phone.items().get(7));
        for (String[] help : new String[][] {{"About", "Version 2.0.0"}, {"Keys", "Hold Back"}, {"Tips", "Press 5"}}) {
            Phone.pick(help[0]);
            Form form = Phone.screen(Form.class);
            assertEquals(help[0], form.getTitle());
            assertTrue(((StringItem) form.get(0)).getText().contains(help[1]));
            Phone.command(Form.class, "Back"); // back to the list
            Phone.screen(ReaderCanvas.class);
        }
        for (String[] page : new String[][] {{"License Agreement", "license-agreement"}, {"FAQ", "faq"}, {"Support", "support"}}) {
            THJava.instance.onCommand(17);
            Phone.pick(page[0]);
            Phone.gateway.await("<url,http://vendor.example/" + page[1] + ".html>");
            Phone.settle();
        }
        THJava.instance.onCommand(17);
        Phone.pick("Page Info");
        assertEquals("Page Info", Phone.get(Dialog.current, "title"));
        assertTrue(Phone.dialog().get(0).startsWith("Title : Helpful\nURL : http://help.example/\nPage Size : "));
    }

    @Test
    public void shareBoxSendsTheEditedPageAddressAsAKeyedMessage() throws Exception {
        Phone.goTo("share.example/", Phone.page(1, "http://share.example/", "S"));
        THJava.instance.onCommand(1);
        Phone.choose("Page", "Share");
        TextBox box = Phone.screen(TextBox.class);
        assertEquals(asList("Share Page", "http://share.example/"), asList(box.getTitle(), box.getString()));
        box.setString("Look: http://share.example/");
        Phone.gateway.reply(new Phone.Ops().op(92).s("K1").bytes()); // the key the server gives for <KS 0>
        Phone.command(TextBox.class, "Share");
        Phone.gateway.await("<PM 0 1b Look: http://share.example/>");
    }

    @Test
    public void searchFromTheMenuSendsTheTypedText() throws Exception {
        Phone.goTo("search.example/", Phone.page(1, "http://search.example/", "S"));
        THJava.instance.onCommand(1);
        Phone.choose("Search");
        TextBox box = Phone.screen(TextBox.class);
        assertEquals("Enter Text", box.getTitle());
        box.setString("dogs");
        Phone.command(TextBox.class, "OK");
        Phone.gateway.await("<GS 0 4 dogs>");
    }

    @Test
    public void framesListFromTheNavigateMenuOpensTheChosenFrame() {
        Phone.goTo("frames.example/", Phone.page(1, "http://frames.example/", "F")
                .op(43).s("http://f.example/top").s("Top").op(43).s("http://f.example/main").s("Main"));
        THJava.instance.onCommand(1);
        Phone.choose("Navigate", "Frames");
        assertEquals(asList("Top", "Main"), Phone.items());
        Phone.pick("Main");
        Phone.gateway.await("<url,http://f.example/main>");
    }

    @Test
    public void scriptAlertAndConfirmAreAnsweredWithDr() throws Exception {
        serve(new Phone.Ops().op(33).v(1).s("Leave the page?"));
        assertEquals(asList("Leave the page?", "OK", "Cancel"), Phone.dialog());
        Phone.key(-7);
        Phone.gateway.await("<DR 0>");
        serve(new Phone.Ops().op(33).v(0).s("Saved."));
        assertEquals(asList("Saved.", "OK", ""), Phone.dialog());
        Phone.key(-6);
        Phone.gateway.await("<DR 1>");
        serve(new Phone.Ops().op(33).v(2).s("Your message")); // other kinds: a form
        Form form = Phone.screen(Form.class);
        assertEquals("Your message", ((StringItem) form.get(0)).getText());
        Phone.command(Form.class, "Cancel");
        Phone.gateway.await("<DR 0>");
    }

    @Test
    public void securityPromptIsAnsweredWithSr1OverTheSecureChannelOrSr0() {
        // the test gateway can read neither the phone's HTTPS nor the server encryption: choose the latter
        THJava.instance.onCommand(11);
        Phone.pick("Server Encryption");
        Phone.key(-6);
        serve(new Phone.Ops().op(34).s("The page is not secure."));
        assertEquals(asList("The page is not secure.\n\nDo you want to continue?", "Yes", "Cancel"), Phone.dialog());
        int sent = Phone.gateway.requests().size();
        Phone.key(-6);
        Phone.settle();
        assertEquals("<SR 1>\r\n", PageLoader.lastText);
        assertTrue(Phone.gateway.requests().get(sent).startsWith("http://us.browser.example:80/cgi-bin/thdoorkeeper?3%20\n"));
        serve(new Phone.Ops().op(34).s("The page is not secure."));
        Phone.key(-7);
        Phone.gateway.await("<SR 0>");
    }

    @Test
    public void phoneNumberInAPageIsCalledOrTexted() {
        Phone.goTo("tel.example/", Phone.page(1, "http://tel.example/", "T")
                .op(7).v(20).v(100).v(0).s("+1 555 0100").s("+15550100").v(0).op(16));
        Phone.canvas.cursorX = 14; // on the number, as on a link (PageTest)
        Phone.canvas.cursorY = 64;
        Phone.key(-5);
        assertEquals(asList("Call", "Send Message"), Phone.items());
        Phone.pick("Send Message");
        assertTrue(platform.contains("sms:+15550100"));
    }

    /** The Navigate submenu's rows. */
    static List<String> navigate() {
        THJava.instance.onCommand(1);
        Phone.choose("Navigate");
        MenuForm menu = SoftKeys.menu;
        while (menu.nextForm != null) {
            menu = menu.nextForm;
        }
        return Phone.labels(menu);
    }

    @Test
    public void pageInPartsStepsWithNextAndPreviousAndCloses() {
        Phone.goTo("parts.example/", Phone.page(1, "http://parts.example/1", "P").op(17).v(1).v(1).op(16));
        assertEquals("Close", SoftKeys.instance.rightLabel);
        assertEquals(asList("Go to URL", "Next"), navigate());
        Phone.gateway.reply(Phone.page(1, "http://parts.example/2", "P").op(17).v(1).v(2).op(16).bytes());
        Phone.choose("Next");
        Phone.gateway.await("<CN 2>");
        Phone.settle();
        assertEquals(asList("Go to URL", "Next", "Previous"), navigate());
        Phone.gateway.reply(Phone.page(1, "http://parts.example/3", "P").op(17).v(2).v(3).op(16).bytes());
        Phone.choose("Previous");
        Phone.gateway.await("<CN 3>");
        Phone.settle();
        assertEquals(asList("Go to URL", "Previous"), navigate());
        Phone.gateway.reply(Phone.page(1, "http://parts.example/2", "P").op(17).v(1).v(2).op(16).bytes());
        Phone.choose("Previous");
        Phone.gateway.await("<CN 1>");
        Phone.settle();
        Phone.key(-7); // Close
        Phone.gateway.await("<CN 0>");
    }

    @Test
    public void serverMenuRowOpensItsListOfLinks() {
        serve(new Phone.Ops().op(85).s("Demo pages|About|http://d.example/about|Form|http://d.example/form"));
        THJava.instance.onCommand(1);
        Phone.choose("Demo pages");
        assertEquals(asList("About", "Form"), Phone.items());
        Phone.pick("Form");
        Phone.gateway.await("<url,http://d.example/form>");
    }

    @Test
    public void externalLinkDialogOpensTheLinkWithThePhone() {
        serve(new Phone.Ops().op(30).s("http://ext.example/song.mp3").v(0));
        assertEquals(asList("Download: http://ext.example/song.mp3\nOpen it with the phone? The browser may close.", "Yes", "Cancel"), Phone.dialog());
        Phone.key(-6);
        assertTrue(platform.contains("http://ext.example/song.mp3"));
    }

    @Test
    public void mailtoLinkIsOpenedWithThePhone() {
        serve(new Phone.Ops().op(40).s("mailto:ann@example.com"));
        assertTrue(platform.contains("mailto:ann@example.com"));
    }

    /** Op 97: the phone fetches the URLs itself (after op 98 has ended the fetches of a previous case). */
    static Phone.Ops fetch(String... urls) {
        Phone.Ops ops = new Phone.Ops().op(98).op(97).v(urls.length);
        for (String url : urls) {
            ops.s(url).s("Accept: */*\r\n").s("");
        }
        return ops;
    }

    /** Waits for the phone's relay that holds this text, then for the <TDC> that ends the fetches. */
    static String relay(String text) {
        String relay = Phone.gateway.await(text);
        Phone.waitFor(() -> Phone.lastRequest().contains("<TDC "));
        Phone.settle();
        return relay;
    }

    /** A web site on this machine (fetched directly, not through the gateway) that answers one request with this. */
    static int origin(final String response) throws Exception {
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread() {
            public void run() {
                try (ServerSocket s = server; Socket socket = s.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    while (in.readLine().length() > 0) { // the request's head
                    }
                    socket.getOutputStream().write(response.getBytes());
                    in.read();
                } catch (Exception e) {
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    @Test
    public void phoneFetchesGoOnAfterAUrlThatCannotBeOpened() {
        serve(fetch("http://fetch.example:port/", "http://fetch.example/next"));
        relay("<TD 25 http://fetch.example/next ");
    }

    @Test
    public void phoneFetchesGoOnPastThe128th() {
        String[] urls = new String[129];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = "http://fetch.example/" + i;
        }
        serve(fetch(urls));
        relay("<TD 24 http://fetch.example/128 ");
    }

    @Test
    public void phoneFetchOfARedirectRelaysTheWholeReplacementAndClosesBothConnections() throws Exception {
        int port = origin("HTTP/1.1 301 Moved\r\nLocation: http://fetch.example/new\r\nContent-Length: 5\r\n\r\nMoved");
        serve(fetch("http://127.0.0.1:" + port + "/old"));
        Matcher td = Pattern.compile(" (-?\\d+) (<html>.*)", Pattern.DOTALL).matcher(relay("location.href"));
        assertTrue(td.find());
        assertEquals("the length the <TD> frame declares", td.group(2).length(), Integer.parseInt(td.group(1)));
        // a closed HttpConnection opens no stream (the site cannot tell: Java SE has already pooled the socket)
        for (Object c : (Object[]) Phone.get(RequestWorker.instance, "connections")) {
            try {
                ((HttpConnection) c).openInputStream();
                throw new AssertionError("a connection is left open");
            } catch (IOException e) { // closed
            }
        }
    }
}
