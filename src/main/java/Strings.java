import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * The numbered UI string table.
 *
 * Table format: UTF-8 text, one entry per line, line k = string k;
 * inside an entry "\n" (backslash, n) is a line break and "\\" a backslash.
 * A missing or empty line gives "".
 *
 * The built-in English table is the jar resource /strings.txt. A table sent by
 * the server (op 77 type 1) is installed by setKey and kept in the RecordStore
 * "strings", record 1 = int tableId, byte level, then the table bytes.
 */
class Strings {
    /** Id of the installed table; 0 for the built-in English one. */
    static int languageId = 0;
    /** Version of the installed table; 0 for the built-in one. */
    static int levelValue = 0;

    private static final String STORE = "strings";
    private static String[] table = null;

    /** The string with number id; never null. */
    static String get(int id) {
        if (table == null) {
            loadBuiltIn();
        }
        String[] t = table;
        if (id < 0 || id >= t.length || t[id] == null) {
            return "";
        }
        return t[id];
    }

    /** Loads the table installed last by the server, else the built-in one, and labels the commands with it. */
    static void init() {
        byte[] r = Util.loadRecord(STORE);
        if (r != null && r.length >= 5) {
            table = parse(r, 5, r.length - 5);
            languageId = ((r[0] & 0xFF) << 24) | ((r[1] & 0xFF) << 16) | ((r[2] & 0xFF) << 8) | (r[3] & 0xFF);
            levelValue = r[4];
        }
        if (table == null) {
            loadBuiltIn();
        }
        resetCommands();
    }

    /** Installs and persists a table sent by the server (op 77 type 1). */
    static void setKey(byte[] data, int tableId, byte level) {
        if (data == null) {
            data = new byte[0];
        }
        table = parse(data, 0, data.length);
        languageId = tableId;
        levelValue = level;

        byte[] r = new byte[data.length + 5];
        r[0] = (byte) (tableId >> 24);
        r[1] = (byte) (tableId >> 16);
        r[2] = (byte) (tableId >> 8);
        r[3] = (byte) tableId;
        r[4] = level;
        System.arraycopy(data, 0, r, 5, data.length);
        Util.saveRecord(STORE, r);

        SettingsStore.statusFlags |= 4;
        SettingsStore.save();
        resetCommands();
    }

    // The command labels and the user agent follow the table.
    private static void resetCommands() {
        if (THJava.instance != null && THJava.instance.getCanvas() != null) {
            THJava.instance.resetCommands();
        }
    }

    /** Loads the built-in English table from the jar; an empty table if it is missing. */
    private static void loadBuiltIn() {
        String[] t = null;
        InputStream in = null;
        try {
            in = new Strings().getClass().getResourceAsStream("/strings.txt");
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                byte[] b = out.toByteArray();
                t = parse(b, 0, b.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        table = (t != null) ? t : new String[0];
        languageId = 0;
        levelValue = 0;
    }

    /** Splits UTF-8 table text into entries, one per line, undoing the \n and \\ escapes. */
    private static String[] parse(byte[] b, int off, int len) {
        String s;
        try {
            s = new String(b, off, len, "UTF-8");
        } catch (Exception e) {
            s = new String(b, off, len);
        }
        Vector v = new Vector();
        StringBuffer sb = new StringBuffer();
        int n = s.length();
        int i = (n > 0 && s.charAt(0) == '\uFEFF') ? 1 : 0; // skip a byte-order mark
        for (; i < n; i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                v.addElement(sb.toString());
                sb.setLength(0);
            } else if (c == '\r') {
                // CR of a CRLF line end
            } else if (c == '\\' && i + 1 < n && (s.charAt(i + 1) == 'n' || s.charAt(i + 1) == '\\')) {
                sb.append(s.charAt(++i) == 'n' ? '\n' : '\\');
            } else {
                sb.append(c);
            }
        }
        if (sb.length() > 0) {
            v.addElement(sb.toString());
        }
        String[] t = new String[v.size()];
        v.copyInto(t);
        return t;
    }
}
