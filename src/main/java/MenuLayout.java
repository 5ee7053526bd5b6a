final class MenuLayout implements Handler {
    static void initialize(byte[] data, boolean fromStore) { }
    static void parse(byte[] data, boolean fromStore) { }
    static int addItems(MenuForm menu, int index) { return 0; }
    void onSelect(int index, Object unused) { }
    public void process(Widget w) { }
}
