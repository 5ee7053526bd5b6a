final class Shape extends Widget {
    byte triangular = 0;
    int thirdY;
    short thirdX;

    Shape(int l, int t, int r, int b, Container owner) {
        setBounds(l, t, r, b);
        this.owner = owner;
    }

    Shape(int l, int t, int r, int b, int x2, int y2, Container owner) {
        left = (short)l;
        top = t;
        right = (short)r;
        bottom = b;
        thirdX = (short)x2;
        thirdY = y2;
        triangular = 1;
        this.owner = owner;
    }

    final void tick() {
        THJava.instance.getCanvas().drawScaledRegionOwner(this, 1, null);
    }

    final void update() {
        if (triangular == 1) {
            PageLoader.graphics.fillTriangle(left - owner.getScrollX(), top - owner.getScrollY(), right - owner.getScrollX(), bottom - owner.getScrollY(), thirdX - owner.getScrollX(), thirdY - owner.getScrollY());
        } else if (triangular == 0) {
            ReaderCanvas.fillClipped(left - owner.getScrollX(), top - owner.getScrollY(), width(), height(), PageLoader.graphics);
        }
    }

}
