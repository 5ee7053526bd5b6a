// Rectangle stored as inclusive left/top/right/bottom edges.
final class Rect {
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

    Rect(final int n, final int top, final int n2, final int n3) {
        left = (short) n;
        this.top = top;
        right = (short) (left + n2 - 1);
        bottom = this.top + n3 - 1;
    }

    final void setBounds(final int n, final int top, final int n2, final int n3) {
        left = (short) n;
        this.top = top;
        right = (short) (left + n2 - 1);
        bottom = this.top + n3 - 1;
    }

    final void setHeight(final int n) {
        bottom = top + n - 1;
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
        final int max = Math.max(left, widget.left);
        final int max2 = Math.max(top, widget.top);
        int n;
        if (right <= widget.right) {
            n = right - max + 1;
        } else {
            n = widget.right - max + 1;
        }
        int n2;
        if (bottom <= widget.bottom) {
            n2 = bottom - max2 + 1;
        } else {
            n2 = widget.bottom - max2 + 1;
        }
        if (n > 0 && n2 > 0) {
            return n * n2;
        }
        return 0;
    }
}
