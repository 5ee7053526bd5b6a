/**
 * Fills either a rectangle taken from its bounds or, when built from three points, a triangle,
 * shifting every coordinate by the owner's scroll offsets and drawing into PageLoader's shared
 * graphics. The three-point constructor stores its second point in right and bottom and sets
 * triangular to 1. tick() passes the shape to the canvas's scaled-region drawing with mode 1.
 * update() reads owner's scroll, so owner must not be null.
 */
final class Shape extends Widget {
    byte triangular = 0;
    int thirdY;
    short thirdX;

    Shape(int x, int y, int w, int h, Container owner) {
        setBounds(x, y, w, h);
        this.owner = owner;
    }

    Shape(int x1, int y1, int x2, int y2, int x3, int y3, Container owner) {
        left = (short)x1;
        top = y1;
        right = (short)x2;
        bottom = y2;
        thirdX = (short)x3;
        thirdY = y3;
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
