import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Exit and the update offer (both end the app), and the stored lists and string table they rest on. */
public class ExitAndStoresTest {
    static List<String> platform;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        platform = Phone.recordPlatform();
    }

    @Test
    public void exitSavesTheSettingsAndListsThatTheNextStartReads() throws Exception {
        Phone.goTo("exit.example/", Phone.page(1, "http://exit.example/", "Last page"));
        assertTrue(BrowserDataStore.historyDirty); // kept in memory only (a new BrowserDataStore() would clear the flag)
        long traffic = HttpSession.sessionBytes;
        assertTrue(traffic > 0);
        THJava.instance.onCommand(1);
        Phone.choose("Exit");
        assertEquals("destroyed", platform.get(platform.size() - 1));
        assertTrue(ListsTest.titles(new BrowserDataStore().historyEntries).contains("Last page http://exit.example/"));
        HttpSession.sessionBytes = 0;
        SettingsStore.loaded = false;
        SettingsStore.load();
        assertEquals(traffic, HttpSession.sessionBytes);
    }

    @Test
    public void updateOfferDownloadsWithThePhoneAndExitsOrWaitsADay() {
        Phone.Ops offer = new Phone.Ops().op(37).s("2.1").s("http://dl.example/thjava.jad");
        Phone.gateway.reply(offer.bytes());
        THJava.instance.onCommand(7);
        Phone.settle();
        assertEquals("A new version (2.1) is available. Download it now?", Phone.get(Dialog.current, "text"));
        Phone.waitFor(() -> "Download".equals(SoftKeys.instance.leftLabel));
        Phone.key(-6);
        assertEquals(asList("http://dl.example/thjava.jad", "destroyed"), platform.subList(platform.size() - 2, platform.size()));
        Phone.gateway.reply(offer.bytes());
        THJava.instance.onCommand(7);
        Phone.settle();
        Phone.key(-7); // not now
        Phone.gateway.reply(offer.bytes());
        THJava.instance.onCommand(7);
        Phone.settle();
        assertNull(Dialog.current);
    }

    @Test
    public void updateOfferComparesTheMinorsUpToTheirNextDot() {
        String local = PageLoader.appVersion;
        SettingsStore.currentValue = 0; // no "not now" in the last day
        Dialog.clear();
        try {
            PageLoader.appVersion = "2.10";
            Phone.gateway.reply(new Phone.Ops().op(37).s("2.9").s("http://dl.example/thjava.jad").bytes());
            THJava.instance.onCommand(7);
            Phone.settle();
            assertNull(Dialog.current);
            PageLoader.appVersion = local; // 2.0.0
            Phone.gateway.reply(new Phone.Ops().op(37).s("2.1.3").s("http://dl.example/thjava.jad").bytes());
            THJava.instance.onCommand(7);
            Phone.settle();
            assertEquals("A new version (2.1.3) is available. Download it now?",
                    Dialog.current == null ? null : Phone.get(Dialog.current, "text"));
        } finally {
            PageLoader.appVersion = local;
            Dialog.clear();
        }
    }

    @Test
    public void serverStampsAndSettingsBlobsAreReadWithUnsignedBytes() throws Exception {
        ByteArrayOutputStream devices = new ByteArrayOutputStream();
        devices.write(new byte[] {1, (byte) 0x80, (byte) 0x80, (byte) 0x80}); // stamp 0x01808080
        devices.write("~microedition.platform~".getBytes("UTF-8"));
        byte[] blob = new byte[128];
        Phone.Ops sync = new Phone.Ops().op(95).v(0).op(14).op(0).op(blob.length); // mode 14, the blob's 2-byte length
        for (int i = 0; i < blob.length; i++) {
            blob[i] = (byte) (i % 2 == 0 ? 88 : 0x80); // as commands: op 88s, skipped
            sync.op(blob[i] & 0xff);
        }
        Phone.gateway.reply(new Phone.Ops().op(81).v(0).s(devices.toByteArray()).add(sync).bytes());
        THJava.instance.onCommand(7);
        Phone.gateway.await("<DD 25198720 ");
        Phone.gateway.await("<FN 4 fvrt>");
        Phone.settle();
        assertArrayEquals(blob, SettingsStore.blob);
    }

    @Test
    public void version2FavoriteFoldersBecomeFolderFavorites() throws Exception {
        RecordStore store = RecordStore.openRecordStore("FavFolders", true);
        for (String name : new String[] {"Work", "News"}) {
            store.addRecord(name.getBytes("UTF-8"), 0, name.length());
        }
        store.closeRecordStore();
        int version = SettingsStore.version;
        SettingsStore.version = 2; // as SettingsStore.load reads data of version 2
        List<String> folders = new ArrayList<String>();
        try {
            for (MenuEntry e : new BrowserDataStore().favoriteEntries) {
                if (e.kind == 1) {
                    folders.add(e.title);
                }
            }
        } finally {
            SettingsStore.version = version;
        }
        assertEquals(asList("Work", "News"), folders);
        assertFalse(asList(RecordStore.listRecordStores()).contains("FavFolders"));
    }

    @Test
    public void entriesRoundTripThroughTheirEncodingAndACorruptRecordIsDropped() throws Exception {
        MenuEntry e = new MenuEntry();
        e.title = "Title";
        e.url = "http://u.example/";
        e.subtitle = "u.example";
        e.kind = 1;
        e.flag = 1;
        e.extra = 42;
        e.timestamp = 123456789L;
        e.payload = new byte[] {1, 2, 3};
        e.forms = new byte[][][] {{"q".getBytes()}, {"v".getBytes()}};
        for (boolean network : new boolean[] {false, true}) {
            MenuEntry d = BrowserDataStore.decodeEntry(BrowserDataStore.encodeEntry(e, network), network);
            assertEquals(fields(e), fields(d));
        }
        byte[] changed = BrowserDataStore.encodeEntry(e, false);
        changed[3] ^= 1; // in the title
        assertNull(BrowserDataStore.decodeEntry(changed, false));
        assertNull(BrowserDataStore.decodeEntry(new byte[8], false));

        PageLoader.cache.addFavorite("Good", "http://good.example/", null, null);
        PageLoader.cache.addFavorite("Bad", "http://bad.example/", null, null);
        PageLoader.cache.saveFavorites();
        RecordStore store = RecordStore.openRecordStore("Favorites", false);
        int last = store.getNumRecords();
        byte[] record = store.getRecord(last);
        record[3] ^= 1;
        store.setRecord(last, record, 0, record.length);
        store.closeRecordStore();
        List<String> read = ListsTest.titles(new BrowserDataStore().favoriteEntries);
        assertTrue(read.contains("Good http://good.example/"));
        assertFalse(read.toString(), read.toString().contains("bad.example"));
    }

    static List<Object> fields(MenuEntry e) {
        return asList(e.title, e.url, e.subtitle, e.kind, e.flag, e.extra, e.timestamp, Arrays.toString(e.payload),
                Arrays.deepToString(e.forms));
    }

    @Test
    public void historyStaysUnder8192CharactersByDroppingTheOldestEntries() {
        BrowserDataStore lists = new BrowserDataStore();
        lists.historyEntries.removeAllElements();
        char[] pad = new char[1000];
        Arrays.fill(pad, 'x');
        for (int i = 0; i < 10; i++) {
            // about 1037 characters an entry as counted: only 7 fit
            lists.addHistory("Page " + i, "http://h.example/" + i + new String(pad), null, null, null);
        }
        List<String> kept = new ArrayList<String>();
        for (MenuEntry e : lists.historyEntries) {
            kept.add(e.title);
        }
        assertEquals(asList("Page 9", "Page 8", "Page 7", "Page 6", "Page 5", "Page 4", "Page 3"), kept);
    }

    @Test
    public void aStringTableGivesEmptyStringsForMissingEntriesAndUndoesItsEscapes() throws Exception {
        InputStream in = Strings.class.getResourceAsStream("/strings.txt");
        ByteArrayOutputStream builtIn = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            builtIn.write(b);
        }
        try {
            Strings.setKey("Zero\n\nTwo\\nlines \\\\\n".getBytes("UTF-8"), 9, (byte) 2);
            assertEquals(asList("Zero", "", "Two\nlines \\", "", ""),
                    asList(Strings.get(0), Strings.get(1), Strings.get(2), Strings.get(3), Strings.get(19)));
            assertEquals(9, Strings.languageId);
        } finally {
            Strings.setKey(builtIn.toByteArray(), 0, (byte) 0);
        }
    }
}
