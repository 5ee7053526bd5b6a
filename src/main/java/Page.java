import java.util.Vector;

final class Page {
    byte type;
    Container root, current;
    int docWidth, docHeight, totalSize;
    long streamClock;
    byte[] extraData;
    String extraText, pageUrl, title;
    Widget focusItem;
    Rect extent = new Rect();
    Vector shapes = new Vector(), textBlocks = new Vector(), backgrounds = new Vector();
    ListView inputHandler;

    Page(byte type) { this.type = type; }
    void addWidget(Object item) { }
    Container findScreen(int id) { return null; }
    String getTitle() { return title; }
    void setTitle(String s) { }
    void setHref(String s) { }
    void setPageHeight(int h) { }
    void resetLayout() { }
    String getUrl() { return pageUrl; }
    void invalidate(int x, int y, int w, int h) { }
    void setViewport(int x, int y, int w, int h) { }
    void render() { }
    void clickAt(int x, int y) { }
    void resetFocus() { }
    void refresh() { }
    void saveState() { }
    void releaseMemory(int bytes) { }
}
