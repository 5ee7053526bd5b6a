import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Pop-up menu of the soft keys (main menu and its submenus, the quick list
// of recent pages, the search-engine list, option menus).  SoftKeys.setMenu
// installs it; SoftKeys paints it and its open submenu chain (nextForm) and
// passes keys and pointer events to it.
final class MenuForm {
    MenuForm nextForm = null;

    // one menu row
    private static final class Item {
        int cmd;
        String label;
        char key;
        int index;
        MenuForm sub;
        MenuEntry entry;
        Handler handler;
    }

    private Vector slots;          // Item or null, by the index given when added
    private Item[] rows = new Item[0];
    private int anchorX, anchorY;  // where the menu is placed (see arrange)
    private BitmapFont font;
    private int fixedWidth = -1;
    private int initialItem = -1;  // index of the item to select first
    private int selected = 0;      // selected row
    private int firstRow = 0;      // first visible row
    private int visibleRows = 0;
    private int left, top, width, rowHeight;
    private boolean dirty = true;

    // count: number of items, -1 = grows as items are added.  x, y: the
    // top-left corner; a menu that would reach below the top of the
    // soft-key bar is moved up to end there (so the main menu, given
    // SoftKeys.barY, sits just above the bar), and one that would leave the
    // screen on the right is moved left.  A submenu is placed beside the
    // row that opens it.
    MenuForm(int count, int x, int y, boolean submenu) {
        slots = new Vector(count > 0 ? count : 8);
        anchorX = x;
        anchorY = y;
    }

    // A menu drawn with a bitmap font (the search-engine list).
    MenuForm(int count, int x, int y, BitmapFont font) {
        this(count, x, y, false);
        this.font = font;
    }

    // cmd -1 with a submenu: the row opens sub; otherwise the row fires
    // THJava.onCommand(cmd).
    void addItem(int cmd, String label, int index, MenuForm sub) {
        addItem(cmd, label, (char) 0, index, sub);
    }

    // key: the shortcut ('0'-'9', '*', '#') shown in the row.
    void addItem(int cmd, String label, char key, int index, MenuForm sub) {
        Item it = new Item();
        it.cmd = cmd;
        it.label = label;
        it.key = key;
        it.sub = sub;
        put(it, index);
    }

    // A row for a list entry: cmd 35 opens the entry's URL, cmd 147 makes
    // entry `index` the search engine; then onCommand(cmd) runs.
    void addEntry(int cmd, MenuEntry entry, int index) {
        Item it = new Item();
        it.cmd = cmd;
        it.label = entry.title;
        it.entry = entry;
        put(it, index);
    }

    // A row that calls handler.process(null).
    void addChoice(String label, int index, Handler handler) {
        Item it = new Item();
        it.cmd = -1;
        it.label = label;
        it.handler = handler;
        put(it, index);
    }

    private void put(Item it, int index) {
        if (it.label == null) {
            it.label = "";
        }
        it.index = index;
        if (index >= slots.size()) {
            slots.setSize(index + 1);
        }
        slots.setElementAt(it, index);
        dirty = true;
    }

    void setWidth(int w) {
        fixedWidth = w;
        dirty = true;
    }

    // Selects the row of item `index` when the menu opens.
    void setInitialItem(int index) {
        initialItem = index;
        dirty = true;
    }

    void finish() {
        arrange();
    }

    void layout() {
        arrange();
    }

    void pack() {
        arrange();
    }

    private Font systemFont() {
        return SoftKeys.plainFont;
    }

    private int textWidth(String s) {
        return font != null ? font.getStringWidth(s) : systemFont().stringWidth(s);
    }

    // Computes rows, size and position (again after a change).
    private void arrange() {
        if (!dirty) {
            return;
        }
        dirty = false;
        int n = 0;
        for (int i = 0; i < slots.size(); i++) {
            if (slots.elementAt(i) != null) {
                n++;
            }
        }
        Item[] r = new Item[n];
        n = 0;
        for (int i = 0; i < slots.size(); i++) {
            Item it = (Item) slots.elementAt(i);
            if (it != null) {
                if (it.index == initialItem) {
                    selected = n;
                }
                r[n++] = it;
            }
        }
        rows = r;
        if (selected >= rows.length) {
            selected = 0;
        }
        initialItem = -1;
        rowHeight = (font != null ? font.getHeight() : systemFont().getHeight()) + 2;
        int screenW = THJava.instance.getCanvas().getScreenWidth();
        int limit = SoftKeys.barTop > 0 ? SoftKeys.barTop : THJava.instance.getCanvas().getScreenHeight();
        int w = fixedWidth;
        if (w <= 0) {
            w = 0;
            for (int i = 0; i < rows.length; i++) {
                w = Math.max(w, textWidth(rows[i].label));
            }
            w += 6 + extraWidth();
        }
        width = Math.min(w, screenW);
        visibleRows = Math.max(1, Math.min(rows.length, (limit - 2) / rowHeight));
        int h = visibleRows * rowHeight + 2;
        left = Math.max(0, Math.min(anchorX, screenW - width));
        top = anchorY;
        if (top + h > limit) {
            top = limit - h;
        }
        top = Math.max(0, top);
        showSelected();
    }

    // room for the shortcut character and the submenu arrow
    private int extraWidth() {
        int e = 0;
        for (int i = 0; i < rows.length; i++) {
            int r = (rows[i].key != 0 ? textWidth("#") + 6 : 0) + (rows[i].sub != null ? 7 : 0);
            e = Math.max(e, r);
        }
        return e;
    }

    private void showSelected() {
        if (selected < firstRow) {
            firstRow = selected;
        } else if (selected >= firstRow + visibleRows) {
            firstRow = selected - visibleRows + 1;
        }
    }

    private int height() {
        return visibleRows * rowHeight + 2;
    }

    void paint(Graphics g) {
        arrange();
        int h = height();
        g.setColor(0x808080);
        g.fillRect(left + 2, top + 2, width, h);
        g.setColor(0xffffff);
        g.fillRect(left, top, width, h);
        g.setColor(0x148fc2);
        g.drawRect(left, top, width - 1, h - 1);
        if (font == null) {
            g.setFont(systemFont());
        }
        int extra = extraWidth();
        int y = top + 1;
        Item[] r = rows;
        int first = firstRow;
        for (int i = first; i < r.length && i < first + visibleRows; i++) {
            Item it = r[i];
            if (i == selected) {
                g.setColor(nextForm != null ? 0x6f8fd4 : 0x0f49d4);
                g.fillRect(left + 1, y, width - 2, rowHeight);
                g.setColor(0xffffff);
            } else {
                g.setColor(0x000000);
            }
            int room = width - 6 - extra - (r.length > visibleRows ? 3 : 0);
            if (font != null) {
                font.drawString(g, Util.fitText(it.label, room, font, -1), left + 3, y + 1 + font.getAscent());
            } else {
                g.drawString(Util.fitText(it.label, room, systemFont(), -1), left + 3, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            int ex = left + width - 3;
            if (it.sub != null) {
                // arrow pointing to the submenu
                int cy = y + rowHeight / 2;
                for (int j = 0; j < 4; j++) {
                    g.drawLine(ex - 4 + j, cy - 3 + j, ex - 4 + j, cy + 3 - j);
                }
                ex -= 7;
            }
            if (it.key != 0) {
                String k = String.valueOf(it.key);
                if (font != null) {
                    font.drawString(g, k, ex - font.getStringWidth(k), y + 1 + font.getAscent());
                } else {
                    g.drawString(k, ex, y + 1, Graphics.TOP | Graphics.RIGHT);
                }
            }
            y += rowHeight;
        }
        if (r.length > visibleRows) {
            // scroll position
            g.setColor(0x148fc2);
            g.fillRect(left + width - 3, top + 1 + (h - 2) * first / r.length, 2, Math.max(2, (h - 2) * visibleRows / r.length));
        }
    }

    // Game actions UP/DOWN/LEFT/RIGHT/FIRE and the shortcut characters.
    // An open submenu gets the key first; LEFT closes it.
    boolean handleKey(int key) {
        arrange();
        if (nextForm != null) {
            if (key == Canvas.LEFT && nextForm.nextForm == null) {
                nextForm = null;
                return true;
            }
            if (nextForm.handleKey(key)) {
                return true;
            }
        }
        if (rows.length == 0) {
            return false;
        }
        switch (key) {
            case Canvas.UP:
                selected = (selected + rows.length - 1) % rows.length;
                showSelected();
                return true;
            case Canvas.DOWN:
                selected = (selected + 1) % rows.length;
                showSelected();
                return true;
            case Canvas.RIGHT:
                if (rows[selected].sub != null) {
                    choose(selected);
                }
                return true;
            case Canvas.FIRE:
                choose(selected);
                return true;
            default:
                for (int i = 0; i < rows.length; i++) {
                    if (rows[i].key != 0 && rows[i].key == key) {
                        selected = i;
                        showSelected();
                        choose(i);
                        return true;
                    }
                }
                return false;
        }
    }

    // Press (drag true) highlights the row under the pointer; release
    // (drag false) chooses it.  false when the point is outside the menu.
    boolean handlePointer(int x, int y, boolean drag) {
        arrange();
        if (nextForm != null && nextForm.handlePointer(x, y, drag)) {
            return true;
        }
        int row = rowAt(x, y);
        if (row < 0) {
            return false;
        }
        selected = row;
        if (!drag) {
            choose(row);
        }
        return true;
    }

    // Pointer dragged to (x, y): the row under it is highlighted.
    boolean dispatchDrag(int x, int y) {
        arrange();
        int row = rowAt(x, y);
        if (row < 0) {
            return false;
        }
        if (row != selected) {
            selected = row;
            THJava.instance.getCanvas().repaint();
        }
        return true;
    }

    private int rowAt(int x, int y) {
        if (x < left || x >= left + width || y <= top || y >= top + height() - 1) {
            return -1;
        }
        int row = firstRow + (y - top - 1) / rowHeight;
        return row < rows.length ? row : -1;
    }

    private void choose(int row) {
        Item it = rows[row];
        if (it.sub != null) {
            MenuForm sub = it.sub;
            sub.nextForm = null;
            sub.anchorX = left + width - 4;
            sub.anchorY = top + 1 + (row - firstRow) * rowHeight;
            sub.selected = 0;
            sub.firstRow = 0;
            sub.dirty = true;
            nextForm = sub;
            return;
        }
        close();
        if (it.handler != null) {
            it.handler.process(null);
            return;
        }
        if (it.entry != null) {
            if (it.cmd == 35 && it.entry.url != null) {
                THJava.sendMessage(HttpSession.wrapUrl(it.entry.url));
            } else if (it.cmd == 147) {
                BrowserDataStore.sbarSelected = it.index;
                BrowserDataStore.saveSbarRec();
            }
        }
        THJava.instance.onCommand(it.cmd);
    }

    // Closes the menu the way its Cancel key does: 127 for the options
    // menu of a ListMenu (restores the list's keys), else 2.
    private static void close() {
        int cancel = SoftKeys.instance.getAction(1);
        THJava.instance.onCommand(cancel == 127 ? 127 : 2);
    }
}
