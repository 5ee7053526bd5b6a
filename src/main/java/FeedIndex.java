import java.util.Vector;

// Looks up an entry of a list by URL and folder key (favourites sync).
final class FeedIndex {
    // The MenuEntry of entries with this url and folder key (null and "" are
    // the same key), or null.
    static MenuEntry findEntry(Vector entries, String url, String folder) {
        String key = folder != null ? folder : "";
        for (int i = 0; i < entries.size(); i++) {
            MenuEntry e = (MenuEntry) entries.elementAt(i);
            if (url.equals(e.url) && key.equals(e.key != null ? e.key : "")) {
                return e;
            }
        }
        return null;
    }
}
