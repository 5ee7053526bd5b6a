import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One loaded page (type 0, built from the server's stream) or the local home
 * page (type 1): its regions and widgets, size, title, URL and pictures. It
 * draws itself into the canvas page buffer.
 */
final class Page {
    byte type;
    Container root;
    // the region being filled while the page is parsed
    Container current;
    int docWidth, docHeight, totalSize;
    // bytes of the response that brought the page
    long responseBytes;
    byte[] extraData;
    String extraText, pageUrl, title;
    Widget focusItem;
    // the page area shown in the page buffer
    Rect extent = new Rect();
    Vector textBlocks = new Vector();
    Vector backgrounds = new Vector();
    ListView inputHandler;
    // pictures (ImageHolder) sent with the page
    Vector images = new Vector();
    // the part of the page buffer to draw again
    private Rect dirty = null;

    Page(byte type) {
        this.type = type;
    }

    void addWidget(Object item) {
        if (item instanceof ImageHolder) {
            images.addElement(item);
            return;
        }
        Widget w = (Widget) item;
        if (w instanceof Container) {
            Container c = (Container) w;
            if (c.depth == 0 || root == null) {
                root = current = c;
                setViewport(extent.left, extent.top, extent.getWidth(), extent.getHeight());
                return;
            }
            Container p = findScreen(c.depth);
            if (p == null) {
                p = root;
            }
            p.addChild(c);
            p.addScreen(c);
            c.attach(p);
            current = c;
            return;
        }
        current.addChild(w);
    }

    Container findScreen(int id) {
        return root == null ? null : find(root, id);
    }

    private static Container find(Container c, int id) {
        if (c.pageId == id) {
            return c;
        }
        for (int i = 0; i < c.screens.size(); i++) {
            Container found = find((Container) c.screens.elementAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    ImageHolder findImage(long id) {
        for (int i = 0; i < images.size(); i++) {
            ImageHolder holder = (ImageHolder) images.elementAt(i);
            if (holder.imageId == id) {
                return holder;
            }
        }
        return null;
    }

    String getTitle() {
        return title;
    }

    void setTitle(String s) {
        title = s;
    }

    void setHref(String s) {
        pageUrl = s;
    }

    void setPageHeight(int h) {
        docHeight = h;
        if (root != null) {
            root.contentHeight = h;
        }
    }

    // A new top-level layout replaces whatever the page held.
    void resetLayout() {
        root = current = null;
        backgrounds.removeAllElements();
        invalidate(0, 0, extent.getWidth(), extent.getHeight());
    }

    String getUrl() {
        return pageUrl;
    }

    void invalidate(int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        Rect r = new Rect(x, y, w, h);
        if (dirty == null) {
            dirty = r;
        } else {
            dirty.left = (short) Math.min(dirty.left, r.left);
            dirty.top = Math.min(dirty.top, r.top);
            dirty.right = (short) Math.max(dirty.right, r.right);
            dirty.bottom = Math.max(dirty.bottom, r.bottom);
        }
    }

    // The page point (x, y) is drawn at the top left of the page buffer.
    void setViewport(int x, int y, int w, int h) {
        extent.setBounds(x, y, w, h);
        if (root != null) {
            root.scrollX = x;
            root.scrollY = y;
            root.relayout();
        }
    }

    synchronized void render() {
        Graphics g = PageLoader.graphics;
        if (dirty == null || g == null) {
            return;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        BitmapFont font = PageLoader.currentSet;
        g.setClip(dirty.left, dirty.top, dirty.getWidth(), dirty.getHeight());
        dirty = null;
        g.setColor(PageLoader.backColor);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        g.setColor(0);
        if (root != null) {
            root.paintChildren();
        }
        PageLoader.currentSet = font;
        g.setClip(cx, cy, cw, ch);
    }

    // Activates whatever lies under the page-buffer point (x, y).
    void clickAt(int x, int y) {
        if (root != null) {
            click(root, x, y);
        }
    }

    private static boolean click(Container c, int x, int y) {
        for (int i = c.children.size() - 1; i >= 0; i--) {
            Widget w = (Widget) c.children.elementAt(i);
            if (w instanceof Container ? click((Container) w, x, y)
                    : w.hitTest(x + c.getScrollX(), y + c.getScrollY())) {
                return true;
            }
        }
        return false;
    }

    void resetFocus() {
        ReaderCanvas.focusWidget = focusItem;
        ReaderCanvas.highlightMode = focusItem == null ? 0 : 1;
    }

    // After a load: the title bar shows the page's title instead of the address that was loading.
    void refresh() {
        if (THJava.titleBar != null) {
            THJava.titleBar.setText("");
        }
    }

    // The page is left: its decoded pictures are dropped, the data stays.
    void saveState() {
        ImageCache.images = null;
    }

    void releaseMemory(int bytes) {
        ImageCache.images = null;
        System.gc();
        for (int i = images.size() - 1; i >= 0 && THJava.availableMemory() < bytes; i--) {
            images.removeElementAt(i);
            System.gc();
        }
    }
}
