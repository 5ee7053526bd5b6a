import javax.microedition.lcdui.Graphics;

final class MenuForm {
    MenuForm nextForm = null;
    MenuForm(int count, int x, int y, boolean submenu) { }
    MenuForm(int count, int x, int y, BitmapFont font) { }
    void addItem(int cmd, String label, int index, MenuForm sub) { }
    void addItem(int cmd, String label, char key, int index, MenuForm sub) { }
    void addEntry(int cmd, MenuEntry entry, int index) { }
    void addChoice(String label, int index, Handler handler) { }
    void setWidth(int w) { }
    void setFooter(int selected) { }
    void finish() { }
    void layout() { }
    void pack() { }
    void paint(Graphics g) { }
    boolean handleKey(int key) { return false; }
    boolean handlePointer(int x, int y, boolean drag) { return false; }
    boolean dispatchKey(int pending, int value) { return false; }
}
