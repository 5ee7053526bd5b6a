/*
 * Turns the server's binary command stream into the page model that the browser canvas draws.
 * processCommands reads one opcode byte at a time through the shared static InputReader and
 * decodes varint arguments. It adds widgets to currentPage, moving the current container down when
 * a nested screen opens and back up when it closes. Around that loop the class keeps bitmap font
 * sets and style sets for three sizes, and it stores font data and device property names in record
 * stores. It also parses favorites and search-bar state, starts favorites sync sessions and checks
 * for a newer version. openPage builds a local home page with an address field, a search box and
 * three list tabs. Nearly all state is static and shared, so openReader must set the reader before
 * any read, and reloadTables or ensureTables must run before getTable returns non-null sets.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * One instance drives the command loop and the home page builder; its instance fields hold
 * per-loader progress and batch flags, while page, font and reader state live in static fields
 * shared with the rest of the program.
 */
public final class PageLoader {

    /**
     * Created once by the constructor. It receives history entries, favorites, form fields and
     * feed flags from the commands below, and loadState and the sync code read its favorites list.
     */
    public static BrowserDataStore cache;

    /**
     * The page that every widget command adds to. TAG_NEW_PAGE replaces it with a new Page of type
     * 0 and openPage replaces it with a type 1 home page. Commands that read currentPage.current
     * assume a page with a current container already exists.
     */
    public static Page currentPage;

    // Page kept for back navigation while the home page is shown
    public static Page backPage;

    /**
     * Saved together with backPage in openPage so the scroll state can be put back later. It is
     * cleared when page info arrives for the home page outside frame mode.
     */
    public static ScrollBar savedHorizontalScrollbar;

    public static ScrollBar savedVerticalScrollbar;

    /**
     * savedX, savedY and the saved cursor pair record the view offset (view minus canvas offset)
     * and the cursor of backPage when openPage stores it. savedCursorY also gains the header
     * height when the canvas view mode is not 0.
     */
    static int savedX = 0;

    static int savedY = 0;

    static int savedCursorX = 0;

    static int savedCursorY = 0;

    // Collects "<FW ...>" replies with character widths of the device fonts
    public static StringBuffer fontWidthLog = new StringBuffer();

    /**
     * The three system fonts are used here only to measure character widths for the TAG_FW_MODE
     * reply.
     */
    private static Font smallFont;

    private static Font mediumFont;

    private static Font largeFont;

    /**
     * Set true when TAG_NEW_PAGE starts a page or openPage builds the home page. While it is true
     * the command loop updates progress and checks free memory after each command. A failed font
     * store clears it after resetting the session.
     */
    public boolean active = false;
    /**
     * Cleared at the start of every processCommands call, so it reports only what the latest batch
     * asked for: fetch requests, a network clear, a validate request or a session reset after a
     * font storage failure set it, and TAG_FETCH_STOP clears it.
     */
    public boolean needsReload = false;

    /**
     * Set to false by each of the two early buffer flushes in processCommands.
     */
    static boolean loadingPaused = false;

    /**
     * The Graphics used by saveClip and restoreClip; setGraphics must run before either is called.
     */
    public static Graphics graphics = null;

    // 1 = bitmap font cache in use, 0 = direct rendering
    private static int cacheEnabled = (SettingsStore.statusFlags & 0x10) == 0 && BitmapFont.supportsAlpha(THJava.instance) ? 1 : 0;

    /**
     * The set chosen by the latest TAG_FONT_SIZE command. reloadTables resets it to the small set
     * and openPage to the medium set.
     */
    public static BitmapFont currentSet;

    /**
     * The small, medium and large sets are built by reloadTables from sizeTable[0], [1] and [2]
     * and become null again after clearTables.
     */
    private static BitmapFont smallSet;

    private static BitmapFont mediumSet;

    private static BitmapFont largeSet;

    /**
     * Built from the medium size when the canvas is at most 160 pixels wide, otherwise from the
     * large size.
     */
    public static BitmapFont screenSet;

    /**
     * One StyleSet per size. TAG_FONT_SIZE adds the matching one as a widget so that text added
     * after it uses that size.
     */
    public static StyleSet smallStyle;
    public static StyleSet mediumStyle;
    public static StyleSet largeStyle;

    /**
     * Three sizes from BitmapFont.getAvailableSizes, indexed 0 small, 1 medium, 2 large.
     * TAG_FONT_SIZE compares requested sizes against entries 1 and 2.
     */
    public static int[] sizeTable;

    /**
     * The single stream that readVarInt, readVarLong, readBlocks and the command loop all read
     * from; openReader replaces it.
     */
    private static InputReader reader;

    /**
     * Read in this class but never assigned here. processCommands returns it on every exit except
     * TAG_CONTINUE, which returns it plus one, and progress updates divide it by the page's total
     * size.
     */
    static long clock;

    /** Value of the clock at the last progress bar update. */
    long lastTick = 0L;

    /** Clock interval between progress updates. */
    private int tickInterval = 1;

    /** Version string from server for update checking. */
    private static String latestVersion;
    /**
     * Filled from the string carried by TAG_DEVICE_ID.
     */
    public static String serverUrl = null;

    /**
     * Filled by TAG_UPDATE_AVAILABLE together with latestVersion. It is copied into downloadUrl
     * only when the update dialog is actually shown.
     */
    private static String updateUrl;
    /**
     * Set by TAG_ADD_FAVORITE. The next TAG_PAGE_INFO then marks favorites as received, saves them
     * and the settings, and clears this flag.
     */
    private static boolean needsRestore = false;
    /**
     * Set when font data is stored or the size level changes. TAG_PAGE_INFO rebuilds the title bar
     * because of it, and TAG_FONTS_DONE reloads the font tables because of it.
     */
    private static boolean needsRefresh = false;

    /**
     * Shown in the title bar when a new page starts, stored with each history entry, and used as
     * the last fallback address in TAG_NET_CONNECT.
     */
    public static String baseUrl = "";

    public static String lastText = "";

    /**
     * Counts TAG_RGB commands since the last new page or home page; the second colour seen becomes
     * backColor.
     */
    private static int colorCount = 0;

    /**
     * Starts as white and changes only when a page sends at least two colours.
     */
    public static int backColor = 0xFFFFFF;
    /**
     * 0 while the first commands of a batch are being counted, 1 after the early flush triggered
     * by that count, 2 after the first image data. Each step flushes the canvas buffer once;
     * TAG_NEW_PAGE sets it back to 0.
     */
    int loadPhase = 0;
    /**
     * Address of the page being left. It is taken from currentPage on a new page and from the
     * previous page in openPage, and openPage gives it to the home page. When a font store fails
     * for a reason other than a full store it is set to a fixed host if still empty.
     */
    private static String homeUrl = null;

    /**
     * The canvas view mode saved by openPage before it forces mode 0. The next root TAG_LAYOUT
     * switches the canvas to mode 2 when this is non-zero and then clears it.
     */
    static byte layoutMode = 0;

    /**
     * Index of the home page tab to select; openPage stores it and the finally block of
     * processCommands passes it to HttpSession.showHome.
     */
    public static byte homeTab = 2;

    /**
     * Address offered to the user by the TAG_ALERT dialog or by the update dialog.
     */
    static String downloadUrl = null;

    /**
     * Compared by isUpdateAvailable, which expects a single major digit at index 0 and the minor
     * number starting at index 2.
     */
    static String appVersion = THJava.instance.getAppProperty("MIDlet-Version");
    /**
     * Holds the second string of the current fetch request or alert. It is reset to null before
     * each one, so it stays null when that string is empty.
     */
    private static String extraText = null;

    /**
     * Stamp kept as record 1 of the devicedata store and sent back in the "<DD" reply.
     */
    static int deviceStamp = 0;
    /**
     * Passed to HttpSession.isSuperseded; the command loop stops as soon as that check is true,
     * and several commands only act while it is false.
     */
    static long startTime = 0L;

    /**
     * ColorItems in arrival order, so a later TAG_RGB can reuse one by its index instead of
     * resending the RGB value. The finally block of processCommands empties it, so indices are
     * valid only within one batch.
     */
    private Vector colorList;
    /**
     * Raised when TAG_STREAM_START starts a reader thread and lowered by TAG_STREAM_STOP. A
     * non-zero count at the end of a batch makes the finally block stop and pause the reader and
     * reset it to 0.
     */
    private int threadCount;

    // Saved graphics clip region
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;

    /**
     * Returns the int flag itself, 1 or 0, rather than a boolean.
     */
    public static int isCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * The font tables are built here only when THJava.hasAllFonts accepts the current size level.
     * Otherwise the sets stay null until reloadTables runs, for example through ensureTables in
     * openPage or through TAG_FONTS_DONE. A repaint is forced when the canvas has no page buffer
     * yet.
     */
    public PageLoader() {
        new Hashtable();
        threadCount = 0;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        cache = new BrowserDataStore();
        if (THJava.hasAllFonts(SettingsStore.sizeLevel)) {
            reloadTables();
        }
        if (THJava.instance.getCanvas().getPageBuffer() == null) {
            THJava.repaintNow();
        }
        Runtime.getRuntime().totalMemory();
        colorList = new Vector();
        colorList.trimToSize();
    }

    /**
     * Measures the non-bold set for the size, so the font tables must already be loaded.
     */
    static int tableHeight(int size) {
        return getTable(size, false).getHeight();
    }

    /**
     * Size 0 maps to the small set, 1 to the medium set, and any other value to the large set. A
     * bold request builds a new BitmapFont of style 1 on every call instead of using one of the
     * three cached sets.
     */
    static BitmapFont getTable(int size, boolean bold) {
        // A new font set is created instead of returning a cached one
        if (bold) {
            return new BitmapFont(size, 1, cacheEnabled);
        }
        if (size == 0) {
            return smallSet;
        }
        if (size == 1) {
            return mediumSet;
        }
        return largeSet;
    }

    // Drops the decoded pictures kept for the pages shown before.
    final void freeResources() {
        ImageCache.images = null;
    }

    /**
     * Must be called with the current Graphics before saveClip or restoreClip.
     */
    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Pauses the input reader and resumes it when the session is active.
     */
    public static void endBatch() {
        // Does nothing until openReader has created a reader. Reads are always paused first and
        // resumed only while the loader's session is active.
        if (reader != null) {
            reader.pauseReads();
            if (THJava.loader.active) {
                reader.resumeReads();
            }
        }
    }

    /**
     * Replaces the shared reader, so every read helper and the command loop use the newest stream
     * from this call on.
     */
    public static InputReader openReader(InputStream stream) {
        reader = new InputReader(stream);
        return reader;
    }

    /**
     * Builds a "<XY,x,y,rootX,rootY,0>" line from the root container's scroll position plus the
     * canvas view position, with the header height taken off y. For example, scrollY 10, viewY 5
     * and header 20 give -5, which is clamped to 0. It returns an empty string when there is no
     * page or no root.
     */
    public static final String getCursorTag() {
        if (currentPage != null) {
            Container root = currentPage.root;
            if (root != null) {
                int x = root.getScrollX() + THJava.instance.getCanvas().viewX;
                int y = root.getScrollY() + THJava.instance.getCanvas().viewY - TitleBar.headerHeight;
                if (y < 0) {
                    y = 0;
                }
                return "<XY," + x + "," + y + "," + root.x + "," + root.y + ",0>\r\n";
            }
        }
        return "";
    }

    /**
     * Read a list of blocks.
     * Returns a 2-element array: [0] = data records (first byte is a tag), [1] = optional extra records.
     */
    private static byte[][][] readBlocks() throws IOException {
        byte[][][] blocks = null;
        int count;
        // A count of 0 returns null, not an empty array. Each record is a tag varint, a length
        // varint and that many bytes, stored after the tag byte; then comes an extra length and
        // the extra bytes. For example, tag 3 with length 2 and bytes A B gives the record {3, A,
        // B}. An extra length of 0 leaves that slot null.
        if ((count = readVarInt()) > 0) {
            blocks = new byte[2][][];
            blocks[0] = new byte[count][];
            blocks[1] = new byte[count][];
            for (int i = 0; i < count; i++) {
                int tag = readVarInt();
                int len = readVarInt();
                blocks[0][i] = new byte[len + 1];
                blocks[0][i][0] = (byte) tag;
                reader.readRange(blocks[0][i], 1, len);
                int extraLen;
                if ((extraLen = readVarInt()) > 0) {
                    blocks[1][i] = new byte[extraLen];
                    reader.readFully(blocks[1][i]);
                } else {
                    blocks[1][i] = null;
                }
            }
        }
        return blocks;
    }

    /**
     * Read a variable-length integer (7 bits per byte, the high bit marks the last byte).
     */
    private static int readVarInt() throws IOException {
        int i = 0;
        byte b;
        do {
            b = reader.readByte();
            // The value is built big-endian from 7-bit groups, and the loop stops after the first
            // byte whose high bit is set. Bytes 0x01 then 0x85 give 1, then (1 << 7) | 5 = 133; a
            // single byte 0x80 gives 0. Groups beyond the fifth shift the earliest bits out of the
            // int.
            i = (i << 7) | (b & 0x7f);
        } while ((b & 0x80) == 0);
        return i;
    }

    /**
     * Read a variable-length long integer.
     */
    private static long readVarLong() throws IOException {
        long r = 0L;
        byte b;
        do {
            b = reader.readByte();
            r = (r << 7) | (b & 0x7f);
        } while ((b & 0x80) == 0);
        return r;
    }

    /**
     * Full session reset: release the fonts and send the state tag again.
     */
    public static void resetSession() {
        SettingsStore.sizeLevel = 1;
        SettingsStore.save();
        BitmapFont.releaseAll();
        sizeTable = BitmapFont.getAvailableSizes();
        endBatch();
        THJava.sendMessage(THJava.buildStateTag());
    }

    /**
     * When all records of a font pack are stored, marks its pending entries as loaded.
     */
    private static void markLoaded(int size, byte packId) {
        if (BitmapFont.hasAllRecords(packId, size)) {
            PackEntry entry;
            for (int i = 0; i < BrowserDataStore.lpkEntries.size(); i++) {
                if ((entry = (PackEntry) BrowserDataStore.lpkEntries.elementAt(i)).id == packId && entry.state == 0) {
                    entry.state = 1;
                    BitmapFont.addFontRef();
                }
            }
        }
    }

    /**
     * Core command dispatch loop.
     * Reads opcodes from the InputReader and builds the page until the stream ends,
     * the session goes stale or a command ends the batch.
     */
    public final long processCommands() {
        try {
            // Reset at each call so that needsReload reflects only commands from this batch.
            this.needsReload = false;
            int cmdCount = 0;
            byte cmd = 0;
            // Reply lines collected during the batch, such as device info and requests for prompt
            // lists. They are sent together in the finally block unless TAG_CHOICE_PROMPT has
            // already moved them into THJava.pendingMessage.
            String pendingText = "";
            // When set, the finally block shows the home page instead of checking the current page
            // for a root screen and background.
            boolean showHomePage = false;
            // Set only when reloadTables runs out of memory at TAG_FONTS_DONE. If it survives the
            // OutOfMemoryError handler, the finally block sends a font size message and saves the
            // settings.
            boolean fatal = false;
            // Set by TAG_NEW_PAGE. Input fields and text areas that arrive before it are still
            // read off the stream but are not added to the page.
            boolean started = false;
            try {
                long startMillis = Util.currentTime();
                // Id for the next nested screen. TAG_LAYOUT sets it to (screenNo + 1) << 16
                // because + binds tighter than << and << tighter than |; screen 0 gives 65536, so
                // its nested screens get 65536, 65537 and so on.
                int screenId = 0;
                // readByte returning -1 also means a 0xFF byte in the stream, so that value ends
                // the loop just like the stream end check.
                while ((cmd = reader.readByte()) != -1 && !HttpSession.isSuperseded(startTime)) {
                    // Progress is refreshed only while a page is active and the clock has moved at
                    // least tickInterval since the last refresh.
                    if (active && currentPage != null && PageLoader.clock - this.lastTick >= this.tickInterval) {
                        updateProgress();
                    }
                    // During phase 0 the first early flush happens after 400 commands, or after
                    // 100 commands once more than 8000 time units have passed, or after 50
                    // commands once more than 16000 have passed. For example, 120 commands after
                    // 9000 units trigger it. The move to phase 1 means it happens once per page.
                    if (this.loadPhase == 0) {
                        cmdCount++;
                        long elapsedTime = Util.currentTime() - startMillis;
                        if (cmdCount >= 400 ||
                            (cmdCount >= 100 && elapsedTime > 8000L) ||
                            (cmdCount >= 50 && elapsedTime > 16000L)) {
                            // The flush is skipped while the canvas is scrolling, but the phase
                            // still advances, so no second attempt is made for this page.
                            if (!THJava.instance.getCanvas().scrolling) {
                                THJava.instance.getCanvas().setBusy(true);
                                THJava.instance.getCanvas().flushBuffer();
                                if (THJava.instance.getCanvas().viewMode == 0) {
                                    THJava.instance.getCanvas().setBusy(false);
                                }
                                PageLoader.loadingPaused = false;
                            }
                            this.loadPhase = 1;
                        }
                    }

                    switch (cmd) {
                        case 17: // TAG_VIEW_STATE
                            THJava.menuState = readVarInt();
                            THJava.depth = readVarInt();
                            break;
                        case 18: { // TAG_RGB
                            int colorIndex;
                            ColorItem colorItem;
                            // An index below the list size reuses the stored item and reads no RGB
                            // value. Any other index reads an RGB value masked to 24 bits and
                            // appends a new item at the end of the list, not at that index; for
                            // example, with two stored colours, index 5 becomes position 2.
                            if ((colorIndex = readVarInt()) < colorList.size()) {
                                colorItem = (ColorItem) colorList.elementAt(colorIndex);
                            } else {
                                int rgb = readVarInt() & 0xffffff;
                                colorItem = new ColorItem(rgb);
                                this.colorList.addElement(colorItem);
                            }
                            PageLoader.colorCount++;
                            currentPage.addWidget(colorItem);
                            // Only the second colour counted since the last reset becomes
                            // backColor; later colours leave it unchanged.
                            if (PageLoader.colorCount == 2) {
                                PageLoader.backColor = colorItem.color;
                            }
                            break;
                        }
                        case 4: { // TAG_INPUT_FIELD
                            // Wire coordinates and sizes are in half units: (v + 1) >> 1 rounds
                            // up, so 7 becomes 4. Positions are made absolute by adding the
                            // current container's origin, and the header height is added to y only
                            // inside the top-level container (depth 0).
                            int x = currentPage.current.x + (readVarInt() + 1 >> 1);
                            int y = currentPage.current.y + (readVarInt() + 1 >> 1) +
                                    (currentPage.current.depth == 0 ? TitleBar.headerHeight : 0);
                            int width = readVarInt() + 1 >> 1;
                            int height = readVarInt() + 1 >> 1;
                            // This value is read only to keep the stream aligned; the limit that
                            // follows is passed to the field.
                            readVarInt();
                            int limit = readVarInt();
                            int length;
                            // The text and the block list are always consumed; the blocks are
                            // discarded, and the field is created only once a page has started.
                            if ((length = readVarInt()) >= 0) {
                                byte[] textBytes = new byte[length];
                                reader.readFully(textBytes);
                                readBlocks();
                                if (started) {
                                    AuthState field = new AuthState(x, y, width, height, 4, textBytes, currentPage.current, limit);
                                    currentPage.addWidget(field);
                                }
                            }
                            break;
                        }
                        case 26: { // TAG_P_INTERACTIVE
                            // This form sends its text before the position. Coordinates here use v
                            // >> 1, which rounds down (7 becomes 3). The block is placed two
                            // pixels higher than sent, and the last argument marks it interactive,
                            // unlike TAG_P_STATIC.
                            byte[] data = new byte[readVarInt()];
                            reader.readFully(data);
                            int x = currentPage.current.x + (readVarInt() >> 1);
                            int y = currentPage.current.y + (readVarInt() >> 1) +
                                    (currentPage.current.depth == 0 ? TitleBar.headerHeight : 0);
                            int flag = readVarInt();
                            TextBlock block = new TextBlock(x, y - 2, data, flag == 1, currentPage.current, true);
                            currentPage.addWidget(block);
                            break;
                        }
                        case 27: { // TAG_P_STATIC
                            byte[] data = new byte[readVarInt()];
                            reader.readFully(data);
                            int x = currentPage.current.x + (readVarInt() >> 1);
                            int y = currentPage.current.y + (readVarInt() >> 1) +
                                    (currentPage.current.depth == 0 ? TitleBar.headerHeight : 0);
                            int flag = readVarInt();
                            TextBlock block = new TextBlock(x, y - 2, data, flag == 1, currentPage.current, false);
                            // Static blocks are also kept in the page's textBlocks list besides
                            // being added as ordinary widgets.
                            currentPage.textBlocks.addElement(block);
                            currentPage.addWidget(block);
                            break;
                        }
                        case 23: { // TAG_BUTTON
                            // Position and size are halved rounding down. Two values after the
                            // size are skipped, and a zero-length label adds no button and reads
                            // no block list.
                            int x = currentPage.current.x + (readVarInt() >> 1);
                            int y = currentPage.current.y + (readVarInt() >> 1) +
                                    (currentPage.current.depth == 0 ? TitleBar.headerHeight : 0);
                            int width = readVarInt() >> 1;
                            int height = readVarInt() >> 1;
                            readVarInt();
                            readVarInt();
                            int length;
                            if ((length = readVarInt()) != 0) {
                                byte[] data = new byte[length];
                                reader.readFully(data);
                                readBlocks();
                                Button button = new Button(x, y, width, height, data, currentPage.current);
                                currentPage.addWidget(button);
                            }
                            break;
                        }
                        case 19: { // TAG_FONT_SIZE
                            // The requested size is halved, then compared: anything at or above
                            // sizeTable[2] uses the large set, exactly sizeTable[1] uses the
                            // medium set, and everything else uses the small set. With sizes {12,
                            // 16, 20}, a request of 18 is neither 16 nor 20 or more, so it becomes
                            // small.
                            int size = readVarInt() + 1 >> 1;
                            readVarInt();
                            if (size >= sizeTable[2]) {
                                currentSet = getTable(2, false);
                                currentPage.addWidget(largeStyle);
                            } else if (size == sizeTable[1]) {
                                currentSet = getTable(1, false);
                                currentPage.addWidget(mediumStyle);
                            } else {
                                currentSet = getTable(0, false);
                                currentPage.addWidget(smallStyle);
                            }
                            break;
                        }
                        case 21: { // TAG_SERVER_HOST
                            // The decoded host is compared with the configured gateway host, and
                            // HttpSession.selectHost is called with it in every case.
                            byte[] data = new byte[readVarInt()];
                            reader.readFully(data);
                            String host;
                            if ((host = BitmapFont.fromUtf8Bytes(data)) != null && !host.equals(SettingsStore.gatewayHost)) {
                                try {
                                    ((StreamConnection) null).close();
                                } catch (Exception e) {
                                }
                            }
                            HttpSession.selectHost(host);
                            break;
                        }
                        case 33: { // TAG_NETMENU
                            // Kinds 0, 1, 5 and 6 become a message dialog and every other kind
                            // becomes a FormScreen built from kind + 6; kind 3 carries one extra
                            // value that is skipped. Kind 0 passes dialog type 1 and the others
                            // type 3; kind 6 passes 0 instead of 114; kind 5 appends a further
                            // string and changes the OK label.
                            int kind = readVarInt();
                            byte[] data = new byte[readVarInt()];
                            reader.readFully(data);
                            // Input is unlocked before the dialog or form is shown.
                            ReaderCanvas.inputLocked = false;
                            if (kind != 0 && kind != 1 && kind != 5 && kind != 6) {
                                if (kind == 3) {
                                    readVarInt();
                                }
                                ReaderCanvas.showScreen(new FormScreen(kind + 6, data, null).build());
                            } else {
                                String text = BitmapFont.fromUtf8Bytes(data);
                                if (kind == 5) {
                                    text = text + Strings.get(88);
                                }
                                Dialog dialog = Dialog.show(Strings.get(58),
                                        text, kind == 0 ? 1 : 3,
                                        kind == 6 ? 0 : 114, 115);
                                if (kind == 5) {
                                    dialog.okLabel = Strings.get(89);
                                }
                            }
                            // Showing a dialog or form ends the batch; any bytes still on the
                            // stream are left for a later call.
                            return PageLoader.clock;
                        }
                        case 37: { // TAG_UPDATE_AVAILABLE
                            // Both strings are always consumed; isUpdateAvailable then decides
                            // whether a dialog appears, and its result is ignored here.
                            byte[] versionBytes = new byte[readVarInt()];
                            reader.readFully(versionBytes);
                            byte[] urlBytes = new byte[readVarInt()];
                            reader.readFully(urlBytes);
                            latestVersion = BitmapFont.fromUtf8Bytes(versionBytes);
                            updateUrl = BitmapFont.fromUtf8Bytes(urlBytes);
                            isUpdateAvailable();
                            break;
                        }
                        case 1: { // TAG_NEW_PAGE
                            // Starts a new page: it resets menu, focus, overlay and cache state,
                            // remembers the old page's address, drops the old page and scrollbars,
                            // and creates an empty type 0 page sized from the sent total. Widget
                            // commands before this one find either no page or the previous page.
                            THJava.subscribeItem = null;
                            started = true;
                            if (!Progress.running) {
                                THJava.instance.onTransferStarted();
                            }
                            if (THJava.frameMode) {
                                HistoryStack.reset();
                            }
                            THJava.trimCaches();
                            ReaderCanvas.bottomMargin = TitleBar.headerHeight;
                            THJava.instance.getCanvas().needsRedraw = true;
                            this.active = true;
                            THJava.menuState = 0;
                            THJava.depth = 0;
                            if (THJava.titleBar != null && baseUrl != null && !"".equals(baseUrl)) {
                                THJava.titleBar.setText(PageLoader.baseUrl);
                            }
                            ReaderCanvas.highlightMode = 0;
                            ReaderCanvas.focusWidget = null;
                            SoftKeys.instance.setLabel(Strings.get(27), 6, 1);
                            THJava.instance.getCanvas().repaint();
                            // Waits up to 20 × 50 ms, about one second, for the canvas to stop
                            // being busy after the repaint.
                            for (int i = 0; i < 20 && THJava.instance.getCanvas().isBusy(); i++) {
                                Thread.sleep(50L);
                            }
                            if (THJava.instance.getCanvas().viewMode == 2) {
                                THJava.instance.getCanvas().setBusy(true);
                            }
                            AuthState.current = null;
                            // Only a ListMenu overlay that is not compact is closed here; other
                            // overlays stay open.
                            if (ReaderCanvas.overlay != null && (ReaderCanvas.overlay instanceof ListMenu) &&
                                    !((ListMenu) ReaderCanvas.overlay).compact) {
                                ReaderCanvas.inputLocked = false;
                                ReaderCanvas.overlay.close();
                            }
                            // Leaving the home page clears the home page's static menu, list and
                            // address field references. Otherwise the address of the page being
                            // replaced becomes homeUrl.
                            if (THJava.offlineMode) {
                                MenuItem.current = null;
                                ListView.current = null;
                                ListView.addressField = null;
                                THJava.offlineMode = false;
                            } else if (currentPage != null) {
                                homeUrl = currentPage.getUrl();
                            }
                            Dialog.clear();
                            THJava.updateMenu();
                            PageLoader.cache.clearForm();
                            colorCount = 0;
                            System.gc();
                            // The old page is dropped before the new one is built, so its memory
                            // can be reclaimed first.
                            currentPage = null;
                            if (!THJava.frameMode) {
                                PageLoader.backPage = null;
                            }
                            ReaderCanvas.verticalScrollbar = null;
                            ReaderCanvas.horizontalScrollbar = null;
                            // Of the three header values, only the second is used, as the page's
                            // total size for progress.
                            readVarInt();
                            int totalSize = readVarInt();
                            readVarInt();
                            currentPage = new Page((byte) 0);
                            if (THJava.instance.getCanvas().viewMode == 0) {
                                SettingsStore.upgradeFlags |= 0x10;
                            }
                            if (THJava.trafficCounting) {
                                currentPage.responseBytes = HttpSession.lastBytes;
                            }
                            currentPage.totalSize = totalSize;
                            // Aims at about fifty progress updates per page: a total of 10000
                            // gives an interval of 200. Totals under 50 give 0, which lets every
                            // command refresh progress.
                            this.tickInterval = totalSize / 50;
                            ReaderCanvas.cachedWidth = THJava.instance.getCanvas().canvasWidth;
                            loadPhase = 0;
                            THJava.instance.getCanvas().resetLayout();
                            HttpSession.finished = true;
                            THJava.instance.getCanvas().clearSplash();
                            AuthState.current = null;
                            ReaderCanvas.focusWidget = null;
                            break;
                        }
                        case 71: { // TAG_TRIANGLE
                            // Three vertices in half units. The third vertex gets the header
                            // offset through headerOffset rather than inline, with the same result
                            // as the other two.
                            int x1 = currentPage.current.x + (readVarInt() + 1 >> 1);
                            int y1 = currentPage.current.y + (readVarInt() + 1 >> 1) +
                                    (currentPage.current.depth == 0 ? TitleBar.headerHeight : 0);
                            int x2 = currentPage.current.x + (readVarInt() + 1 >> 1);
                            int y2 = currentPage.current.y + (readVarInt() + 1 >> 1) +
                                    (currentPage.current.depth == 0 ? TitleBar.headerHeight : 0);
                            int x3 = currentPage.current.x + (readVarInt() + 1 >> 1);
                            int y3 = currentPage.current.y + (readVarInt() + 1 >> 1);
                            int headerOffset = currentPage.current.depth == 0 ? TitleBar.headerHeight : 0;
                            Shape shape = new Shape(x1, y1, x2, y2, x3, y3 + headerOffset, currentPage.current);
                            currentPage.addWidget(shape);
                            break;
                        }
                        case 24: { // TAG_IMAGE
                            // The index is stored minus one, unlike TAG_IMAGE_SPACED. A length of
                            // 0 creates an empty array and reads nothing, and the final false
                            // argument is the other difference from that command.
                            int x = currentPage.current.x + (readVarInt() + 1 >> 1);
                            int y = currentPage.current.y + (readVarInt() + 1 >> 1) +
                                    (currentPage.current.depth == 0 ? TitleBar.headerHeight : 0);
                            int width = readVarInt() + 1 >> 1;
                            int height = readVarInt() + 1 >> 1;
                            readVarInt();
                            short index = (short) readVarInt();
                            int length;
                            byte[] data = new byte[length = readVarInt()];
                            if (length > 0) {
                                reader.readFully(data);
                            }
                            Picture picture = new Picture(x, y, width, height, data, index - 1, currentPage.current, false);
                            currentPage.addWidget(picture);
                            break;
                        }
                        case 2: { // TAG_FONT_DATA
                            // A font index of 0 carries no data: only the size level is compared,
                            // and a change flags a refresh. Otherwise the bytes go to a fresh
                            // record store named "FontData" plus the index, or for a pack
                            // "FontDatalpk" plus the pack id and the index, so pack 3 index 12
                            // gives "FontDatalpk312".
                            int fontSize = readVarInt();
                            byte packId = (byte) readVarInt();
                            int fontIndex;
                            if ((fontIndex = readVarInt()) != 0) {
                                PageLoader.needsRefresh = true;
                                int length;
                                byte[] data = new byte[length = readVarInt()];
                                reader.readFully(data);
                                RecordStore store = null;
                                String storeName;
                                if (packId == 0) {
                                    storeName = "FontData" + fontIndex;
                                } else {
                                    storeName = "FontDatalpk" + packId + "" + fontIndex;
                                }
                                try {
                                    // The old store is deleted first, so the new data is always
                                    // record 1 of an empty store; a failed delete, for example of
                                    // a missing store, is ignored.
                                    RecordStore.deleteRecordStore(storeName);
                                } catch (Exception e) {
                                }
                                try {
                                    (store = RecordStore.openRecordStore(storeName, true)).addRecord(data, 0, length);
                                    if (packId > 0) {
                                        PageLoader.markLoaded(fontSize, packId);
                                    }
                                } catch (RecordStoreFullException e) {
                                    // A full record store first deletes the stored font records of
                                    // this size, then retries once with the same name.
                                    try {
                                        if (store != null) {
                                            store.closeRecordStore();
                                        }
                                        store = null;
                                    } catch (Exception e2) {
                                    }
                                    BitmapFont.deleteFontRecords(fontSize);
                                    try {
                                        (store = RecordStore.openRecordStore(storeName, true)).addRecord(data, 0, length);
                                        if (packId > 0) {
                                            PageLoader.markLoaded(fontSize, packId);
                                        }
                                    } catch (Exception e2) {
                                        if (store != null) {
                                            store.closeRecordStore();
                                        }
                                        // When the retry also finds the store full for size 1
                                        // while the bitmap cache is on, the cache is turned off
                                        // for good, every font record is deleted and the session
                                        // is reset. A pack's font is released whenever the retry
                                        // fails.
                                        if ((e2 instanceof RecordStoreFullException) && fontSize == 1 &&
                                                cacheEnabled != 0) {
                                            cacheEnabled = 0;
                                            SettingsStore.statusFlags |= 0x10;
                                            BitmapFont.deleteFontRecords(-1);
                                            PageLoader.resetSession();
                                            this.needsReload = true;
                                            this.active = false;
                                        }
                                        if (packId > 0) {
                                            BitmapFont.releaseFont(packId);
                                        }
                                    }
                                } catch (Exception e) {
                                    try {
                                        if (store != null) {
                                            store.closeRecordStore();
                                        }
                                    } catch (Exception e2) {
                                    }
                                    // Any other storage error resets the session and asks for a
                                    // reload. The break leaves the switch, so the size level
                                    // assignment below is skipped and resetSession's level of 1
                                    // stands.
                                    if (PageLoader.homeUrl == null) {
                                        PageLoader.homeUrl = "www.google.com";
                                    }
                                    PageLoader.resetSession();
                                    this.needsReload = true;
                                    this.active = false;
                                    break;
                                }
                                try {
                                    if (store != null) {
                                        store.closeRecordStore();
                                    }
                                } catch (Exception e) {
                                }
                            } else if (SettingsStore.sizeLevel != fontSize) {
                                PageLoader.needsRefresh = true;
                            }
                            // Reached on every path except the general storage error above; the
                            // level is stored without saving the settings.
                            SettingsStore.sizeLevel = (byte) fontSize;
                            break;
                        }
                        case 3: { // TAG_PAGE_INFO
                            // With a favorite restore or a font refresh pending, favorites are
                            // saved (restore only) and the title bar is rebuilt. On the home page
                            // the page info is read and discarded and the home page is shown
                            // again. Otherwise the page's address, title, extra data and history
                            // entry are set below.
                            if (PageLoader.needsRestore || PageLoader.needsRefresh) {
                                if (PageLoader.needsRestore) {
                                    SettingsStore.favoritesReceived = true;
                                    PageLoader.cache.saveFavorites();
                                    SettingsStore.save();
                                }
                                PageLoader.needsRestore = false;
                                PageLoader.needsRefresh = false;
                                THJava.titleBar = new TitleBar(THJava.instance.getCanvas().canvasWidth);
                                ReaderCanvas canvas = THJava.instance.getCanvas();
                                // The bottom margin is the header height minus the visible part
                                // above the page: header 20, viewY 15 and offsetY 5 give 20 - 10 =
                                // 10.
                                ReaderCanvas.bottomMargin = TitleBar.headerHeight -
                                        (-canvas.offsetY + canvas.viewY);
                                Progress.offset = 0;
                                if (THJava.offlineMode) {
                                    byte[] urlBytes = new byte[readVarInt()];
                                    reader.readFully(urlBytes);
                                    byte[] titleBytes = new byte[readVarInt()];
                                    reader.readFully(titleBytes);
                                    readBlocks();
                                    int extraLength;
                                    if ((extraLength = readVarInt()) > 0) {
                                        byte[] extra = new byte[extraLength];
                                        reader.readFully(extra);
                                    }
                                    showHomePage = true;
                                    if (currentPage != null) {
                                        currentPage.setViewport(-canvas.offsetX, -canvas.offsetY, canvas.pageWidth,
                                                canvas.pageHeight);
                                    }
                                    if (!THJava.frameMode) {
                                        PageLoader.backPage = null;
                                        PageLoader.savedHorizontalScrollbar = null;
                                        PageLoader.savedVerticalScrollbar = null;
                                    }
                                    // This break leaves the switch, so on the home page no history
                                    // entry is added for the discarded page info.
                                    break;
                                }
                            }
                            byte[] urlBytes = new byte[readVarInt()];
                            reader.readFully(urlBytes);
                            if (currentPage != null) {
                                currentPage.setHref(BitmapFont.fromUtf8Bytes(urlBytes));
                            }
                            int titleLength;
                            byte[] titleBytes;
                            if ((titleLength = readVarInt()) > 0) {
                                titleBytes = new byte[titleLength];
                                reader.readFully(titleBytes);
                            } else {
                                // An empty title falls back to the address, both for the page
                                // title and for the history entry.
                                titleBytes = urlBytes;
                            }
                            if (currentPage != null) {
                                currentPage.setTitle(BitmapFont.fromUtf8Bytes(titleBytes));
                            }
                            byte[][][] blocks = readBlocks();
                            int extraLength = readVarInt();
                            byte[] extra = null;
                            if (extraLength > 0) {
                                extra = new byte[extraLength];
                                reader.readFully(extra);
                            }
                            if (currentPage != null) {
                                currentPage.extraData = extra;
                            }
                            PageLoader.cache.addHistory(BitmapFont.fromUtf8Bytes(titleBytes),
                                    BitmapFont.fromUtf8Bytes(urlBytes), PageLoader.baseUrl, extra, blocks);
                            if (THJava.titleBar != null) {
                                THJava.titleBar.setText("");
                            }
                            break;
                        }
                        case 32: { // TAG_NAME_DEF
                            byte[] data = new byte[readVarInt()];
                            reader.readFully(data);
                            SettingsStore.setSecondaryText(BitmapFont.fromUtf8Bytes(data));
                            break;
                        }
                        case 13: // TAG_PICTURE
                        case 15: // TAG_LINKED_PICTURE
                        case 94: { // TAG_PICTURE
                            // Three picture opcodes share one layout: an image id, then a
                            // position. TAG_LINKED_PICTURE also skips one value before building
                            // the frame, marks it with link type 1 and reads a border flag after
                            // it.
                            long imageId = readVarLong();
                            int x = currentPage.current.x + (readVarInt() + 1 >> 1);
                            int y = currentPage.current.y + (readVarInt() + 1 >> 1) +
                                    (currentPage.current.depth == 0 ? TitleBar.headerHeight : 0);
                            if (cmd == 15) {
                                readVarInt();
                            }
                            Frame frame = new Frame(x, y, imageId, currentPage.current);
                            if (cmd == 15) {
                                frame.linkType = 1;
                                if (readVarInt() != 0) {
                                    frame.hasBorder = true;
                                }
                            }
                            currentPage.addWidget(frame);
                            break;
                        }
                        case 14: { // TAG_PICTURE_BOX
                            // Like a picture, but with an explicit size and the icon flag set.
                            long imageId = readVarLong();
                            int x = currentPage.current.x + (readVarInt() + 1 >> 1);
                            int y = currentPage.current.y + (readVarInt() + 1 >> 1) +
                                    (currentPage.current.depth == 0 ? TitleBar.headerHeight : 0);
                            int width = readVarInt() + 1 >> 1;
                            int height = readVarInt() + 1 >> 1;
                            Frame frame;
                            (frame = new Frame(x, y, imageId, currentPage.current)).setWidth(width);
                            frame.setHeight(height);
                            frame.showIcon = true;
                            currentPage.addWidget(frame);
                            break;
                        }
                        case 86: // TAG_SET_BG_COLOR
                        // Both opcodes read the same rectangle. TAG_RECT adds it as a drawn
                        // widget; TAG_SET_BG_COLOR keeps it in the page's backgrounds list with
                        // triangular set to 2 instead.
                        case 20: { // TAG_RECT
                            int x = currentPage.current.x + (readVarInt() + 1 >> 1);
                            int y = currentPage.current.y + (readVarInt() + 1 >> 1) +
                                    (currentPage.current.depth == 0 ? TitleBar.headerHeight : 0);
                            int width = readVarInt() + 1 >> 1;
                            int height = readVarInt() + 1 >> 1;
                            Shape shape = new Shape(x, y, width, height, currentPage.current);
                            if (cmd == 20) {
                                currentPage.addWidget(shape);
                            } else {
                                shape.triangular = 2;
                                currentPage.backgrounds.addElement(shape);
                            }
                            break;
                        }
                        case 44: // TAG_CONTINUE
                            // The only return that differs from the plain clock value.
                            return PageLoader.clock + 1L;
                        case 8: { // TAG_TEXT
                            // Style, a skipped value, then the text. The extra bytes after the
                            // text are read and discarded, and a zero-length text adds nothing and
                            // reads no extra length.
                            int x = currentPage.current.x + (readVarInt() + 1 >> 1);
                            int y = currentPage.current.y + (readVarInt() + 1 >> 1) +
                                    (currentPage.current.depth == 0 ? TitleBar.headerHeight : 0);
                            int style = readVarInt();
                            readVarInt();
                            int length;
                            if ((length = readVarInt()) != 0) {
                                byte[] text = new byte[length];
                                reader.readFully(text);
                                int extraLength;
                                if ((extraLength = readVarInt()) > 0) {
                                    byte[] extra = new byte[extraLength];
                                    reader.readFully(extra);
                                }
                                ActionItem item = new ActionItem(x, y, text, currentPage.current, (byte) style);
                                currentPage.addWidget(item);
                            }
                            break;
                        }
                        case 97: { // TAG_FETCH_REQUESTS
                            // The worker thread is started, followed by one yield, when no worker
                            // instance exists yet. Each request is then read as address, optional
                            // headers and a third string, and queued as a three-element array.
                            // needsReload is set only when at least one request arrives, and the
                            // batch always ends here.
                            int count = readVarInt();
                            if (RequestWorker.instance == null) {
                                new Thread(new RequestWorker()).start();
                                Thread.yield();
                            }
                            for (int i = 0; i < count; i++) {
                                byte[] data = new byte[readVarInt()];
                                reader.readFully(data);
                                String url = BitmapFont.fromUtf8Bytes(data);
                                int headersLength = readVarInt();
                                extraText = null;
                                if (headersLength > 0) {
                                    byte[] headerBytes = new byte[headersLength];
                                    reader.readFully(headerBytes);
                                    extraText = BitmapFont.fromUtf8Bytes(headerBytes);
                                }
                                int thirdLength = readVarInt();
                                // An empty third string is sent as "" while empty headers become
                                // null.
                                String third = "";
                                if (thirdLength > 0) {
                                    byte[] thirdBytes = new byte[thirdLength];
                                    reader.readFully(thirdBytes);
                                    third = BitmapFont.fromUtf8Bytes(thirdBytes);
                                }
                                this.needsReload = true;
                                String[] request = new String[]{url, extraText, third};
                                RequestWorker.instance.enqueue(request);
                            }
                            return PageLoader.clock;
                        }
                        case 98: // TAG_FETCH_STOP
                            // Dropping the instance makes the next TAG_FETCH_REQUESTS start a new
                            // worker thread.
                            this.needsReload = false;
                            if (RequestWorker.instance != null) {
                                RequestWorker.instance.stop();
                                RequestWorker.instance = null;
                                Thread.yield();
                            }
                            break;
                        case 11: // TAG_STREAM_START
                            try {
                                // The reader is opened and run on its own thread and counted; any
                                // failure is ignored and the thread is not counted.
                                reader.open();
                                new Thread(reader).start();
                                threadCount++;
                            } catch (Exception e) {
                            }
                            break;
                        case 41: // TAG_STREAM_STOP
                            try {
                                // The version is read before the reader is stopped and resumed.
                                // Then 3 trailing bytes are skipped for version 8 and above and 4
                                // for older versions; errors here are ignored.
                                int version = reader.version;
                                reader.stopReads();
                                reader.resumeReads();
                                threadCount--;
                                if (version >= 8) {
                                    reader.skip(3);
                                } else {
                                    reader.skip(4);
                                }
                            } catch (Exception e) {
                            }
                            break;
                        case 81: { // TAG_DEVICE_INFO
                            // Source 0 stores a sent property list, source 1 rebuilds the stored
                            // one, and any other source leaves info null so that nothing is
                            // queued. A non-empty result becomes "<DD stamp length text>", so
                            // stamp 7 and "~a~" give "<DD 7 3 ~a~>"; a held request is appended
                            // once and cleared.
                            String info = null;
                            int source;
                            if ((source = readVarInt()) == 0) {
                                byte[] data = new byte[readVarInt()];
                                reader.readFully(data);
                                info = PageLoader.saveDeviceIds(data);
                            } else if (source == 1) {
                                info = PageLoader.readDeviceIds();
                            }
                            if (info != null) {
                                String reply = "";
                                if (info.length() > 0) {
                                    reply = reply + ("<DD " + PageLoader.deviceStamp + " " +
                                            info.length() + " " + info + ">\r\n");
                                }
                                if (THJava.heldRequest != null) {
                                    reply = reply + (THJava.heldRequest);
                                    THJava.heldRequest = null;
                                }
                                // The new reply goes in front of replies already queued in this
                                // batch.
                                pendingText = reply + (pendingText);
                            }
                            break;
                        }
                        case 77: { // TAG_LANGUAGE
                            // Mode 1 installs a string table. The home page is requested when no
                            // page exists and favorites are available, and an "<LN" request for
                            // the prompt list is queued when none is stored yet.
                            if (readVarInt() == 1) {
                                int tableId = readVarInt();
                                byte level = (byte) readVarInt();
                                byte[] data = new byte[readVarInt()];
                                reader.readFully(data);
                                Strings.setKey(data, tableId, level);
                                if (currentPage == null &&
                                        (SettingsStore.favoritesReceived || PageLoader.cache.favoriteEntries.size() != 0)) {
                                    showHomePage = true;
                                }
                                if (BrowserDataStore.dpromptsEntries.size() == 0) {
                                    pendingText += "<LN 0 6 " + BrowserDataStore.dpromptsFlag + ">\r\n";
                                }
                                break;
                            }
                            // Any other mode carries the prompt list as "title|id|state" triples,
                            // for example "Eng|1|3|Fr|2|1" gives two entries.
                            BrowserDataStore.dpromptsFlag = (byte) readVarInt();
                            readVarInt();
                            byte[] data = new byte[readVarInt()];
                            reader.readFully(data);
                            Vector parts = THJava.splitString(
                                    BitmapFont.fromUtf8Bytes(data), "|");
                            int count = parts.size();
                            try {
                                BrowserDataStore.dpromptsEntries.removeAllElements();
                                // A part count that is not a multiple of three throws at the
                                // missing part; the exception is swallowed, the entries read so
                                // far stay, and the list is saved anyway.
                                for (int i = 0; i < count; i += 3) {
                                    PackEntry entry;
                                    (entry = new PackEntry()).title = parts.elementAt(i).toString();
                                    entry.id = Integer.valueOf(parts
                                            .elementAt(i + 1).toString()).byteValue();
                                    entry.state = Integer.valueOf(parts
                                            .elementAt(i + 2).toString()).byteValue();
                                    // Bit 4 of the status flags is cleared when the entry for the
                                    // current language reports a higher state than the installed
                                    // level.
                                    if (Strings.languageId == entry.id &&
                                            Strings.levelValue < entry.state) {
                                        SettingsStore.statusFlags &= ~4;
                                    }
                                    BrowserDataStore.dpromptsEntries.addElement(entry);
                                }
                            } catch (Exception e) {
                            }
                            BrowserDataStore.saveDprompts();
                            break;
                        }
                        case 79: { // TAG_FAVORITES_DATA
                            // Favorites are replaced through loadState in mode 0, and the home
                            // page is rebuilt when it is the page on screen (type 1).
                            byte[] data = new byte[readVarInt()];
                            reader.readFully(data);
                            PageLoader.loadState(data, 0, PageLoader.cache.favoriteEntries);
                            if (currentPage != null && currentPage.type == 1) {
                                showHomePage = true;
                            }
                            break;
                        }
                        case 80: { // TAG_SBAR_DATA
                            // Same as the favorites command but loadState in mode 1 fills the
                            // search bar entries.
                            byte[] data = new byte[readVarInt()];
                            reader.readFully(data);
                            PageLoader.loadState(data, 1, BrowserDataStore.sbarEntries);
                            if (currentPage != null && currentPage.type == 1) {
                                showHomePage = true;
                            }
                            break;
                        }
                        case 43: { // TAG_AUDIO_PLAYER
                            // The player's data and title are stored as a form field. The title
                            // falls back to the page title and then to "". Titles over 25
                            // characters are cut to 22 plus "...", so a 30-character title becomes
                            // 25.
                            byte[] data = null;
                            int length;
                            if ((length = readVarInt()) > 0) {
                                data = new byte[length];
                                reader.readFully(data);
                            }
                            int titleLength;
                            String title;
                            if ((titleLength = readVarInt()) > 0) {
                                byte[] titleBytes = new byte[titleLength];
                                reader.readFully(titleBytes);
                                title = BitmapFont.fromUtf8Bytes(titleBytes);
                            } else if ((title = currentPage.getTitle()) == null) {
                                title = "";
                            }
                            // With no data bytes, data stays null and is passed on as is.
                            if (title.length() > 25) {
                                title = title.substring(0, 22) + "...";
                            }
                            PageLoader.cache.addFormField(title, BitmapFont.fromUtf8Bytes(data));
                            break;
                        }
                        case 47: { // TAG_AUDIO_VIDEO
                            // Five values and the payload are read only to keep the stream
                            // aligned; nothing is created.
                            readVarInt();
                            readVarInt();
                            readVarInt();
                            readVarInt();
                            readVarInt();
                            int length;
                            if ((length = readVarInt()) >= 0) {
                                byte[] data = new byte[length];
                                reader.readFully(data);
                            }
                            break;
                        }
                        case 42: { // TAG_IMAGE_TEXT
                            // Only action 1 opens the address with the platform; other actions
                            // only consume the fields.
                            int action = readVarInt();
                            readVarInt();
                            readVarInt();
                            readVarInt();
                            readVarInt();
                            byte[] data = new byte[readVarInt()];
                            reader.readFully(data);
                            String url = BitmapFont.fromUtf8Bytes(data);
                            if (action == 1) {
                                try {
                                    THJava.instance.platformRequest(url);
                                } catch (Exception e) {
                                    HttpSession
                                            .showMessage(Strings.get(52),
                                                    "Failed to open media url = " + url);
                                }
                            }
                            break;
                        }
                        case 40: { // TAG_OPEN_SMS
                            // A zero length opens nothing, but the batch still ends here.
                            int length;
                            if ((length = readVarInt()) > 0) {
                                byte[] data = new byte[length];
                                reader.readFully(data);
                                String url = BitmapFont.fromUtf8Bytes(data);
                                try {
                                    THJava.instance.platformRequest(url);
                                } catch (Exception e) {
                                    HttpSession
                                            .showMessage(Strings.get(52),
                                                    "This device does not support the mailto link");
                                }
                            }
                            return PageLoader.clock;
                        }
                        case 35: // TAG_NET_CLEAR
                            // Only when no session is busy and this batch is current: the session
                            // is marked busy, a reload is requested and "<NT>" is sent. The batch
                            // ends either way.
                            if (!HttpSession.busy && !HttpSession.isSuperseded(startTime)) {
                                HttpSession.busy = true;
                                this.needsReload = true;
                                THJava.sendMessage("<NT>\r\n");
                            }
                            return PageLoader.clock;
                        case 36: // TAG_NET_CONNECT
                            // A failed length or payload read is ignored. The address falls back
                            // from the payload to the page address and then to baseUrl.
                            if (THJava.loader != null) {
                                int length = -1;
                                byte[] data = null;
                                try {
                                    if ((length = readVarInt()) > 0) {
                                        data = new byte[length];
                                        reader.readFully(data);
                                    }
                                } catch (Exception e) {
                                }
                                String url = "";
                                if (length > 0) {
                                    url = BitmapFont.fromUtf8Bytes(data);
                                } else if (currentPage != null) {
                                    url = currentPage.getUrl();
                                }
                                if (url == null) {
                                    url = PageLoader.baseUrl;
                                }
                                HttpSession.extraRequest = HttpSession.wrapUrl(url);
                                HttpSession.loaded = false;
                                FormScreen.mode = 2;
                                // After a flush, a missing payload or one of at most 3 bytes shows
                                // an options dialog instead of connecting; the break leaves the
                                // switch before FormScreen.connect.
                                if (HttpSession.flushed && (data == null || data.length <= 3)) {
                                    Dialog.showOptions(
                                            Strings.get(126),
                                            Strings.get(134),
                                            Strings.get(19),
                                            118, Strings.get(20), 120)
                                            .closeOnBack = false;
                                    break;
                                }
                                FormScreen.connect();
                            }
                            break;
                        case 38: // TAG_HISTORY_POSITION
                            // The history position and frame count are read into
                            // THJava.currentPage and THJava.frameCount.
                            THJava.currentPage = readVarInt();
                            THJava.frameCount = readVarInt();
                            break;
                        case 68: { // a skipped string, then as TAG_ADD_FAVORITE
                            // This opcode carries one extra string that is read and discarded
                            // before the same favorite fields as TAG_ADD_FAVORITE.
                            byte[] data = new byte[readVarInt()];
                            reader.readFully(data);
                        }
                        // fall through
                        case 69: { // TAG_ADD_FAVORITE
                            // An empty title falls back to the address. Blocks and extra bytes are
                            // stored with the favorite, and needsRestore makes the next
                            // TAG_PAGE_INFO save the favorites.
                            byte[] urlBytes = new byte[readVarInt()];
                            reader.readFully(urlBytes);
                            int titleLength;
                            byte[] titleBytes;
                            if ((titleLength = readVarInt()) > 0) {
                                titleBytes = new byte[titleLength];
                                reader.readFully(titleBytes);
                            } else {
                                titleBytes = urlBytes;
                            }
                            byte[][][] blocks = readBlocks();
                            int extraLength = readVarInt();
                            byte[] extra = null;
                            if (extraLength > 0) {
                                extra = new byte[extraLength];
                                reader.readFully(extra);
                            }
                            PageLoader.cache.addFavorite(BitmapFont.fromUtf8Bytes(titleBytes),
                                    BitmapFont.fromUtf8Bytes(urlBytes), extra, blocks);
                            PageLoader.needsRestore = true;
                            break;
                        }
                        case 70: { // TAG_FEED_FLAGS
                            // Each of the count pairs is a name and a flag handed to the data
                            // store.
                            int count = readVarInt();
                            while (count-- > 0) {
                                byte[] data = new byte[readVarInt()];
                                reader.readFully(data);
                                int flag = readVarInt();
                                String name = BitmapFont.fromUtf8Bytes(data);
                                PageLoader.cache.setFeedFlag(name, flag);
                            }
                            break;
                        }
                        case 95: // TAG_FAVORITES_SYNC
                            // One varint is skipped, then the sync mode is read as a single raw
                            // byte, not as a varint.
                            readVarInt();
                            handleSync(reader.readByte());
                            break;
                        case 85: { // TAG_MENU_LIST
                            byte[] data = new byte[readVarInt()];
                            reader.readFully(data);
                            MenuLayout.parse(data, false);
                            break;
                        }
                        case 30: { // TAG_ALERT
                            // An address and an optional second string. The dialog appears only
                            // for a non-empty address, which also becomes downloadUrl; an empty
                            // address still resets extraText to null.
                            byte[] data = new byte[readVarInt()];
                            reader.readFully(data);
                            String url = BitmapFont.fromUtf8Bytes(data);
                            int length = readVarInt();
                            extraText = null;
                            if (length > 0) {
                                byte[] extra = new byte[length];
                                reader.readFully(extra);
                                extraText = BitmapFont.fromUtf8Bytes(extra);
                            }
                            if (url.length() > 0) {
                                downloadUrl = url;
                                Dialog.show(Strings.get(58),
                                        Strings.get(218) + ": " + downloadUrl + "\n" +
                                                Strings.get(100),
                                        3, 109, 0).okLabel = Strings.get(222);
                            }
                            break;
                        }
                        case 76: { // TAG_LPK_META
                            // The first value is skipped and the second stored as the pack flag.
                            // The list is "title|id" pairs joined by '|', and the last id may end
                            // without a separator: "A|1|B|2" with count 2 gives (A,1) and (B,2).
                            readVarInt();
                            BrowserDataStore.lpkFlag = (byte) readVarInt();
                            int count = readVarInt();
                            byte[] data = new byte[readVarInt()];
                            reader.readFully(data);
                            String list = BitmapFont.fromUtf8Bytes(data);
                            boolean found = false;
                            int i = 0;
                            while (i < count) {
                                int sep = list.indexOf('|');
                                PackEntry entry;
                                (entry = new PackEntry()).title = list.substring(0, sep);
                                int next;
                                if ((next = (list = list.substring(sep + 1)).indexOf('|')) == -1) {
                                    entry.id = Integer.valueOf(list).byteValue();
                                } else {
                                    entry.id = Integer.valueOf(list.substring(0, next)).byteValue();
                                    list = list.substring(next + 1);
                                }
                                // New pack entries start in state 0, which markLoaded later moves
                                // to 1 once all of a pack's records are stored.
                                entry.state = 0;
                                int size = BrowserDataStore.lpkEntries.size();
                                // An entry whose id is already listed is not added; found is
                                // cleared after every entry so each one is checked on its own.
                                for (int j = 0; j < size; j++) {
                                    if (((PackEntry) BrowserDataStore.lpkEntries.elementAt(j)).id == entry.id) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    BrowserDataStore.lpkEntries.addElement(entry);
                                }
                                found = false;
                                i++;
                            }
                            BrowserDataStore.saveLpk();
                            break;
                        }
                        case 9: // TAG_ITEMLIST
                        case 10: // TAG_USER_INPUT
                        case 89:
                        case 93: { // TAG_ITEMLIST_MULTI
                            // Four item opcodes share this layout; only opcode 89 has an extra
                            // value after the position. A zero-length text adds nothing and reads
                            // no extra length; the extra bytes are discarded.
                            int x = currentPage.current.x + (readVarInt() + 1 >> 1);
                            int y = currentPage.current.y + (readVarInt() + 1 >> 1) +
                                    (currentPage.current.depth == 0 ? TitleBar.headerHeight : 0);
                            if (cmd == 89) {
                                readVarInt();
                            }
                            byte style = (byte) readVarInt();
                            readVarInt();
                            int length;
                            if ((length = readVarInt()) != 0) {
                                byte[] text = new byte[length];
                                reader.readFully(text);
                                int extraLength;
                                if ((extraLength = readVarInt()) > 0) {
                                    byte[] extra = new byte[extraLength];
                                    reader.readFully(extra);
                                }
                                ActionItem item = new ActionItem(x, y, text, currentPage.current, style);
                                // Link types: 10 and 89 give 1, 93 gives 5, and 9 gives 3 and also
                                // becomes THJava.subscribeItem.
                                if (cmd == 10 || cmd == 89) {
                                    item.linkType = 1;
                                } else if (cmd == 93) {
                                    item.linkType = 5;
                                } else if (cmd == 9) {
                                    THJava.subscribeItem = item;
                                    item.linkType = 3;
                                }
                                currentPage.addWidget(item);
                                // subscribeItem is reset only by TAG_NEW_PAGE, so once an opcode 9
                                // item appears every later item of these opcodes on the page
                                // repeats this check. When the store reports the feed as not
                                // missing, the subscribe item's text is emptied and its link type
                                // set to 0.
                                if (THJava.subscribeItem != null) {
                                    PageLoader.cache.markFeedRead(currentPage.getUrl());
                                    if (!PageLoader.cache.missingFeed) {
                                        THJava.subscribeItem.textBytes = BitmapFont.toUtf8Bytes("");
                                        THJava.subscribeItem.linkType = 0;
                                    }
                                }
                            }
                            break;
                        }
                        case 12: { // TAG_IMAGE_DATA
                            // The first image data of a page flushes the canvas buffer once and
                            // moves to phase 2, the same way the command count flush does.
                            if (this.loadPhase < 2) {
                                this.loadPhase = 2;
                                if (!THJava.instance.getCanvas().scrolling) {
                                    THJava.instance.getCanvas().setBusy(true);
                                    THJava.instance.getCanvas().flushBuffer();
                                    if (THJava.instance.getCanvas().viewMode == 0) {
                                        THJava.instance.getCanvas().setBusy(false);
                                    }
                                    PageLoader.loadingPaused = false;
                                }
                            }
                            // Two values are skipped, then width and height as shorts, the image
                            // id as a long varint and the data length; a zero length adds no
                            // image.
                            readVarInt();
                            readVarInt();
                            short width = (short) readVarInt();
                            short height = (short) readVarInt();
                            long imageId = readVarLong();
                            int length;
                            if ((length = readVarInt()) > 0) {
                                byte[] data = null;
                                int offset = 0;
                                try {
                                    data = new byte[length];
                                    // Chunk size grows with the share of the page this image takes
                                    int chunk = length / (1 + length * 100 / currentPage.totalSize) << 1;
                                    chunk = chunk < 1024 ? 1024 : chunk;
                                    chunk = chunk > 10240 ? 10240 : chunk;
                                    do {
                                        int count = chunk > length - offset ? length - offset : chunk;
                                        reader.readRange(data, offset, count);
                                        offset += count;
                                        // Progress is refreshed after every chunk, so a large
                                        // image moves the bar while it loads.
                                        updateProgress();
                                    } while (offset < length);
                                } catch (IOException e) {
                                    // On a read error or out of memory the rest of the image is
                                    // skipped and the error is thrown on; out of memory also
                                    // reclaims memory first. Any other exception is swallowed and
                                    // the holder is built from whatever was read.
                                    reader.skip(length - offset);
                                    throw e;
                                } catch (OutOfMemoryError e) {
                                    THJava.reclaimMemory(THJava.memoryBudget, null);
                                    reader.skip(length - offset);
                                    throw e;
                                } catch (Exception e) {
                                }
                                ImageHolder image = new ImageHolder(data, imageId, width, height);
                                // Bytes 1 to 3 are compared with the letters of the PNG signature
                                // to set the png flag.
                                if (data != null && length > 4 && data[1] == 80 &&
                                        data[2] == 78 && data[3] == 71) {
                                    image.png = true;
                                }
                                currentPage.addWidget(image);
                            }
                            break;
                        }
                        case 7: { // TAG_TEXT_WITH_MESSAGE
                            // A zero-length first text reads nothing more, and a zero-length
                            // second text adds no item; the first text is consumed either way.
                            int x = currentPage.current.x + (readVarInt() + 1 >> 1);
                            int y = currentPage.current.y + (readVarInt() + 1 >> 1) +
                                    (currentPage.current.depth == 0 ? TitleBar.headerHeight : 0);
                            int style = readVarInt();
                            int firstLength;
                            if ((firstLength = readVarInt()) != 0) {
                                byte[] first = new byte[firstLength];
                                reader.readFully(first);
                                int secondLength;
                                if ((secondLength = readVarInt()) != 0) {
                                    byte[] second = new byte[secondLength];
                                    reader.readFully(second);
                                    // Both texts joined with a zero byte between them
                                    byte[] joined = new byte[firstLength + secondLength + 1];
                                    System.arraycopy(first, 0, joined, 0, firstLength);
                                    joined[firstLength] = 0;
                                    System.arraycopy(second, 0, joined, firstLength + 1, secondLength);
                                    readVarInt();
                                    ActionItem item;
                                    (item = new ActionItem(x, y, joined, currentPage.current, (byte) style)).linkType = 4;
                                    currentPage.addWidget(item);
                                }
                            }
                            break;
                        }
                        case 16: // TAG_END_PAGE
                            // The page height gains the soft key bar height, the layout is updated
                            // and the batch ends here.
                            if (currentPage != null) {
                                currentPage.setPageHeight(currentPage.docHeight + SoftKeys.barHeight);
                            }
                            THJava.instance.getCanvas().updateLayout();
                            System.gc();
                            return PageLoader.clock;
                        case 92: { // TAG_SET_NAME
                            // The name is stored as the primary text and saved only when it
                            // decodes to a non-null string.
                            byte[] data = new byte[readVarInt()];
                            reader.readFully(data);
                            String name;
                            if ((name = BitmapFont.fromUtf8Bytes(data)) != null) {
                                SettingsStore.primaryText = name;
                                SettingsStore.save();
                            }
                            break;
                        }
                        case 28: { // TAG_LAYOUT
                            // Parent 0 is the root screen: the page size comes from this command
                            // plus the header height, the screen's own size is replaced by the
                            // page buffer size, and a saved non-zero layout mode switches the
                            // canvas to view mode 2. Other screens are offset by their parent's
                            // position when the parent is found.
                            int screenNo = readVarInt();
                            int x = readVarInt() + 1 >> 1;
                            int y = readVarInt() + 1 >> 1;
                            int width = readVarInt() + 1 >> 1;
                            int height = readVarInt() + 1 >> 1;
                            int pageWidth = readVarInt() + 1 >> 1;
                            int pageHeight = readVarInt() + 1 >> 1;
                            int parentId = readVarInt();
                            // Nested screens opened after this layout get ids with (screenNo + 1)
                            // in the high 16 bits.
                            screenId = 0 | screenNo + 1 << 16;
                            if (parentId == 0) {
                                if (true == THJava.historyMenuOpen) {
                                    SoftKeys.setMenu(null);
                                    SoftKeys.instance.setLabel(Strings.get(19), 1, 0);
                                }
                                THJava.clearPendingPage();
                                pageHeight += TitleBar.headerHeight;
                                currentPage.docWidth = pageWidth;
                                currentPage.docHeight = pageHeight;
                                THJava.instance.getCanvas().resetViewMode();
                                width = THJava.instance.getCanvas().getPageBuffer().getWidth();
                                height = THJava.instance.getCanvas().getPageBuffer().getHeight();
                                if (layoutMode != 0) {
                                    THJava.instance.getCanvas().setViewMode(2);
                                    layoutMode = 0;
                                }
                                if (currentPage != null) {
                                    currentPage.resetLayout();
                                }
                            } else {
                                Container parent;
                                if ((parent = currentPage.findScreen(parentId)) != null) {
                                    x += parent.x;
                                    y += parent.y + (parent.depth == 0 ? TitleBar.headerHeight : 0);
                                }
                            }
                            Container screen;
                            (screen = new Container(screenNo, x, y, width, height, pageWidth, pageHeight,
                                    parentId)).linkType = 1;
                            currentPage.addWidget(screen);
                            break;
                        }
                        case 88: // TAG_LAYOUT_MODE
                            // The layout mode value is read and ignored.
                            readVarInt();
                            break;
                        case 82: // TAG_FW_MODE
                            try {
                                // Appends one "<FW" entry listing, for each character code from
                                // first to last, its small:medium:large widths, with entries
                                // joined by ';'. Two characters give "<FW a:b:c;d:e:f>". Any
                                // exception drops the reply silently and may leave a partial entry
                                // in the log.
                                int first = readVarInt();
                                int last = readVarInt();
                                fontWidthLog.append("<FW ");
                                for (int i = first; i <= last; i++) {
                                    char ch = (char) i;
                                    if (i > first) {
                                        fontWidthLog.append(";");
                                    }
                                    fontWidthLog.append(smallFont.charWidth(ch)).append(":")
                                            .append(mediumFont.charWidth(ch)).append(":")
                                            .append(largeFont.charWidth(ch));
                                }
                                fontWidthLog.append(">\r\n");
                            } catch (Exception e) {
                            }
                            break;
                        case 29: { // TAG_NESTED_SCREEN
                            // A value of 0 closes the current container and returns to its parent.
                            // Any other value opens a child container with the next screen id and
                            // one more depth, and it becomes current, so widgets go into it until
                            // it is closed.
                            if (readVarInt() == 0) {
                                currentPage.current = currentPage.current.parent;
                            } else {
                                int x = currentPage.current.x + (readVarInt() + 1 >> 1);
                                int y = currentPage.current.y + (readVarInt() + 1 >> 1) +
                                        (currentPage.current.depth == 0 ? TitleBar.headerHeight : 0);
                                int width = readVarInt() + 1 >> 1;
                                int height = readVarInt() + 1 >> 1;
                                int pageWidth = readVarInt() + 1 >> 1;
                                int pageHeight = readVarInt() + 1 >> 1;
                                Container screen;
                                (screen = new Container(screenId++, x, y, width,
                                        height, pageWidth, pageHeight,
                                        currentPage.current.depth + 1)).linkType = 1;
                                currentPage.current.addChild(screen);
                                currentPage.current.addScreen(screen);
                                screen.attach(currentPage.current);
                                currentPage.current = screen;
                            }
                            break;
                        }
                        case 0: { // TAG_SESSION_ID
                            // The bytes are handed to THJava.instance.handleIncoming unchanged.
                            byte[] data = new byte[readVarInt()];
                            reader.readFully(data);
                            THJava.instance.handleIncoming(data);
                            break;
                        }
                        case 25: { // TAG_IMAGE_SPACED
                            // Unlike TAG_IMAGE, no value is skipped before the index, the index is
                            // used as sent, the data is always read, and the final argument is
                            // true.
                            int x = currentPage.current.x + (readVarInt() + 1 >> 1);
                            int y = currentPage.current.y + (readVarInt() + 1 >> 1) +
                                    (currentPage.current.depth == 0 ? TitleBar.headerHeight : 0);
                            int width = readVarInt() + 1 >> 1;
                            int height = readVarInt() + 1 >> 1;
                            short index = (short) readVarInt();
                            byte[] data = new byte[readVarInt()];
                            reader.readFully(data);
                            Picture picture = new Picture(x, y, width, height, data, index, currentPage.current, true);
                            currentPage.addWidget(picture);
                            break;
                        }
                        case 39: // TAG_LOAD_ARTICLE
                            // The article id is read and ignored.
                            readVarLong();
                            break;
                        case 73: // TAG_FW_FLUSH
                            // This flag makes a later TAG_NET_CONNECT with little or no payload
                            // show the options dialog instead of connecting.
                            HttpSession.flushed = true;
                            break;
                        case 50: { // TAG_DEVICE_ID
                            byte[] data = new byte[readVarInt()];
                            reader.readFully(data);
                            serverUrl = BitmapFont.fromUtf8Bytes(data);
                            break;
                        }
                        case 31: { // TAG_SCROLL_TO
                            // Scrolls only when the target lies inside the content. y is clamped
                            // so the view does not pass the end: content 1000, canvas 300 and y
                            // 900 give 700. x is not clamped.
                            int x = readVarInt() + 1 >> 1;
                            int y = readVarInt() + 1 >> 1;
                            if (currentPage.root != null && x <= currentPage.root.contentWidth &&
                                    y <= currentPage.root.contentHeight) {
                                if (y > currentPage.root.contentHeight -
                                        THJava.instance.getCanvas().canvasHeight) {
                                    y = currentPage.root.contentHeight -
                                            THJava.instance.getCanvas().canvasHeight;
                                }
                                THJava.instance.getCanvas().scrollTo(x, y);
                            }
                            break;
                        }
                        case 75: { // TAG_CHOICE_PROMPT
                            // For a current batch, any overlay is closed and the replies queued so
                            // far move in front of THJava.pendingMessage, so the finally block
                            // does not send them.
                            byte[] data = new byte[readVarInt()];
                            reader.readFully(data);
                            if (!HttpSession.isSuperseded(startTime)) {
                                if (ReaderCanvas.overlay != null) {
                                    ReaderCanvas.inputLocked = false;
                                    ReaderCanvas.overlay.close();
                                }
                                if (pendingText.length() > 0) {
                                    THJava.pendingMessage = pendingText + (THJava.pendingMessage);
                                    pendingText = "";
                                }
                                Dialog.showOptions("",
                                        BitmapFont.fromUtf8Bytes(data),
                                        Strings.get(158),
                                        135, Strings.get(18), 20);
                            }
                            break;
                        }
                        case 90: // TAG_FONTS_DONE
                            // A pending font refresh saves the settings and rebuilds the tables.
                            // Running out of memory there sets fatal and rethrows, which the
                            // OutOfMemoryError handler below catches. Without a page the home page
                            // is requested.
                            THJava.lastFontRequest = null;
                            if (PageLoader.needsRefresh) {
                                try {
                                    SettingsStore.save();
                                    reloadTables();
                                } catch (OutOfMemoryError e) {
                                    fatal = true;
                                    throw e;
                                }
                                if (currentPage == null) {
                                    showHomePage = true;
                                }
                            }
                            break;
                        case 34: { // TAG_VALIDATE
                            // With a message, a dialog is shown unless a session is busy or the
                            // batch is superseded. Without one and no busy session, a reload is
                            // requested and command 107 runs. The batch ends either way.
                            int length;
                            if ((length = readVarInt()) > 0) {
                                byte[] data = new byte[length];
                                reader.readFully(data);
                                if (!HttpSession.busy && !HttpSession.isSuperseded(startTime)) {
                                    Dialog.show(
                                            Strings.get(58),
                                            BitmapFont.fromUtf8Bytes(data)
                                                    + Strings.get(216),
                                            3, 107, 108).okLabel = Strings.get(222);
                                }
                            } else if (!HttpSession.busy) {
                                this.needsReload = true;
                                THJava.instance.onCommand(107);
                            }
                            return PageLoader.clock;
                        }
                        case 74: { // TAG_FIELD_WITH_BUTTON
                            // Position and size round down here. The field takes 60 percent of the
                            // width and the button the rest minus one pixel: width 100 gives a
                            // 60-pixel field and a 39-pixel button at x + 61. A missing label
                            // becomes an empty one, and the frame is added before the field and
                            // button.
                            int x = currentPage.current.x + (readVarInt() >> 1);
                            int y = currentPage.current.y + (readVarInt() >> 1) +
                                    (currentPage.current.depth == 0 ? TitleBar.headerHeight : 0);
                            int width = readVarInt() >> 1;
                            int height = readVarInt() >> 1;
                            int length;
                            if ((length = readVarInt()) > 0) {
                                byte[] text = new byte[length];
                                reader.readFully(text);
                                int labelLength = readVarInt();
                                byte[] label = null;
                                if (labelLength > 0) {
                                    label = new byte[labelLength];
                                    reader.readFully(label);
                                }
                                Shape frame = new Shape(x, y, width, height, currentPage.current);
                                int fieldWidth = width * 60 / 100;
                                if (label == null) {
                                    label = "".getBytes();
                                }
                                AuthState field;
                                (field = new AuthState(x, y, fieldWidth, height, 4, label,
                                        currentPage.current, 0)).compact = true;
                                Button button = new Button(x + fieldWidth + 1, y, width - (fieldWidth + 1),
                                        height, text, currentPage.current);
                                currentPage.addWidget(frame);
                                currentPage.addWidget(field);
                                currentPage.addWidget(button);
                            }
                            break;
                        }
                        case 5: { // TAG_PASSWORD_FIELD
                            // Unlike TAG_INPUT_FIELD, no block list follows, and the field is
                            // added even before a page has started.
                            int x = currentPage.current.x + (readVarInt() + 1 >> 1);
                            int y = currentPage.current.y + (readVarInt() + 1 >> 1) +
                                    (currentPage.current.depth == 0 ? TitleBar.headerHeight : 0);
                            int width = readVarInt() + 1 >> 1;
                            int height = readVarInt() + 1 >> 1;
                            readVarInt();
                            int limit = readVarInt();
                            int length;
                            if ((length = readVarInt()) >= 0) {
                                byte[] text = new byte[length];
                                reader.readFully(text);
                                AuthState field = new AuthState(x, y, width, height, 5, text,
                                        currentPage.current, limit);
                                currentPage.addWidget(field);
                            }
                            break;
                        }
                        case 6: { // TAG_TEXT_AREA
                            // The sent length includes two trailing bytes that are skipped after
                            // the block list. Length 10 gives 8 text bytes, then blocks, then 2
                            // skipped bytes; a length under 2 reads no text or blocks but still
                            // skips 2. The field is added only once a page has started, as
                            // multiline, and read-only when the flag is 1.
                            int x = currentPage.current.x + (readVarInt() + 1 >> 1);
                            int y = currentPage.current.y + (readVarInt() + 1 >> 1) +
                                    (currentPage.current.depth == 0 ? TitleBar.headerHeight : 0);
                            int width = readVarInt() + 1 >> 1;
                            int height = readVarInt() + 1 >> 1;
                            int limit = readVarInt();
                            int flag = readVarInt();
                            int length;
                            if ((length = readVarInt()) >= 2) {
                                byte[] text = new byte[length - 2];
                                reader.readRange(text, 0, length - 2);
                                readBlocks();
                                if (started) {
                                    AuthState field;
                                    (field = new AuthState(x, y, width, height, 4, text,
                                            currentPage.current, limit)).multiline = true;
                                    field.readOnly = flag == 1;
                                    currentPage.addWidget(field);
                                }
                            }
                            reader.skip(2);
                            break;
                        }
                        // Unknown opcodes read no arguments, so the stream may only carry opcodes
                        // handled above; anything else would make the following bytes be read as
                        // opcodes.
                        default:
                            break;
                    }
                    // After each command of an active page: when free memory falls below half the
                    // budget, the page releases memory and a collection runs. If free memory is
                    // still below the full budget, the batch ends early.
                    if (this.active && THJava.availableMemory() < THJava.memoryBudget / 2) {
                        if (currentPage != null) {
                            currentPage.releaseMemory(THJava.memoryBudget);
                        }
                        System.gc();
                        if (THJava.availableMemory() < THJava.memoryBudget) {
                            return PageLoader.clock;
                        }
                    }
                }
            } catch (IOException e) {
                // A normal end of stream finishes the batch; other read errors leave through the
                // outer rethrow.
                if (!(e instanceof EOFException)) {
                    throw e;
                }
            } catch (OutOfMemoryError e) {
                // Out of memory during image data is thrown on. Elsewhere memory is reclaimed, and
                // a second alert is shown only when the first alert call returns false and fatal
                // is set; otherwise fatal is cleared so the finally block does not report it.
                if (cmd == 12) {
                    throw e;
                }
                THJava.reclaimMemory(THJava.memoryBudget, null);
                if (!ReaderCanvas.showErrorAlert(0) && fatal) {
                    ReaderCanvas.showErrorAlert(1);
                } else {
                    fatal = false;
                }
            } catch (Exception e) {
                // Any other exception ends the batch quietly; the finally block still runs.
                return PageLoader.clock;
            } finally {
                // Reader threads started in this batch are stopped and the reader paused, so none
                // keeps reading after the batch.
                if (threadCount != 0) {
                    reader.stopReads();
                    reader.pauseReads();
                    threadCount = 0;
                }
                if (this.colorList != null) {
                    this.colorList.removeAllElements();
                }
                // When no home page is requested, a page whose root is missing or has fewer than 7
                // children gets a default root the size of the page buffer if needed. A white
                // colour and a full-size Shape are added when no root child is a Shape.
                if (showHomePage) {
                    HttpSession.showHome(homeTab, false);
                } else if (currentPage != null &&
                        (currentPage.root == null || currentPage.root.children.size() < 7)) {
                    // Make sure a page always has a root screen and a background
                    int width = THJava.instance.getCanvas().getPageBuffer().getWidth();
                    int height = THJava.instance.getCanvas().getPageBuffer().getHeight();
                    if (currentPage.root == null) {
                        currentPage.docWidth = width;
                        currentPage.docHeight = height;
                        Container screen;
                        (screen = new Container(0, 0, 0, width, height, width, height, 0)).linkType = 1;
                        currentPage.addWidget(screen);
                    }
                    int size = currentPage.root.children.size();
                    int i;
                    for (i = 0; i < size; i++) {
                        if (currentPage.root.children.elementAt(i) instanceof Shape) {
                            break;
                        }
                    }
                    if (size == i) {
                        currentPage.addWidget(new ColorItem(0xFFFFFF));
                        currentPage.addWidget(new Shape(0, 0, width, height, currentPage.current));
                    }
                }
                // Replies queued during the batch go out in one message.
                if (pendingText.length() > 0) {
                    THJava.sendMessage(pendingText);
                }
                // A fatal font reload sends a font size message with kind 5 and saves the
                // settings.
                if (fatal) {
                    THJava.instance.sendFontSize("", 5);
                    SettingsStore.save();
                }
            }
            return PageLoader.clock;
        } catch (Throwable t) {
            // Passes checked exceptions such as IOException through without declaring them on this
            // method.
            throw rethrow(t);
        }
    }

    /**
     * The length is two bytes, big-endian: 0x01 then 0x02 give 258. A length of 0 leaves the
     * stored blob unchanged, and read or save errors are ignored.
     */
    private static void readSettingsBlob() {
        try {
            int length;
            if ((length = ((reader.readByte() & 0xff) << 8 |
                    (reader.readByte() & 0xff))) > 0) {
                SettingsStore.blob = new byte[length];
                reader.readFully(SettingsStore.blob);
                SettingsStore.save();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Modes 1 and 2 need a server favorite (kind 2) at the end of the favorites list; without one
     * only a message is shown. Mode 2 otherwise does nothing.
     */
    private static void handleSync(int mode) {
        int size = cache.favoriteEntries.size();
        if ((mode == 1 || mode == 2) && (size == 0 || ((MenuEntry) cache.favoriteEntries.elementAt(size - 1)).kind == 2)) {
            Dialog.show(Strings.get(58), Strings.get(317), 1, mode == 1 ? 202 : 0, 0);
        } else {
            switch (mode) {
                case 0:
                case 1:
                case 3:
                case 13:
                    // Modes 1, 3 and 13 read a settings blob first, and mode 13 then continues as
                    // mode 0. Request types are 5 for mode 0, 6 for mode 1 and 7 for mode 3.
                    if (mode != 0) {
                        readSettingsBlob();
                    }
                    if (mode == 13) {
                        mode = 0;
                    }
                    startSync(mode, (byte) (mode == 0 ? 5 : mode == 1 ? 6 : 7));
                    return;
                case 7:
                    // Mode 7 starts a type 8 request only when the response reads successfully;
                    // otherwise nothing is started.
                    if (HttpSession.readResponse(reader)) {
                        startSync(mode, (byte) 8);
                        return;
                    }
                    break;
                case 10:
                    // Mode 10 drops the stored blob before starting a type 11 request.
                    SettingsStore.blob = null;
                    startSync(mode, (byte) 11);
                    return;
                case 14:
                    readSettingsBlob();
                    startSync(mode, (byte) 8);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Modes 0 and 1 upload: the size is 1 + upload length + 4 and goes into the "<FD" header, and
     * the total adds the 9-character trailer. A 100-byte blob gives size 105 and length 114. Modes
     * 3 and 10 use a fixed "<FD 5" header and modes 7 and 14 "<FD 6" plus a one-byte stream, so
     * the base length 14 becomes 15.
     */
    private static void startSync(int mode, byte requestType) {
        try {
            HttpSession session = null;
            DataInputStream stream = null;
            if (mode != 0 && mode != 1) {
                if (mode == 3 || mode == 7 || mode == 10 || mode == 14) {
                    byte[] hdr;
                    if (mode != 7 && mode != 14) {
                        hdr = "<MC>\r\n<FN 4 fvrt>\r\n<FD 5 ".getBytes();
                    } else {
                        byte[] data = new byte[1];
                        // The single stream byte is 2 for mode 7 and 5 for mode 14.
                        data[0] = (byte) (mode == 7 ? 2 : 5);
                        stream = new DataInputStream(new ByteArrayInputStream(data));
                        hdr = "<MC>\r\n<FN 4 fvrt>\r\n<FD 6 ".getBytes();
                    }
                    int len = 1 + ">\r\n<BW>\r\n".length() + 4;
                    int extra = stream != null ? stream.available() : 0;
                    session = new HttpSession(stream, hdr, len + extra);
                }
            } else {
                cache.uploadLength = mode == 1 ? HttpSession
                        .writeEntries(null) : SettingsStore.blob != null ? SettingsStore.blob.length : 0;
                int size = 1 + cache.uploadLength + 4;
                byte[] hdr = ("<MC>\r\n<FN 4 fvrt>\r\n<FD " + size + " ").getBytes();
                int len = size + ">\r\n<BW>\r\n".length();
                session = new HttpSession(null, hdr, len);
            }
            // The session runs on its own thread with progress shown; any exception while setting
            // it up is ignored.
            session.requestType = requestType;
            session.showProgress = true;
            new Thread(session).start();
        } catch (Exception e) {
        }
    }

    /**
     * Compare remote version against app's MIDlet-Version.
     * Shows update dialog if newer, at most once a day.
     */
    private static boolean isUpdateAvailable() {
        // Versions are read as a one-digit major at index 0 and a numeric minor from index 2 up to
        // the next dot. "2.10.1" against "2.9" compares 10 with 9 numerically, so it counts as
        // newer.
        if (PageLoader.latestVersion != null && PageLoader.updateUrl != null) {
            int remoteMajor = Integer.parseInt(PageLoader.latestVersion.substring(0, 1));
            int remoteDot = PageLoader.latestVersion.indexOf(".", 2);
            int remoteMinor = Integer.parseInt(PageLoader.latestVersion.substring(2, remoteDot < 0 ? PageLoader.latestVersion.length() : remoteDot));
            int localDot = PageLoader.appVersion.indexOf(".", 2);
            int localMinorEnd = localDot < 0 ? PageLoader.appVersion.length() : localDot;
            int localMajor = Integer.parseInt(PageLoader.appVersion.substring(0, 1));
            int localMinor = Integer.parseInt(PageLoader.appVersion.substring(2, localMinorEnd));
            if ((remoteMajor == localMajor && remoteMinor > localMinor) || remoteMajor > localMajor) {
                // The dialog appears only when more than 86400000 units, a day in milliseconds,
                // have passed since SettingsStore.currentValue. The method still returns true when
                // the dialog is held back.
                if (Util.currentTime() - SettingsStore.currentValue > 86400000L) {
                    String body = Strings.get(101)
                            + PageLoader.latestVersion
                            + Strings.get(102);
                    PageLoader.downloadUrl = PageLoader.updateUrl;
                    Dialog.show(Strings.get(58),
                            body, 3, 110, 111).okLabel = Strings.get(218);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Stores the clip of the shared Graphics so restoreClip can put it back after drawing with
     * another clip; setGraphics must have been called first.
     */
    public static void saveClip() {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
    }

    public static void restoreClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Every old reference is dropped, all fonts are released and a collection runs before the new
     * sets are built, so the old font memory can be reclaimed first. Then the sets, the soft key
     * fonts, the menu and dialog fonts and the style sets are rebuilt, in that order.
     */
    public static void reloadTables() {
        sizeTable = null;
        clearTables();
        smallStyle = mediumStyle = largeStyle = null;
        BitmapFont.releaseAll();
        System.gc();
        sizeTable = BitmapFont.getAvailableSizes();
        smallSet = new BitmapFont(sizeTable[0], 0, cacheEnabled);
        mediumSet = new BitmapFont(sizeTable[1], 0, cacheEnabled);
        largeSet = new BitmapFont(sizeTable[2], 0, cacheEnabled);
        // A 160-pixel-wide canvas uses the medium size for the screen set and a 176-pixel one the
        // large size.
        screenSet = new BitmapFont(sizeTable[THJava.instance.getCanvas().canvasWidth <= 160 ? 1 : 2], 0, cacheEnabled);
        currentSet = smallSet;
        // The soft key bar is laid out again only if it already exists; menus and dialogs then
        // share its plain and bold fonts.
        SoftKeys.plainFont = SoftKeys.makeFont(0);
        SoftKeys.boldFont = SoftKeys.makeFont(1);
        if (SoftKeys.instance != null) {
            SoftKeys.instance.layout();
        }
        ListMenu.itemFont = SoftKeys.plainFont;
        ListMenu.titleFont = SoftKeys.boldFont;
        Dialog.bodyFont = SoftKeys.plainFont;
        Dialog.titleFont = SoftKeys.boldFont;
        smallStyle = new StyleSet(sizeTable[0]);
        mediumStyle = new StyleSet(sizeTable[1]);
        largeStyle = new StyleSet(sizeTable[2]);
    }

    /**
     * Rebuilds only when one of the three sets is missing, so an existing set of tables is kept as
     * is.
     */
    static void ensureTables() {
        if (smallSet == null || mediumSet == null || largeSet == null) {
            reloadTables();
        }
    }

    /** Update progress bar based on the clock against the page's total size. */
    private void updateProgress() {
        // The bar moves over what is left of 100: progress = clock × remaining / totalSize, capped
        // at remaining. With 80 left, clock 500 and a total of 1000, it reports 40.
        int remaining = 100 - THJava.instance.progressMonitor.progressValue;
        int progress;
        if ((progress = (int) (PageLoader.clock * remaining / currentPage.totalSize)) > remaining) {
            progress = remaining;
        }
        THJava.instance.updateProgress(progress);
        this.lastTick = PageLoader.clock;
    }

    /**
     * Build the home page with the address bar and three tabs.
     * Saves the current page state for back navigation first.
     *
     * @param mode index of the initially selected tab
     */
    final void openPage(int mode) {
        // The current page is detached before anything else, so the home page built below replaces
        // it.
        Page prevPage = PageLoader.currentPage;
        PageLoader.currentPage = null;
        // In frame mode with menu state 1, the previous page goes into a restored history entry,
        // and the menu state and depth are packed as menuState << 16 | depth. Otherwise only the
        // current history index is recorded.
        if (THJava.frameMode && !THJava.offlineMode) {
            if (THJava.menuState == 1) {
                HistoryStack entry;
                (entry = new HistoryStack()).page = prevPage;
                entry.index = THJava.currentPage;
                HistoryStack.restored = entry;
                HistoryStack.currentIndex = THJava.menuState << 16 | THJava.depth;
                THJava.menuState = 0;
                System.gc();
            } else {
                HistoryStack.currentIndex = THJava.currentPage;
            }
        }
        PageLoader.homeTab = (byte) mode;
        if (!THJava.initialized) {
            THJava.startLoading();
        }
        ensureTables();
        THJava.titleBar = new TitleBar(THJava.instance.getCanvas().canvasWidth);
        ReaderCanvas rc = THJava.instance.getCanvas();
        ReaderCanvas.bottomMargin = TitleBar.headerHeight - (-rc.offsetY + rc.viewY);
        Progress.offset = 0;
        int headerH = TitleBar.headerHeight;
        this.active = true;
        // In frame mode, the history entry for this position receives the scrollbars, scroll
        // position and cursor of the previous page. The header height is taken off scrollY,
        // clamped at 0, when the view mode is not 0. The page saves its own state.
        if (THJava.frameMode && !THJava.offlineMode) {
            if (HistoryStack.get(THJava.currentPage) != null || HistoryStack.restored != null) {
                HistoryStack entry;
                if (HistoryStack.restored != null) {
                    entry = HistoryStack.restored;
                } else {
                    entry = HistoryStack.get(THJava.currentPage);
                }
                entry.hScrollbar = ReaderCanvas.horizontalScrollbar;
                entry.vScrollbar = ReaderCanvas.verticalScrollbar;
                if (prevPage != null && prevPage.root != null) {
                    entry.scrollX = prevPage.root.getScrollX() + THJava.instance.getCanvas().viewX;
                    entry.scrollY = prevPage.root.getScrollY() + THJava.instance.getCanvas().viewY;
                    entry.cursorX = THJava.instance.getCanvas().cursorX;
                    entry.cursorY = THJava.instance.getCanvas().cursorY;
                    if (rc.viewMode != 0) {
                        entry.scrollY -= TitleBar.headerHeight;
                        entry.scrollY = entry.scrollY < 0 ? 0 : entry.scrollY;
                    }
                    prevPage.saveState();
                }
            }
            HistoryStack.touch(-1);
        } else {
            // Outside frame mode the menu state and depth are kept for later and reset to 0 for
            // the home page.
            THJava.savedMenuState = THJava.menuState;
            THJava.savedDepth = THJava.depth;
            THJava.menuState = 0;
            THJava.depth = 0;
        }
        ReaderCanvas.highlightMode = 0;
        ReaderCanvas.focusWidget = null;
        String extraTitle = "";
        byte[] extraData = null;
        if (prevPage != null) {
            // Only a type 0 page becomes backPage, and only when none is held yet, so a second
            // visit to the home page keeps the first page saved.
            if (!THJava.frameMode && backPage == null &&
                    prevPage.type == 0) {
                backPage = prevPage;
                PageLoader.savedHorizontalScrollbar = ReaderCanvas.horizontalScrollbar;
                savedVerticalScrollbar = ReaderCanvas.verticalScrollbar;
                PageLoader.savedX = THJava.instance
                        .getCanvas().viewX -
                        THJava.instance.getCanvas().offsetX;
                savedY = THJava.instance
                        .getCanvas().viewY -
                        THJava.instance.getCanvas().offsetY;
                savedCursorX = THJava.instance.getCanvas().cursorX;
                PageLoader.savedCursorY = THJava.instance
                        .getCanvas().cursorY;
                if (THJava.instance.getCanvas().viewMode != 0) {
                    PageLoader.savedCursorY += TitleBar.headerHeight;
                }
            }
            // The previous page's address, extra text and extra data are carried over to the home
            // page.
            if (prevPage != null) {
                PageLoader.homeUrl = prevPage.getUrl();
                extraTitle = prevPage.extraText;
                extraData = prevPage.extraData;
            }
        }
        colorCount = 0;
        // The canvas view mode is saved for the next root layout, unless the home page is already
        // shown.
        if (!THJava.offlineMode) {
            PageLoader.layoutMode = (byte) THJava.instance.getCanvas().viewMode;
        }
        if (THJava.instance.getCanvas().viewMode != 0) {
            THJava.instance.getCanvas().setViewMode(0);
        }
        // The home page is built in the medium set, and offlineMode marks it as the shown page for
        // the command loop.
        currentSet = getTable(1, false);
        PageLoader.currentPage = new Page((byte) 1);
        THJava.offlineMode = true;
        if ((ReaderCanvas.flags & 2) < 2) {
            THJava.instance.getCanvas().clearSplash();
        }
        int w = THJava.instance.getCanvas().canvasWidth;
        int screenH = THJava.instance.getCanvas().getPageBuffer().getHeight();
        cache.favoriteEntries.size();
        int histCount = cache.historyEntries.size();
        int feedCount = cache.feedEntries.size();
        int cellH = getTable(2, false).getHeight();
        // The page height fits the longest of the favorites, history and feed lists plus 10 rows
        // of (cell height + 10), plus header and 30, and is at least the screen height. Longest 5,
        // cell 15 and header 20 give 15 × 25 + 50 = 425.
        int items = Math.max(Math.max(cache.favoriteEntries.size(), histCount), feedCount);
        items += 10;
        int h = Math.max(items * (cellH + 10) + TitleBar.headerHeight + 30, screenH);
        int rowH = getTable(2, false).getHeight();
        PageLoader.currentPage.docWidth = w;
        PageLoader.currentPage.docHeight = h;
        if (homeUrl != null) {
            PageLoader.currentPage.pageUrl = homeUrl;
            PageLoader.currentPage.extraText = extraTitle;
            PageLoader.currentPage.extraData = extraData;
        }
        int bw = THJava.instance.getCanvas().getPageBuffer().getWidth();
        int bh = THJava.instance.getCanvas().getPageBuffer().getHeight();
        Container screen;
        (screen = new Container(0, 0, 0, bw, bh, w, h, 0)).linkType = 1;
        PageLoader.currentPage.addWidget(screen);
        ColorItem bg = new ColorItem(0xFFFFFF);
        PageLoader.currentPage.addWidget(bg);
        Shape fill = new Shape(0, 0, w, h, PageLoader.currentPage.current);
        PageLoader.currentPage.addWidget(fill);
        // Controls start 14 pixels below the header.
        headerH += 14;
        int available;
        // The icon width is a tenth of the canvas width minus 12, held between 19 and 25, and 9
        // wider when there is more than one search bar entry. A 176-pixel canvas gives 164 / 10 =
        // 16, raised to 19.
        int iconW = Math.min(Math.max(
                (available = THJava.instance.getCanvas().canvasWidth - 12) / 10, 19), 25);
        if (BrowserDataStore.sbarEntries.size() > 1) {
            iconW += 9;
        }
        int searchW;
        // The search box takes a third of what is left after the icon and the address field two
        // thirds: with 164 and 19, searchW is 48 and the address field is 96 wide. The search box
        // starts at 104 and the button at 152.
        int searchEndX = (searchW = (available - iconW) / 3) << 1;
        AuthState addressField;
        (addressField = new AuthState(4, headerH, searchEndX, 0, 0, BitmapFont.toUtf8Bytes("www."), PageLoader.currentPage.current, 0)).linkType = 1;
        PageLoader.currentPage.addWidget(addressField);
        ListView.addressField = addressField;
        AuthState searchBox;
        (searchBox = new AuthState(searchEndX + 8,
                headerH, searchW, 0, 6, BitmapFont.toUtf8Bytes(""), PageLoader.currentPage.current, 0)).linkType = 1;
        PageLoader.currentPage.addWidget(searchBox);
        MenuItem goBtn;
        (goBtn = new MenuItem(searchEndX + 8 + searchW, headerH, iconW,
                addressField.height(), null, screen, "", "", THJava.instance.getCanvas().searchIcon, false, false)).style = 4;
        goBtn.linkType = 1;
        goBtn.setFont(2, false);
        goBtn.setColor(0xA8DCE8);
        PageLoader.currentPage.addWidget(goBtn);
        // The go button receives the initial focus.
        PageLoader.currentPage.focusItem = goBtn;
        // Two one-pixel lines, dark then light, separate the controls from the tabs.
        int tabY = headerH + (addressField.height() + 4);
        ColorItem darkBg = new ColorItem(0x808080);
        ColorItem lightBg = new ColorItem(0xC0C0C0);
        PageLoader.currentPage.addWidget(darkBg);
        Shape ruleDark = new Shape(0, tabY + 4, THJava.instance
                .getCanvas().canvasWidth, 1, PageLoader.currentPage.current);
        PageLoader.currentPage.addWidget(ruleDark);
        PageLoader.currentPage.addWidget(lightBg);
        Shape ruleLight = new Shape(0, tabY + 5, THJava.instance
                .getCanvas().canvasWidth, 1, PageLoader.currentPage.current);
        PageLoader.currentPage.addWidget(ruleLight);
        tabY += 10;
        int tabW = bw / 3;
        // Taken as the current number of root children plus three, before the three tabs below are
        // added.
        int firstItemIdx = PageLoader.currentPage.root.children
                .size() + 3;
        ListView historyTab;
        (historyTab = new ListView(0, tabY, tabW - 2,
                rowH + 6, (byte) 0, mode == 0, firstItemIdx, screen)).linkType = 1;
        PageLoader.currentPage.addWidget(historyTab);
        int tabX = tabW;
        ListView favoritesTab;
        (favoritesTab = new ListView(tabX, tabY, tabW - 2,
                rowH + 6, (byte) 2, mode == 2, firstItemIdx, screen)).linkType = 1;
        PageLoader.currentPage.addWidget(favoritesTab);
        ListView feedTab;
        (feedTab = new ListView(tabX + tabW, tabY, tabW,
                rowH + 6, (byte) 1, mode == 1, firstItemIdx,
                screen)).linkType = 1;
        PageLoader.currentPage.addWidget(feedTab);
        // Lists are refreshed and the layout reset before the menu is updated and the canvas
        // marked not busy.
        ListView.refresh();
        THJava.instance.getCanvas().resetLayout();
        THJava.updateMenu();
        THJava.instance.getCanvas().setBusy(false);
    }

    /**
     * Read varint from a raw InputStream.
     */
    static final int readVarIntStream(InputStream stream) {
        try {
            int value = 0;
            byte b;
            do {
                b = (byte) stream.read();
                // Same 7-bit encoding as readVarInt, read from a raw stream. At the end of the
                // stream read() gives -1, which as a byte has the high bit set, so the loop stops
                // and adds 127.
                value = value << 7 | b & 0x7f;
            } while ((b & 0x80) == 0);
            return value;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Parse stored entry data from the server.
     * Format: timestamp(4B) + [mode 0: color(varint) + name] + count(varint) + per-entry data.
     * Mode 0 fills the favorites, mode 1 the search bar entries.
     */
    private static void loadState(byte[] data, int mode, Vector entries) {
        int savedMillis = 0;
        try {
            // The first four bytes are the stored timestamp; the rest is parsed from a stream that
            // starts after them.
            savedMillis = Util.readInt(data, 0);
            ByteArrayInputStream stream = new ByteArrayInputStream(data, 4, data.length - 4);
            if (mode == 0) {
                // Existing server favorites (kind 2) are removed first; local entries stay.
                for (int i = entries.size() - 1; i >= 0; i--) {
                    if (((MenuEntry) entries.elementAt(i)).kind == 2) {
                        entries.removeElementAt(i);
                    }
                }
                BrowserDataStore.favoritesName = "";
                // A colour of 0 ends the parse early, leaving no server favorites; the finally
                // block still stores the stamp and saves.
                if ((BrowserDataStore.favoritesColor = readVarIntStream(stream)) == 0) {
                    return;
                }
                int nameLen;
                if ((nameLen = readVarIntStream(stream)) > 0) {
                    byte[] nameBytes = new byte[nameLen];
                    stream.read(nameBytes);
                    BrowserDataStore.favoritesName = BitmapFont.fromUtf8Bytes(nameBytes);
                } else {
                    BrowserDataStore.favoritesName = "";
                }
            }
            int count = readVarIntStream(stream);
            // The search bar list is cleared, and the selection set to 0 when entries follow or -1
            // when none do.
            if (mode == 1) {
                BrowserDataStore.sbarEntries.removeAllElements();
                if (count > 0) {
                    BrowserDataStore.sbarSelected = 0;
                } else {
                    BrowserDataStore.sbarSelected = -1;
                }
            }
            for (int i = 0; i < count; i++) {
                MenuEntry entry = new MenuEntry();
                byte[] titleBytes = new byte[readVarIntStream(stream)];
                stream.read(titleBytes);
                entry.title = BitmapFont.fromUtf8Bytes(titleBytes);
                if (mode == 0) {
                    byte[] urlBytes = new byte[readVarIntStream(stream)];
                    stream.read(urlBytes);
                    entry.url = BitmapFont.fromUtf8Bytes(urlBytes);
                    entry.kind = 2;
                }
                entry.extra = readVarIntStream(stream);
                entry.payload = new byte[readVarIntStream(stream)];
                stream.read(entry.payload);
                // Entries are inserted at positions 0 to count - 1, so they keep their order and
                // come before the entries that were already in the list.
                entries.insertElementAt(entry, i);
            }
        } catch (Exception ex) {
            // A parse failure stores a zero timestamp
            savedMillis = 0;
        } finally {
            // Runs after a normal parse, an early return or a failure, so the stamp (0 after a
            // failure) is always stored and the list saved.
            if (mode == 0) {
                BrowserDataStore.favoritesStamp = savedMillis;
                BrowserDataStore.favoritesDirty = true;
                cache.saveFavorites();
            }
            if (mode == 1) {
                BrowserDataStore.sbarStamp = savedMillis;
                BrowserDataStore.saveSbarRec();
            }
        }
    }

    /**
     * Rebuild the device property string from the property names stored
     * in the "devicedata" record store.
     */
    static String readDeviceIds() {
        // Record 1 holds the stamp as text and records 2 onward hold property names. Each name is
        // replaced by its system property value, and a missing or "null" value becomes empty.
        // Records "5", "a", "b" with only a set to X give "~X~~". With fewer than two records the
        // result is "", and the store is created when absent.
        String result = "";
        try {
            RecordStore store;
            int nrec;
            if ((nrec = (store = RecordStore
                    .openRecordStore("devicedata", true))
                    .getNumRecords()) > 1) {
                result = "~";
                deviceStamp = Integer.parseInt(new String(store.getRecord(1)));
                for (int i = 2; i <= nrec; i++) {
                    String val;
                    if ((val = new String(store.getRecord(i)).trim()).length() > 0 &&
                            ((val = System.getProperty(val)) == null ||
                                    val.equals("null"))) {
                        val = "";
                    }
                    result = result + val + "~";
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        if (result == null) {
            return "";
        }
        return result;
    }

    /**
     * Save device property IDs to RMS from server push.
     * Parses tilde-delimited device/property list, resolves System properties,
     * and stores them in the "devicedata" record store.
     */
    private static String saveDeviceIds(byte[] data) {
        // The data is a 4-byte stamp followed by a string that must start and end with '~'; any
        // other string returns null, so no reply is queued.
        String result = "";
        try {
            int stamp = Util.readInt(data, 0);
            result = "~";
            String deviceStr = new String(data, 4, data.length - 4);
            boolean done = false;
            int len = deviceStr.length();
            if (deviceStr.charAt(len - 1) == '~' && deviceStr.charAt(0) == '~') {
                String input = deviceStr.substring(deviceStr.indexOf(126) + 1);
                try {
                    RecordStore.deleteRecordStore("devicedata");
                } catch (Exception ex) {
                }
                RecordStore store = RecordStore.openRecordStore("devicedata", true);
                byte[] stampBytes = Integer.toString(stamp).getBytes();
                store.addRecord(stampBytes, 0, stampBytes.length);
                deviceStamp = stamp;
                // Segments end at '~' or '|'. A name before '~' is always stored, with a missing
                // value replaced by a space. A name before '|' is skipped when missing or empty,
                // and the next name is tried instead. When a value is found, the scan jumps to the
                // segment's '~'.
                while (!done) {
                    int pipeIdx = input.indexOf(124);
                    int tildeIdx = input.indexOf(126);
                    if (pipeIdx == -1 && tildeIdx == -1) break;
                    String sysName;
                    String value;
                    if (pipeIdx == -1 || pipeIdx >= tildeIdx) {
                        if ((value = System.getProperty(sysName = input.substring(0, tildeIdx))) == null ||
                                value.equals("null")) {
                            value = " ";
                        }
                    } else {
                        if ((value = System.getProperty(sysName = input.substring(0, pipeIdx))) != null &&
                                (value.equals("null") || value.equals(""))) {
                            value = null;
                        }
                    }
                    if (value != null) {
                        byte[] bytes;
                        // The record holds the property name, or a single space when the value was
                        // missing, so readDeviceIds can rebuild the same list later.
                        if (value.equals(" ")) {
                            bytes = value.getBytes();
                        } else {
                            bytes = sysName.getBytes();
                        }
                        store.addRecord(bytes, 0, bytes.length);
                        // For "~a|b~c~" with a missing, b set to B and c missing, the records are
                        // b and a space, and the result is "~B~~".
                        result = result + value.trim() + "~";
                        pipeIdx = tildeIdx;
                    }
                    // len starts at the length of the whole string, including the leading '~', and
                    // is reduced by each consumed prefix.
                    if (pipeIdx + 1 >= len) {
                        done = true;
                    } else {
                        len -= pipeIdx + 1;
                        input = input.substring(pipeIdx + 1);
                    }
                }
                store.closeRecordStore();
                return result;
            }
            return null;
        } catch (Exception ex) {
        }
        // An exception returns the text built up to that point.
        return result;
    }

    /**
     * Clear the cached bitmap font sets.
     */
    public static void clearTables() {
        smallSet = null;
        mediumSet = null;
        largeSet = null;
        currentSet = null;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The type parameter is inferred as an unchecked type at each call site, so callers can
        // write throw rethrow(t) without a throws clause; the method never returns normally.
        throw (T) thrown;
    }
}
