final class ListView extends Widget implements Handler {
    static ListView current = null;
    static AuthState previous = null;
    int mode;
    ListView(int x, int y, int w, int h, byte kind, boolean selected, int firstItemIndex, Container owner) { }
    static void refresh() { }
    static void select(int kind) { }
    boolean handleKey(int key) { return false; }
    public void process(Widget w) { }
}
