/*
 * Acts as the MIDlet entry point and central controller of the browser. The constructor probes the
 * device, creates the canvas and starts run() on a new thread; run() loads settings and resources,
 * creates the PageLoader and opens the first HttpSession. Requests are plain text tags that pass
 * through sendMarkup, which adds frame, language and font tags before handing each one to its own
 * HttpSession thread. onCommand turns numeric menu and soft-key codes into menus, dialogs and
 * requests, and switchPage restores cached pages from HistoryStack for back and forward. Nearly
 * all state is static and shared with other classes, so the constructor must set instance before
 * any helper that reads instance.canvas runs.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class THJava
extends MIDlet
implements Runnable {
    /**
     * Set by detectDevice according to whether the messaging API class can be loaded.
     */
    public static boolean wirelessSupported = false;
    public static boolean suppressPaint = false;
    public static boolean choosingRecent = false;
    /**
     * Free-memory threshold used by reclaimMemory and trimCaches: total heap minus 140000 bytes,
     * divided by ten. For example, a 2,000,000-byte heap gives (2,000,000 - 140,000) / 10 =
     * 186,000.
     */
    public static int memoryBudget = (int)((Runtime.getRuntime().totalMemory() - 140000L) / 10L);
    public static boolean isP910Device = false;
    /**
     * Either 0 or 1, set by detectDevice after trying to decode a bundled JPEG resource.
     */
    public static int jpegSupport = 0;
    public static boolean isIntentJte = false;
    public static boolean isSonyDevice = false;
    private static boolean isSamsungDevice = false;
    public static boolean isP9xxDevice = false;
    /**
     * pendingReset and pendingPage are cleared together by clearPendingPage, and only when
     * pendingReset is true.
     */
    public static boolean pendingReset = false;
    public static Container pendingPage = null;
    public static boolean hasErrorLog = false;
    public static boolean isNokia6xxx = false;
    public static boolean encryptionEnabled = true;
    /**
     * When true, onCommand, updateMenu and sendMarkup take their local list-view branches instead
     * of asking the server for pages.
     */
    public static boolean offlineMode = false;
    public static boolean trafficCounting = true;
    /**
     * Set by the constructor. The static helpers dereference it (instance.canvas) without a null
     * check.
     */
    public static THJava instance;
    public static SoftKeys softKeys;
    private ReaderCanvas canvas = null;
    public static boolean initialized = false;
    /**
     * Decoded from the incoming bytes in handleIncoming. While it is null, command 6 does nothing
     * and the stop label is not offered.
     */
    public String sessionId;
    public Progress progressMonitor;
    public static PageLoader loader = null;
    /**
     * HistoryStack index of the displayed page. -1 means no page, and then back is neither offered
     * nor sent.
     */
    public static int currentPage = -1;
    /**
     * Sent with currentPage in each <FB> tag. The forward item is offered only while currentPage
     * differs from it.
     */
    public static int frameCount = 0;
    /**
     * savedMenuState and savedDepth are copied back into menuState and depth when command 113
     * restores PageLoader.backPage.
     */
    public static int savedMenuState = 0;
    public static int savedDepth = 0;
    /**
     * menuState (0, 1 or 2) and depth decide which frame-navigation items and right soft-key
     * action appear. switchPage resets both to 0 unless the page is a restored entry.
     */
    public static int menuState = 0;
    public static int depth = 0;
    public static boolean historyMenuOpen = false;
    public static Command cmdPrimary = null;
    private static Command cmdSecondary = null;
    public static Command cmdBack = null;
    public static Command cmdCancel = null;
    private static Command cmdSelect = null;
    private static Command cmdFullPage = null;
    public static Command cmdFullSite = null;
    public static Command cmdClear = null;
    public static Command cmdSubmit = null;
    public static Command cmdRecent = null;
    private static String fullScreenLabel = Strings.get(37);
    /**
     * Progress of the key exchange in sendKeyedInput: 0 means no key sent yet, 1 means the key
     * request was built, 2 means later input goes out without the key prefix.
     */
    public byte keyState = 0;
    public static boolean httpsPending = false;
    public static TitleBar titleBar = null;
    /**
     * The one-shot timer is replaced on each startOneShotTimer call. The periodic timer is created
     * once in startLoading.
     */
    private static Timer oneShotTimer = null;
    private static Timer periodicTimer = null;
    private static AnimationTask oneShotTask = null;
    private static AnimationTask periodicTask = null;
    public static ActionItem subscribeItem = null;
    /**
     * When true, pages are kept in HistoryStack, requests carry an <FB page frame> prefix, and
     * back/forward can be served from the cache.
     */
    public static boolean frameMode = true;
    /**
     * Set by command 6 and cleared by the next sendMarkup call.
     */
    private static boolean skipNext = false;
    /**
     * Markup held back while status bit 1 is unset. Command 135 sets the bit and sends it.
     */
    public static String pendingMessage = null;
    public static String heldRequest = null;
    /**
     * Last font request text. sendMarkup re-queues it for every request that does not carry its
     * own <FZ tag.
     */
    public static String lastFontRequest = null;
    public static String pendingUrl;

    /**
     * Detaches every existing command from the canvas before creating new ones, so that re-running
     * this method never leaves two copies attached. The commands are rebuilt from the current
     * Strings table, which also refreshes their labels.
     */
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
            if (cmdCancel != null) {
                this.canvas.removeCommand(cmdCancel);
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
            if (cmdClear != null) {
                this.canvas.removeCommand(cmdClear);
            }
            if (cmdSubmit != null) {
                this.canvas.removeCommand(cmdSubmit);
            }
        }
        // cmdPrimary and cmdSecondary share label and type. Priorities 1 to 6 order the OK
        // commands for the platform menu.
        cmdPrimary = new Command(Strings.get(48), Command.OK, 1);
        cmdSecondary = new Command(Strings.get(48), Command.OK, 1);
        cmdBack = new Command(Strings.get(26), Command.BACK, 2);
        cmdCancel = new Command(Strings.get(20), Command.BACK, 3);
        cmdSelect = new Command(Strings.get(51), Command.OK, 1);
        cmdFullPage = new Command(new StringBuffer().append(Strings.get(58)).append(" ").append(Strings.get(21)).toString(), Command.OK, 5);
        cmdFullSite = new Command(new StringBuffer().append(Strings.get(58)).append(" ").append(Strings.get(22)).toString(), Command.OK, 6);
        cmdClear = new Command(Strings.get(99), Command.OK, 4);
        cmdSubmit = new Command(Strings.get(287), Command.OK, 2);
        // Normalises the user agent to one of the two string-table values. Empty becomes 104, a
        // case-sensitive match of string 104 over the first 11 characters also becomes 104, and
        // anything else becomes 105.
        if (SettingsStore.userAgent == null || SettingsStore.userAgent.length() == 0) {
            SettingsStore.userAgent = Strings.get(104);
        } else if (SettingsStore.userAgent.regionMatches(false, 0, Strings.get(104), 0, 11)) {
            SettingsStore.userAgent = Strings.get(104);
        } else {
            SettingsStore.userAgent = Strings.get(105);
        }
        fullScreenLabel = Strings.get(37);
        try {
            // A page of type 1 is rebuilt through showHome so that it is shown with the refreshed
            // strings. Any exception here ends the method silently.
            if (PageLoader.currentPage != null && PageLoader.currentPage.type == 1) {
                HttpSession.showHome(PageLoader.homeTab, true);
            }
            THJava.updateMenu();
            THJava.startOneShotTimer();
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    /**
     * The order matters. Device flags are read before the canvas is built, and instance is
     * assigned before the worker thread starts, because run() immediately uses instance.canvas.
     */
    public THJava() {
        loader = null;
        try {
            THJava.detectDevice();
            instance = this;
            this.canvas = new ReaderCanvas();
            ReaderCanvas.showScreen(this.canvas);
            // Paints once synchronously so something is on screen before the slow loading in run()
            // begins.
            THJava.repaintNow();
            this.progressMonitor = new Progress();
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

    /**
     * Called once from run() while initialized is false. Setting initialized prevents a second
     * call. Synchronized so that concurrent callers cannot build two SoftKeys or two periodic
     * timers.
     */
    public static synchronized void startLoading() {
        softKeys = new SoftKeys();
        instance.canvas.onStart(instance);
        SoftKeys.instance.setLabel("", 0, 1);
        SoftKeys.instance.setLabel(Strings.get(19), 1, 0);
        initialized = true;
        try {
            THJava.startOneShotTimer();
            periodicTimer = new Timer();
            periodicTask = new AnimationTask(1);
            // The periodic task first runs 2 seconds after start, then every 30 seconds,
            // independently of the one-shot timer.
            periodicTimer.schedule(periodicTask, 2000L, 30000L);
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    /**
     * The whole array is decoded as UTF-8 for sessionId. Any bytes after the fifth are also kept
     * as extraText, decoded with the platform default charset; for example, 8 bytes yield a
     * 3-character extraText.
     */
    public final void handleIncoming(byte[] data) {
        this.sessionId = BitmapFont.fromUtf8Bytes(data);
        if (data.length > 5) {
            SettingsStore.extraText = new String(data, 5, data.length - 5);
        }
    }

    /**
     * Shows a cached HistoryStack entry without a network request. It first saves the outgoing
     * entry's scroll bars, scroll position and cursor, then installs the target's page and
     * restores its saved view. If HistoryStack.restored is set, it replaces the requested index,
     * and the outgoing state is not saved.
     */
    private static void switchPage(int index) {
        THJava.clearPendingPage();
        HistoryStack previous = HistoryStack.get(currentPage);
        HistoryStack next = HistoryStack.get(index);
        ReaderCanvas view = instance.canvas;
        int fromRestore = 0;
        if (HistoryStack.restored != null) {
            previous = null;
            next = HistoryStack.restored;
            fromRestore = 1;
            menuState = 1;
        }
        // No cached entry for the index (and nothing restored): the call does nothing and the
        // current page stays.
        if (next == null) {
            return;
        }
        if (previous != null) {
            previous.hScrollbar = ReaderCanvas.horizontalScrollbar;
            previous.vScrollbar = ReaderCanvas.verticalScrollbar;
            if (PageLoader.currentPage != null) {
                Container root;
                if ((root = PageLoader.currentPage.root) != null) {
                    // The stored position is the root scroll plus the canvas view offset. scrollTo
                    // at the end gives the same pair back.
                    int x = root.getScrollX() + view.viewX;
                    int y = root.getScrollY() + view.viewY;
                    previous.scrollX = x;
                    previous.scrollY = y;
                    previous.cursorX = view.cursorX;
                    previous.cursorY = view.cursorY;
                }
                PageLoader.currentPage.saveState();
            }
        }
        PageLoader.currentPage = next.page;
        instance.canvas.resetViewMode();
        // Integer scaling truncates. For example, a content width of 480 with zoomDen 2 and
        // zoomNum 3 gives 480 * 2 / 3 = 320.
        ReaderCanvas.scaledWidth = PageLoader.currentPage.root.contentWidth * ReaderCanvas.zoomDen / ReaderCanvas.zoomNum;
        instance.canvas.updateLayout();
        // Only normal navigation refreshes the entry's position in the history. Restored entries
        // are discarded below instead.
        if (fromRestore == 0) {
            HistoryStack.touch(next.index);
        }
        currentPage = next.index;
        menuState = 0;
        depth = 0;
        if (fromRestore != 0) {
            // a restored entry packs menu state in the high and depth in the low 16 bits
            menuState = HistoryStack.currentIndex >> 16 & 0xFFFF;
            depth = HistoryStack.currentIndex & 0xFFFF;
        }
        ReaderCanvas.verticalScrollbar = next.vScrollbar;
        ReaderCanvas.horizontalScrollbar = next.hScrollbar;
        // Form data and widget focus belong to the old page, so both are dropped before the new
        // page is drawn.
        PageLoader.cache.clearForm();
        ReaderCanvas.focusWidget = null;
        THJava.updateMenu();
        // Busy is switched off so layout can be reset, then switched on around flushBuffer while
        // needsFullRedraw forces a complete redraw, and both are cleared afterwards.
        view.setBusy(false);
        view.resetLayout();
        ReaderCanvas.needsFullRedraw = true;
        view.setBusy(true);
        view.flushBuffer();
        view.setBusy(false);
        ReaderCanvas.needsFullRedraw = false;
        // A non-zero view mode is first forced to 0 so that setViewMode(2) is applied as a change.
        // Otherwise mode 0 is set again.
        if (view.viewMode != 0) {
            view.viewMode = 0;
            view.setViewMode(2);
        } else {
            view.setViewMode(0);
        }
        view.cursorX = next.cursorX;
        view.cursorY = next.cursorY;
        view.scrollTo(next.scrollX, next.scrollY);
        // -2 marks that no live history index applies after a restore. For normal navigation the
        // index mirrors currentPage.
        if (fromRestore != 0) {
            HistoryStack.currentIndex = -2;
            HistoryStack.discardRestored();
        } else {
            HistoryStack.currentIndex = currentPage;
        }
        THJava.repaintNow();
        System.gc();
    }

    /**
     * Single exit point for server requests. It may serve back/forward from the cache, adds tags,
     * then starts an HttpSession thread. Flag bits: 1 disables autoStart, 2 hides progress, 4
     * forces sending, 8 marks navigation, 16 requests secure mode, 32 sets HttpSession.busy, 64
     * shares a page store. For example, 40 = 8 | 32, and 112 = 64 | 32 | 16.
     */
    public static void sendMarkup(String markup, int flags) {
        try {
            boolean jump = false;
            boolean navigation = (flags & 8) != 0;
            int target = -1;
            // A back (<GB) or forward (<GF) request becomes a local switchPage when the
            // neighbouring HistoryStack entry exists. Markup with neither tag goes to the server.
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
                if (target >= 0 && HistoryStack.get(target) == null) {
                    jump = false;
                }
                if (jump) {
                    THJava.switchPage(target);
                    return;
                }
            }
            // Recorded before any decoration, so command 140 can resend the bare request.
            PageLoader.lastText = markup;
            boolean addFrame = true;
            // This clears skipNext only. It has no effect on whether a frame tag is added.
            if (HistoryStack.dirty || skipNext) {
                skipNext = false;
            }
            // A pending reload, or markup containing <DR or <SE, goes without an <FB prefix.
            if (loader.needsReload || markup.indexOf("<DR") >= 0 || markup.indexOf("<SE") >= 0) {
                addFrame = false;
            }
            // Offline requests without any of these four tags get no frame prefix. Unless a reload
            // is pending, they are marked with a leading <HP> tag.
            if (offlineMode && markup.indexOf("<mc") < 0 && markup.indexOf("<url") < 0 && markup.indexOf("<BS") < 0 && markup.indexOf("<ST") < 0) {
                addFrame = false;
                if (!loader.needsReload) {
                    markup = new StringBuffer().append("<HP>\r\n").append(markup).toString();
                }
            }
            // Until status bit 1 is set, any request other than <QT> or <EU> (checked
            // case-insensitively) is parked in pendingMessage, and only <EU> is sent. Command 135
            // later sets the bit and sends the parked text.
            if ((SettingsStore.statusFlags & 1) != 1 && markup.toUpperCase().indexOf("<QT>") == -1 && markup.toUpperCase().indexOf("<EU>") == -1) {
                pendingMessage = markup;
                markup = "<EU>\r\n";
            } else if (addFrame && frameMode) {
                // Prefix format is "<FB index frameCount>". For example, currentPage 3 and
                // frameCount 5 give "<FB 3 5>\r\n". Offline mode uses HistoryStack.currentIndex
                // instead.
                if (offlineMode && HistoryStack.currentIndex >= 0) {
                    markup = new StringBuffer().append("<FB ").append(HistoryStack.currentIndex).append(" ").append(frameCount).append(">\r\n").append(markup).toString();
                } else if (currentPage >= 0) {
                    markup = new StringBuffer().append("<FB ").append(currentPage).append(" ").append(frameCount).append(">\r\n").append(markup).toString();
                }
            } else if (PageLoader.loadingPaused && !frameMode && markup.indexOf("<HP") < 0 && currentPage >= 0) {
                markup = new StringBuffer().append("<FB ").append(currentPage).append(" ").append(frameCount).append(">\r\n").append(markup).toString();
            }
            // Until status bit 4 is set, each request without a language tag gets "<LN 1 6
            // languageId>" appended.
            if ((SettingsStore.statusFlags & 4) != 4 && markup.indexOf("<LN 1") == -1) {
                markup = new StringBuffer().append(markup).append("<LN 1 ").append(6).append(" ").append(Strings.languageId).append(">\r\n").toString();
            }
            // Collected font-width entries ride on this request, and the buffer is emptied so each
            // entry is sent once.
            if (PageLoader.fontWidthLog.length() > 0) {
                markup = new StringBuffer().append(markup).append(PageLoader.fontWidthLog.toString()).toString();
                PageLoader.fontWidthLog.delete(0, PageLoader.fontWidthLog.length());
            }
            // Without its own <FZ tag, this request leaves the remembered font request queued in
            // place of any pending <FZ or <LP entries.
            if (lastFontRequest != null && markup.indexOf("<FZ") < 0) {
                HttpSession.removePending("<FZ");
                HttpSession.removePending("<LP");
                HttpSession.appendPending(lastFontRequest);
            }
            // Each request runs on its own thread. A yield after start gives it a chance to show
            // progress before this caller continues.
            HttpSession task = new HttpSession(markup);
            task.autoStart = (flags & 1) == 0;
            task.showProgress = (flags & 2) == 0;
            task.forceSend = (flags & 4) == 4;
            task.secureMode = (flags & 16) == 16;
            if ((flags & 32) == 32) {
                HttpSession.busy = true;
            }
            // Flag 64 reuses the live session's page store when there is one, otherwise it creates
            // a fresh HistoryStack.
            if ((flags & 64) != 0) {
                if (HttpSession.instance != null && HttpSession.instance.pageStore != null) {
                    task.pageStore = HttpSession.instance.pageStore;
                } else {
                    task.pageStore = new HistoryStack();
                }
            }
            // httpsPending is used up by the first request after the session loads. Mode 1 makes
            // this request secure; mode 0 on a non-secure request sets forceEncryption instead.
            if (httpsPending && HttpSession.loaded) {
                if (SettingsStore.secureConnectionMode == 1) {
                    task.secureMode = true;
                } else if (SettingsStore.secureConnectionMode == 0 && !task.secureMode) {
                    HttpSession.forceEncryption = true;
                }
                httpsPending = false;
            }
            new Thread(task).start();
            if (task.showProgress) {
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

    /**
     * Prepends the page's cursor tag so the server receives the cursor position together with the
     * request.
     */
    public static void sendWithPrefix(String markup, int flags) {
        THJava.sendMarkup(new StringBuffer().append(PageLoader.getCursorTag()).append(markup).toString(), flags);
    }

    /**
     * Requests containing <NT are sent with flag 64, so they reuse the current page store.
     */
    public static void sendMessage(String markup) {
        int flags = 0;
        if (markup.indexOf("<NT") >= 0) {
            flags = 64;
        }
        THJava.sendMarkup(markup, flags);
    }

    /**
     * Flag 2 sends the request without showing progress.
     */
    public static void sendDefault(String markup) {
        THJava.sendMarkup(markup, 2);
    }

    public final ReaderCanvas getCanvas() {
        return this.canvas;
    }

    /**
     * Requires PageLoader.currentPage. It frees 45000 bytes from the page, reclaims down to
     * memoryBudget, shows the memory alert, then redraws with the same busy/flush/unbusy sequence
     * used in switchPage.
     */
    public static void recoverMemory() {
        PageLoader.currentPage.releaseMemory(45000);
        THJava.reclaimMemory(memoryBudget, null);
        ReaderCanvas.showErrorAlert(0);
        instance.canvas.setBusy(true);
        instance.canvas.flushBuffer();
        instance.canvas.setBusy(false);
        instance.canvas.repaint();
        System.gc();
    }

    /**
     * Any Exception from Class.forName, including ClassNotFoundException, counts as absent. Errors
     * are not caught here.
     */
    private static boolean classExists(String className) {
        try {
            Class.forName(className);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Startup work happens in the constructor and in run(), so a resume needs no action here.
     */
    protected final void startApp() {
    }

    /**
     * Entry of the worker thread started by the constructor. The first pass, while loader is null,
     * loads settings, chooses a store, loads resources and strings, then creates the PageLoader.
     */
    public final void run() {
        try {
            if (loader == null) {
                SettingsStore.load();
                SettingsStore.chooseStore();
                instance.canvas.loadResources();
                Strings.init();
                // Upgrade bit 1 deletes every record store whose name contains "FontData". A
                // failure on one store is ignored, and the loop moves on.
                if ((SettingsStore.upgradeFlags & 1) == 1) {
                    String[] stores = RecordStore.listRecordStores();
                    for (int i = 0; stores != null && i < stores.length; ++i) {
                        try {
                            if (stores[i].indexOf("FontData") == -1) continue;
                            RecordStore.deleteRecordStore(stores[i]);
                        }
                        catch (Exception ex) {}
                    }
                }
                loader = new PageLoader();
                // Empty settings get defaults here: string 104 for the user agent and a fixed
                // gateway host.
                if (SettingsStore.userAgent == null || SettingsStore.userAgent.length() == 0) {
                    SettingsStore.userAgent = Strings.get(104);
                }
                if (SettingsStore.gatewayHost == null || SettingsStore.gatewayHost.length() <= 0) {
                    SettingsStore.gatewayHost = "us.browser.example";
                }
            }
            // With a saved favourites list, a finished upgrade and status bit 4 set, the home page
            // is shown locally and the method returns without opening a connection or calling
            // startLoading.
            if (!HttpSession.finished && (SettingsStore.favoritesReceived || PageLoader.cache.favoriteEntries.size() != 0) && (SettingsStore.upgradeFlags & 1) == 0 && (SettingsStore.statusFlags & 4) != 0) {
                HttpSession.showHome(PageLoader.homeTab, true);
                return;
            }
            if (!initialized) {
                THJava.startLoading();
            }
            HttpSession connection = new HttpSession();
            // The vendor flag set in detectDevice forces secure connection mode 1 before the first
            // transmit.
            if (isSamsungDevice) {
                SettingsStore.secureConnectionMode = 1;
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

    /**
     * Does nothing until the PageLoader cache exists. Otherwise it writes the three
     * BrowserDataStore lists and then the cache's history, feeds and favourites.
     */
    public static final void saveData() {
        if (PageLoader.cache != null) {
            BrowserDataStore.saveLpk();
            BrowserDataStore.saveDprompts();
            BrowserDataStore.saveSbarRec();
            PageLoader.cache.saveHistory();
            PageLoader.cache.saveFeeds();
            PageLoader.cache.saveFavorites();
        }
    }

    protected final void pauseApp() {
    }

    /**
     * When a session is loaded, large caches and fonts are released before a final <QT> request is
     * sent without progress display.
     */
    protected final void destroyApp(boolean unconditional) {
        if (HttpSession.loaded) {
            ImageCache.images = null;
            PageLoader.sizeTable = null;
            PageLoader.clearTables();
            PageLoader.smallStyle = null;
            PageLoader.mediumStyle = null;
            PageLoader.largeStyle = null;
            PageLoader.currentPage = null;
            BitmapFont.releaseAll();
            THJava.sendMarkup("<QT>\r\n", 2);
        }
        // Settings saved under a version other than 7 mark all three lists dirty, so saveData
        // below rewrites them in the current format.
        if (SettingsStore.version != 7) {
            BrowserDataStore.historyDirty = true;
            BrowserDataStore.feedsDirty = true;
            BrowserDataStore.favoritesDirty = true;
        }
        SettingsStore.save();
        THJava.saveData();
        HttpSession.finished = false;
    }

    /**
     * Runs once per transfer, because Progress.running guards re-entry. A counter past 20 is
     * restarted from 0 before the bar is shown.
     */
    public final void onTransferStarted() {
        if (!Progress.running) {
            Progress.running = true;
            if (this.progressMonitor.count > 20) {
                this.progressMonitor.counter = 0;
                this.updateProgress(0);
            }
            // The right soft key becomes the stop action (command 6) only when all fonts for the
            // current size exist, favourites are known and a session id is set.
            if (THJava.hasAllFonts(SettingsStore.sizeLevel) && (SettingsStore.favoritesReceived || PageLoader.cache.favoriteEntries.size() > 0) && instance.sessionId != null) {
                SoftKeys.instance.setLabel(Strings.get(27), 6, 1);
                THJava.prepareMenu();
            }
        }
    }

    /**
     * Advances by step plus the stored counter. While the canvas is shown, it repaints on step 0,
     * from count 90 on, or after at least 2 units since lastCount (for example, 40 to 42). Hidden,
     * it waits for 15 units (40 to 55).
     */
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
        // A timeout of FOREVER keeps the confirmation alert up until the user dismisses it.
        Alert alert = new Alert(title, text, null, AlertType.CONFIRMATION);
        alert.setTimeout(Alert.FOREVER);
        ReaderCanvas.showScreen(alert);
    }

    /**
     * Pieces are trimmed. Empty pieces between separators are kept, but nothing is added after a
     * trailing separator. For example, "a, b,,c," split on "," gives "a", "b", "" and "c".
     */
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

    /**
     * Pops up the search-bar entry list anchored at the widget's bottom-right corner. Document
     * coordinates are turned into screen coordinates by subtracting the owner's scroll and the
     * view offset, then adding the canvas offset.
     */
    final void showEngineMenu(Widget node) {
        int size = BrowserDataStore.sbarEntries.size();
        int i = 0;
        int x = node.right - node.owner.getScrollX() - this.canvas.viewX + this.canvas.offsetX;
        int y = node.bottom - node.owner.getScrollY() - this.canvas.viewY + this.canvas.offsetY;
        THJava.prepareMenu();
        SoftKeys.instance.setLabel(Strings.get(45), 101, 0);
        SoftKeys.instance.setLabel(Strings.get(20), 2, 1);
        MenuForm menu = new MenuForm(size, x, y, PageLoader.getTable(2, false));
        // The popup is two fifths of the screen width. For example, 240 pixels gives 480 / 5 = 96.
        menu.setWidth((this.canvas.getScreenWidth() << 1) / 5);
        menu.finish();
        menu.layout();
        // Entries without a title are skipped, but each added entry keeps its index i, so
        // selection 147 maps back to the right element of sbarEntries.
        while (i < size) {
            MenuEntry entry = (MenuEntry)BrowserDataStore.sbarEntries.elementAt(i);
            if (entry.title != null) {
                menu.addEntry(147, entry, i);
            }
            ++i;
        }
        menu.setInitialItem(BrowserDataStore.sbarSelected);
        SoftKeys.setMenu(menu);
        this.canvas.repaint();
    }

    /**
     * Central dispatcher for command codes. It ignores everything until the PageLoader exists, and
     * lets an active overlay see each code first. It stops the one-shot timer; unless a case
     * clears resetKeys, the left soft key is reset and the timer restarted at the end. Exceptions
     * are swallowed, and OutOfMemoryError reclaims memory and shows an alert.
     */
    public final void onCommand(int command) {
        try {
            if (loader == null) {
                return;
            }
            boolean resetKeys = true;
            if (ReaderCanvas.overlay != null) {
                ReaderCanvas.overlay.onCommand(command);
            }
            THJava.stopOneShotTimer();
            switch (command) {
                case 0: {
                    resetKeys = false;
                    break;
                }
                case 1: {
                    // The main menu is not built while the splash image is still displayed.
                    if (THJava.instance.getCanvas().splashImage != null) break;
                    THJava.prepareMenu();
                    SoftKeys.instance.setLabel(Strings.get(45), 101, 0);
                    int count = 0;
                    SoftKeys.instance.setLabel(Strings.get(20), 2, 1);
                    MenuForm menu = new MenuForm(-1, 0, SoftKeys.barY, false);
                    // Offline menus act on the local list view. The label offered for item 98
                    // depends on the list mode and the selected item's style.
                    if (offlineMode) {
                        menu.addItem(3, Strings.get(59), '3', count++, null);
                        menu.addItem(157, Strings.get(115), count++, null);
                        if (MenuItem.current != null && (ListView.current.mode == 2 || ListView.current.mode == 1)) {
                            String label;
                            if (MenuItem.current.style == 0 && ListView.current.mode == 2) {
                                label = Strings.get(124);
                            } else {
                                label = Strings.get(125);
                            }
                            menu.addItem(98, label, count++, null);
                            if (MenuItem.current.style == 0 || MenuItem.current.style == 1) {
                                menu.addItem(105, Strings.get(46), count++, null);
                            }
                        } else {
                            menu.addItem(98, Strings.get(125), count++, null);
                        }
                        // Item 106 is offered only when the list in the current mode has entries.
                        // In mode 2, the last favourite must also not be of kind 2.
                        if (ListView.current.mode == 0 && PageLoader.cache.historyEntries.size() > 0 || ListView.current.mode == 1 && PageLoader.cache.feedEntries.size() > 0 || ListView.current.mode == 2 && PageLoader.cache.favoriteEntries.size() > 0 && ((MenuEntry)PageLoader.cache.favoriteEntries.elementAt(PageLoader.cache.favoriteEntries.size() - 1)).kind != 2) {
                            menu.addItem(106, Strings.get(47), count++, null);
                        }
                    } else {
                        // A frame submenu appears when there is frame navigation (menuState > 0)
                        // or at least one form. menuState 2 offers item 29; menuState 1 offers
                        // item 30, plus 29 when depth exceeds 1.
                        if (menuState > 0 || PageLoader.cache.formCount > 0) {
                            int frameItems = 0;
                            MenuForm frameMenu = new MenuForm(-1, 0, 0, true);
                            menu.addItem(-1, Strings.get(24), count++, frameMenu);
                            menu.addItem(157, Strings.get(115), count++, null);
                            frameMenu.addItem(28, Strings.get(59), '3', frameItems++, null);
                            if (menuState == 2) {
                                frameMenu.addItem(29, Strings.get(91), frameItems++, null);
                            } else if (menuState == 1) {
                                frameMenu.addItem(30, Strings.get(90), frameItems++, null);
                                if (depth > 1) {
                                    frameMenu.addItem(29, Strings.get(91), frameItems++, null);
                                }
                            }
                            if (PageLoader.cache.formCount > 0) {
                                frameMenu.addChoice(Strings.get(166), frameItems, THJava.instance.getCanvas().frameHandler);
                            }
                        } else {
                            menu.addItem(28, Strings.get(59), '3', count++, null);
                            menu.addItem(157, Strings.get(115), count++, null);
                        }
                        if (!loader.active) {
                            menu.addItem(98, Strings.get(125), count++, null);
                        }
                        MenuForm loadMenu = new MenuForm(-1, 0, SoftKeys.barY, true);
                        loadMenu.addItem(24, Strings.get(80), '*', 0, null);
                        loadMenu.addItem(8, Strings.get(30), '0', 1, null);
                        loadMenu.addItem(102, Strings.get(110), '#', 2, null);
                        menu.addItem(-1, Strings.get(149), '1', count++, loadMenu);
                        MenuForm pageMenu = new MenuForm(-1, 0, 0, true);
                        menu.addItem(-1, Strings.get(36), count++, pageMenu);
                        int pageItems = 0;
                        pageMenu.addItem(183, Strings.get(281), pageItems++, null);
                        pageMenu.addItem(7, Strings.get(28), pageItems++, null);
                        // Forward is offered only when the current page index differs from
                        // frameCount.
                        if (currentPage != frameCount) {
                            pageMenu.addItem(4, Strings.get(25), '9', pageItems++, null);
                        }
                        // menuState 1 replaces the plain back item (5) with item 27.
                        if (menuState == 1) {
                            pageMenu.addItem(27, Strings.get(29), pageItems++, null);
                        } else if (currentPage >= 0) {
                            pageMenu.addItem(5, Strings.get(26), pageItems++, null);
                        }
                        if (SettingsStore.selectedMode != 0) {
                            pageMenu.addItem(18, Strings.get(42), pageItems, null);
                        }
                    }
                    // MenuLayout.addItems returns how many items it added, so the following items
                    // keep consecutive positions.
                    count += MenuLayout.addItems(menu, count);
                    MenuForm settingsMenu = new MenuForm(-1, 0, 0, true);
                    menu.addItem(-1, Strings.get(31), count++, settingsMenu);
                    int settingsItems = 0;
                    // The full-screen item shows fullScreenLabel only while the canvas is in view
                    // mode 2, or offline with layout mode 2.
                    if (this.canvas.viewMode == 2 || offlineMode && PageLoader.layoutMode == 2) {
                        settingsMenu.addItem(15, fullScreenLabel, '5', settingsItems++, null);
                    } else {
                        settingsMenu.addItem(15, Strings.get(38), '5', settingsItems++, null);
                    }
                    settingsMenu.addItem(26, Strings.get(11), settingsItems++, null);
                    settingsMenu.addItem(32, Strings.get(43), settingsItems++, null);
                    settingsMenu.addItem(11, Strings.get(32), settingsItems++, null);
                    settingsMenu.addItem(12, Strings.get(33), settingsItems++, null);
                    // The label names whichever of the two user-agent values is not active,
                    // matching the flip done by command 13.
                    if (Strings.get(104).equals(SettingsStore.userAgent)) {
                        settingsMenu.addItem(13, Strings.get(138), settingsItems++, null);
                    } else {
                        settingsMenu.addItem(13, Strings.get(139), settingsItems++, null);
                    }
                    settingsMenu.addItem(144, Strings.get(169), settingsItems++, null);
                    if (BrowserDataStore.dpromptsEntries.size() > 1) {
                        settingsMenu.addItem(146, Strings.get(181), settingsItems++, null);
                    }
                    settingsMenu.addItem(181, Strings.get(283), settingsItems, null);
                    menu.addItem(17, Strings.get(39), count++, null);
                    menu.addItem(104, Strings.get(18), count, null);
                    menu.pack();
                    SoftKeys.setMenu(menu);
                    resetKeys = false;
                    break;
                }
                case 2: {
                    // Closing the menu restores a pending dialog as the overlay with its own
                    // labels (codes 9001 and 9002), unless ReaderCanvas flag bits 4 and 8, or 2
                    // and 8, are both set. In that case only the timer restarts.
                    if (Dialog.current == null || (ReaderCanvas.flags & 12) == 12 || (ReaderCanvas.flags & 10) == 10) {
                        THJava.startOneShotTimer();
                    } else {
                        ReaderCanvas.overlay = null;
                        SoftKeys.instance.setLabel(Dialog.current.okLabel, 9001, 0);
                        SoftKeys.instance.setLabel(Dialog.current.cancelLabel, 9002, 1);
                        ReaderCanvas.overlay = Dialog.current;
                    }
                    historyMenuOpen = false;
                    SoftKeys.setMenu(null);
                    THJava.updateMenu();
                    resetKeys = false;
                    break;
                }
                case 3: 
                case 28: {
                    // Offline, the editor is pointed at the list view's address field.
                    if (offlineMode) {
                        AuthState.current = ListView.addressField;
                    }
                    THJava.showEditor(0);
                    resetKeys = false;
                    break;
                }
                case 4: {
                    String forward = new StringBuffer().append(PageLoader.getCursorTag()).append("<GF>\r\n").toString();
                    // In frame mode, flag 40 (navigation plus busy) lets sendMarkup show a cached
                    // forward page without a request.
                    if (frameMode) {
                        THJava.sendWithPrefix(forward, 40);
                        break;
                    }
                    THJava.sendMessage(forward);
                    break;
                }
                case 5: {
                    // Offline, back is handled by command 113. Online, it arms a long press and
                    // starts canvas timer 13.
                    if (offlineMode) {
                        THJava.instance.onCommand(113);
                        break;
                    }
                    ReaderCanvas.longPressArmed = true;
                    this.canvas.startTimer(13);
                    break;
                }
                case 6: {
                    // Stop loading. It needs a session id, clears the worker, the reload request
                    // and the busy/running flags, and refreshes status and menu. loadingPaused is
                    // set again at the end, after the calls in between.
                    if (THJava.instance.sessionId == null) break;
                    PageLoader.loadingPaused = true;
                    if (RequestWorker.instance != null) {
                        RequestWorker.instance.reset();
                    }
                    skipNext = true;
                    HttpSession.nextTimestamp();
                    if (loader.needsReload) {
                        loader.needsReload = false;
                    }
                    HttpSession.busy = false;
                    Progress.running = false;
                    HttpSession.updateStatus();
                    THJava.updateMenu();
                    resetKeys = false;
                    if (SoftKeys.menu == null) {
                        THJava.startOneShotTimer();
                    }
                    PageLoader.loadingPaused = true;
                    break;
                }
                case 7: {
                    THJava.sendMessage("<RF>\r\n");
                    break;
                }
                case 8: {
                    if (Progress.running) break;
                    HttpSession.showHome(2, true);
                    break;
                }
                case 11: {
                    String[] options = new String[]{Strings.get(94), Strings.get(93)};
                    ListMenu dialog = new ListMenu(options, Strings.get(32), SettingsStore.secureConnectionMode, 11);
                    dialog.onEnter();
                    break;
                }
                case 12: {
                    Dialog dialog = Dialog.show(Strings.get(49), Strings.get(50), 3, 112, 0);
                    dialog.okLabel = Strings.get(46);
                    break;
                }
                case 13: {
                    String agent;
                    // Flips between the two string-table user agents. The tag carries the length
                    // in hex; for example, a 20-character agent gives "<UA 14 " followed by the
                    // agent.
                    if (Strings.get(104).equals(SettingsStore.userAgent)) {
                        agent = Strings.get(105);
                    } else {
                        agent = Strings.get(104);
                    }
                    SettingsStore.setUserAgent(agent);
                    String userAgent = SettingsStore.userAgent;
                    // Cached history is discarded with trim(-1) in frame mode.
                    if (frameMode) {
                        HistoryStack.trim(-1);
                    }
                    // Offline, the tag is only queued (and only once the session is loaded).
                    // Online, it is sent immediately.
                    if (offlineMode) {
                        if (HttpSession.loaded) {
                            HttpSession.removePending("<UA");
                            HttpSession.appendPending(new StringBuffer().append("<UA ").append(Integer.toHexString(userAgent.length())).append(" ").append(userAgent).append(">\r\n").toString());
                        }
                        THJava.updateMenu();
                        break;
                    }
                    THJava.sendMessage(new StringBuffer().append("<UA ").append(Integer.toHexString(userAgent.length())).append(" ").append(userAgent).append(">\r\n").toString());
                    break;
                }
                case 14: {
                    this.canvas.resetViewMode();
                    break;
                }
                case 15: 
                case 16: {
                    if (offlineMode) {
                        // 2 - mode swaps layout modes 0 and 2. Mode 1 maps to itself.
                        PageLoader.layoutMode = (byte)(2 - PageLoader.layoutMode);
                        THJava.updateMenu();
                    }
                    // The toggle itself is done by feeding the canvas a key-5 press.
                    this.canvas.keyPressed(Canvas.KEY_NUM5);
                    break;
                }
                case 17: {
                    // The eighth option appears only online with traffic counting on.
                    if (offlineMode || !trafficCounting) {
                        String[] options = new String[]{Strings.get(71), Strings.get(152), Strings.get(153), Strings.get(154), Strings.get(155), Strings.get(156), Strings.get(157)};
                        ListMenu dialog = new ListMenu(options, Strings.get(39), 0, 19);
                        dialog.onEnter();
                        break;
                    }
                    String[] options = new String[]{Strings.get(71), Strings.get(152), Strings.get(153), Strings.get(154), Strings.get(155), Strings.get(156), Strings.get(157), Strings.get(172)};
                    ListMenu dialog = new ListMenu(options, Strings.get(39), 0, 19);
                    dialog.onEnter();
                    break;
                }
                case 18: {
                    if (!HttpSession.loaded) break;
                    this.canvas.showViewMenu();
                    break;
                }
                case 20: 
                case 104: {
                    this.destroyApp(true);
                    // Exit waits when the current dialog reports status 37; destroyApp has already
                    // saved data at that point.
                    if (Dialog.current != null && Dialog.current.status() == 37) break;
                    this.notifyDestroyed();
                    break;
                }
                case 24: {
                    if (Progress.running) break;
                    HttpSession.showHome(0, true);
                    break;
                }
                case 26: {
                    String[] options = new String[]{Strings.get(12), Strings.get(95), Strings.get(16), Strings.get(13), Strings.get(14), Strings.get(17)};
                    // sizeLevel is 1-based, so the preselected row is sizeLevel - 1.
                    ListMenu dialog = new ListMenu(options, Strings.get(11), SettingsStore.sizeLevel - 1, 16);
                    dialog.onEnter();
                    break;
                }
                case 27: {
                    // Only in menuState 1 and while no request is busy. The request sent is "<CN
                    // 0>". busy is set before sending, so repeated presses are ignored until it
                    // clears.
                    if (menuState != 1 || HttpSession.busy) break;
                    String request = "";
                    if (request.indexOf("<url") < 0) {
                        request = "<CN 0>\r\n";
                    }
                    HttpSession.busy = true;
                    THJava.sendMessage(request);
                    break;
                }
                case 29: {
                    if (menuState <= 0 || HttpSession.busy) break;
                    // menuState 2 sends <CN 1>. menuState 1 with a positive depth sends <CN 3>.
                    if (menuState == 2) {
                        HttpSession.busy = true;
                        THJava.sendMessage("<CN 1>\r\n");
                        break;
                    }
                    if (menuState != 1 || depth <= 0) break;
                    HttpSession.busy = true;
                    THJava.sendMessage("<CN 3>\r\n");
                    break;
                }
                case 30: {
                    // busy is set first, so a second press before the reply is ignored.
                    if (menuState <= 0 || HttpSession.busy) break;
                    HttpSession.busy = true;
                    THJava.sendMessage("<CN 2>\r\n");
                    break;
                }
                case 31: {
                    ReaderCanvas.showScreen(new FormScreen(2, null, null).build());
                    THJava.updateMenu();
                    break;
                }
                case 32: {
                    String[] options = new String[]{Strings.get(96), Strings.get(95), Strings.get(97), Strings.get(185)};
                    // Mode 0 preselects the fourth option (index 3). Other modes map to mode - 1;
                    // for example, mode 2 preselects index 1.
                    ListMenu dialog = new ListMenu(options, Strings.get(43), SettingsStore.selectedMode == 0 ? 3 : SettingsStore.selectedMode - 1, 17);
                    dialog.onEnter();
                    break;
                }
                case 34: {
                    THJava.prepareMenu();
                    SoftKeys.instance.setLabel(Strings.get(45), 101, 0);
                    SoftKeys.instance.setLabel(Strings.get(20), 2, 1);
                    int size = PageLoader.cache.historyEntries.size();
                    int i = 0;
                    // History popup placed one third in from the left and two thirds of the canvas
                    // width wide. A trailing entry with no URL is added at index size and
                    // dispatches command 24.
                    MenuForm menu = new MenuForm(size + 1, this.canvas.canvasWidth / 3, SoftKeys.barY, false);
                    menu.setWidth((this.canvas.canvasWidth << 1) / 3);
                    while (i < size) {
                        MenuEntry entry = (MenuEntry)PageLoader.cache.historyEntries.elementAt(i);
                        if (entry.title != null) {
                            menu.addEntry(35, entry, i);
                        }
                        ++i;
                    }
                    MenuEntry moreEntry = new MenuEntry();
                    moreEntry.title = Strings.get(148);
                    moreEntry.url = null;
                    menu.addEntry(24, moreEntry, i);
                    SoftKeys.setMenu(menu);
                    resetKeys = false;
                    // Stays true until command 2 or 35 clears it.
                    historyMenuOpen = true;
                    this.canvas.repaint();
                    break;
                }
                case 35: {
                    historyMenuOpen = false;
                    break;
                }
                case 38: {
                    String[] options = new String[]{Strings.get(96), Strings.get(95), Strings.get(97)};
                    // auxiliaryMode is 1-based, like sizeLevel above.
                    ListMenu dialog = new ListMenu(options, Strings.get(44), SettingsStore.auxiliaryMode - 1, 26);
                    dialog.onEnter();
                    break;
                }
                case 91: {
                    new TextEditor((byte)0).start();
                    THJava.updateMenu();
                    resetKeys = false;
                    break;
                }
                case 96: {
                    if (!offlineMode || MenuItem.current == null || MenuItem.current.style != 0) break;
                    ReaderCanvas.showScreen(new FormScreen(1, null, null).build());
                    THJava.updateMenu();
                    break;
                }
                case 98: {
                    if (THJava.instance.getCanvas().splashImage != null) break;
                    THJava.repaintNow();
                    ReaderCanvas.showScreen(new FormScreen(1, null, null).build());
                    THJava.updateMenu();
                    break;
                }
                case 99: {
                    ReaderCanvas.showScreen(new FormScreen(2, null, null).build());
                    THJava.updateMenu();
                    break;
                }
                case 101: {
                    // Selecting a soft-key menu item is forwarded as a FIRE key to the open menu.
                    THJava.softKeys.handleKey(Canvas.FIRE, this.getCanvas());
                    resetKeys = false;
                    break;
                }
                case 102: {
                    if (Progress.running) break;
                    HttpSession.showHome(1, true);
                    break;
                }
                case 105: {
                    String text = "";
                    // The confirmation text depends on the home tab. Tab 0 leaves it empty.
                    if (2 == PageLoader.homeTab) {
                        text = Strings.get(233);
                    } else if (1 == PageLoader.homeTab) {
                        text = Strings.get(234);
                    }
                    Dialog dialog = Dialog.show(Strings.get(58), text, 3, 151, 0, MenuItem.current);
                    dialog.okLabel = Strings.get(46);
                    break;
                }
                case 106: {
                    if (ListView.current == null) break;
                    String text = "";
                    if (2 == PageLoader.homeTab) {
                        text = Strings.get(142);
                    } else if (PageLoader.homeTab == 0) {
                        text = Strings.get(143);
                    } else if (1 == PageLoader.homeTab) {
                        text = Strings.get(144);
                    }
                    // When the list for the current mode is empty, an information dialog is shown
                    // instead of the confirmation.
                    if (ListView.current.mode == 0 && (PageLoader.cache.historyEntries == null || PageLoader.cache.historyEntries.size() <= 0) || ListView.current.mode == 1 && (PageLoader.cache.favoriteEntries == null || PageLoader.cache.feedEntries.size() <= 0)) {
                        Dialog.show(Strings.get(58), Strings.get(214), 1, 0, 0);
                        break;
                    }
                    Dialog dialog = Dialog.show(Strings.get(58), text, 3, 152, 0);
                    dialog.okLabel = Strings.get(47);
                    break;
                }
                case 107: {
                    // HttpSession.instance is cleared first, so flag 64 (in 112) makes sendMarkup
                    // create a new HistoryStack. 112 also sets busy and secure mode; 48 sets only
                    // busy and secure.
                    HttpSession.instance = null;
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
                    // Resets the stored value, then falls into 109. For 110, the app exits even
                    // when platformRequest returns false.
                    SettingsStore.currentValue = 0L;
                    SettingsStore.save();
                    // falls through to open the link
                }
                case 109: {
                    try {
                        // platformRequest returns true when the MIDlet must exit before the
                        // platform can handle the request, so the app destroys itself in that
                        // case.
                        if (THJava.instance.platformRequest(PageLoader.downloadUrl) || command == 110) {
                            THJava.instance.destroyApp(true);
                            THJava.instance.notifyDestroyed();
                        }
                        PageLoader.downloadUrl = null;
                    }
                    catch (Exception ex) {}
                    break;
                }
                case 111: {
                    SettingsStore.currentValue = Util.currentTime();
                    SettingsStore.save();
                    break;
                }
                case 112: {
                    if (!HttpSession.loaded) break;
                    THJava.sendDefault("<KD>\r\n");
                    break;
                }
                case 113: {
                    if (offlineMode) {
                        // Offline outside frame mode: the snapshot saved in PageLoader (page,
                        // scroll bars, scroll, cursor, menu state) is restored, and the snapshot
                        // fields are cleared so it is used once.
                        if (PageLoader.backPage != null && this.canvas != null && !frameMode) {
                            ReaderCanvas view = THJava.instance.getCanvas();
                            PageLoader.currentPage = PageLoader.backPage;
                            ReaderCanvas.horizontalScrollbar = PageLoader.savedHorizontalScrollbar;
                            ReaderCanvas.verticalScrollbar = PageLoader.savedVerticalScrollbar;
                            THJava.resetState();
                            PageLoader.backPage = null;
                            PageLoader.savedHorizontalScrollbar = null;
                            PageLoader.savedVerticalScrollbar = null;
                            menuState = savedMenuState;
                            depth = savedDepth;
                            THJava.updateMenu();
                            view.setBusy(false);
                            view.scrollTo(PageLoader.savedX, PageLoader.savedY);
                            // In a non-zero layout mode, a saved y past the last screenful places
                            // viewY directly, capped at the document height, instead of using the
                            // clamped scroll.
                            if (PageLoader.layoutMode != 0 && PageLoader.savedY > PageLoader.currentPage.docHeight - view.pageHeight) {
                                view.viewY = Math.min(PageLoader.currentPage.docHeight, PageLoader.savedY) + view.offsetY;
                            }
                            // The cursor was saved relative to the saved scroll. Adding scroll and
                            // canvas offset and subtracting viewX turns it back into screen
                            // coordinates.
                            view.cursorX = PageLoader.savedX + PageLoader.savedCursorX - view.viewX + view.offsetX;
                            view.cursorY = PageLoader.savedY + PageLoader.savedCursorY - view.viewY + view.offsetY;
                            if (PageLoader.layoutMode != 0) {
                                view.busy = false;
                                view.setViewMode(PageLoader.layoutMode);
                                PageLoader.layoutMode = 0;
                            } else {
                                view.setViewMode(PageLoader.layoutMode);
                            }
                            THJava.repaintNow();
                            break;
                        }
                        // Offline in frame mode, a live or restored HistoryStack entry is shown
                        // through switchPage. Otherwise the server is asked with <ST>.
                        if (frameMode && (HistoryStack.currentIndex >= 0 && HistoryStack.get(HistoryStack.currentIndex) != null || HistoryStack.restored != null)) {
                            THJava.resetState();
                            THJava.instance.getCanvas().viewMode = PageLoader.layoutMode;
                            PageLoader.layoutMode = 0;
                            THJava.switchPage(HistoryStack.currentIndex);
                            break;
                        }
                        THJava.sendMessage("<ST>\r\n");
                        break;
                    }
                    // Online back goes to the server with <GB> (flag 32, or 40 in frame mode so a
                    // cached page can serve it). It is skipped while busy; on the first page, the
                    // home tab is shown instead.
                    if (currentPage > 0) {
                        if (!HttpSession.busy) {
                            int flags = 32;
                            if (frameMode) {
                                flags = 40;
                            }
                            THJava.sendWithPrefix("<GB>\r\n", flags);
                        }
                        break;
                    }
                    HttpSession.showHome(PageLoader.homeTab, true);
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
                // Returns directly, so the soft keys set here are not reset by the common tail.
                case 118: {
                    if (Dialog.current == null) {
                        return;
                    }
                    MenuForm menu = null;
                    if (FormScreen.mode == 2) {
                        menu = new MenuForm(2, 0, SoftKeys.barY, false);
                        menu.addItem(119, Strings.get(128), 0, null);
                        menu.addItem(121, Strings.get(127), 1, null);
                    } else if (FormScreen.mode == 1) {
                        menu = new MenuForm(2, 0, SoftKeys.barY, false);
                        menu.addItem(119, Strings.get(107), 0, null);
                        menu.addItem(121, Strings.get(127), 1, null);
                    }
                    ReaderCanvas.overlay = null;
                    SoftKeys.instance.setLabel(Strings.get(45), 101, 0);
                    SoftKeys.instance.setLabel(Strings.get(20), 2, 1);
                    ReaderCanvas.overlay = Dialog.current;
                    SoftKeys.setMenu(menu);
                    return;
                }
                case 119: {
                    Dialog.clear();
                    FormScreen.prepare();
                    HttpSession.showHome(2, false);
                    FormScreen.finish();
                    break;
                }
                case 120: {
                    Dialog.clear();
                    HttpSession.showHome(2, false);
                    FormScreen.finish();
                    break;
                }
                case 121: {
                    this.onCommand(2);
                    ReaderCanvas.showScreen(new FormScreen(0, null, null).build());
                    break;
                }
                case 122: {
                    Dialog.clear();
                    FormScreen.prepare();
                    break;
                }
                case 135: {
                    // Setting status bit 1 stops sendMarkup from diverting requests, so the parked
                    // message now goes out.
                    SettingsStore.statusFlags |= 1;
                    SettingsStore.save();
                    THJava.sendMessage(pendingMessage);
                    pendingMessage = null;
                    break;
                }
                case 138: {
                    String[] names = new String[PageLoader.cache.formCount];
                    for (int i = 0; i < PageLoader.cache.formCount; ++i) {
                        names[i] = PageLoader.cache.formNames[i];
                    }
                    ListMenu dialog = new ListMenu(names, Strings.get(166), 0, 24);
                    dialog.onEnter();
                    break;
                }
                case 140: {
                    SettingsStore.secureConnectionMode = 0;
                    // Resends the last request with secure mode 0, or a refresh when there is
                    // none.
                    if (PageLoader.lastText != "") {
                        String text = PageLoader.lastText;
                        PageLoader.lastText = "";
                        THJava.sendMessage(text);
                        break;
                    }
                    THJava.sendMessage("<RF>\r\n");
                    break;
                }
                case 144: {
                    int size = BrowserDataStore.lpkEntries.size();
                    String[] names = new String[size];
                    for (int i = 0; i < size; ++i) {
                        PackEntry entry = (PackEntry)BrowserDataStore.lpkEntries.elementAt(i);
                        names[i] = entry.title;
                    }
                    ListMenu dialog = new ListMenu(names, Strings.get(169), 0, 25);
                    dialog.onEnter();
                    break;
                }
                case 146: {
                    int size = BrowserDataStore.dpromptsEntries.size();
                    String[] names = new String[size];
                    int selected = 0;
                    for (int i = 0; i < size; ++i) {
                        PackEntry entry = (PackEntry)BrowserDataStore.dpromptsEntries.elementAt(i);
                        names[i] = entry.title;
                        // Preselects the pack whose id matches the language. If several match, the
                        // last one wins.
                        if (entry.id != Strings.languageId) continue;
                        selected = i;
                    }
                    ListMenu dialog = new ListMenu(names, Strings.get(181), selected, 27);
                    dialog.onEnter();
                    break;
                }
                case 150: 
                case 151: 
                case 152: {
                    // 151 selects 0 and 152 selects 1. 150 selects 2 and then 0.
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
                    // For type-1 pages the editor targets the page's search field.
                    if (PageLoader.currentPage != null && PageLoader.currentPage.type == 1 && PageLoader.currentPage.root != null) {
                        AuthState.current = PageLoader.currentPage.root.searchField();
                    }
                    THJava.showEditor(6);
                    resetKeys = false;
                    break;
                }
                case 180: 
                case 183: {
                    TextEditor task = new TextEditor();
                    if (PageLoader.currentPage != null) {
                        // The editor starts prefilled with the current page URL when a page
                        // exists.
                        task.input.setString(PageLoader.currentPage.getUrl());
                    }
                    task.start();
                    break;
                }
                case 181: {
                    THJava.sendKeyedInput("<BS>\r\n");
                    break;
                }
                case 191: {
                    if (THJava.instance.getCanvas().splashImage != null) break;
                    break;
                }
                case 198: {
                    THJava.updateMenu();
                    resetKeys = false;
                    break;
                }
            }
            // Cases that leave resetKeys true restore the default left label and restart the
            // one-shot timer, but only when no overlay is active.
            if (resetKeys && ReaderCanvas.overlay == null) {
                SoftKeys.instance.setLabel(Strings.get(19), 1, 0);
                THJava.startOneShotTimer();
            }
            return;
        }
        catch (Exception ex) {
            return;
        }
        catch (OutOfMemoryError err) {
            THJava.reclaimMemory(memoryBudget, null);
            ReaderCanvas.showErrorAlert(0);
            return;
        }
    }

    /**
     * Opens the store without creating it, records its size, then deletes it. A missing store or
     * any failure returns 0 or the size read so far.
     */
    private static int deleteStore(String storeName) {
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
        // The History store is deleted on every call, because deleteStore runs first. If it held
        // less than limit bytes, or limit is -1, all font records are dropped, the size level
        // returns to 1, and the state tag is queued. For example, limit 5000 with a 3000-byte
        // store clears fonts; an 8000-byte store does not.
        if (limit > THJava.deleteStore("History") || limit == -1) {
            BitmapFont.deleteFontRecords(-1);
            SettingsStore.sizeLevel = 1;
            HttpSession.appendPending(THJava.buildStateTag());
        }
    }

    static long availableMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    /**
     * Frees memory until needed bytes are free. It first trims history in frame mode, then (for
     * the top call) releases page memory, then removes widgets from the end of the container. Does
     * nothing without a current page.
     */
    public static final void reclaimMemory(int needed, Container container) {
        if (PageLoader.currentPage == null) {
            return;
        }
        System.gc();
        try {
            if (frameMode && Runtime.getRuntime().freeMemory() < needed) {
                HistoryStack.trim(-1);
                System.gc();
            }
            if (container == null) {
                Page page = PageLoader.currentPage;
                container = page.root;
                if (THJava.availableMemory() < needed) {
                    page.releaseMemory(needed);
                }
            }
            if (THJava.availableMemory() < needed) {
                if (container != null) {
                    try {
                        int size = container.children.size();
                        int keep = 0;
                        // The root container keeps its first 10 children.
                        if (container == PageLoader.currentPage.root) {
                            keep = 10;
                        }
                        // drop children from the end until enough memory is free
                        while (THJava.availableMemory() < needed && size > keep) {
                            // Collection runs every time the remaining child count is a multiple
                            // of 20, so removed widgets become reclaimable while the loop
                            // continues.
                            if (size % 20 == 0) {
                                System.gc();
                            }
                            Widget node = (Widget)container.children.elementAt(--size);
                            // Nested containers are reclaimed recursively and removed only once
                            // they end up empty. Leaf widgets are always removed, and those with a
                            // positive resourceId are also passed to release.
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
                        // Failure while pruning offers a dialog whose buttons dispatch commands
                        // 118 and 120.
                        FormScreen.mode = 1;
                        Dialog.showOptions(Strings.get(126), Strings.get(134), Strings.get(19), 118, Strings.get(20), 120).closeOnBack = false;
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

    /**
     * Releases 25000 bytes from the current page after trimming frame history under memoryBudget.
     * Loader resources are freed only when free memory exceeds memoryBudget. A
     * NullPointerException ends it silently.
     */
    public static final void trimCaches() {
        if (PageLoader.currentPage == null) {
            return;
        }
        try {
            System.gc();
            if (frameMode && Runtime.getRuntime().freeMemory() < memoryBudget) {
                HistoryStack.trim(-1);
                System.gc();
            }
            PageLoader.currentPage.releaseMemory(25000);
            System.gc();
            if (memoryBudget < Runtime.getRuntime().freeMemory()) {
                loader.freeResources();
                System.gc();
            }
            return;
        }
        catch (OutOfMemoryError err) {
            PageLoader.currentPage.releaseMemory(25000);
            THJava.reclaimMemory(memoryBudget, null);
            System.gc();
            return;
        }
        catch (NullPointerException ex) {
            return;
        }
    }

    /**
     * Counts the non-zero ids in each record row, up to the first zero, that equal one of the
     * three font ids for the size. The result is true when the count equals three per row; for
     * example, 2 rows each holding all three ids give 6 = 3 * 2.
     */
    public static boolean hasAllFonts(int size) {
        int firstId = BitmapFont.getFontId(size, 0);
        int secondId = BitmapFont.getFontId(size, 1);
        int thirdId = BitmapFont.getFontId(size, 2);
        int matches = 0;
        int[][] records = BitmapFont.listFontRecords();
        for (int i = 0; i < records.length; ++i) {
            for (int k = 0; k < records[i].length && records[i][k] != 0; ++k) {
                if (records[i][k] != firstId && records[i][k] != secondId && records[i][k] != thirdId) continue;
                ++matches;
            }
        }
        return matches == 3 * records.length;
    }

    /**
     * Format is "<FZ,size,chosen,ids>". For example, size 2, chosen, and fonts {11, 12, 0} give
     * "<FZ,2,1,11,12>\r\n". Pending <FZ, entries are removed, so the returned tag supersedes them.
     */
    public static String buildFontTag(int size, int[] fonts) {
        String tag = new StringBuffer().append("<FZ,").append(size).append(",").append(SettingsStore.fontSizeChosen ? 1 : 0).toString();
        for (int i = 0; i < fonts.length && fonts[i] != 0; ++i) {
            tag = new StringBuffer().append(tag).append(",").append(fonts[i]).toString();
        }
        String result = new StringBuffer().append(tag).append(">\r\n").toString();
        HttpSession.removePending("<FZ,");
        return result;
    }

    /**
     * Combines the cache flag, the font tag from record row 0, the pack tags, and either the
     * wrapped current URL or <FO,null> offline. Online, it needs a current page.
     */
    public static String buildStateTag() {
        int[][] records = BitmapFont.listFontRecords();
        return new StringBuffer().append("<DFC ").append(PageLoader.isCacheEnabled()).append(">\r\n").append(THJava.buildFontTag(SettingsStore.sizeLevel, records[0])).append(THJava.buildPackTags(records)).append(offlineMode ? "<FO,null>\r\n" : HttpSession.wrapUrl(PageLoader.currentPage.getUrl())).toString();
    }

    /**
     * Rows of fonts from index 1 on are given in order to enabled packs (state 1). row advances
     * only for enabled packs. For example, one enabled pack with id 7 and row 1 {21, 22, 0} gives
     * "<LP 1 7 2 21 22>\r\n". A pack without a row gets count 0.
     */
    public static String buildPackTags(int[][] fonts) {
        String tags = "";
        int row = 1;
        for (int i = 0; i < BrowserDataStore.lpkEntries.size(); ++i) {
            if (((PackEntry)BrowserDataStore.lpkEntries.elementAt(i)).state != 1) continue;
            int count = 0;
            String ids = "";
            tags = new StringBuffer().append(tags).append("<LP 1 ").append(((PackEntry)BrowserDataStore.lpkEntries.elementAt(i)).id).toString();
            for (int k = 0; row < fonts.length && k < fonts[row].length && fonts[row][k] != 0; ++k) {
                ids = new StringBuffer().append(ids).append(" ").append(fonts[row][k]).toString();
                ++count;
            }
            tags = new StringBuffer().append(tags).append(" ").append(count).append(ids).append(">\r\n").toString();
            ++row;
        }
        HttpSession.removePending("<LP ");
        return tags;
    }

    /**
     * Menu indexes 0 to 4 become size levels 1 to 5, and index 5 becomes 3 on canvases wider than
     * 176 pixels, otherwise 1. Other values pass through unchanged, and fontSizeChosen is left
     * alone for them. Nothing is sent while the canvas is busy or no page exists.
     */
    public final void sendFontSize(String prefix, int size) {
        if (frameMode) {
            HistoryStack.trim(-1);
        }
        if (this.canvas.isBusy() || PageLoader.currentPage == null) {
            return;
        }
        switch (size) {
            case 0: 
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 5: {
                SettingsStore.fontSizeChosen = true;
                if (size == 5) {
                    if (instance.canvas.canvasWidth > 176) {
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
        // Offline, when the fonts for the size are missing, they are requested from the server and
        // the request is remembered. When they are present, the size is applied locally and the
        // request is only queued.
        if (offlineMode) {
            if (!SettingsStore.fontSizeChosen) {
                size = 1;
            }
            int[][] records = BitmapFont.listFontRecords();
            String fontTag = THJava.buildFontTag(size, records[0]);
            if (!HttpSession.loaded) {
                fontTag = new StringBuffer().append("<DFC ").append(PageLoader.isCacheEnabled()).append(">\r\n").append(fontTag).toString();
            }
            String packTags = THJava.buildPackTags(records);
            String request = new StringBuffer().append(prefix).append(fontTag).append(packTags).toString();
            if (!THJava.hasAllFonts(size)) {
                THJava.sendMessage(new StringBuffer().append(request).append("<FO,null>\r\n").toString());
                lastFontRequest = new StringBuffer().append(request).append("<FO,null>\r\n").toString();
            } else {
                SettingsStore.sizeLevel = (byte)size;
                PageLoader.reloadTables();
                HttpSession.appendPending(request);
                HttpSession.showHome(PageLoader.homeTab, true);
            }
            // Outside frame mode, the back snapshot is dropped because it was laid out with the
            // old size.
            if (!frameMode) {
                PageLoader.backPage = null;
                PageLoader.savedHorizontalScrollbar = null;
                PageLoader.savedVerticalScrollbar = null;
            }
            return;
        }
        // Online, the request carries the current URL so the page reloads at the new size, and the
        // font part is remembered for later requests.
        int[][] records = BitmapFont.listFontRecords();
        String fontTag = THJava.buildFontTag(size, records[0]);
        String packTags = THJava.buildPackTags(records);
        THJava.sendMessage(new StringBuffer().append(prefix).append(fontTag).append(packTags).append(HttpSession.wrapUrl(PageLoader.currentPage.getUrl())).toString());
        lastFontRequest = new StringBuffer().append(prefix).append(fontTag).append(packTags).toString();
    }

    static void showEditor(int kind) {
        try {
            THJava.updateMenu();
            // The editor mode is kind + 1 and its state kind + 4. For example, kind 6 (search)
            // gives mode 7 and state 10.
            TextEditor.mode = (byte)(kind + 1);
            TextEditor task = new TextEditor((byte)0);
            task.state = kind + 4;
            task.start();
            return;
        }
        catch (Exception ex) {
            return;
        }
        catch (OutOfMemoryError err) {
            THJava.reclaimMemory(memoryBudget, null);
            ReaderCanvas.showErrorAlert(0);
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
            ReaderCanvas.showErrorAlert(0);
            return;
        }
    }

    static void clearPendingPage() {
        if (pendingReset) {
            pendingReset = false;
            pendingPage = null;
        }
    }

    /**
     * Leaves offline mode and drops every reference into the list view and the focus, so that an
     * online page can be installed.
     */
    private static void resetState() {
        offlineMode = false;
        ListView.current = null;
        ListView.addressField = null;
        AuthState.current = null;
        MenuItem.current = null;
        ReaderCanvas.focusWidget = null;
    }

    /**
     * Resets the left soft key and closes any open menu. The right soft key is chosen in this
     * order: offline back when a back page exists and frameCount > 0; stop (6) while loading with
     * a session; 27 in menuState 1; back (5) with a current page; otherwise a label with code 0.
     */
    static void updateMenu() {
        SoftKeys.instance.setLabel(Strings.get(19), 1, 0);
        if (offlineMode) {
            boolean canGoBack = PageLoader.backPage != null;
            if (frameMode) {
                // In frame mode, the back check uses the first HistoryStack entry instead of
                // PageLoader.backPage.
                canGoBack = HistoryStack.get(0) != null;
            }
            if (canGoBack && frameCount > 0) {
                SoftKeys.instance.setLabel(Strings.get(26), 5, 1);
            } else {
                SoftKeys.instance.setLabel("", 0, 1);
            }
        } else if (instance.sessionId != null && (loader.active || Progress.running)) {
            SoftKeys.instance.setLabel(Strings.get(27), 6, 1);
            THJava.prepareMenu();
        } else if (menuState == 1) {
            SoftKeys.instance.setLabel(Strings.get(29), 27, 1);
        } else if (currentPage >= 0) {
            SoftKeys.instance.setLabel(Strings.get(26), 5, 1);
        } else {
            SoftKeys.instance.setLabel(Strings.get(40), 0, 1);
        }
        SoftKeys.setMenu(null);
    }

    static void showServerMessage(byte[] data) {
        // Two-option list with result code 38. The decoded payload travels with the dialog for its
        // handler.
        ListMenu dialog = new ListMenu(new String[]{Strings.get(118), Strings.get(117)}, new StringBuffer().append(Strings.get(248)).append(":").toString(), 0, 38);
        dialog.payload = BitmapFont.fromUtf8Bytes(data);
        dialog.onEnter();
    }

    /**
     * Any pending one-shot animation is cancelled before a menu opens, and the soft-key bar moves
     * to its top position.
     */
    public static void prepareMenu() {
        THJava.stopOneShotTimer();
        SoftKeys.barY = SoftKeys.barTop;
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so each start creates a new Timer. Its
     * task runs once after 2 seconds while flag bit 1 is set.
     */
    public static void startOneShotTimer() {
        THJava.stopOneShotTimer();
        AnimationTask.flags |= 1;
        oneShotTimer = new Timer();
        oneShotTask = new AnimationTask(0);
        oneShotTimer.schedule(oneShotTask, 2000L);
    }

    public static void stopOneShotTimer() {
        // Clearing bit 1 stops a task that is already running from acting. cancel() ends the Timer
        // thread.
        AnimationTask.flags &= ~1;
        if (oneShotTimer != null && oneShotTask != null) {
            oneShotTimer.cancel();
        }
    }

    static void repaintNow() {
        instance.canvas.repaint();
        // serviceRepaints blocks until the pending paint has been done, so callers see the screen
        // updated on return.
        instance.canvas.serviceRepaints();
    }

    private static void detectDevice() {
        // Reads the platform property once. A missing property leaves the platform-based flags
        // false.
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
        // The vendor flag is set when any of the five vendor utility classes loads, or when the
        // platform name contains "sgh" in any case.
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
            // Decoding the bundled JPEG proves JPEG support. jpegSupport is then 1, unless the
            // lower-cased platform string occurs inside "j2me". A failed decode gives 0.
            Image.createImage("/jtest.jpg");
            jpegSupport = platform != null && "j2me".indexOf(platform.toLowerCase()) != -1 ? 0 : 1;
            return;
        }
        catch (Exception ex) {
            jpegSupport = 0;
            return;
        }
    }

    /**
     * Sends input with the key from primaryText prefixed once. Without a key, the input is queued
     * in pendingCommand and a handshake is sent: "<KS 0>" with keyState 2 when the session is
     * loaded, otherwise a bare line with upgrade bit 8 set.
     */
    static void sendKeyedInput(String input) {
        String request = null;
        int keyLength = SettingsStore.primaryText.length();
        if (keyLength <= 0) {
            SettingsStore.upgradeFlags |= 4;
            if (HttpSession.pendingCommand != null) {
                HttpSession.pendingCommand = new StringBuffer().append(HttpSession.pendingCommand).append(input).toString();
            } else {
                HttpSession.pendingCommand = input;
            }
            String handshake = HttpSession.loaded ? "<KS 0>\r\n" : "\r\n";
            if (HttpSession.loaded) {
                instance.keyState = 2;
            } else {
                SettingsStore.upgradeFlags |= 8;
            }
            THJava.sendMarkup(handshake, 0);
            return;
        }
        if (instance.keyState == 0) {
            instance.keyState = 1;
            // The key length is in hex. For example, a 16-character key starts the request with
            // "<KS 10 ". keyState 1 is moved to 2 just below.
            request = new StringBuffer().append("<KS ").append(Integer.toHexString(keyLength)).append(" ").append(SettingsStore.primaryText).append(">\r\n").append(input).toString();
        } else if (instance.keyState == 2) {
            request = input;
            THJava.sendMarkup(input, 0);
        }
        if (instance.keyState == 1) {
            instance.keyState = 2;
            // A loaded session sends key and input at once with the secure flag (16). Otherwise
            // they are queued and a bare line triggers the connection.
            if (HttpSession.loaded) {
                THJava.sendMarkup(request, 16);
                return;
            }
            SettingsStore.upgradeFlags |= 4;
            if (HttpSession.pendingCommand != null) {
                HttpSession.pendingCommand = new StringBuffer().append(HttpSession.pendingCommand).append(request).toString();
            } else {
                HttpSession.pendingCommand = request;
            }
            THJava.sendMarkup("\r\n", 0);
        }
    }

    /**
     * Looks up the first pack whose title equals name. If it is not enabled, the server is asked
     * for it with a font tag and "<LP 1 id 0>", followed by <FO> offline or <RF> online. If it is
     * enabled, its font is released locally. No match changes nothing.
     */
    public static void togglePack(String name) {
        int size = BrowserDataStore.lpkEntries.size();
        String[] names = new String[size];
        for (int i = 0; i < size; ++i) {
            PackEntry entry = (PackEntry)BrowserDataStore.lpkEntries.elementAt(i);
            names[i] = entry.title;
        }
        for (int i = 0; i < names.length; ++i) {
            if (!names[i].equals(name)) continue;
            if (i < BrowserDataStore.lpkEntries.size()) {
                PackEntry entry = (PackEntry)BrowserDataStore.lpkEntries.elementAt(i);
                if (entry.state != 1) {
                    int[][] records = BitmapFont.listFontRecords();
                    String fontTag = THJava.buildFontTag(SettingsStore.sizeLevel, records[0]);
                    if (!HttpSession.loaded) {
                        fontTag = new StringBuffer().append("<DFC ").append(PageLoader.isCacheEnabled()).append(">\r\n").append(fontTag).toString();
                    }
                    String request = offlineMode ? new StringBuffer().append(fontTag).append("<LP 1 ").append(entry.id).append(" 0>\r\n").append("<FO>\r\n").toString() : new StringBuffer().append(fontTag).append("<LP 1 ").append(entry.id).append(" 0>\r\n").append("<RF>\r\n").toString();
                    THJava.sendMessage(request);
                    return;
                }
                BitmapFont.releaseFont(entry.id);
                // Online, the page buffer is redrawn after the font is released.
                if (!offlineMode) {
                    instance.canvas.flushBuffer();
                }
            }
            return;
        }
    }
}
