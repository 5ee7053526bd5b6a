import java.util.Vector;

// Extra main-menu entries defined by the server (op 85).  Each one opens a
// list of links.  Data (UTF-8 text): one menu per line,
//     title|label|url|label|url...
// The last data received is kept in record 1 of the RecordStore "menulayout".
final class MenuLayout implements Handler {
    private static final String STORE = "menulayout";
    private static Vector menus = new Vector();

    private String title;
    private String[] labels;
    private String[] urls;

    // fromStore true: the data comes from (or, when null, is read from) the
    // RecordStore; false: it is new and replaces the stored data.
    static void initialize(byte[] data, boolean fromStore) {
        if (data == null && fromStore) {
            data = Util.loadRecord(STORE);
        }
        parse(data, fromStore);
    }

    static void parse(byte[] data, boolean fromStore) {
        Vector list = new Vector();
        if (data != null && data.length > 0) {
            Vector lines = THJava.splitString(BitmapFont.fromUtf8Bytes(data), "\n");
            for (int i = 0; i < lines.size(); i++) {
                Vector parts = THJava.splitString((String) lines.elementAt(i), "|");
                int count = (parts.size() - 1) / 2;
                if (count <= 0) {
                    continue;
                }
                MenuLayout m = new MenuLayout();
                m.title = (String) parts.elementAt(0);
                m.labels = new String[count];
                m.urls = new String[count];
                for (int j = 0; j < count; j++) {
                    m.labels[j] = (String) parts.elementAt(1 + 2 * j);
                    m.urls[j] = (String) parts.elementAt(2 + 2 * j);
                }
                list.addElement(m);
            }
        }
        menus = list;
        if (!fromStore) {
            Util.saveRecord(STORE, data);
        }
    }

    // Adds one row per menu to the main menu from position index on; gives
    // the number of rows added.
    static int addItems(MenuForm menu, int index) {
        Vector list = menus;
        for (int i = 0; i < list.size(); i++) {
            MenuLayout m = (MenuLayout) list.elementAt(i);
            menu.addChoice(m.title, index + i, m);
        }
        return list.size();
    }

    // Entry `index` of the list was chosen: open its URL.
    void onSelect(int index, Object unused) {
        if (index >= 0 && index < urls.length) {
            THJava.sendMessage(HttpSession.wrapUrl(urls[index]));
        }
    }

    // The menu row was chosen: show the list of links.
    public void process(Widget w) {
        ListMenu list = new ListMenu(labels, title, 0, 148);
        list.payload = this;
        list.onEnter();
    }
}
