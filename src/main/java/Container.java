import java.util.Vector;

class Container extends Widget {
    int x, y, depth, pageId, contentWidth, contentHeight, layoutMode;
    static boolean dirty = false;
    Rect bounds = new Rect();
    Container parent = null;
    Container view = null;
    Vector children = new Vector();
    ScrollBar rowNavigator = null;
    ScrollBar columnNavigator = null;

    Container(int id, int x, int y, int w, int h, int contentWidth, int contentHeight, int depth) {
    }
    final int getScrollX() { return 0; }
    final int getScrollY() { return 0; }
    final int getOriginX() { return 0; }
    final int getOriginY() { return 0; }
    final void beginUpdate() { }
    final void endUpdate() { }
    final void scrollBy(int dx, int dy) { }
    final void releaseDrag() { }
    final void release(Widget child) { }
    final void addChild(Widget child) { }
    final void addSibling(Container screen) { }
    final void attach(Container parent) { }
    final Widget hitChild(int x, int y, Rect area, int key) { return null; }
    final void paintAll() { }
    final void relayout() { }
    final AuthState token() { return null; }
}
