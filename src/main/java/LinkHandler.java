// Phone-number links (op 7): the chooser of THJava.showServerMessage offers
// Call (index 0) and Send Message (index 1).  Also the handler of the main
// menu's "Frames" row (ReaderCanvas.frameHandler).
final class LinkHandler implements Handler {
    // sendSms true: send a message to the number, else call it.
    static void handle(String message, boolean sendSms) {
        String number = message.trim();
        if (number.startsWith("tel:") || number.startsWith("sms:")) {
            number = number.substring(4);
        }
        String url = (sendSms ? "sms:" : "tel:") + number;
        try {
            if (THJava.instance.platformRequest(url)) {
                THJava.instance.destroyApp(true);
                THJava.instance.notifyDestroyed();
            }
        } catch (Exception e) {
            HttpSession.showMessage(Strings.get(52), "Failed to open " + url);
        }
    }

    // "Frames" row of the main menu: the list of frames (command 138).
    public void process(Widget w) {
        THJava.instance.onCommand(138);
    }
}
