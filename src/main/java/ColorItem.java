/**
 * Stores a color and sets it on the shared PageLoader graphics on every tick.
 */
final class ColorItem extends Widget {
    int color;

    ColorItem(int c) {
        color = c;
        reset();
    }

    final void tick() {
        update();
    }

    final void update() {
        PageLoader.graphics.setColor(color);
    }
}
