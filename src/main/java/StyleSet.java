/**
 * A page item that switches the font for the items after it, as ColorItem
 * does for the colour.
 */
final class StyleSet extends Widget {
    private int size;

    StyleSet(int size) {
        this.size = size;
    }

    final void update() {
        int[] sizes = PageLoader.sizeTable;
        PageLoader.currentSet = PageLoader.getTable(size >= sizes[2] ? 2 : size == sizes[1] ? 1 : 0, false);
    }

    final void tick() {
        update();
    }
}
