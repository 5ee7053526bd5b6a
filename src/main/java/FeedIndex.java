import java.util.Vector;

final class FeedIndex {
    static MenuEntry findEntry(Vector entries, String url, String name) { return null; }
}
