import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class THJava
extends MIDlet
implements Runnable {
    public static boolean wirelessSupported = false;
    public static boolean idle = false;
    public static boolean dirty = false;
    public static int memoryBudget = (int)((Runtime.getRuntime().totalMemory() - 140000L) / 10L);
    public static boolean isP910Device = false;
    public static int charMode = 0;
    public static boolean isIntentJte = false;
    public static boolean isSonyDevice = false;
    private static boolean isSamsungDevice = false;
    public static boolean isP9xxDevice = false;
    public static boolean pendingReset = false;
    public static Container pendingPage = null;
    public static boolean pendingFlagI = false;
    public static boolean isNokia6xxx = false;
    public static boolean autoStart = true;
    public static boolean offlineMode = false;
    public static boolean showMenu = true;
    public static THJava instance;
    public static MenuManager displayManager;
    private BrowserCanvas canvas = null;
    public static boolean initialized = false;
    public String sessionId;
    public Progress progressMonitor;
    public static Browser session = null;
    public static int currentPage = -1;
    public static int frameCount = 0;
    public static int savedIndex = 0;
    public static int lastIndex = 0;
    public static int menuState = 0;
    public static int depth = 0;
    public static boolean busy = false;
    public static Command cmdPrimary = null;
    private static Command cmdSecondary = null;
    public static Command cmdBack = null;
    public static Command cmdOk = null;
    private static Command cmdSelect = null;
    private static Command cmdFullPage = null;
    public static Command cmdFullSite = null;
    public static Command cmdQuit = null;
    public static Command cmdMore = null;
    public static Command cmdAbout = null;
    private static String defaultTitle = Texts.get(37);
    public byte keyState = 0;
    public static boolean pendingFlag = false;
    public static Overlay overlay = null;
    private static Timer oneShotTimer = null;
    private static Timer periodicTimer = null;
    private static TimerJob oneShotTask = null;
    private static TimerJob periodicTask = null;
    public static KeyHandler keyHandler = null;
    public static boolean frameMode = true;
    private static boolean skipNext = false;
    public static String pendingMessage = null;
    public static String lastTarget = null;
    public static String lastFrame = null;
    public static String homeUrl;

    public final void resetCommands() {
        if (this.canvas != null) {
            if (cmdPrimary != null) {
                this.canvas.removeCommand(cmdPrimary);
            }
            if (cmdSecondary != null) {
                this.canvas.removeCommand(cmdSecondary);
            }
            if (cmdBack != null) {
                this.canvas.removeCommand(cmdBack);
            }
            if (cmdOk != null) {
                this.canvas.removeCommand(cmdOk);
            }
            if (cmdSelect != null) {
                this.canvas.removeCommand(cmdSelect);
            }
            if (cmdFullPage != null) {
                this.canvas.removeCommand(cmdFullPage);
            }
            if (cmdFullSite != null) {
                this.canvas.removeCommand(cmdFullSite);
            }
            if (cmdQuit != null) {
                this.canvas.removeCommand(cmdQuit);
            }
            if (cmdMore != null) {
                this.canvas.removeCommand(cmdMore);
            }
        }
        cmdPrimary = new Command(Texts.get(48), 4, 1);
        cmdSecondary = new Command(Texts.get(48), 4, 1);
        cmdBack = new Command(Texts.get(26), 2, 2);
        cmdOk = new Command(Texts.get(20), 2, 3);
        cmdSelect = new Command(Texts.get(51), 4, 1);
        cmdFullPage = new Command(new StringBuffer().append(Texts.get(58)).append(" ").append(Texts.get(21)).toString(), 4, 5);
        cmdFullSite = new Command(new StringBuffer().append(Texts.get(58)).append(" ").append(Texts.get(22)).toString(), 4, 6);
        cmdQuit = new Command(Texts.get(99), 4, 4);
        cmdMore = new Command(Texts.get(287), 4, 2);
        if (Settings.userAgent == null || Settings.userAgent.length() == 0) {
            Settings.userAgent = Texts.get(104);
        } else if (Settings.userAgent.regionMatches(false, 0, Texts.get(104), 0, 11)) {
            Settings.userAgent = Texts.get(104);
        } else {
            Settings.userAgent = Texts.get(105);
        }
        defaultTitle = Texts.get(37);
        try {
            if (Browser.currentPage != null && Browser.currentPage.type == 1) {
                Connection.handleSession(Browser.retryKind, true);
            }
            THJava.updateMenu();
            THJava.startOneShotTimer();
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    public THJava() {
        session = null;
        THJava midlet = this;
        try {
            THJava.detectDevice();
            instance = midlet;
            midlet.canvas = new BrowserCanvas();
            BrowserCanvas.showScreen(midlet.canvas);
            THJava.repaintNow();
            midlet.progressMonitor = new Progress();
            new Thread(instance).start();
            return;
        }
        catch (Exception ex) {
            return;
        }
        catch (OutOfMemoryError err) {
            return;
        }
    }

    public static synchronized void startLoading() {
        displayManager = new MenuManager();
        instance.canvas.onStart(instance);
        MenuManager.softKeys.setLabel("", 0, 1);
        MenuManager.softKeys.setLabel(Texts.get(19), 1, 0);
        initialized = true;
        try {
            THJava.startOneShotTimer();
            periodicTimer = new Timer();
            periodicTask = new TimerJob(1);
            periodicTimer.schedule(periodicTask, 2000L, 30000L);
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    public final void handleIncoming(byte[] data) {
        this.sessionId = FontStore.fromUtf8Bytes(data);
        if (data.length > 5) {
            Settings.serverInfo = new String(data, 5, data.length - 5);
        }
    }

    private static void switchPage(int index) {
        THJava.clearPendingPage();
        PageCache previous = PageCache.get(currentPage);
        PageCache next = PageCache.get(index);
        BrowserCanvas view = instance.canvas;
        int fromRestore = 0;
        if (PageCache.restored != null) {
            previous = null;
            next = PageCache.restored;
            fromRestore = 1;
            menuState = 1;
        }
        if (next == null) {
            return;
        }
        if (previous != null) {
            previous.hScroll = BrowserCanvas.horizontalScrollbar;
            previous.vScroll = BrowserCanvas.verticalScrollbar;
            if (Browser.currentPage != null) {
                Container root;
                if ((root = Browser.currentPage.root) != null) {
                    int x = root.left() + view.scrollX;
                    int y = root.top() + view.scrollY;
                    previous.pageX = x;
                    previous.pageY = y;
                    previous.cursorX = view.cursorX;
                    previous.cursorY = view.cursorY;
                }
                Browser.currentPage.release();
            }
        }
        Browser.currentPage = next.page;
        instance.canvas.detachPage();
        BrowserCanvas.contentWidth = Browser.currentPage.root.width * BrowserCanvas.scaleNum / BrowserCanvas.scaleDen;
        instance.canvas.layoutPage();
        if (fromRestore == 0) {
            PageCache.touch(next.index);
        }
        currentPage = next.index;
        menuState = 0;
        depth = 0;
        if (fromRestore != 0) {
            // a restored entry packs menu state in the high and depth in the low 16 bits
            menuState = PageCache.currentIndex >> 16 & 65535;
            depth = PageCache.currentIndex & 65535;
        }
        BrowserCanvas.verticalScrollbar = next.vScroll;
        BrowserCanvas.horizontalScrollbar = next.hScroll;
        Browser.lists.clearSelection();
        BrowserCanvas.focusWidget = null;
        THJava.updateMenu();
        view.setFullRender(false);
        view.prepareRender();
        BrowserCanvas.needsFullRedraw = true;
        view.setFullRender(true);
        view.render();
        view.setFullRender(false);
        BrowserCanvas.needsFullRedraw = false;
        if (view.pendingLayout != 0) {
            view.pendingLayout = 0;
            view.setLayout(2);
        } else {
            view.setLayout(0);
        }
        view.cursorX = next.cursorX;
        view.cursorY = next.cursorY;
        view.scrollTo(next.pageX, next.pageY);
        if (fromRestore != 0) {
            PageCache.currentIndex = -2;
            PageCache.discardRestored();
        } else {
            PageCache.currentIndex = currentPage;
        }
        THJava.repaintNow();
        System.gc();
    }

    public static void sendMarkup(String markup, int flags) {
        try {
            boolean jump = false;
            boolean navigation = (flags & 8) != 0;
            int target = -1;
            if (navigation) {
                // back/forward requests are served from the page cache when possible
                jump = true;
                if (markup.indexOf("<GB") >= 0) {
                    target = currentPage - 1;
                } else if (markup.indexOf("<GF") >= 0) {
                    target = currentPage + 1;
                } else {
                    jump = false;
                }
                if (target >= 0 && PageCache.get(target) == null) {
                    jump = false;
                }
                if (jump) {
                    THJava.switchPage(target);
                    return;
                }
            }
            Browser.lastText = markup;
            boolean addFrame = true;
            if (PageCache.dirty || skipNext) {
                skipNext = false;
            }
            if (session.inRedirect || markup.indexOf("<DR") >= 0 || markup.indexOf("<SE") >= 0) {
                addFrame = false;
            }
            if (offlineMode && markup.indexOf("<mc") < 0 && markup.indexOf("<url") < 0 && markup.indexOf("<BS") < 0 && markup.indexOf("<ST") < 0) {
                addFrame = false;
                if (!session.inRedirect) {
                    markup = new StringBuffer().append("<HP>\r\n").append(markup).toString();
                }
            }
            if ((Settings.stateFlags & 1) != 1 && markup.toUpperCase().indexOf("<QT>") == -1 && markup.toUpperCase().indexOf("<EU>") == -1) {
                pendingMessage = markup;
                markup = "<EU>\r\n";
            } else if (addFrame && frameMode) {
                if (offlineMode && PageCache.currentIndex >= 0) {
                    markup = new StringBuffer().append("<FB ").append(PageCache.currentIndex).append(" ").append(frameCount).append(">\r\n").append(markup).toString();
                } else if (currentPage >= 0) {
                    markup = new StringBuffer().append("<FB ").append(currentPage).append(" ").append(frameCount).append(">\r\n").append(markup).toString();
                }
            } else if (Browser.smallSet && !frameMode && markup.indexOf("<HP") < 0 && currentPage >= 0) {
                markup = new StringBuffer().append("<FB ").append(currentPage).append(" ").append(frameCount).append(">\r\n").append(markup).toString();
            }
            if ((Settings.stateFlags & 4) != 4 && markup.indexOf("<LN 1") == -1) {
                markup = new StringBuffer().append(markup).append("<LN 1 ").append(6).append(" ").append(Texts.languageId).append(">\r\n").toString();
            }
            if (Browser.fontWidthLog.length() > 0) {
                markup = new StringBuffer().append(markup).append(Browser.fontWidthLog.toString()).toString();
                Browser.fontWidthLog.delete(0, Browser.fontWidthLog.length());
            }
            if (lastFrame != null && markup.indexOf("<FZ") < 0) {
                Connection.removePending("<FZ");
                Connection.removePending("<LP");
                Connection.appendPending(lastFrame);
            }
            Connection task = new Connection(markup);
            task.autoStart = (flags & 1) == 0;
            task.fallbackEnabled = (flags & 2) == 0;
            task.forceSend = (flags & 4) == 4;
            task.secureMode = (flags & 16) == 16;
            if ((flags & 32) == 32) {
                Connection.busy = true;
            }
            if ((flags & 64) != 0) {
                if (Connection.instance != null && Connection.instance.pageStore != null) {
                    task.pageStore = Connection.instance.pageStore;
                } else {
                    task.pageStore = new PageCache();
                }
            }
            if (pendingFlag && Connection.loaded) {
                if (Settings.connectionMode == 1) {
                    task.secureMode = true;
                } else if (Settings.connectionMode == 0 && !task.secureMode) {
                    Connection.forceHttps = true;
                }
                pendingFlag = false;
            }
            new Thread(task).start();
            if (task.fallbackEnabled) {
                Thread.yield();
            }
            return;
        }
        catch (Exception ex) {
            return;
        }
        catch (OutOfMemoryError err) {
            THJava.reclaimMemory(memoryBudget, null);
            return;
        }
    }

    public static void sendWithPrefix(String markup, int flags) {
        THJava.sendMarkup(new StringBuffer().append(Browser.getCursorTag()).append(markup).toString(), flags);
    }

    public static void sendMessage(String markup) {
        int flags = 0;
        if (markup.indexOf("<NT") >= 0) {
            flags = 64;
        }
        THJava.sendMarkup(markup, flags);
    }

    public static void sendDefault(String markup) {
        THJava.sendMarkup(markup, 2);
    }

    public final BrowserCanvas getCanvas() {
        return this.canvas;
    }

    public static void recoverMemory() {
        Browser.currentPage.trim(45000);
        THJava.reclaimMemory(memoryBudget, null);
        BrowserCanvas.setStatus(0);
        instance.canvas.setFullRender(true);
        instance.canvas.render();
        instance.canvas.setFullRender(false);
        instance.canvas.repaint();
        System.gc();
    }

    private static boolean classExists(String className) {
        try {
            Class.forName(className);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    protected final void startApp() {
    }

    public final void run() {
        try {
            if (session == null) {
                Settings.load();
                Settings.init();
                instance.canvas.loadResources();
                Texts.init();
                if ((Settings.startupFlags & 1) == 1) {
                    String[] stores = RecordStore.listRecordStores();
                    for (int i = 0; stores != null && i < stores.length; ++i) {
                        try {
                            if (stores[i].indexOf("FontData") == -1) continue;
                            RecordStore.deleteRecordStore(stores[i]);
                        }
                        catch (Exception ex) {}
                    }
                }
                session = new Browser();
                if (Settings.userAgent == null || Settings.userAgent.length() == 0) {
                    Settings.userAgent = Texts.get(104);
                }
                if (Settings.serverHost == null || Settings.serverHost.length() <= 0) {
                    Settings.serverHost = "us.browser.example";
                }
            }
            if (!Connection.finished && (Settings.soundOn || Browser.lists.savedPages.size() != 0) && (Settings.startupFlags & 1) == 0 && (Settings.stateFlags & 4) != 0) {
                Connection.handleSession(Browser.retryKind, true);
                return;
            }
            if (!initialized) {
                THJava.startLoading();
            }
            Connection connection = new Connection();
            if (isSamsungDevice) {
                Settings.connectionMode = 1;
            }
            connection.transmit(true);
            return;
        }
        catch (Exception ex) {
            return;
        }
        catch (OutOfMemoryError err) {
            THJava.recoverMemory();
            return;
        }
    }

    public static final void saveData() {
        if (Browser.lists != null) {
            DataStore.saveHistory();
            DataStore.saveFeeds();
            DataStore.saveFavorites();
            Browser.lists.saveBookmarks();
            Browser.lists.saveFeeds();
            Browser.lists.saveSavedPages();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        if (Connection.loaded) {
            ImageCache.images = null;
            Browser.sizeTable = null;
            Browser.clearCaches();
            Browser.smallStyle = null;
            Browser.mediumStyle = null;
            Browser.largeStyle = null;
            Browser.currentPage = null;
            FontStore.close();
            THJava.sendMarkup("<QT>\r\n", 2);
        }
        if (Settings.version != 7) {
            DataStore.historyDirty = true;
            DataStore.feedsDirty = true;
            DataStore.favoritesDirty = true;
        }
        Settings.save();
        THJava.saveData();
        Connection.finished = false;
    }

    public final void onTransferStarted() {
        if (!Progress.running) {
            Progress.running = true;
            if (this.progressMonitor.count > 20) {
                this.progressMonitor.counter = 0;
                this.updateProgress(0);
            }
            if (THJava.allTilesMatch(Settings.fontSize) && (Settings.soundOn || Browser.lists.savedPages.size() > 0) && instance.sessionId != null) {
                MenuManager.softKeys.setLabel(Texts.get(27), 6, 1);
                THJava.prepareMenu();
            }
        }
    }

    public final void updateProgress(int step) {
        this.progressMonitor.advance(step + this.progressMonitor.counter);
        if (this.canvas.isShown()) {
            if (step == 0 || this.progressMonitor.count >= 90 || this.progressMonitor.count - this.progressMonitor.lastCount >= 2) {
                this.canvas.repaint();
            }
            return;
        }
        if (this.progressMonitor.count - this.progressMonitor.lastCount >= 15) {
            this.canvas.repaint();
        }
    }

    public static void showAlert(String title, String text) {
        Alert alert = new Alert(title, text, null, AlertType.CONFIRMATION);
        alert.setTimeout(-2);
        BrowserCanvas.showScreen(alert);
    }

    public static Vector splitString(String text, String separator) {
        Vector vector = new Vector();
        int start = 0;
        int separatorLength = separator.length();
        int textLength = text.length();
        int found;
        while ((found = text.indexOf(separator, start)) != -1) {
            vector.addElement(text.substring(start, found).trim());
            start = found + separatorLength;
        }
        if (start < textLength) {
            vector.addElement(text.substring(start).trim());
        }
        return vector;
    }

    final void showNodeMenu(Node node) {
        int size = DataStore.sbarEntries.size();
        int i = 0;
        int x = node.right - node.parent.left() - this.canvas.scrollX + this.canvas.originX;
        int y = node.bottom - node.parent.top() - this.canvas.scrollY + this.canvas.originY;
        THJava.prepareMenu();
        MenuManager.softKeys.setLabel(Texts.get(45), 101, 0);
        MenuManager.softKeys.setLabel(Texts.get(20), 2, 1);
        Menu menu = new Menu(size, x, y, Browser.getTable(2, false));
        menu.setItemHeight((this.canvas.itemHeight() << 1) / 5);
        menu.finish();
        menu.layout();
        while (i < size) {
            ListEntry entry = (ListEntry)DataStore.sbarEntries.elementAt(i);
            if (entry.label != null) {
                menu.addEntry(147, entry, i);
            }
            ++i;
        }
        menu.setFooter(DataStore.sbarSecondary);
        MenuManager.setMenu(menu);
        this.canvas.repaint();
    }

    public final void onCommand(int command) {
        try {
            if (session == null) {
                return;
            }
            boolean resetKeys = true;
            if (BrowserCanvas.keyHandler != null) {
                BrowserCanvas.keyHandler.onCommand(command);
            }
            THJava.stopOneShotTimer();
            switch (command) {
                case 0: {
                    resetKeys = false;
                    break;
                }
                case 1: {
                    if (THJava.instance.getCanvas().activeDialog != null) break;
                    THJava.prepareMenu();
                    MenuManager.softKeys.setLabel(Texts.get(45), 101, 0);
                    int count = 0;
                    MenuManager.softKeys.setLabel(Texts.get(20), 2, 1);
                    Menu menu = new Menu(-1, 0, MenuManager.menuY, false);
                    if (offlineMode) {
                        menu.addItem(3, Texts.get(59), '3', count++, null);
                        menu.addItem(157, Texts.get(115), count++, null);
                        if (Channel.current != null && (ListView.current.mode == 2 || ListView.current.mode == 1)) {
                            String label;
                            if (Channel.current.style == 0 && ListView.current.mode == 2) {
                                label = Texts.get(124);
                            } else {
                                label = Texts.get(125);
                            }
                            menu.addItem(98, label, count++, null);
                            if (Channel.current.style == 0 || Channel.current.style == 1) {
                                menu.addItem(105, Texts.get(46), count++, null);
                            }
                        } else {
                            menu.addItem(98, Texts.get(125), count++, null);
                        }
                        if (ListView.current.mode == 0 && Browser.lists.bookmarks.size() > 0 || ListView.current.mode == 1 && Browser.lists.feeds.size() > 0 || ListView.current.mode == 2 && Browser.lists.savedPages.size() > 0 && ((ListEntry)Browser.lists.savedPages.elementAt(Browser.lists.savedPages.size() - 1)).kind != 2) {
                            menu.addItem(106, Texts.get(47), count++, null);
                        }
                    } else {
                        if (menuState > 0 || Browser.lists.frameCount > 0) {
                            int frameItems = 0;
                            Menu frameMenu = new Menu(-1, 0, 0, true);
                            menu.addItem(-1, Texts.get(24), count++, frameMenu);
                            menu.addItem(157, Texts.get(115), count++, null);
                            frameMenu.addItem(28, Texts.get(59), '3', frameItems++, null);
                            if (menuState == 2) {
                                frameMenu.addItem(29, Texts.get(91), frameItems++, null);
                            } else if (menuState == 1) {
                                frameMenu.addItem(30, Texts.get(90), frameItems++, null);
                                if (depth > 1) {
                                    frameMenu.addItem(29, Texts.get(91), frameItems++, null);
                                }
                            }
                            if (Browser.lists.frameCount > 0) {
                                frameMenu.addChoice(Texts.get(166), frameItems, THJava.instance.getCanvas().frameHandler);
                            }
                        } else {
                            menu.addItem(28, Texts.get(59), '3', count++, null);
                            menu.addItem(157, Texts.get(115), count++, null);
                        }
                        if (!session.loading) {
                            menu.addItem(98, Texts.get(125), count++, null);
                        }
                        Menu loadMenu = new Menu(-1, 0, MenuManager.menuY, true);
                        loadMenu.addItem(24, Texts.get(80), '*', 0, null);
                        loadMenu.addItem(8, Texts.get(30), '0', 1, null);
                        loadMenu.addItem(102, Texts.get(110), '#', 2, null);
                        menu.addItem(-1, Texts.get(149), '1', count++, loadMenu);
                        Menu pageMenu = new Menu(-1, 0, 0, true);
                        menu.addItem(-1, Texts.get(36), count++, pageMenu);
                        int pageItems = 0;
                        pageMenu.addItem(183, Texts.get(281), pageItems++, null);
                        pageMenu.addItem(7, Texts.get(28), pageItems++, null);
                        if (currentPage != frameCount) {
                            pageMenu.addItem(4, Texts.get(25), '9', pageItems++, null);
                        }
                        if (menuState == 1) {
                            pageMenu.addItem(27, Texts.get(29), pageItems++, null);
                        } else if (currentPage >= 0) {
                            pageMenu.addItem(5, Texts.get(26), pageItems++, null);
                        }
                        if (Settings.viewMode != 0) {
                            pageMenu.addItem(18, Texts.get(42), pageItems, null);
                        }
                    }
                    count += MenuExtras.addItems(menu, count);
                    Menu settingsMenu = new Menu(-1, 0, 0, true);
                    menu.addItem(-1, Texts.get(31), count++, settingsMenu);
                    int settingsItems = 0;
                    if (this.canvas.pendingLayout == 2 || offlineMode && Browser.layoutMode == 2) {
                        settingsMenu.addItem(15, defaultTitle, '5', settingsItems++, null);
                    } else {
                        settingsMenu.addItem(15, Texts.get(38), '5', settingsItems++, null);
                    }
                    settingsMenu.addItem(26, Texts.get(11), settingsItems++, null);
                    settingsMenu.addItem(32, Texts.get(43), settingsItems++, null);
                    settingsMenu.addItem(11, Texts.get(32), settingsItems++, null);
                    settingsMenu.addItem(12, Texts.get(33), settingsItems++, null);
                    if (Texts.get(104).equals(Settings.userAgent)) {
                        settingsMenu.addItem(13, Texts.get(138), settingsItems++, null);
                    } else {
                        settingsMenu.addItem(13, Texts.get(139), settingsItems++, null);
                    }
                    settingsMenu.addItem(144, Texts.get(169), settingsItems++, null);
                    if (DataStore.languages.size() > 1) {
                        settingsMenu.addItem(146, Texts.get(181), settingsItems++, null);
                    }
                    settingsMenu.addItem(181, Texts.get(283), settingsItems, null);
                    menu.addItem(17, Texts.get(39), count++, null);
                    menu.addItem(104, Texts.get(18), count, null);
                    menu.pack();
                    MenuManager.setMenu(menu);
                    resetKeys = false;
                    break;
                }
                case 2: {
                    if (Dialog.current == null || (BrowserCanvas.flags & 12) == 12 || (BrowserCanvas.flags & 10) == 10) {
                        THJava.startOneShotTimer();
                    } else {
                        BrowserCanvas.keyHandler = null;
                        MenuManager.softKeys.setLabel(Dialog.current.okLabel, 9001, 0);
                        MenuManager.softKeys.setLabel(Dialog.current.cancelLabel, 9002, 1);
                        BrowserCanvas.keyHandler = Dialog.current;
                    }
                    busy = false;
                    MenuManager.setMenu(null);
                    THJava.updateMenu();
                    resetKeys = false;
                    break;
                }
                case 3: 
                case 28: {
                    if (offlineMode) {
                        PanelState.authToken = ListView.previous;
                    }
                    THJava.showPanel(0);
                    resetKeys = false;
                    break;
                }
                case 4: {
                    String forward = new StringBuffer().append(Browser.getCursorTag()).append("<GF>\r\n").toString();
                    if (frameMode) {
                        THJava.sendWithPrefix(forward, 40);
                        break;
                    }
                    THJava.sendMessage(forward);
                    break;
                }
                case 5: {
                    if (offlineMode) {
                        THJava.instance.onCommand(113);
                        break;
                    }
                    BrowserCanvas.pendingFlagInput = true;
                    this.canvas.startInput(13);
                    break;
                }
                case 6: {
                    if (THJava.instance.sessionId == null) break;
                    Browser.smallSet = true;
                    if (Transfer.current != null) {
                        Transfer.current.reset();
                    }
                    skipNext = true;
                    Connection.nextTimestamp();
                    if (session.inRedirect) {
                        session.inRedirect = false;
                    }
                    Connection.busy = false;
                    Progress.running = false;
                    Connection.reportConnectError();
                    THJava.updateMenu();
                    resetKeys = false;
                    if (MenuManager.idle == null) {
                        THJava.startOneShotTimer();
                    }
                    Browser.smallSet = true;
                    break;
                }
                case 7: {
                    THJava.sendMessage("<RF>\r\n");
                    break;
                }
                case 8: {
                    if (Progress.running) break;
                    Connection.handleSession(2, true);
                    break;
                }
                case 11: {
                    String[] options = new String[]{Texts.get(94), Texts.get(93)};
                    ChoiceDialog dialog = new ChoiceDialog(options, Texts.get(32), Settings.displayOption, 11);
                    dialog.show();
                    break;
                }
                case 12: {
                    Dialog dialog = Dialog.create(Texts.get(49), Texts.get(50), 3, 112, 0);
                    dialog.okLabel = Texts.get(46);
                    break;
                }
                case 13: {
                    String agent;
                    if (Texts.get(104).equals(Settings.userAgent)) {
                        agent = Texts.get(105);
                    } else {
                        agent = Texts.get(104);
                    }
                    Settings.setUserAgent(agent);
                    String userAgent = Settings.userAgent;
                    if (frameMode) {
                        PageCache.trim(-1);
                    }
                    if (offlineMode) {
                        if (Connection.loaded) {
                            Connection.removePending("<UA");
                            Connection.appendPending(new StringBuffer().append("<UA ").append(Integer.toHexString(userAgent.length())).append(" ").append(userAgent).append(">\r\n").toString());
                        }
                        THJava.updateMenu();
                        break;
                    }
                    THJava.sendMessage(new StringBuffer().append("<UA ").append(Integer.toHexString(userAgent.length())).append(" ").append(userAgent).append(">\r\n").toString());
                    break;
                }
                case 14: {
                    this.canvas.toggleView();
                    break;
                }
                case 15: 
                case 16: {
                    if (offlineMode) {
                        Browser.layoutMode = (byte)(2 - Browser.layoutMode);
                        THJava.updateMenu();
                    }
                    this.canvas.keyPressed(53);
                    break;
                }
                case 17: {
                    if (offlineMode || !showMenu) {
                        String[] options = new String[]{Texts.get(71), Texts.get(152), Texts.get(153), Texts.get(154), Texts.get(155), Texts.get(156), Texts.get(157)};
                        ChoiceDialog dialog = new ChoiceDialog(options, Texts.get(39), 0, 19);
                        dialog.show();
                        break;
                    }
                    String[] options = new String[]{Texts.get(71), Texts.get(152), Texts.get(153), Texts.get(154), Texts.get(155), Texts.get(156), Texts.get(157), Texts.get(172)};
                    ChoiceDialog dialog = new ChoiceDialog(options, Texts.get(39), 0, 19);
                    dialog.show();
                    break;
                }
                case 18: {
                    if (!Connection.loaded) break;
                    this.canvas.showViewMenu();
                    break;
                }
                case 20: 
                case 104: {
                    this.destroyApp(true);
                    if (Dialog.current != null && Dialog.current.status() == 37) break;
                    this.notifyDestroyed();
                    break;
                }
                case 24: {
                    if (Progress.running) break;
                    Connection.handleSession(0, true);
                    break;
                }
                case 26: {
                    String[] options = new String[]{Texts.get(12), Texts.get(95), Texts.get(16), Texts.get(13), Texts.get(14), Texts.get(17)};
                    ChoiceDialog dialog = new ChoiceDialog(options, Texts.get(11), Settings.fontSize - 1, 16);
                    dialog.show();
                    break;
                }
                case 27: {
                    if (menuState != 1 || Connection.busy) break;
                    String request = "";
                    if (request.indexOf("<url") < 0) {
                        request = "<CN 0>\r\n";
                    }
                    Connection.busy = true;
                    THJava.sendMessage(request);
                    break;
                }
                case 29: {
                    if (menuState <= 0 || Connection.busy) break;
                    if (menuState == 2) {
                        Connection.busy = true;
                        THJava.sendMessage("<CN 1>\r\n");
                        break;
                    }
                    if (menuState != 1 || depth <= 0) break;
                    Connection.busy = true;
                    THJava.sendMessage("<CN 3>\r\n");
                    break;
                }
                case 30: {
                    if (menuState <= 0 || Connection.busy) break;
                    Connection.busy = true;
                    THJava.sendMessage("<CN 2>\r\n");
                    break;
                }
                case 31: {
                    BrowserCanvas.showScreen(new FormScreen(2, null, null).build());
                    THJava.updateMenu();
                    break;
                }
                case 32: {
                    String[] options = new String[]{Texts.get(96), Texts.get(95), Texts.get(97), Texts.get(185)};
                    ChoiceDialog dialog = new ChoiceDialog(options, Texts.get(43), Settings.viewMode == 0 ? 3 : Settings.viewMode - 1, 17);
                    dialog.show();
                    break;
                }
                case 34: {
                    THJava.prepareMenu();
                    MenuManager.softKeys.setLabel(Texts.get(45), 101, 0);
                    MenuManager.softKeys.setLabel(Texts.get(20), 2, 1);
                    int size = Browser.lists.bookmarks.size();
                    int i = 0;
                    Menu menu = new Menu(size + 1, this.canvas.height / 3, MenuManager.menuY, false);
                    menu.setItemHeight((this.canvas.height << 1) / 3);
                    while (i < size) {
                        ListEntry entry = (ListEntry)Browser.lists.bookmarks.elementAt(i);
                        if (entry.label != null) {
                            menu.addEntry(35, entry, i);
                        }
                        ++i;
                    }
                    ListEntry moreEntry = new ListEntry();
                    moreEntry.label = Texts.get(148);
                    moreEntry.target = null;
                    menu.addEntry(24, moreEntry, i);
                    MenuManager.setMenu(menu);
                    resetKeys = false;
                    busy = true;
                    this.canvas.repaint();
                    break;
                }
                case 35: {
                    busy = false;
                    break;
                }
                case 38: {
                    String[] options = new String[]{Texts.get(96), Texts.get(95), Texts.get(97)};
                    ChoiceDialog dialog = new ChoiceDialog(options, Texts.get(44), Settings.listOption - 1, 26);
                    dialog.show();
                    break;
                }
                case 91: {
                    new InputTask((byte)0).start();
                    THJava.updateMenu();
                    resetKeys = false;
                    break;
                }
                case 96: {
                    if (!offlineMode || Channel.current == null || Channel.current.style != 0) break;
                    BrowserCanvas.showScreen(new FormScreen(1, null, null).build());
                    THJava.updateMenu();
                    break;
                }
                case 98: {
                    if (THJava.instance.getCanvas().activeDialog != null) break;
                    THJava.repaintNow();
                    BrowserCanvas.showScreen(new FormScreen(1, null, null).build());
                    THJava.updateMenu();
                    break;
                }
                case 99: {
                    BrowserCanvas.showScreen(new FormScreen(2, null, null).build());
                    THJava.updateMenu();
                    break;
                }
                case 101: {
                    THJava.displayManager.show(8, this.getCanvas());
                    resetKeys = false;
                    break;
                }
                case 102: {
                    if (Progress.running) break;
                    Connection.handleSession(1, true);
                    break;
                }
                case 105: {
                    String text = "";
                    if (2 == Browser.retryKind) {
                        text = Texts.get(233);
                    } else if (1 == Browser.retryKind) {
                        text = Texts.get(234);
                    }
                    Dialog dialog = Dialog.create(Texts.get(58), text, 3, 151, 0, Channel.current);
                    dialog.okLabel = Texts.get(46);
                    break;
                }
                case 106: {
                    if (ListView.current == null) break;
                    String text = "";
                    if (2 == Browser.retryKind) {
                        text = Texts.get(142);
                    } else if (Browser.retryKind == 0) {
                        text = Texts.get(143);
                    } else if (1 == Browser.retryKind) {
                        text = Texts.get(144);
                    }
                    if (ListView.current.mode == 0 && (Browser.lists.bookmarks == null || Browser.lists.bookmarks.size() <= 0) || ListView.current.mode == 1 && (Browser.lists.savedPages == null || Browser.lists.feeds.size() <= 0)) {
                        Dialog.create(Texts.get(58), Texts.get(214), 1, 0, 0);
                        break;
                    }
                    Dialog dialog = Dialog.create(Texts.get(58), text, 3, 152, 0);
                    dialog.okLabel = Texts.get(47);
                    break;
                }
                case 107: {
                    Connection.instance = null;
                    if (frameMode) {
                        THJava.sendMarkup("<SR 1>\r\n", 112);
                        break;
                    }
                    THJava.sendMarkup("<SR 1>\r\n", 48);
                    break;
                }
                case 108: {
                    THJava.sendMessage("<SR 0>\r\n");
                    break;
                }
                case 110: {
                    Settings.promptTime = 0L;
                    Settings.save();
                    // falls through to open the link
                }
                case 109: {
                    try {
                        if (THJava.instance.platformRequest(Browser.lastMessage) || command == 110) {
                            THJava.instance.destroyApp(true);
                            THJava.instance.notifyDestroyed();
                        }
                        Browser.lastMessage = null;
                    }
                    catch (Exception ex) {}
                    break;
                }
                case 111: {
                    Settings.promptTime = Clock.now();
                    Settings.save();
                    break;
                }
                case 112: {
                    if (!Connection.loaded) break;
                    THJava.sendDefault("<KD>\r\n");
                    break;
                }
                case 113: {
                    if (offlineMode) {
                        if (Browser.savedPage != null && this.canvas != null && !frameMode) {
                            BrowserCanvas view = THJava.instance.getCanvas();
                            Browser.currentPage = Browser.savedPage;
                            BrowserCanvas.horizontalScrollbar = Browser.savedHScroll;
                            BrowserCanvas.verticalScrollbar = Browser.savedVScroll;
                            THJava.resetState();
                            Browser.savedPage = null;
                            Browser.savedHScroll = null;
                            Browser.savedVScroll = null;
                            menuState = savedIndex;
                            depth = lastIndex;
                            THJava.updateMenu();
                            view.setFullRender(false);
                            view.scrollTo(Browser.savedX, Browser.savedY);
                            if (Browser.layoutMode != 0 && Browser.savedY > Browser.currentPage.height - view.viewHeight) {
                                view.scrollY = Math.min(Browser.currentPage.height, Browser.savedY) + view.originY;
                            }
                            view.cursorX = Browser.savedX + Browser.savedCursorX - view.scrollX + view.originX;
                            view.cursorY = Browser.savedY + Browser.savedCursorY - view.scrollY + view.originY;
                            if (Browser.layoutMode != 0) {
                                view.animate = false;
                                view.setLayout(Browser.layoutMode);
                                Browser.layoutMode = 0;
                            } else {
                                view.setLayout(Browser.layoutMode);
                            }
                            THJava.repaintNow();
                            break;
                        }
                        if (frameMode && (PageCache.currentIndex >= 0 && PageCache.get(PageCache.currentIndex) != null || PageCache.restored != null)) {
                            THJava.resetState();
                            THJava.instance.getCanvas().pendingLayout = Browser.layoutMode;
                            Browser.layoutMode = 0;
                            THJava.switchPage(PageCache.currentIndex);
                            break;
                        }
                        THJava.sendMessage("<ST>\r\n");
                        break;
                    }
                    if (currentPage > 0) {
                        if (!Connection.busy) {
                            int flags = 32;
                            if (frameMode) {
                                flags = 40;
                            }
                            THJava.sendWithPrefix("<GB>\r\n", flags);
                        }
                        break;
                    }
                    Connection.handleSession(Browser.retryKind, true);
                    break;
                }
                case 114: {
                    THJava.sendMessage("<DR 1>\r\n");
                    break;
                }
                case 115: {
                    THJava.sendMessage("<DR 0>\r\n");
                    break;
                }
                case 118: {
                    if (Dialog.current == null) {
                        return;
                    }
                    Menu menu = null;
                    if (FormScreen.mode == 2) {
                        menu = new Menu(2, 0, MenuManager.menuY, false);
                        menu.addItem(119, Texts.get(128), 0, null);
                        menu.addItem(121, Texts.get(127), 1, null);
                    } else if (FormScreen.mode == 1) {
                        menu = new Menu(2, 0, MenuManager.menuY, false);
                        menu.addItem(119, Texts.get(107), 0, null);
                        menu.addItem(121, Texts.get(127), 1, null);
                    }
                    BrowserCanvas.keyHandler = null;
                    MenuManager.softKeys.setLabel(Texts.get(45), 101, 0);
                    MenuManager.softKeys.setLabel(Texts.get(20), 2, 1);
                    BrowserCanvas.keyHandler = Dialog.current;
                    MenuManager.setMenu(menu);
                    return;
                }
                case 119: {
                    Dialog.reset();
                    FormScreen.prepare();
                    Connection.handleSession(2, false);
                    FormScreen.finish();
                    break;
                }
                case 120: {
                    Dialog.reset();
                    Connection.handleSession(2, false);
                    FormScreen.finish();
                    break;
                }
                case 121: {
                    this.onCommand(2);
                    BrowserCanvas.showScreen(new FormScreen(0, null, null).build());
                    break;
                }
                case 122: {
                    Dialog.reset();
                    FormScreen.prepare();
                    break;
                }
                case 135: {
                    Settings.stateFlags |= 1;
                    Settings.save();
                    THJava.sendMessage(pendingMessage);
                    pendingMessage = null;
                    break;
                }
                case 138: {
                    String[] names = new String[Browser.lists.frameCount];
                    for (int i = 0; i < Browser.lists.frameCount; ++i) {
                        names[i] = Browser.lists.frameNames[i];
                    }
                    ChoiceDialog dialog = new ChoiceDialog(names, Texts.get(166), 0, 24);
                    dialog.show();
                    break;
                }
                case 140: {
                    Settings.displayOption = 0;
                    if (Browser.lastText != "") {
                        String text = Browser.lastText;
                        Browser.lastText = "";
                        THJava.sendMessage(text);
                        break;
                    }
                    THJava.sendMessage("<RF>\r\n");
                    break;
                }
                case 144: {
                    int size = DataStore.lpkEntries.size();
                    String[] names = new String[size];
                    for (int i = 0; i < size; ++i) {
                        PackEntry entry = (PackEntry)DataStore.lpkEntries.elementAt(i);
                        names[i] = entry.title;
                    }
                    ChoiceDialog dialog = new ChoiceDialog(names, Texts.get(169), 0, 25);
                    dialog.show();
                    break;
                }
                case 146: {
                    int size = DataStore.languages.size();
                    String[] names = new String[size];
                    int selected = 0;
                    for (int i = 0; i < size; ++i) {
                        PackEntry entry = (PackEntry)DataStore.languages.elementAt(i);
                        names[i] = entry.title;
                        if (entry.id != Texts.languageId) continue;
                        selected = i;
                    }
                    ChoiceDialog dialog = new ChoiceDialog(names, Texts.get(181), selected, 27);
                    dialog.show();
                    break;
                }
                case 150: 
                case 151: 
                case 152: {
                    ListView.select(command == 151 ? 0 : (command == 152 ? 1 : 2));
                    if (command != 151 && command != 152) {
                        ListView.select(0);
                    }
                    ListView.refresh();
                    THJava.updateMenu();
                    break;
                }
                case 153: {
                    break;
                }
                case 157: {
                    if (Browser.currentPage != null && Browser.currentPage.type == 1 && Browser.currentPage.root != null) {
                        PanelState.authToken = Browser.currentPage.root.token();
                    }
                    THJava.showPanel(6);
                    resetKeys = false;
                    break;
                }
                case 180: 
                case 183: {
                    InputTask task = new InputTask();
                    if (Browser.currentPage != null) {
                        task.textField.setString(Browser.currentPage.url());
                    }
                    task.start();
                    break;
                }
                case 181: {
                    THJava.sendKeyedInput("<BS>\r\n");
                    break;
                }
                case 191: {
                    if (THJava.instance.getCanvas().activeDialog != null) break;
                    break;
                }
                case 198: {
                    THJava.updateMenu();
                    resetKeys = false;
                    break;
                }
            }
            if (resetKeys && BrowserCanvas.keyHandler == null) {
                MenuManager.softKeys.setLabel(Texts.get(19), 1, 0);
                THJava.startOneShotTimer();
            }
            return;
        }
        catch (Exception ex) {
            return;
        }
        catch (OutOfMemoryError err) {
            THJava.reclaimMemory(memoryBudget, null);
            BrowserCanvas.setStatus(0);
            return;
        }
    }

    private static int measureStore(String storeName) {
        int size = 0;
        try {
            RecordStore recordStore = RecordStore.openRecordStore(storeName, false);
            size = recordStore.getSize();
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore(storeName);
        }
        catch (Exception ex) {
        }
        return size;
    }

    public static final void trimHistory(int limit) {
        if (limit > 0 + THJava.measureStore("History") || limit == -1) {
            FontStore.clearFonts(-1);
            Settings.fontSize = 1;
            Connection.appendPending(THJava.buildStateTag());
        }
    }

    static long availableMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    public static final void reclaimMemory(int needed, Container container) {
        if (Browser.currentPage == null) {
            return;
        }
        System.gc();
        try {
            if (frameMode && Runtime.getRuntime().freeMemory() < (long)needed) {
                PageCache.trim(-1);
                System.gc();
            }
            if (container == null) {
                Page page = Browser.currentPage;
                container = page.root;
                if (THJava.availableMemory() < (long)needed) {
                    page.trim(needed);
                }
            }
            if (THJava.availableMemory() < (long)needed) {
                if (container != null) {
                    try {
                        int size = container.children.size();
                        int keep = 0;
                        if (container == Browser.currentPage.root) {
                            keep = 10;
                        }
                        // drop children from the end until enough memory is free
                        while (THJava.availableMemory() < (long)needed && size > keep) {
                            if (size % 20 == 0) {
                                System.gc();
                            }
                            Node node = (Node)container.children.elementAt(--size);
                            if (node instanceof Container) {
                                THJava.reclaimMemory(needed, (Container)node);
                                if (((Container)node).children.size() != 0) continue;
                                container.children.removeElementAt(size);
                                continue;
                            }
                            container.children.removeElementAt(size);
                            if (node.resourceId <= 0) continue;
                            container.release(node);
                        }
                    }
                    catch (Exception ex) {
                        FormScreen.mode = 1;
                        Dialog.create(Texts.get(126), Texts.get(134), Texts.get(19), 118, Texts.get(20), 120).closeOnBack = false;
                    }
                    catch (OutOfMemoryError err) {
                    }
                }
                System.gc();
                return;
            }
            return;
        }
        catch (Exception ex) {
            return;
        }
        catch (OutOfMemoryError err) {
            return;
        }
    }

    public static final void trimCaches() {
        if (Browser.currentPage == null) {
            return;
        }
        try {
            System.gc();
            if (frameMode && Runtime.getRuntime().freeMemory() < (long)memoryBudget) {
                PageCache.trim(-1);
                System.gc();
            }
            Browser.currentPage.trim(25000);
            System.gc();
            if (memoryBudget < Runtime.getRuntime().freeMemory()) {
                session.freeResources();
                System.gc();
            }
            return;
        }
        catch (OutOfMemoryError err) {
            Browser.currentPage.trim(25000);
            THJava.reclaimMemory(memoryBudget, null);
            System.gc();
            return;
        }
        catch (NullPointerException ex) {
            return;
        }
    }

    public static boolean allTilesMatch(int size) {
        int firstId = FontStore.getFontId(size, 0);
        int secondId = FontStore.getFontId(size, 1);
        int thirdId = FontStore.getFontId(size, 2);
        int matches = 0;
        int[][] records = FontStore.listFontRecords();
        for (int i = 0; i < records.length; ++i) {
            for (int k = 0; k < records[i].length && records[i][k] != 0; ++k) {
                if (records[i][k] != firstId && records[i][k] != secondId && records[i][k] != thirdId) continue;
                ++matches;
            }
        }
        return matches == 3 * records.length;
    }

    public static String buildFrameTag(int size, int[] fonts) {
        String tag = new StringBuffer().append("<FZ,").append(size).append(",").append(Settings.fontChosen ? 1 : 0).toString();
        for (int i = 0; i < fonts.length && fonts[i] != 0; ++i) {
            tag = new StringBuffer().append(tag).append(",").append(fonts[i]).toString();
        }
        String result = new StringBuffer().append(tag).append(">\r\n").toString();
        Connection.removePending("<FZ,");
        return result;
    }

    public static String buildStateTag() {
        int[][] records = FontStore.listFontRecords();
        return new StringBuffer().append("<DFC ").append(Browser.isCacheEnabled()).append(">\r\n").append(THJava.buildFrameTag(Settings.fontSize, records[0])).append(THJava.buildLinkTags(records)).append(offlineMode ? "<FO,null>\r\n" : Connection.wrapUrl(Browser.currentPage.url())).toString();
    }

    public static String buildLinkTags(int[][] fonts) {
        String tags = "";
        int row = 1;
        for (int i = 0; i < DataStore.lpkEntries.size(); ++i) {
            if (((PackEntry)DataStore.lpkEntries.elementAt(i)).kind != 1) continue;
            int count = 0;
            String ids = "";
            tags = new StringBuffer().append(tags).append("<LP 1 ").append(((PackEntry)DataStore.lpkEntries.elementAt(i)).id).toString();
            for (int k = 0; row < fonts.length && k < fonts[row].length && fonts[row][k] != 0; ++k) {
                ids = new StringBuffer().append(ids).append(" ").append(fonts[row][k]).toString();
                ++count;
            }
            tags = new StringBuffer().append(tags).append(" ").append(count).append(ids).append(">\r\n").toString();
            ++row;
        }
        Connection.removePending("<LP ");
        return tags;
    }

    public final void sendFrame(String prefix, int size) {
        if (frameMode) {
            PageCache.trim(-1);
        }
        if (this.canvas.isBusy() || Browser.currentPage == null) {
            return;
        }
        switch (size) {
            case 0: 
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 5: {
                Settings.fontChosen = true;
                if (size == 5) {
                    if (instance.canvas.height > 176) {
                        size = 3;
                        break;
                    }
                    size = 1;
                    break;
                }
                size = size + 1;
                break;
            }
        }
        if (offlineMode) {
            if (!Settings.fontChosen) {
                size = 1;
            }
            int[][] records = FontStore.listFontRecords();
            String frameTag = THJava.buildFrameTag(size, records[0]);
            if (!Connection.loaded) {
                frameTag = new StringBuffer().append("<DFC ").append(Browser.isCacheEnabled()).append(">\r\n").append(frameTag).toString();
            }
            String linkTags = THJava.buildLinkTags(records);
            String request = new StringBuffer().append(prefix).append(frameTag).append(linkTags).toString();
            if (!THJava.allTilesMatch(size)) {
                THJava.sendMessage(new StringBuffer().append(request).append("<FO,null>\r\n").toString());
                lastFrame = new StringBuffer().append(request).append("<FO,null>\r\n").toString();
            } else {
                Settings.fontSize = (byte)size;
                Browser.applyFontSize();
                Connection.appendPending(request);
                Connection.handleSession(Browser.retryKind, true);
            }
            if (!frameMode) {
                Browser.savedPage = null;
                Browser.savedHScroll = null;
                Browser.savedVScroll = null;
            }
            return;
        }
        int[][] records = FontStore.listFontRecords();
        String frameTag = THJava.buildFrameTag(size, records[0]);
        String linkTags = THJava.buildLinkTags(records);
        THJava.sendMessage(new StringBuffer().append(prefix).append(frameTag).append(linkTags).append(Connection.wrapUrl(Browser.currentPage.url())).toString());
        lastFrame = new StringBuffer().append(prefix).append(frameTag).append(linkTags).toString();
    }

    static void showPanel(int panel) {
        try {
            THJava.updateMenu();
            InputTask.mode = (byte)(panel + 1);
            InputTask task = new InputTask((byte)0);
            task.state = panel + 4;
            task.start();
            return;
        }
        catch (Exception ex) {
            return;
        }
        catch (OutOfMemoryError err) {
            THJava.reclaimMemory(memoryBudget, null);
            BrowserCanvas.setStatus(0);
            return;
        }
    }

    static void refreshDisplay() {
        try {
            THJava.startOneShotTimer();
            instance.canvas.repaint();
            THJava.updateMenu();
            return;
        }
        catch (Exception ex) {
            return;
        }
        catch (OutOfMemoryError err) {
            THJava.reclaimMemory(memoryBudget, null);
            BrowserCanvas.setStatus(0);
            return;
        }
    }

    static void clearPendingPage() {
        if (pendingReset) {
            pendingReset = false;
            pendingPage = null;
        }
    }

    private static void resetState() {
        offlineMode = false;
        ListView.current = null;
        ListView.previous = null;
        PanelState.authToken = null;
        Channel.current = null;
        BrowserCanvas.focusWidget = null;
    }

    static void updateMenu() {
        MenuManager.softKeys.setLabel(Texts.get(19), 1, 0);
        if (offlineMode) {
            boolean canGoBack = Browser.savedPage != null;
            if (frameMode) {
                canGoBack = PageCache.get(0) != null;
            }
            if (canGoBack && frameCount > 0) {
                MenuManager.softKeys.setLabel(Texts.get(26), 5, 1);
            } else {
                MenuManager.softKeys.setLabel("", 0, 1);
            }
        } else if (instance.sessionId != null && (session.loading || Progress.running)) {
            MenuManager.softKeys.setLabel(Texts.get(27), 6, 1);
            THJava.prepareMenu();
        } else if (menuState == 1) {
            MenuManager.softKeys.setLabel(Texts.get(29), 27, 1);
        } else if (currentPage >= 0) {
            MenuManager.softKeys.setLabel(Texts.get(26), 5, 1);
        } else {
            MenuManager.softKeys.setLabel(Texts.get(40), 0, 1);
        }
        MenuManager.setMenu(null);
    }

    static void showServerMessage(byte[] data) {
        ChoiceDialog dialog = new ChoiceDialog(new String[]{Texts.get(118), Texts.get(117)}, new StringBuffer().append(Texts.get(248)).append(":").toString(), 0, 38);
        dialog.payload = FontStore.fromUtf8Bytes(data);
        dialog.show();
    }

    public static void prepareMenu() {
        THJava.stopOneShotTimer();
        MenuManager.menuY = MenuManager.baseMenuY;
    }

    public static void startOneShotTimer() {
        TimerJob.flags |= 1;
        oneShotTimer = new Timer();
        oneShotTask = new TimerJob(0);
        oneShotTimer.schedule(oneShotTask, 2000L);
    }

    public static void stopOneShotTimer() {
        TimerJob.flags &= ~1;
        if (oneShotTimer != null && oneShotTask != null) {
            oneShotTimer.cancel();
        }
    }

    static void repaintNow() {
        instance.canvas.repaint();
        instance.canvas.serviceRepaints();
    }

    private static void detectDevice() {
        String platform = System.getProperty("microedition.platform");
        try {
            Class.forName("javax.wireless.messaging.MessageConnection");
            wirelessSupported = true;
        }
        catch (Exception ex) {
            wirelessSupported = false;
        }
        if (platform != null) {
            if (platform.indexOf("P910") != -1) {
                isP910Device = true;
            }
        } else {
            isP910Device = false;
        }
        if (platform != null && platform.toLowerCase().indexOf("intent jte") >= 0) {
            isIntentJte = true;
        }
        isSonyDevice = platform != null && platform.indexOf("Sony") != -1;
        isSamsungDevice = THJava.classExists("com.samsung.util.AudioClip") || THJava.classExists("com.samsung.util.LCDLight") || THJava.classExists("com.samsung.util.SM") || THJava.classExists("com.samsung.util.SMS") || THJava.classExists("com.samsung.util.Vibration") || platform != null && platform.toLowerCase().indexOf("sgh") >= 0;
        if (platform != null) {
            if (platform.indexOf("P910") != -1 || platform.indexOf("P900") != -1 || platform.indexOf("P990") != -1) {
                isP9xxDevice = true;
            }
        } else {
            isP9xxDevice = false;
        }
        String[] models = new String[]{"Nokia6101", "Nokia6020", "Nokia6070"};
        if (platform != null) {
            for (int i = 0; i < models.length; ++i) {
                if (platform.indexOf(models[i]) == -1) continue;
                isNokia6xxx = true;
            }
        } else {
            isNokia6xxx = false;
        }
        try {
            Image.createImage("/jtest.jpg");
            charMode = platform != null && "j2me".indexOf(platform.toLowerCase()) != -1 ? 0 : 1;
            return;
        }
        catch (Exception ex) {
            charMode = 0;
            return;
        }
    }

    static void sendKeyedInput(String input) {
        String request = null;
        int keyLength = Settings.cmdKey.length();
        if (keyLength <= 0) {
            Settings.startupFlags |= 4;
            if (Connection.pendingCommand != null) {
                Connection.pendingCommand = new StringBuffer().append(Connection.pendingCommand).append(input).toString();
            } else {
                Connection.pendingCommand = input;
            }
            String handshake = Connection.loaded ? "<KS 0>\r\n" : "\r\n";
            if (Connection.loaded) {
                instance.keyState = 2;
            } else {
                Settings.startupFlags |= 8;
            }
            THJava.sendMarkup(handshake, 0);
            return;
        }
        if (instance.keyState == 0) {
            instance.keyState = 1;
            request = new StringBuffer().append("<KS ").append(Integer.toHexString(keyLength)).append(" ").append(Settings.cmdKey).append(">\r\n").append(input).toString();
        } else if (instance.keyState == 2) {
            request = input;
            THJava.sendMarkup(input, 0);
        }
        if (instance.keyState == 1) {
            instance.keyState = 2;
            if (Connection.loaded) {
                THJava.sendMarkup(request, 16);
                return;
            }
            Settings.startupFlags |= 4;
            if (Connection.pendingCommand != null) {
                Connection.pendingCommand = new StringBuffer().append(Connection.pendingCommand).append(request).toString();
            } else {
                Connection.pendingCommand = request;
            }
            THJava.sendMarkup("\r\n", 0);
        }
    }

    public static void sendFormFor(String name) {
        int size = DataStore.lpkEntries.size();
        String[] names = new String[size];
        for (int i = 0; i < size; ++i) {
            PackEntry entry = (PackEntry)DataStore.lpkEntries.elementAt(i);
            names[i] = entry.title;
        }
        for (int i = 0; i < names.length; ++i) {
            if (names[i].indexOf(name) == -1) continue;
            if (i < DataStore.lpkEntries.size()) {
                PackEntry entry = (PackEntry)DataStore.lpkEntries.elementAt(i);
                if (entry.kind != 1) {
                    int[][] records = FontStore.listFontRecords();
                    String frameTag = THJava.buildFrameTag(Settings.fontSize, records[0]);
                    if (!Connection.loaded) {
                        frameTag = new StringBuffer().append("<DFC ").append(Browser.isCacheEnabled()).append(">\r\n").append(frameTag).toString();
                    }
                    String request = offlineMode ? new StringBuffer().append(frameTag).append("<LP 1 ").append(entry.id).append(" 0>\r\n").append("<FO>\r\n").toString() : new StringBuffer().append(frameTag).append("<LP 1 ").append(entry.id).append(" 0>\r\n").append("<RF>\r\n").toString();
                    THJava.sendMessage(request);
                    return;
                }
                FontStore.setStyle(entry.id);
                if (!offlineMode) {
                    instance.canvas.render();
                }
            }
            return;
        }
    }
}
