import java.util.Vector;

/**
 * A page kept for Back and Forward (its Page, scroll bars, scroll and cursor
 * positions), and the static cache of these entries by history index.
 */
final class HistoryStack {
    private static final int MAX_PAGES = 5;
    // entries, least recently shown first
    private static Vector entries = new Vector();

    Page page;
    int index;
    ScrollBar hScrollbar, vScrollbar;
    int scrollX, scrollY, cursorX, cursorY;
    // the page left for the home page while the server showed a sub-view
    static HistoryStack restored = null;
    // index of the page shown before the home page, or menu state << 16 | depth; -2 = none
    static int currentIndex = -2;
    static boolean dirty = false;

    static HistoryStack get(int index) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            HistoryStack entry = (HistoryStack) entries.elementAt(i);
            if (entry.index == index) {
                return entry;
            }
        }
        return null;
    }

    // The entry of the page shown now.
    static HistoryStack current() {
        return get(THJava.currentPage);
    }

    // Drops all entries when keep is negative, else all but the keep most recent.
    static void trim(int keep) {
        if (keep < 0) {
            restored = null;
            keep = 0;
        }
        while (entries.size() > keep) {
            entries.removeElementAt(0);
        }
    }

    // Marks the entry as the most recently shown one.
    static void touch(int index) {
        HistoryStack entry = get(index);
        if (entry != null) {
            entries.removeElement(entry);
            entries.addElement(entry);
        }
    }

    static void discardRestored() {
        restored = null;
    }

    // Forgets the pages after the last history index and makes room for one more.
    static void reserve(int last) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (((HistoryStack) entries.elementAt(i)).index > last) {
                entries.removeElementAt(i);
            }
        }
        trim(MAX_PAGES - 1);
    }

    static void store(int index, HistoryStack entry) {
        entries.removeElement(get(index));
        entry.index = index;
        entries.addElement(entry);
    }

    // Fits the kept pages to a resized page buffer.
    static void layout(int w, int h) {
        for (int i = entries.size(); i >= 0; i--) {
            HistoryStack entry = i == entries.size() ? restored : (HistoryStack) entries.elementAt(i);
            if (entry != null && entry.page != null && entry.page.root != null) {
                entry.page.root.setWidth(w);
                entry.page.root.setHeight(h);
                entry.page.root.relayout();
            }
        }
    }

    // A new page replaces the one the home page was opened from.
    static void reset() {
        restored = null;
        currentIndex = -2;
    }
}
