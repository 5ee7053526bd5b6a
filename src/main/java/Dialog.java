import javax.microedition.lcdui.Font;

final class Dialog extends Panel implements Runnable {
    static Dialog current = null;
    static Font bodyFont, titleFont;
    String okLabel, cancelLabel;
    boolean closeOnBack = true;

    static Dialog show(String title, String text, int type, int okCmd, int cancelCmd) { return null; }
    static Dialog show(String title, String text, int type, int okCmd, int cancelCmd, MenuItem payload) { return null; }
    static Dialog showOptions(String title, String text, String okLabel, int okCmd, String cancelLabel, int cancelCmd) { return null; }
    static void clear() { }
    static void stopCurrent() { }
    public void run() { }
}
