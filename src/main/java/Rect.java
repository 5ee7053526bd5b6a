// Rectangle stored as inclusive left/top/right/bottom edges.
final class Rect {
    /**
     * Edges are inclusive, so the width is right - left + 1; horizontal edges are stored as
     * shorts, vertical ones as ints.
     */
    short left;
    int top;
    short right;
    int bottom;

    Rect() {
    }

    Rect(final Rect source) {
        left = source.left;
        top = source.top;
        right = source.right;
        bottom = source.bottom;
    }

    /**
     * x 10 with w 5 spans 10..14. x and the right edge are narrowed to short.
     */
    Rect(final int x, final int top, final int w, final int h) {
        left = (short) x;
        this.top = top;
        right = (short) (left + w - 1);
        bottom = this.top + h - 1;
    }

    final void setBounds(final int x, final int top, final int w, final int h) {
        left = (short) x;
        this.top = top;
        right = (short) (left + w - 1);
        bottom = this.top + h - 1;
    }

    /**
     * Keeps top and moves only bottom.
     */
    final void setHeight(final int h) {
        bottom = top + h - 1;
    }

    final int getWidth() {
        return right - left + 1;
    }

    final int getHeight() {
        return bottom - top + 1;
    }

    // Returns the area shared with the given widget, or 0 if they do not
    // overlap.
    final int intersectionArea(final Widget widget) {
        // The overlap runs from the larger left/top to the smaller right/bottom. Spans 0..9 and
        // 5..20 give width 9 - 5 + 1 = 5; a zero or negative width or height means no overlap.
        final int overlapLeft = Math.max(left, widget.left);
        final int overlapTop = Math.max(top, widget.top);
        int overlapWidth;
        if (right <= widget.right) {
            overlapWidth = right - overlapLeft + 1;
        } else {
            overlapWidth = widget.right - overlapLeft + 1;
        }
        int overlapHeight;
        if (bottom <= widget.bottom) {
            overlapHeight = bottom - overlapTop + 1;
        } else {
            overlapHeight = widget.bottom - overlapTop + 1;
        }
        if (overlapWidth > 0 && overlapHeight > 0) {
            return overlapWidth * overlapHeight;
        }
        return 0;
    }
}
