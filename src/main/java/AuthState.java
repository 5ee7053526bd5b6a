import javax.microedition.lcdui.Graphics;

final class AuthState extends Widget {
    static AuthState current = null;
    byte[] textBytes;
    boolean multiline, readOnly, compact, isRaw, isNarrow;
    int maxLength, inputType;
    AuthState(int x, int y, int w, int h, int inputType, byte[] text, Container owner, int maxLength) { }
    void submit(String text, boolean more) { }
    void drawOverlay(Graphics g) { }
}
