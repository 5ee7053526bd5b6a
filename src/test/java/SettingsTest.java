import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each item of the Settings submenu. */
public class SettingsTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
    }

    @Before
    public void closeAll() {
        Phone.closeAll();
    }

    /** The requests sent after the first `sent` ones, once no request runs. */
    static List<String> after(int sent) {
        Phone.settle();
        List<String> all = Phone.gateway.requests();
        return all.subList(sent, all.size());
    }

    @Test
    public void fontSizeListAsksTheServerForThePageInTheChosenSize() {
        Phone.goTo("fz.example/", Phone.page(1, "http://fz.example/", "FZ"));
        THJava.instance.onCommand(26);
        assertEquals(asList("Small", "Medium", "Large", "Larger", "Largest", "Auto"), Phone.items());
        Phone.pick("Larger");
        String request = Phone.gateway.await("<FZ,4,");
        assertTrue(request, request.contains("<url,http://fz.example/>"));
    }

    @Test
    public void imageQualityListStoresAndSendsTheChosenQuality() {
        THJava.instance.onCommand(32);
        assertEquals(asList("Low", "Medium", "High", "Off"), Phone.items());
        Phone.pick("High");
        assertEquals(3, SettingsStore.selectedMode);
        Phone.gateway.await("<IQ 3>");
    }

    @Test
    public void secureConnectionListSetsTheModeAndExplainsServerEncryption() {
        THJava.instance.onCommand(11);
        assertEquals(asList("Server Encryption", "Phone HTTPS"), Phone.items());
        Phone.pick("Server Encryption");
        assertEquals(0, SettingsStore.secureConnectionMode);
        assertEquals("Secure pages will be encrypted between your phone and the server.", Phone.get(Dialog.current, "text"));
    }

    @Test
    public void clearCookiesAsksThenSendsKd() {
        THJava.instance.onCommand(12);
        assertEquals("Delete all cookies?", Phone.get(Dialog.current, "text"));
        Phone.key(-6);
        Phone.gateway.await("<KD>");
    }

    @Test
    public void userAgentItemSwitchesToTheMobileAgentStoresAndSendsIt() {
        Phone.goTo("ua.example/", Phone.page(1, "http://ua.example/", "UA"));
        THJava.instance.onCommand(13);
        assertEquals("THJava/2.0 (MIDP-2.0; CLDC-1.1)", SettingsStore.userAgent);
        Phone.gateway.await("<UA 1f THJava/2.0 (MIDP-2.0; CLDC-1.1)>");
        THJava.instance.onCommand(1);
        Phone.choose("Settings");
        assertTrue(Phone.labels(SoftKeys.menu.nextForm).contains("Desktop View"));
    }

    @Test
    public void languagePacksListInstallsTheChosenPack() {
        // op 76: the packs the server offers, "name|id|name|id"
        Phone.goTo("lp.example/", Phone.page(1, "http://lp.example/", "LP")
                .op(76).v(0).v(1).v(2).s("Cyrillic Extended|7|Cyrillic|5"));
        THJava.instance.onCommand(144);
        assertEquals(asList("Cyrillic Extended", "Cyrillic"), Phone.items());
        assertEquals("Install", SoftKeys.instance.leftLabel);
        Phone.pick("Cyrillic");
        String request = Phone.gateway.await("<LP 1 ");
        assertTrue(request, request.contains("<LP 1 5 0>"));
    }

    @Test
    public void freeingFontRecordsDeletesThoseOfAnInstalledPackListedAfterAnOfferedOne() {
        // pack 7 is only offered; pack 5 is installed with sizes 8, 9, 10 (level 1) and 12
        Phone.Ops ops = new Phone.Ops().op(76).v(0).v(1).v(2).s("Cyrillic Extended|7|Cyrillic|5");
        for (int size : new int[] {8, 9, 10, 12}) {
            ops.op(2).v(1).v(5).v(size).s(Phone.fontRecord(size));
        }
        Phone.goTo("fr.example/", ops.op(90).add(Phone.page(1, "http://fr.example/", "FR")));
        try {
            // as when a font record does not fit: the sizes of other levels are deleted
            BitmapFont.deleteFontRecords(1);
            List<String> stores = asList(RecordStore.listRecordStores());
            assertTrue(stores.toString(), stores.contains("FontDatalpk58"));
            assertFalse(stores.toString(), stores.contains("FontDatalpk512"));
        } finally {
            BitmapFont.releaseFont((byte) 5);
        }
    }

    @Test
    public void languageListAsksForTheChosenTableWhichTheServersOp77Installs() throws Exception {
        // op 77 type 0: the languages, "name|id|version|..."
        Phone.goTo("ln.example/", Phone.page(1, "http://ln.example/", "LN").op(77).v(0).v(0).v(0).s("English|0|1|Deutsch|6|1"));
        THJava.instance.onCommand(1);
        Phone.choose("Settings");
        assertTrue(Phone.labels(SoftKeys.menu.nextForm).contains("Language"));
        Phone.choose("Language");
        assertEquals(asList("English", "Deutsch"), Phone.items());
        // the table the server sends back: the built-in one with Menu (string 19) in German
        InputStream in = Strings.class.getResourceAsStream("/strings.txt");
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            table.write(b);
        }
        byte[] german = new String(table.toByteArray(), "UTF-8").replace("\nMenu\n", "\nMen\u00fc\n").getBytes("UTF-8");
        Phone.gateway.reply(new Phone.Ops().op(77).v(1).v(6).v(1).s(german).bytes());
        Phone.pick("Deutsch");
        Phone.gateway.await("<LN 1 6 6>");
        Phone.settle();
        assertEquals(6, Strings.languageId);
        assertEquals("Men\u00fc", Strings.get(19));
        assertEquals("Men\u00fc", SoftKeys.instance.leftLabel);
    }

    @Test
    public void syncFavoritesGetsAKeyFirstThenSendsBsKeyed() {
        Phone.gateway.reply(new Phone.Ops().op(92).s("K9").bytes()); // the key, for <KS 0>
        int sent = Phone.gateway.requests().size();
        THJava.instance.onCommand(181);
        Phone.gateway.await("<BS>");
        List<String> requests = after(sent);
        assertTrue(requests.get(0), requests.get(0).contains("<KS 0>"));
        assertTrue(requests.get(1), requests.get(1).contains("<BS>"));
        assertEquals("K9", SettingsStore.primaryText);
        sent = Phone.gateway.requests().size();
        THJava.instance.onCommand(181);
        Phone.gateway.await("<BS>");
        requests = after(sent);
        assertEquals(1, requests.size());
        assertFalse(requests.get(0), requests.get(0).contains("<KS"));
    }
}
