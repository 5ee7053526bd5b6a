final class HistoryStack {
    Page page;
    int index;
    ScrollBar hScrollbar, vScrollbar;
    int scrollX, scrollY, cursorX, cursorY;
    static HistoryStack restored = null;
    static int currentIndex = -2;
    static boolean dirty = false;

    static HistoryStack get(int index) { return null; }
    static HistoryStack current() { return null; }
    static void trim(int keep) { }
    static void touch(int index) { }
    static void discardRestored() { }
    static void reserve(int count) { }
    static void store(int index, HistoryStack entry) { }
    static void layout(int w, int h) { }
    static void reset() { }
}
