import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class BrowserDataStore {
    /** Back stack entries, most recent first. */
    public Vector<MenuEntry> historyEntries = new Vector();
    /** Saved bookmarks. */
    public Vector<MenuEntry> favoriteEntries = new Vector();
    /** Feed entries. */
    public Vector<MenuEntry> feedEntries = new Vector();
    public int uploadLength = 0;
    /** Set when history needs to be flushed to storage. */
    static boolean historyDirty = false;
    /** Set when favourites need to be flushed to storage. */
    static boolean favoritesDirty = false;
    /** Set when feeds need to be flushed to storage. */
    static boolean feedsDirty = false;
    /** Names of the favourite folders. */
    Vector folderNames = new Vector();

    public static int favoritesStamp = 0;
    public static int favoritesColor = 0xFFFFFF;
    public static String favoritesName = "";
    /** LPK flag. */
    public static byte lpkFlag = 0x00;
    /** Entries of the lpk store. */
    public static Vector lpkEntries = new Vector();
    /** Download prompt flag. */
    public static byte dpromptsFlag = 0x00;
    /** Entries of the dprompts store. */
    public static Vector dpromptsEntries = new Vector();
    /** First value persisted in the {@code sbarRec} record store. */
    public static int sbarStamp = 0;
    /** Entries of the {@code sbarRec} record store. */
    public static Vector sbarEntries = new Vector();
    /** Second value persisted in the {@code sbarRec} record store. */
    public static int sbarSelected = -1;

    public static String currentFolder = "";
    /** Names of the collected form fields. */
    public String[] formNames;
    /** Values of the collected form fields, parallel to {@link #formNames}. */
    public String[] formValues;
    /** Number of collected form fields. */
    public int formCount;
    /** Set when {@link #markFeedRead} finds no matching feed. */
    public boolean missingFeed;

    /** Master persistence toggle. */
    public static boolean persistenceEnabled = true;

    BrowserDataStore() {
        MenuLayout.initialize(null, true);
        loadStores();
    }

    private void loadStores() {
        if (BrowserDataStore.persistenceEnabled) {
            readStore("History", historyEntries);
            historyDirty = false;
            readStore("Favorites", favoriteEntries);
            favoritesDirty = false;
            clearForm();
            readStore("Feeds", feedEntries);
            feedsDirty = false;
            readStore("sbarRec", BrowserDataStore.sbarEntries);
        } else {
            // With persistence off, feedEntries is still empty here, so saveFeeds deletes the
            // Feeds store. History and Favorites are flagged so their next save overwrites them
            // with empty lists.
            historyDirty = true;
            favoritesDirty = true;
            feedsDirty = true;
            saveFeeds();
        }
        // lpk and dprompts are loaded whether or not persistence is enabled.
        readStore("lpk", BrowserDataStore.lpkEntries);
        readStore("dprompts", BrowserDataStore.dpromptsEntries);
        // Version 2 kept folders in a separate store, a name a record; convert them to favourite entries.
        if (SettingsStore.version == 2) {
            try {
                // Folder names are records 1 to n. If reading fails partway, the names read so far
                // are still converted and the old store is still deleted.
                RecordStore folders = RecordStore.openRecordStore("FavFolders", false);
                for (int i = 1; i <= folders.getNumRecords(); ++i) {
                    folderNames.addElement(BitmapFont.fromUtf8Bytes(folders.getRecord(i)));
                }
                folders.closeRecordStore();
            } catch (Exception e) {
            }
            int count = folderNames.size();
            // Flagged dirty so the converted folder entries reach the Favorites store on the next
            // save.
            BrowserDataStore.favoritesDirty = true;
            for (int i = 0; i < count; ++i) {
                MenuEntry folder = new MenuEntry();
                folder.title = folder.key = (String) folderNames.elementAt(i);
                folder.url = "";
                folder.kind = 1;
                favoriteEntries.addElement(folder);
            }
            try {
                RecordStore.deleteRecordStore("FavFolders");
            } catch (Exception e) {
            }
        } else {
            // Rebuilds folderNames from kind-1 favourites, in list order.
            for (int i = 0; i < favoriteEntries.size(); i++) {
                MenuEntry entry = favoriteEntries.elementAt(i);
                if (1 == entry.kind) {
                    folderNames.addElement(entry.key);
                }
            }
        }
    }

    /**
     * Read entries from a record store into {@code target}.
     * <p>
     * Most record stores contain {@link MenuEntry} blobs decoded via
     * {@link #decodeEntry(byte[], boolean)}. The {@code lpk} and {@code
     * dprompts} stores hold a flag byte followed by bookmarks stored as
     * (code, level, label) triplets.
     * <p>
     * The {@code sbarRec} store starts with two numbers; the {@code Favorites}
     * store, from version 4 on, starts with two numbers and a name.
     */
    private static void readStore(String storeId, Vector target) {
        // Clearing the list first means a reload replaces its contents rather than appending to
        // them.
        target.removeAllElements();
        RecordStore rs = null;
        try {
            // Opening with create set makes a missing store come back empty instead of failing.
            // Any later exception keeps the entries read so far.
            rs = RecordStore.openRecordStore(storeId, true);
            // Record ids start at 1. off counts the records already consumed, so the next one read
            // is always record off + 1.
            int off = 0;
            int count = rs.getNumRecords();
            if (!storeId.equals("lpk") && !storeId.equals("dprompts")) {
                // The sbarRec header is two records holding decimal text: the stamp, then the
                // selected index.
                if (storeId.equals("sbarRec") && count > 0) {
                    off++;
                    BrowserDataStore.sbarStamp = Integer.parseInt(new String(rs.getRecord(1)));
                    off++;
                    BrowserDataStore.sbarSelected = Integer.parseInt(new String(rs.getRecord(2)));
                }
                if (storeId.equals("Favorites")) {
                    if (SettingsStore.version >= 4) {
                        // From version 4 on, Favorites starts with three header records: stamp,
                        // colour and name. writeStore pads an empty name to " ", and trim turns it
                        // back into "".
                        BrowserDataStore.favoritesStamp = Integer.parseInt(new String(rs.getRecord(++off)));
                        BrowserDataStore.favoritesColor = Integer.parseInt(new String(rs.getRecord(++off)));
                        BrowserDataStore.favoritesName = BitmapFont.fromUtf8Bytes(rs.getRecord(++off));
                        BrowserDataStore.favoritesName = BrowserDataStore.favoritesName.trim();
                    }
                }
                MenuEntry item;
                while (off < count) {
                    item = decodeEntry(rs.getRecord(++off), false);
                    // Entries whose checksum fails, or that lack a url or title, are dropped.
                    // Later records are still read.
                    if (item != null && item.url != null && item.title != null) {
                        target.addElement(item);
                    }
                }
            } else {
                if (count > 0) {
                    byte[] data = rs.getRecord(1 + off++);
                    if (storeId.equals("lpk")) {
                        BrowserDataStore.lpkFlag = data[0];
                    } else if (Platform.variant == 6) {
                        BrowserDataStore.dpromptsFlag = data[0];
                    } else {
                        off = count;
                    }
                }
                // Each entry takes three records: the first byte of the id record, the first byte
                // of the state record, then a UTF-8 title.
                while (off < count) {
                    PackEntry item = new PackEntry();
                    item.id = rs.getRecord(1 + off++)[0];
                    item.state = rs.getRecord(1 + off++)[0];
                    item.title = BitmapFont.fromUtf8Bytes(rs.getRecord(1 + off++));
                    target.addElement(item);
                }
            }
        } catch (Exception e) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Append an entry to the history stack (front of list).
     * <p>
     * If an entry with the same URL already exists, it is removed from its
     * original position and the new entry is inserted at the front.
     */
    public final void addHistory(
            String title, String url, String domain, byte[] cookies, byte[][][] postData) {
        // The dirty flag is set even when an empty url makes the call return without adding
        // anything.
        historyDirty = true;
        if (url == null || url.length() == 0) {
            return;
        }
        if (title.length() == 0 && url != null) {
            title = url;
        }
        // Longer titles are cut to 253 characters plus "...", giving exactly 256.
        if (title.length() > 256) {
            title = title.substring(0, 253) + "...";
        }
        int index = this.historyEntries.size();
        MenuEntry entry = new MenuEntry();
        entry.title = title;
        entry.url = url;
        entry.subtitle = domain;
        entry.payload = cookies;
        entry.forms = postData;
        entry.timestamp = Util.currentTime();
        try {
            int existing;
            // A repeated url moves the new entry to the front. No size trimming happens on this
            // path.
            for (existing = 0; existing < index; existing++) {
                if (this.historyEntries.elementAt(existing).url.equals(url)) {
                    this.historyEntries.removeElementAt(existing);
                    this.historyEntries.insertElementAt(entry, 0);
                    break;
                }
            }
            if (existing >= index) {
                // The new entry counts only its raw lengths, without estimateSize's fixed 9. For
                // example, a 10-character title and a 20-character url with no domain or cookies
                // add 30 to the current total.
                int total = (title != null ? title.length() : 0) + (url != null ? url.length() : 0) + (domain != null ? domain.length() : 0) + (cookies != null ? cookies.length : 0) + this.historySize();

                // Oldest entries, at the end, are evicted until the total is at most 8192 or the
                // list is empty.
                while (total > 8192 && index > 0) {
                    MenuEntry oldest = this.historyEntries.elementAt(index - 1);
                    total -= estimateSize(oldest);
                    this.historyEntries.removeElementAt(index - 1);
                    index = this.historyEntries.size();
                }
                this.historyEntries.insertElementAt(entry, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Estimate the stored size of a single history entry, used by {@link #addHistory}
     * to keep the history below its 8192 limit.
     */
    private static int estimateSize(MenuEntry entry) {
        // A null field counts as 2. Title "abc", a 10-character url and no subtitle or payload
        // give 3+10+2+2+9 = 26.
        int size = (entry.title != null ? entry.title.length() : 2) + (entry.url != null ? entry.url.length() : 2) + (entry.subtitle != null ? entry.subtitle.length() : 2) + (entry.payload != null ? entry.payload.length : 2);
        size += 9;
        return size;
    }

    /** Total estimated size of all entries in the current history list. */
    private int historySize() {
        int total = 0;
        for (int i = 0, n = this.historyEntries.size(); i < n; i++) {
            total += estimateSize(this.historyEntries.elementAt(i));
        }
        return total;
    }

    /** Flush history to the persistent record store. */
    public final void saveHistory() {
        if (historyDirty) {
            writeStore("History", this.historyEntries);
            historyDirty = false;
        }
    }

    /** Flush LPK config to the persistent record store. */
    public static void saveLpk() {
        writeStore("lpk", BrowserDataStore.lpkEntries);
    }

    public static void saveDprompts() {
        // If the store is full, free space and retry once.
        if (!writeStore("dprompts", BrowserDataStore.dpromptsEntries)) {
            THJava.trimHistory(-1);
            writeStore("dprompts", BrowserDataStore.dpromptsEntries);
        }
    }

    public static void saveSbarRec() {
        if (!writeStore("sbarRec", BrowserDataStore.sbarEntries)) {
            THJava.trimHistory(-1);
            writeStore("sbarRec", BrowserDataStore.sbarEntries);
        }
    }

    /**
     * Replace all records in a store with the given vector of entries.
     * <p>
     * Note: existing records are removed first. If the entry count is
     * zero, no new records are written to the stores without a header
     * ({@code History}, {@code Feeds}).
     * For {@code lpk} and {@code dprompts} the first record is the flag;
     * subsequent records hold bookmarks as (code, level, label) triplets.
     * Returns {@code false} only when the record store is full.
     */
    private static synchronized boolean writeStore(String storeId, Vector entries) {
        boolean result = true;
        try {
            // The whole store is deleted before rewriting. A failure partway through therefore
            // leaves only the records written so far.
            RecordStore.deleteRecordStore(storeId);
        } catch (Exception e) {
        }
        // An empty History or Feeds list leaves no store at all. readStore then recreates it
        // empty.
        if (entries.size() == 0 && (storeId.equals("History") || storeId.equals("Feeds"))) {
            return true;
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeId, true);
            int count = entries.size();
            if (!storeId.equals("lpk") && !storeId.equals("dprompts")) {
                // The sbarRec header is written even with no entries, matching readStore, which
                // reads it whenever the store has records.
                if (storeId.equals("sbarRec")) {
                    byte[] record = String.valueOf(BrowserDataStore.sbarStamp).getBytes();
                    rs.addRecord(record, 0, record.length);
                    record = String.valueOf(BrowserDataStore.sbarSelected).getBytes();
                    rs.addRecord(record, 0, record.length);
                }
                if (storeId.equals("Favorites")) {
                    byte[] record = String.valueOf(BrowserDataStore.favoritesStamp).getBytes();
                    rs.addRecord(record, 0, record.length);
                    record = String.valueOf(BrowserDataStore.favoritesColor).getBytes();
                    rs.addRecord(record, 0, record.length);
                    // The name record is written as " " when empty so it never has zero length.
                    if (BrowserDataStore.favoritesName.length() == 0) {
                        record = BitmapFont.toUtf8Bytes(" ");
                    } else {
                        record = BitmapFont.toUtf8Bytes(BrowserDataStore.favoritesName);
                    }
                    rs.addRecord(record, 0, record.length);
                }
                for (int i = 0; i < count; i++) {
                    byte[] encoded = encodeEntry((MenuEntry) entries.elementAt(i), false);
                    rs.addRecord(encoded, 0, encoded.length);
                }
            } else {
                // One buffer is reused for every flag, id and state record; each addRecord stores
                // its own copy of the bytes.
                byte[] buf = new byte[1];
                if (storeId.equals("lpk")) {
                    buf[0] = BrowserDataStore.lpkFlag;
                } else {
                    buf[0] = BrowserDataStore.dpromptsFlag;
                }
                rs.addRecord(buf, 0, buf.length);
                for (int i = 0; i < count; i++) {
                    PackEntry pack = (PackEntry) entries.elementAt(i);
                    buf[0] = pack.id;
                    rs.addRecord(buf, 0, buf.length);
                    buf[0] = pack.state;
                    rs.addRecord(buf, 0, buf.length);
                    byte[] labelBytes = BitmapFont.toUtf8Bytes(pack.title);
                    rs.addRecord(labelBytes, 0, labelBytes.length);
                }
            }
        } catch (Exception e) {
            // Only a full store reports false, which is what makes the save methods retry. Every
            // other failure still returns true.
            if (e instanceof RecordStoreFullException) {
                result = false;
            }
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Add a bookmark to favourites. The entry is appended to the end of
     * the favourites list.
     */
    public final void addFavorite(String title, String url, byte[] cookies, byte[][][] postData) {
        favoritesDirty = true;
        MenuEntry entry = new MenuEntry();
        entry.title = title;
        entry.url = url;
        entry.payload = cookies;
        entry.timestamp = Util.currentTime();
        favoriteEntries.addElement(entry);
        entry.forms = postData;
    }

    /** Flush favourites to the persistent record store. */
    public final void saveFavorites() {
        // On a full store this retries once after THJava.trimHistory(-1). The dirty flag is
        // cleared even if the retry also fails.
        if (favoritesDirty && !writeStore("Favorites", favoriteEntries)) {
            THJava.trimHistory(-1);
            writeStore("Favorites", favoriteEntries);
        }
        favoritesDirty = false;
    }

    /** Flush feeds to the persistent record store. */
    public final void saveFeeds() {
        if (feedsDirty && !writeStore("Feeds", feedEntries)) {
            THJava.trimHistory(-1);
            writeStore("Feeds", feedEntries);
        }
        feedsDirty = false;
    }

    /**
     * Set the flag of the newest history entry to 1. If a feed with the
     * given URL exists, its timestamp is refreshed, its flag cleared and
     * the feeds are saved; otherwise {@link #missingFeed} is set.
     */
    public final void markFeedRead(String feedUrl) {
        // The history list must not be empty, or elementAt(0) throws.
        historyEntries.elementAt(0).flag = 1;
        int count = feedEntries.size();
        for (int i = 0; i < count; i++) {
            MenuEntry candidate = feedEntries.elementAt(i);
            if (feedUrl.equals(candidate.url)) {
                candidate.timestamp = Util.currentTime();
                candidate.flag = 0;
                feedsDirty = true;
                saveFeeds();
                return;
            }
        }
        // Only this method sets missingFeed; clearForm resets it.
        missingFeed = true;
    }

    /** Append a name/value pair, growing the arrays by three when full. */
    public final void addFormField(String name, String value) {
        if (this.formNames == null) {
            this.formNames = new String[3];
            this.formValues = new String[3];
        } else if (formCount == this.formNames.length) {
            // Capacity grows 3, 6, 9 and so on. Adding the fourth field copies three pairs into
            // arrays of six, keeping names and values parallel.
            String[] expandedNames = new String[this.formCount + 3];
            String[] expandedValues = new String[this.formCount + 3];
            for (int i = 0; i < formCount; i++) {
                expandedNames[i] = this.formNames[i];
                expandedValues[i] = this.formValues[i];
            }
            this.formNames = expandedNames;
            this.formValues = expandedValues;
        }
        this.formNames[formCount] = name;
        this.formValues[formCount++] = value;
    }

    public final void clearForm() {
        this.formValues = null;
        this.formNames = null;
        this.formCount = 0;
        this.missingFeed = false;
    }

    /**
     * Update the flag value for a specific feed entry.
     * <p>
     * If a feed with the given URL is found in the feed store,
     * its flag value is set to {@code newFlag} and the feeds are saved.
     */
    public final void setFeedFlag(String feedUrl, int newFlag) {
        int count = this.feedEntries.size();
        for (int i = 0; i < count; i++) {
            MenuEntry candidate = this.feedEntries.elementAt(i);
            if (feedUrl.equals(candidate.url)) {
                candidate.flag = (byte) newFlag;
                feedsDirty = true;
                saveFeeds();
                return;
            }
        }
    }

    /**
     * Encode a single {@link MenuEntry} into a byte array for storage.
     * <p>
     * The binary layout is:
     * <ol>
     *   <li>title (UTF)</li>
     *   <li>url (UTF)</li>
     *   <li>subtitle (UTF)</li>
     *   <li>an empty string (UTF), only if requested</li>
     *   <li>kind (byte)</li>
     *   <li>form field count (short) + each field (shorts + data)</li>
     *   <li>payload length (short) + payload bytes</li>
     *   <li>timestamp (long)</li>
     *   <li>flag (byte)</li>
     *   <li>extra int</li>
     *   <li>hash checksum (int)</li>
     * </ol>
     * A hash checksum is appended at the end to detect corruption on read.
     */
    static byte[] encodeEntry(MenuEntry entry, boolean writeEmptyField) {
        // Returns null if anything fails, for example a string longer than writeUTF's 65535-byte
        // limit. writeEmptyField must match the skipEmptyField flag used to decode.
        byte[] result = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
            DataOutputStream dos;
            (dos = new DataOutputStream(baos)).writeUTF(entry.title != null ? entry.title : "");
            dos.writeUTF(entry.url != null ? entry.url : "");
            dos.writeUTF(entry.subtitle != null ? entry.subtitle : "");
            if (writeEmptyField) {
                dos.writeUTF("");
            }
            dos.writeByte(entry.kind);
            if (entry.forms == null) {
                dos.writeShort(0);
            } else {
                dos.writeShort(entry.forms[0].length);
                for (int i = 0; i < entry.forms[0].length; i++) {
                    dos.writeShort(entry.forms[0][i].length);
                    dos.write(entry.forms[0][i]);
                    // forms[0] holds names and forms[1] holds values, index for index. A null
                    // value is stored as length 0.
                    if (entry.forms[1][i] != null) {
                        dos.writeShort(entry.forms[1][i].length);
                        dos.write(entry.forms[1][i]);
                    } else {
                        dos.writeShort(0);
                    }
                }
            }
            if (entry.payload == null) {
                dos.writeShort(0);
            } else {
                dos.writeShort(entry.payload.length);
                dos.write(entry.payload);
            }
            dos.writeLong(entry.timestamp);
            dos.writeByte(entry.flag);
            dos.writeInt(entry.extra);
            int checksum = 0;
            if (entry.title != null) {
                checksum |= entry.title.hashCode();
            }
            if (entry.url != null) {
                checksum |= entry.url.hashCode();
            }
            dos.writeInt(checksum);
            dos.flush();
            result = baos.toByteArray();
            dos.close();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Decode a {@link MenuEntry} from a byte array produced by
     * {@link #encodeEntry(MenuEntry, boolean)}.
     * <p>
     * If the entry contains a checksum mismatch (possible corruption),
     * {@code null} is returned.
     */
    static MenuEntry decodeEntry(byte[] data, boolean skipEmptyField) {
        // Blobs of 8 bytes or fewer are rejected outright. A null array fails inside the try and
        // comes back as an entry with no title or url, which readStore then drops.
        if (data != null && data.length <= 8) {
            return null;
        }
        MenuEntry entry = new MenuEntry();
        try {
            DataInputStream dis;
            dis       = new DataInputStream(
                    new ByteArrayInputStream(data));
            entry.title   = dis.readUTF();
            entry.url     = dis.readUTF();
            entry.subtitle = dis.readUTF();
            if (skipEmptyField) {
                dis.readUTF();
            }
            // Decoded entries always get an empty key; only the version-2 folder conversion sets a
            // key from a name.
            entry.key = "";
            // The layout read here depends on SettingsStore.version, but encodeEntry always writes
            // every field. Records written by this class decode in step only when the version is
            // above 6.
            if (SettingsStore.version >= 4) {
                entry.kind = dis.readByte();
            } else {
                entry.kind = 0;
            }
            if (SettingsStore.version > 6) {
                short fields = dis.readShort();
                if (fields > 0) {
                    entry.forms = new byte[2][fields][];
                    for (int i = 0; i < fields; i++) {
                        short fieldLen = dis.readShort();
                        entry.forms[0][i] = new byte[fieldLen];
                        dis.read(entry.forms[0][i]);
                        // A zero length maps back to null, so an empty value array written by
                        // encodeEntry reads back as null, not as an empty array.
                        if ((fieldLen = dis.readShort()) > 0) {
                            entry.forms[1][i] = new byte[fieldLen];
                            dis.read(entry.forms[1][i]);
                        } else {
                            entry.forms[1][i] = null;
                        }
                    }
                }
            }
            short payloadLen = dis.readShort();
            if (payloadLen > 0) {
                entry.payload = new byte[payloadLen];
                dis.read(entry.payload);
            }
            entry.timestamp = dis.readLong();
            entry.flag      = dis.readByte();
            if (SettingsStore.version > 3) {
                entry.extra = dis.readInt();
            } else {
                entry.extra = 0;
            }
            // The check recomputes the same OR of title and url hash codes that encodeEntry wrote.
            // Any exception before this point returns the partly filled entry instead of null.
            if (SettingsStore.version > 1) {
                int checksum = dis.readInt();
                int expected = 0;
                if (entry.title != null) {
                    expected |= entry.title.hashCode();
                }
                if (entry.url != null) {
                    expected |= entry.url.hashCode();
                }
                if (checksum != expected) {
                    dis.close();
                    return null;
                }
            }
            dis.close();
        } catch (Exception e) {
            // Ignore
        }
        return entry;
    }
}
