import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

final class FontLoader {
    public static FontEntry[] fonts = null;
    public byte[][] currentData = null;
    public static byte[][][] fontData = null;
    public static int count = 1;
    public static int[] charCodes = new int[3];
    private static String resourcePath = "/res/fonts/FontData.dat";
    public static int loaded = 0;
    public static int legacy = 0;

    public FontLoader() {
        if (PageLoader.isCacheEnabled() == 0) {
            legacy = 1;
        }
        int l = 0;
        for (int i = 0; i < BrowserDataStore.lpkEntries.size(); ++i) {
            PackEntry bm;
            if ((bm = (PackEntry)BrowserDataStore.lpkEntries.elementAt(i)).state == 1) {
                l += 1;
            }
        }
        count = l + 1;
        currentData = null;
        fontData = null;
        currentData = new byte[count][];
        fontData = new byte[count][3][];
        fonts = new FontEntry[count];
        for (int i = BrowserDataStore.lpkEntries.size() - 1; i >= 0; --i) {
            PackEntry bm;
            if ((bm = (PackEntry)BrowserDataStore.lpkEntries.elementAt(i)).state == 1) {
                String rs = "FontData" + "lpk" + bm.id;
                loaded = 0;
                for (int x = 0; x < 3; ++x) {
                    loadFont(getGlyphSize(SettingsStore.sizeLevel, x), l, rs, x == 0);
                }
                l -= 1;
            }
        }
        loaded = 0;
        String rs = "FontData";
        for (int x = 0; x < 3; ++x) {
            loadFont(getGlyphSize(SettingsStore.sizeLevel, x), 0, rs, x == 0);
        }
    }

    private void loadFont(int s, int f, String rs, boolean ff) {
        if (s >= 8 + legacy || f > 0) {
            RecordStore rst = null;
            try {
                byte[] data;
                byte[] temp;
                temp = (data = (rst = RecordStore.openRecordStore(rs + s, false)).getRecord(1));
                rst.closeRecordStore();
                // records tagged "FFLC01" are unpacked through a reader thread
                if (temp[0] == 'F' && temp[1] == 'F' && temp[2] == 'L' && temp[3] == 'C' && temp[4] == '0' && temp[5] == '1') {
                    ByteArrayInputStream is = new ByteArrayInputStream(temp, 6, temp.length - 6);
                    int length;
                    InputReader reader;
                    reader = new InputReader(is);
                    reader.running = false;
                    reader.aborted = false;
                    length = PageLoader.readVarIntStream(is);
                    reader.contentLength = length;
                    reader.open();
                    new Thread(reader).start();
                    data = new byte[length];
                    reader.readFully(data);
                    reader.close();
                }
                int x = 1;
                byte glyphs = data[0];
                if (ff) {
                    fonts[f] = new FontEntry();
                    fonts[f].status = glyphs;
                }
                if (glyphs != 0) {
                    System.arraycopy(data, 3 + 1, new byte[(short)(data[3] & 0xff)], 0, (short)(data[3] & 0xff));
                    x = 3 + 1 + (short)(data[3] & 0xff);
                    System.arraycopy(data, x + 1, new byte[(short)(data[x] & 0xff)], 0, (short)(data[x] & 0xff));
                    x += (short)(data[x] & 0xff) + 1;
                    x += 2;
                    x++;

                    int i = (data[x] & 0xff) << 8 | (data[x + 1] & 0xff);
                    x += 2;
                    System.arraycopy(data, x, new byte[i], 0, i);
                    x += i;
                    i = (data[x] & 0xff) << 8 | (data[x + 1] & 0xff);
                    x += 2;
                    System.arraycopy(data, x, new byte[i], 0, i);
                    x += i;
                    i = (data[x] & 0xff) << 8 | (data[x + 1] & 0xff);
                    x += 2;
                    System.arraycopy(data, x, new byte[i], 0, i);
                    x += i;
                }
                int offset = x;
                x += 1 + (data[offset] << 1);
                int g;
                if (glyphs != 0) {
                    if (data[x] == 1) {
                        g = (data[x + 1] & 0xff) << 24 | (data[x + 2] & 0xff) << 16 | (data[x + 3] & 0xff) << 8 | (data[x + 4] & 0xff);
                        x += 5;
                    } else {
                        g = (data[x + 1] & 0xff) << 8 | (data[x + 2] & 0xff);
                        x += 2 + 1;
                    }
                } else {
                    g = (data[x] & 0xff) << 8 | (data[x + 1] & 0xff);
                    x += 2;
                }
                fontData[f][loaded] = null;
                fontData[f][loaded] = new byte[g];
                System.arraycopy(data, x, fontData[f][loaded], 0, g);
                charCodes[loaded] = fontData[f][loaded][0];
                loaded += 1;
                return;
            } catch (Exception e) {
                try {
                    if (rst != null) {
                        rst.closeRecordStore();
                    }
                    if (e instanceof InvalidRecordIDException) {
                        RecordStore.deleteRecordStore(rs + s);
                    }
                } catch (Exception e1) { }
            }
        } else {
            if (f == 0 && s >= 8 && s < 8 + legacy) {
                byte[] b = new byte[2];
                byte[] i = new byte[4];
                DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resourcePath));
                try {
                    int x;
                    byte glyphs = (byte)in.read();
                    if (ff) {
                        fonts[f] = new FontEntry();
                        fonts[f].status = glyphs;
                    }
                    if (glyphs != 0) {
                        in.readFully(b, 0, 2);
                        in.readFully(new byte[(b[0] & 0xff) << 8 | (b[1] & 0xff)], 0, (b[0] & 0xff) << 8 | (b[1] & 0xff));
                    }
                    byte n = (byte)in.read();
                    in.skip(n << 1);
                    for (x = 0; x < n; ++x) {
                        int l;
                        if (glyphs != 0) {
                            if ((byte)in.read() == 1) {
                                in.readFully(i, 0, 4);
                                l = (i[0] & 0xff) << 24 | (i[1] & 0xff) << 16 | (i[2] & 0xff) << 8 | (i[3] & 0xff);
                            } else {
                                in.readFully(b, 0, 2);
                                l = (b[0] & 0xff) << 8 | (b[1] & 0xff);
                            }
                        } else {
                            in.readFully(b, 0, 2);
                            l = (b[0] & 0xff) << 8 | (b[1] & 0xff);
                        }
                        byte code;
                        if ((code = (byte)in.read()) == s) {
                            fontData[f][loaded] = null;
                            fontData[f][loaded] = new byte[l];
                            fontData[f][loaded][0] = code;
                            in.readFully(fontData[f][loaded], 1, l - 1);
                            charCodes[loaded] = fontData[f][loaded][0];
                            loaded += 1;
                        } else {
                            in.skip(l - 1);
                        }
                    }
                    in.close();
                } catch (Exception e) {
                    fontData[f][loaded] = null;
                }
            }
        }
    }

    public final void selectFont(int ch) {
        int fVal = 0;
        for (fVal = 0; fVal < loaded; ++fVal) {
            if (ch == charCodes[fVal]) {
                break;
            }
        }
        if (fVal >= loaded) {
            fVal = 0;
        }
        for (int x = 0; x < count; ++x) {
            currentData[x] = fontData[x][fVal];
        }
    }

    public static int getGlyphSize(int h, int s) {
        int rval = -1;
        switch (h) {
            case 1: {
                rval = s == 0 ? 8 : (s == 1 ? 9 : (s == 2 ? 10 : -1));
                break;
            }
            case 2: {
                rval = s == 0 ? 9 : (s == 1 ? 10 : (s == 2 ? 11 : -1));
                break;
            }
            case 3: {
                rval = s == 0 ? 10 : (s == 1 ? 11 : (s == 2 ? 12 : -1));
                break;
            }
            case 4: {
                rval = s == 0 ? 12 : (s == 1 ? 14 : (s == 2 ? 16 : -1));
                break;
            }
            case 5: {
                rval = s == 0 ? 14 : (s == 1 ? 16 : (s == 2 ? 18 : -1));
                break;
            }
            case 6: {
                rval = s == 0 ? 18 : (s == 1 ? 21 : (s == 2 ? 24 : -1));
                break;
            }
        }
        return rval;
    }
}
