import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A rectangular region of a page (the page itself or a frame/div inside it)
 * holding child widgets. Children keep page coordinates in the content space of
 * their container; the container's scroll offset maps them into the page buffer.
 */
class Container extends Widget {
    // absolute origin of the region and its content size, as the server laid them out
    int x, y, contentWidth, contentHeight;
    // 0 for a region at the top level of the page (its items sit below the title bar)
    int depth;
    int pageId;
    // 0 for the page itself, 1 for a nested scrolling region
    int layoutMode;
    static boolean dirty = false;
    // visible part of the content, in the children's coordinates
    Rect bounds = new Rect();
    Container parent = null;
    Container view = null;
    Vector children = new Vector();
    // nested regions, searched by Page.findScreen
    Vector screens = new Vector();
    ScrollBar rowNavigator = null;
    ScrollBar columnNavigator = null;
    // own scroll offset; for the page itself the origin of the page buffer
    int scrollX, scrollY;

    Container(int id, int x, int y, int w, int h, int contentWidth, int contentHeight, int depth) {
        pageId = id;
        this.x = x;
        this.y = y;
        this.depth = depth;
        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;
        setBounds(x, y, w, h);
        layoutMode = depth == 0 ? 0 : 1;
        relayout();
    }

    final int getScrollX() {
        return parent == null ? scrollX : parent.getScrollX() + scrollX;
    }

    final int getScrollY() {
        return parent == null ? scrollY : parent.getScrollY() + scrollY;
    }

    final int getOriginX() {
        return parent == null ? 0 : scrollX;
    }

    final int getOriginY() {
        return parent == null ? 0 : scrollY;
    }

    // Clips the page buffer to this region before one child is drawn again.
    final void beginUpdate() {
        Graphics g = PageLoader.graphics;
        PageLoader.saveClip();
        g.clipRect(bounds.left - getScrollX(), bounds.top - getScrollY(), bounds.getWidth(), bounds.getHeight());
    }

    final void endUpdate() {
        PageLoader.restoreClip();
        THJava.instance.getCanvas().repaint();
    }

    final void scrollBy(int dx, int dy) {
        scrollX = Math.max(0, Math.min(scrollX + dx, contentWidth - width()));
        scrollY = Math.max(0, Math.min(scrollY + dy, contentHeight - height()));
        relayout();
    }

    // Draws the region again after its content moved.
    final void update() {
        Page page = PageLoader.currentPage;
        if (page != null && parent != null) {
            page.invalidate(left - parent.getScrollX(), top - parent.getScrollY(), width(), height());
            page.render();
            THJava.instance.getCanvas().repaint();
        }
    }

    final void releaseDrag() {
        update();
    }

    final void release(Widget child) {
        if (ImageCache.images != null) {
            ImageCache.images.remove(child);
        }
        child.resourceId = 0;
    }

    final void addChild(Widget child) {
        children.addElement(child);
    }

    final void addScreen(Container screen) {
        screens.addElement(screen);
    }

    final void attach(Container parent) {
        this.parent = parent;
        owner = parent;
        relayout();
    }

    // The focusable child that overlaps the search area (page-buffer coordinates) the most.
    final Widget hitChild(int x, int y, Rect area, int key) {
        Rect r = new Rect(area.left + getScrollX(), area.top + getScrollY(), area.getWidth(), area.getHeight());
        Widget best = null;
        int most = 0;
        for (int i = 0; i < children.size(); i++) {
            Widget w = (Widget) children.elementAt(i);
            if (w instanceof Container) {
                Widget inner = ((Container) w).hitChild(x, y, area, key);
                if (inner != null && r.intersectionArea(w) > most) {
                    best = inner;
                    most = r.intersectionArea(w);
                }
            } else if (w.linkType != 0 && !(w instanceof Shape) && r.intersectionArea(w) > most) {
                best = w;
                most = r.intersectionArea(w);
            }
        }
        return best;
    }

    // Draws the children that overlap the clip of the page buffer; colour and font items always run.
    final void paintChildren() {
        Graphics g = PageLoader.graphics;
        int cx = g.getClipX() + getScrollX();
        int cy = g.getClipY() + getScrollY();
        int cr = cx + g.getClipWidth();
        int cb = cy + g.getClipHeight();
        for (int i = 0; i < children.size(); i++) {
            Widget w = (Widget) children.elementAt(i);
            if (w instanceof ColorItem || w instanceof StyleSet) {
                w.update();
            } else if (w instanceof Container) {
                Container c = (Container) w;
                int sx = g.getClipX(), sy = g.getClipY(), sw = g.getClipWidth(), sh = g.getClipHeight();
                g.clipRect(c.left - getScrollX(), c.top - getScrollY(), c.width(), c.height());
                c.paintChildren();
                g.setClip(sx, sy, sw, sh);
            } else if ((w.right < w.left || w.left <= cr && w.right >= cx) && w.top <= cb && w.bottom >= cy) {
                w.update();
            }
        }
    }

    // Lets every child draw its share of the split-screen overview.
    final void paintAll() {
        for (int i = 0; i < children.size(); i++) {
            Widget w = (Widget) children.elementAt(i);
            if (w instanceof Container) {
                ((Container) w).paintAll();
            } else {
                w.tick();
            }
        }
    }

    final void relayout() {
        bounds.setBounds(parent == null ? scrollX : left + scrollX, parent == null ? scrollY : top + scrollY,
                width(), height());
    }

    // The home page's search field.
    final AuthState searchField() {
        for (int i = 0; i < children.size(); i++) {
            Object w = children.elementAt(i);
            if (w instanceof AuthState && ((AuthState) w).inputType == 6) {
                return (AuthState) w;
            }
        }
        return null;
    }
}
