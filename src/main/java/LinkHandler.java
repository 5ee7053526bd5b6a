final class LinkHandler implements Handler {
    static void handle(String message, boolean accept) { }
    public void process(Widget w) { }
}
