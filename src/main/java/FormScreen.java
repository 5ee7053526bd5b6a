import javax.microedition.lcdui.Displayable;

final class FormScreen {
    static int mode = 0;
    FormScreen(int kind, byte[] data, ListMenu caller) { }
    Displayable build() { return null; }
    static void prepare() { }
    static void finish() { }
    static void connect() { }
}
