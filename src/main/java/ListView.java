import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tab of the home page: History (mode 0), Feeds (1) or Favorites (2). The
 * selected tab lists its entries as MenuItem rows below the tabs and opens the
 * entry of a row that is selected.
 */
final class ListView extends Widget implements Handler {
    static ListView current = null;
    // the home page's address field
    static AuthState addressField = null;
    int mode;
    // position of the first row in the page's widgets
    private int firstItemIndex;

    ListView(int x, int y, int w, int h, byte kind, boolean selected, int firstItemIndex, Container owner) {
        setBounds(x, y, w, h);
        mode = kind;
        this.firstItemIndex = firstItemIndex;
        this.owner = owner;
        if (selected) {
            current = this;
        }
    }

    private Vector entries() {
        BrowserDataStore lists = PageLoader.cache;
        return mode == 0 ? lists.historyEntries : mode == 1 ? lists.feedEntries : lists.favoriteEntries;
    }

    final void update() {
        Graphics g = PageLoader.graphics;
        int x = left - owner.getScrollX();
        int y = top - owner.getScrollY();
        int color = g.getColor();
        g.setColor(this == current ? 0xFFFFFF : 0xC8C8C8);
        ReaderCanvas.fillClipped(x, y, width(), height(), g);
        g.setColor(0x808080);
        g.drawRect(x, y, width() - 1, height() - 1);
        BitmapFont font = PageLoader.getTable(1, false);
        String label = Util.fitText(Strings.get(mode == 0 ? 80 : mode == 1 ? 110 : 30), width() - 4, font, -1);
        g.setColor(0);
        font.drawString(g, label, x + ((width() - font.getStringWidth(label)) >> 1),
                y + ((height() - font.getHeight()) >> 1) + font.getAscent());
        g.setColor(color);
    }

    final boolean hitTest(int x, int y) {
        if (!contains(x, y)) {
            return false;
        }
        if (this != current) {
            HttpSession.showHome(mode, true);
        }
        return true;
    }

    // Left and right on a tab open the neighbouring tab (the tabs read 0, 2, 1).
    boolean handleKey(int key) {
        if (!(ReaderCanvas.focusWidget instanceof ListView) || key != Canvas.LEFT && key != Canvas.RIGHT) {
            return false;
        }
        int place = (mode == 0 ? 0 : mode == 2 ? 1 : 2) + (key == Canvas.RIGHT ? 1 : 2);
        HttpSession.showHome(new int[] {0, 2, 1}[place % 3], true);
        return true;
    }

    // A row was selected: open its page.
    public void process(Widget w) {
        MenuItem row = (MenuItem) w;
        if (row.style == 0 && row.url != null && row.url.length() > 0) {
            THJava.sendMessage(HttpSession.wrapUrl(row.url));
        }
    }

    // Rebuilds the rows of the selected tab.
    static void refresh() {
        Page page = PageLoader.currentPage;
        ListView tab = current;
        if (page == null || page.type != 1 || page.root == null || tab == null) {
            return;
        }
        ReaderCanvas canvas = THJava.instance.getCanvas();
        Vector rows = page.root.children;
        while (rows.size() > tab.firstItemIndex) {
            rows.removeElementAt(rows.size() - 1);
        }
        int rowHeight = PageLoader.getTable(2, false).getHeight() + 4;
        int y = tab.bottom + 4;
        Vector list = tab.entries();
        for (int i = 0; i < list.size(); i++) {
            MenuEntry entry = (MenuEntry) list.elementAt(i);
            Image icon = entry.kind == 1 ? canvas.folderImage : tab.mode == 1 ? canvas.rssIcon : canvas.favIcon;
            MenuItem row = new MenuItem(2, y, canvas.canvasWidth - 4, rowHeight, tab, page.root, entry.url,
                    entry.title, icon, true, entry.kind == 1);
            row.linkType = 1;
            row.listener = tab;
            row.setColor(i % 2 == 0 ? 0xFFFFFF : 0xEEF2F8);
            page.addWidget(row);
            y += rowHeight;
        }
        page.inputHandler = tab;
        if (ReaderCanvas.focusWidget instanceof MenuItem && !rows.contains(ReaderCanvas.focusWidget)) {
            ReaderCanvas.focusWidget = null;
            ReaderCanvas.highlightMode = 0;
        }
        page.invalidate(0, 0, canvas.pageWidth, canvas.pageHeight);
        page.render();
        canvas.repaint();
    }

    // 0 deletes the entry of the selected row from the selected tab's list, 1 empties the list.
    static void select(int op) {
        if (current == null) {
            return;
        }
        Vector list = current.entries();
        MenuItem row = MenuItem.current;
        for (int i = list.size() - 1; i >= 0; i--) {
            MenuEntry entry = (MenuEntry) list.elementAt(i);
            if (op == 1 || op == 0 && row != null && entry.url.equals(row.url) && entry.title.equals(row.text)) {
                list.removeElementAt(i);
                if (op == 0) {
                    break;
                }
            }
        }
        MenuItem.current = null;
        if (current.mode == 0) {
            BrowserDataStore.historyDirty = true;
            PageLoader.cache.saveHistory();
        } else if (current.mode == 1) {
            BrowserDataStore.feedsDirty = true;
            PageLoader.cache.saveFeeds();
        } else {
            BrowserDataStore.favoritesDirty = true;
            PageLoader.cache.saveFavorites();
        }
    }
}
