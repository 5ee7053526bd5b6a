import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// Native LCDUI forms shown instead of the canvas:
//   kind 0     connection settings (server host); with mode 3 the feedback note
//   kind 1     add a bookmark, or edit the selected favorite on the home page
//   kind 2     subscribe to the feed of the current page
//   kind 3/4/5 help: keys, tips, about
//   kind >= 6  a server message (op 33 kind + 6), answered with <DR 1>/<DR 0>
// The static part handles the connection-problem dialog (commands 119-122)
// and the re-handshake asked for by op 36.
final class FormScreen implements CommandListener {
    // Why the connection dialog / kind-0 form is shown: 1 = memory
    // trouble, 2 = the server asked to reconnect (op 36), 3 = feedback.
    static int mode = 0;

    // Title and URL typed in the bookmark form while its URL is edited in
    // the TextEditor (state 6); pendingKey is the URL of the favorite.
    private static String pendingTitle = null;
    private static String pendingKey = null;

    private final int kind;
    private final byte[] data;
    private final ListMenu caller;
    private Form form;
    private TextField titleField;
    private TextField textField;
    private String title;
    private String url;
    private String shownUrl;
    private String key;
    private MenuEntry entry;
    private boolean editing;
    private Command okCommand;
    private Command cancelCommand;
    private Command editCommand;
    private Command supportCommand;

    FormScreen(int kind, byte[] data, ListMenu caller) {
        this.kind = kind;
        this.data = data;
        this.caller = caller;
    }

    Displayable build() {
        okCommand = new Command(Strings.get(48), Command.OK, 1);
        cancelCommand = new Command(Strings.get(20), Command.CANCEL, 2);
        switch (kind) {
        case 0:
            if (mode == 3) {
                buildFeedback();
            } else {
                buildConnection();
            }
            break;

        case 1:
            buildBookmark();
            break;

        case 2:
            buildFeed();
            break;

        case 3:
            buildHelp(Strings.get(152), keysText());
            break;

        case 4:
            buildHelp(Strings.get(157), TIPS);
            break;

        case 5:
            buildHelp(Strings.get(71), aboutText());
            break;

        default:
            form = new Form(Strings.get(58));
            form.append(new StringItem(null, BitmapFont.fromUtf8Bytes(data)));
            form.addCommand(okCommand);
            form.addCommand(cancelCommand);
            break;
        }
        form.setCommandListener(this);
        return form;
    }

    // Command 119 ("Go Offline" / "Work Offline") before the home page is
    // opened, and 122: the running transfer is dropped and the page that
    // op 36 queued for the re-handshake is not requested again.
    static void prepare() {
        HttpSession.nextTimestamp();
        if (THJava.loader != null && THJava.loader.active) {
            PageLoader.endBatch();
        }
        HttpSession.extraRequest = null;
        HttpSession.busy = false;
        Progress.running = false;
    }

    // After the connection dialog is dealt with (commands 119/120).
    static void finish() {
        mode = 0;
        THJava.updateMenu();
        THJava.instance.getCanvas().repaint();
    }

    // New handshake; its request is in HttpSession.extraRequest (op 36).
    static void connect() {
        mode = 0;
        HttpSession.loaded = false;
        new Thread(new HttpSession()).start();
    }

    public void commandAction(Command c, Displayable d) {
        try {
            if (c == okCommand) {
                onOk();
            } else if (c == editCommand) {
                pendingTitle = titleField.getString();
                pendingKey = key;
                THJava.pendingUrl = url;
                THJava.showEditor(2);
            } else if (c == supportCommand) {
                mode = 0;
                THJava.sendMessage(HttpSession.wrapUrl("http://vendor.example/support.html"));
                ReaderCanvas.showScreen(THJava.instance.getCanvas());
            } else {
                onCancel();
            }
        } catch (Exception e) {
            ReaderCanvas.showScreen(THJava.instance.getCanvas());
        } catch (OutOfMemoryError e) {
            THJava.reclaimMemory(THJava.memoryBudget, null);
            ReaderCanvas.showScreen(THJava.instance.getCanvas());
        }
    }

    private void onOk() {
        switch (kind) {
        case 0:
            saveHost();
            break;

        case 1:
            saveBookmark();
            toCanvas();
            break;

        case 2:
            subscribe();
            toCanvas();
            break;

        default:
            THJava.sendMessage("<DR 1>\r\n");
            toCanvas();
            break;
        }
    }

    private void onCancel() {
        if (kind == 1) {
            pendingTitle = null;
            pendingKey = null;
            THJava.pendingUrl = null;
        }
        if (kind == 0 && mode == 3) {
            mode = 0;
        }
        if (kind >= 6) {
            THJava.sendMessage("<DR 0>\r\n");
        }
        // the connection dialog (if any) is still the canvas overlay
        toCanvas();
        if (caller != null) {
            caller.onEnter();
        }
    }

    private void toCanvas() {
        ReaderCanvas.showScreen(THJava.instance.getCanvas());
        if (THJava.offlineMode && (kind == 1 || kind == 2)) {
            ListView.refresh();
        }
        THJava.instance.getCanvas().repaint();
    }

    // ---- kind 0: connection settings ----

    private void buildConnection() {
        form = new Form(Strings.get(127));
        textField = newField("Server", SettingsStore.gatewayHost, 256, TextField.URL);
        form.append(textField);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
    }

    private void saveHost() {
        String host = textField.getString().trim();
        if (host.length() > 0 && !host.equals(SettingsStore.gatewayHost)) {
            if (SettingsStore.gatewayHost != null) {
                SettingsStore.lastGatewayHost = SettingsStore.gatewayHost;
            }
            SettingsStore.gatewayHost = host;
            HostCache.reconnect();
        }
        SettingsStore.save();
        Dialog.clear();
        // reload the page being shown after the new handshake
        if (HttpSession.extraRequest == null && !THJava.offlineMode && PageLoader.currentPage != null
                && PageLoader.currentPage.getUrl() != null) {
            HttpSession.extraRequest = HttpSession.wrapUrl(PageLoader.currentPage.getUrl());
        }
        ReaderCanvas.showScreen(THJava.instance.getCanvas());
        THJava.updateMenu();
        connect();
    }

    // ---- kind 0 with mode 3: feedback ----

    private void buildFeedback() {
        form = new Form(Strings.get(156));
        form.append(new StringItem(null, "We would like to hear what you think of THJava: "
                + "what works well, what does not, and what you miss.\n\n"
                + "Choose " + Strings.get(155) + " to open the support page and send us your message."));
        supportCommand = new Command(Strings.get(155), Command.SCREEN, 1);
        form.addCommand(supportCommand);
        form.addCommand(new Command(Strings.get(26), Command.BACK, 2));
    }

    // ---- kind 1: add / edit bookmark ----

    private void buildBookmark() {
        editing = THJava.offlineMode && MenuItem.current != null && MenuItem.current.style == 0
                && ListView.current != null && ListView.current.mode == 2;
        if (editing) {
            // the row shows the entry's title in `text` and its URL in `url`
            MenuItem row = MenuItem.current;
            entry = findFavorite(row.url, row.text);
            key = row.url;
            if (entry != null) {
                title = entry.title;
                url = entry.url;
                key = entry.url;
            } else {
                title = row.text;
                url = row.url;
            }
            // back from the TextEditor (state 6 -> command 96)
            if (THJava.pendingUrl != null && pendingKey != null && pendingKey.equals(key)) {
                url = THJava.pendingUrl;
                if (pendingTitle != null) {
                    title = pendingTitle;
                }
            }
        } else if (THJava.offlineMode && MenuItem.current != null && ListView.current != null
                && ListView.current.mode == 1) {
            // "Add Bookmark" with a feed selected on the home page
            title = MenuItem.current.text;
            url = MenuItem.current.url;
        } else if (PageLoader.currentPage != null) {
            title = PageLoader.currentPage.getTitle();
            url = PageLoader.currentPage.getUrl();
        }
        pendingTitle = null;
        pendingKey = null;
        THJava.pendingUrl = null;
        if (url == null) {
            url = "";
        }
        if (title == null || title.length() == 0) {
            title = url;
        }

        form = new Form(Strings.get(editing ? 124 : 125));
        titleField = newField(Strings.get(223), title, 256, TextField.ANY);
        form.append(titleField);
        if (editing) {
            // long URLs are edited in the full-screen TextEditor
            form.append(new StringItem(Strings.get(229), url));
            editCommand = new Command(Strings.get(62), Command.SCREEN, 3);
            form.addCommand(editCommand);
        } else {
            textField = newField(Strings.get(229), url, 2048, TextField.URL);
            shownUrl = textField.getString();
            form.append(textField);
        }
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
    }

    private void saveBookmark() {
        String u = url;
        if (textField != null) {
            u = textField.getString();
            if (!u.equals(shownUrl)) {
                u = u.trim();
            } else {
                u = url; // untouched, possibly cut to the field's size
            }
        }
        if (u == null || u.length() == 0) {
            return;
        }
        String t = titleField.getString().trim();
        if (t.length() == 0) {
            t = u;
        }
        BrowserDataStore cache = PageLoader.cache;
        MenuEntry target = editing ? entry : findFavorite(u, null);
        if (target != null) {
            target.title = t;
            target.url = u;
            BrowserDataStore.favoritesDirty = true;
        } else {
            cache.addFavorite(t, u, null, null);
        }
        cache.saveFavorites();
    }

    // The favorite with this URL, preferring one with this title too.
    private static MenuEntry findFavorite(String url, String title) {
        if (url == null) {
            return null;
        }
        Vector list = PageLoader.cache.favoriteEntries;
        MenuEntry found = null;
        for (int i = 0; i < list.size(); i++) {
            MenuEntry e = (MenuEntry) list.elementAt(i);
            if (e.kind != 1 && url.equals(e.url)) {
                if (title == null || title.equals(e.title)) {
                    return e;
                }
                if (found == null) {
                    found = e;
                }
            }
        }
        return found;
    }

    // ---- kind 2: subscribe to the page's feed ----

    private void buildFeed() {
        if (PageLoader.currentPage != null) {
            url = PageLoader.currentPage.getUrl();
            title = PageLoader.currentPage.getTitle();
        }
        if (title == null || title.length() == 0) {
            title = (url != null) ? url : "";
        }
        form = new Form(Strings.get(110));
        form.append(new StringItem(Strings.get(223), title));
        form.append(new StringItem(Strings.get(229), (url != null) ? url : ""));
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
    }

    private void subscribe() {
        if (url == null || url.length() == 0) {
            return;
        }
        BrowserDataStore cache = PageLoader.cache;
        Vector feeds = cache.feedEntries;
        boolean known = false;
        for (int i = 0; i < feeds.size(); i++) {
            if (url.equals(((MenuEntry) feeds.elementAt(i)).url)) {
                known = true;
                break;
            }
        }
        if (!known) {
            MenuEntry feed = new MenuEntry();
            feed.title = title;
            feed.url = url;
            feed.timestamp = Util.currentTime();
            feeds.addElement(feed);
            BrowserDataStore.feedsDirty = true;
            cache.saveFeeds();
        }
        // hide the page's "subscribe" item, as for a feed already known
        if (THJava.subscribeItem != null) {
            THJava.subscribeItem.textBytes = BitmapFont.toUtf8Bytes("");
            THJava.subscribeItem.linkType = 0;
            if (ReaderCanvas.focusWidget == THJava.subscribeItem) {
                ReaderCanvas.focusWidget = null;
                ReaderCanvas.highlightMode = 0;
            }
            if (PageLoader.currentPage != null && PageLoader.currentPage.root != null) {
                ReaderCanvas canvas = THJava.instance.getCanvas();
                ReaderCanvas.needsFullRedraw = true;
                canvas.setBusy(true);
                canvas.flushBuffer();
                canvas.setBusy(false);
                ReaderCanvas.needsFullRedraw = false;
            }
        }
    }

    // ---- kinds 3, 4, 5: help texts ----

    private void buildHelp(String heading, String text) {
        form = new Form(heading);
        form.append(new StringItem(null, text));
        form.addCommand(new Command(Strings.get(26), Command.BACK, 1));
    }

    private static String keysText() {
        return "Fire: open the selected link or field\n"
                + "Arrows: move the cursor and scroll\n"
                + "2 / 8, 4 / 6: scroll by a page\n"
                + "2 2 / 8 8 quickly: top / bottom of the page\n"
                + "1: " + Strings.get(149) + "\n"
                + "3: " + Strings.get(59) + "\n"
                + "5: " + Strings.get(38) + " on / off\n"
                + "9: " + Strings.get(25) + "\n"
                + "*: " + Strings.get(80) + "\n"
                + "0: " + Strings.get(30) + "\n"
                + "# #: " + Strings.get(110) + "\n"
                + "# 2 / # 8: larger / smaller font\n"
                + "# 3: " + Strings.get(115) + "\n"
                + "# 5: " + Strings.get(28) + "\n"
                + "Hold Back: recently visited pages\n"
                + "Clear: the right soft key's action";
    }

    private static final String TIPS =
            "Press 5 to see the whole page in a small overview; move the frame and press 5 again to read there.\n\n"
            + "Hold the Back key to jump to one of the pages you visited recently.\n\n"
            + "The home page keeps your History, Favorites and Feeds: * , 0 and # # open them from any page.\n\n"
            + "Choose Add Bookmark in the menu to keep the current page in your Favorites.\n\n"
            + "If the text is hard to read, choose a larger size in Settings > Font Size, or press # 2.\n\n"
            + "Lower the Image Quality in Settings to load pages faster.";

    private static String aboutText() {
        String version = THJava.instance.getAppProperty("MIDlet-Version");
        String vendor = THJava.instance.getAppProperty("MIDlet-Vendor");
        return "THJava\n"
                + "Version " + ((version != null) ? version : "") + "\n"
                + ((vendor != null) ? vendor + "\n" : "")
                + "\nA web browser for MIDP 2.0 phones: pages are fetched and laid out by the "
                + "THJava server and shown on the phone.\n\n"
                + "Server: " + ((SettingsStore.gatewayHost != null) ? SettingsStore.gatewayHost : "");
    }

    // A text field that accepts text longer than the device allows (cut)
    // or not valid for the constraints (plain text).
    private static TextField newField(String label, String text, int max, int constraints) {
        TextField field = new TextField(label, null, max, constraints);
        if (text != null) {
            if (text.length() > field.getMaxSize()) {
                text = text.substring(0, field.getMaxSize());
            }
            try {
                field.setString(text);
            } catch (IllegalArgumentException e) {
                field.setConstraints(TextField.ANY);
                field.setString(text);
            }
        }
        return field;
    }
}
