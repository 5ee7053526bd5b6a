import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Loads up to three glyph sizes per font: slot 0 is the base font, slots 1 to count-1 are the
 * packs whose state is 1.
 */
final class FontLoader {
    public static FontEntry[] fonts = null;
    public byte[][] currentData = null;
    public static byte[][][] fontData = null;
    public static int count = 1;
    public static int[] sizeCodes = new int[3];
    private static String resourcePath = "/res/fonts/FontData.dat";
    public static int loaded = 0;
    public static int legacy = 0;

    public FontLoader() {
        if (PageLoader.isCacheEnabled() == 0) {
            legacy = 1;
        }
        int packs = 0;
        for (int i = 0; i < BrowserDataStore.lpkEntries.size(); ++i) {
            PackEntry pack;
            if ((pack = (PackEntry)BrowserDataStore.lpkEntries.elementAt(i)).state == 1) {
                packs += 1;
            }
        }
        // One slot per active pack plus slot 0 for the base font.
        count = packs + 1;
        currentData = null;
        fontData = null;
        currentData = new byte[count][];
        fontData = new byte[count][3][];
        fonts = new FontEntry[count];
        // Walking backwards while counting packs down gives the first active pack in list order
        // slot 1 and the last slot count-1.
        for (int i = BrowserDataStore.lpkEntries.size() - 1; i >= 0; --i) {
            PackEntry pack;
            if ((pack = (PackEntry)BrowserDataStore.lpkEntries.elementAt(i)).state == 1) {
                String storeName = "FontData" + "lpk" + pack.id;
                // loaded and sizeCodes are shared by every font; the base font loads last, so they
                // end up describing it.
                loaded = 0;
                for (int step = 0; step < 3; ++step) {
                    // Only step 0 creates the FontEntry, so every size of a font shares one
                    // status.
                    loadFont(getGlyphSize(SettingsStore.sizeLevel, step), packs, storeName, step == 0);
                }
                packs -= 1;
            }
        }
        loaded = 0;
        String storeName = "FontData";
        for (int step = 0; step < 3; ++step) {
            loadFont(getGlyphSize(SettingsStore.sizeLevel, step), 0, storeName, step == 0);
        }
    }

    /**
     * Fills fontData[font][loaded] and advances loaded only on success. Packs always read record 1
     * of store storeName+size. The base font does the same for sizes of 8+legacy and above, takes
     * sizes 8 to 7+legacy from the bundled resource, and loads nothing for smaller sizes.
     */
    private void loadFont(int size, int font, String storeName, boolean firstSize) {
        if (size >= 8 + legacy || font > 0) {
            RecordStore store = null;
            try {
                byte[] data;
                byte[] record;
                // The store is closed before parsing; data is the record itself unless it has to
                // be unpacked.
                record = (data = (store = RecordStore.openRecordStore(storeName + size, false)).getRecord(1));
                store.closeRecordStore();
                // records tagged "FFLC01" are unpacked through a reader thread
                if (record[0] == 'F' && record[1] == 'F' && record[2] == 'L' && record[3] == 'C' && record[4] == '0' && record[5] == '1') {
                    // Skip the six tag bytes; a varint with the unpacked length comes next.
                    ByteArrayInputStream is = new ByteArrayInputStream(record, 6, record.length - 6);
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
                int pos = 1;
                byte status = data[0];
                if (firstSize) {
                    fonts[font] = new FontEntry();
                    fonts[font].status = status;
                }
                // Header when status is nonzero: bytes 1-2 skipped, then two byte-length fields,
                // then 3 skipped bytes, then three fields with 16-bit big-endian lengths. All are
                // copied into discarded arrays, so they are only skipped. Example: data[3]=5 puts
                // the next length byte at 9.
                if (status != 0) {
                    System.arraycopy(data, 3 + 1, new byte[data[3] & 0xff], 0, data[3] & 0xff);
                    pos = 3 + 1 + (data[3] & 0xff);
                    System.arraycopy(data, pos + 1, new byte[data[pos] & 0xff], 0, data[pos] & 0xff);
                    pos += (data[pos] & 0xff) + 1;
                    pos += 2;
                    pos++;

                    int len = (data[pos] & 0xff) << 8 | (data[pos + 1] & 0xff);
                    pos += 2;
                    System.arraycopy(data, pos, new byte[len], 0, len);
                    pos += len;
                    len = (data[pos] & 0xff) << 8 | (data[pos + 1] & 0xff);
                    pos += 2;
                    System.arraycopy(data, pos, new byte[len], 0, len);
                    pos += len;
                    len = (data[pos] & 0xff) << 8 | (data[pos + 1] & 0xff);
                    pos += 2;
                    System.arraycopy(data, pos, new byte[len], 0, len);
                    pos += len;
                }
                int offset = pos;
                // Skip the size table: one count byte followed by count 2-byte entries.
                pos += 1 + (data[offset] << 1);
                int blobLength;
                // With status nonzero a flag byte comes first: 1 means a 32-bit length follows,
                // anything else a 16-bit one. Status 0 has no flag byte.
                if (status != 0) {
                    if (data[pos] == 1) {
                        blobLength = (data[pos + 1] & 0xff) << 24 | (data[pos + 2] & 0xff) << 16 | (data[pos + 3] & 0xff) << 8 | (data[pos + 4] & 0xff);
                        pos += 5;
                    } else {
                        blobLength = (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff);
                        pos += 2 + 1;
                    }
                } else {
                    blobLength = (data[pos] & 0xff) << 8 | (data[pos + 1] & 0xff);
                    pos += 2;
                }
                fontData[font][loaded] = null;
                fontData[font][loaded] = new byte[blobLength];
                System.arraycopy(data, pos, fontData[font][loaded], 0, blobLength);
                // The first byte of each blob is its size code, which selectFont matches on.
                sizeCodes[loaded] = fontData[font][loaded][0];
                loaded += 1;
                return;
            } catch (Exception e) {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                    if (e instanceof InvalidRecordIDException) {
                        RecordStore.deleteRecordStore(storeName + size);
                    }
                } catch (Exception e1) { }
            }
        } else {
            // The bundled resource holds several sizes. Each entry's len counts its code byte,
            // which is read first, so only len-1 bytes remain to read or skip.
            if (font == 0 && size >= 8 && size < 8 + legacy) {
                byte[] shortBuf = new byte[2];
                byte[] intBuf = new byte[4];
                DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resourcePath));
                try {
                    int i;
                    byte status = (byte)in.read();
                    if (firstSize) {
                        fonts[font] = new FontEntry();
                        fonts[font].status = status;
                    }
                    if (status != 0) {
                        in.readFully(shortBuf, 0, 2);
                        in.readFully(new byte[(shortBuf[0] & 0xff) << 8 | (shortBuf[1] & 0xff)], 0, (shortBuf[0] & 0xff) << 8 | (shortBuf[1] & 0xff));
                    }
                    byte sizeCount = (byte)in.read();
                    // Skip the size table of sizeCount 2-byte entries.
                    in.skip(sizeCount << 1);
                    for (i = 0; i < sizeCount; ++i) {
                        int len;
                        if (status != 0) {
                            if ((byte)in.read() == 1) {
                                in.readFully(intBuf, 0, 4);
                                len = (intBuf[0] & 0xff) << 24 | (intBuf[1] & 0xff) << 16 | (intBuf[2] & 0xff) << 8 | (intBuf[3] & 0xff);
                            } else {
                                in.readFully(shortBuf, 0, 2);
                                len = (shortBuf[0] & 0xff) << 8 | (shortBuf[1] & 0xff);
                            }
                        } else {
                            in.readFully(shortBuf, 0, 2);
                            len = (shortBuf[0] & 0xff) << 8 | (shortBuf[1] & 0xff);
                        }
                        byte code;
                        if ((code = (byte)in.read()) == size) {
                            fontData[font][loaded] = null;
                            fontData[font][loaded] = new byte[len];
                            fontData[font][loaded][0] = code;
                            in.readFully(fontData[font][loaded], 1, len - 1);
                            sizeCodes[loaded] = fontData[font][loaded][0];
                            loaded += 1;
                        } else {
                            in.skip(len - 1);
                        }
                    }
                    in.close();
                } catch (Exception e) {
                    // On a read error the slot is cleared and loaded stays as it was.
                    fontData[font][loaded] = null;
                }
            }
        }
    }

    /**
     * Uses the same index in every font, falling back to index 0 when no loaded size code matches.
     */
    public final void selectFont(int size) {
        int index = 0;
        for (index = 0; index < loaded; ++index) {
            if (size == sizeCodes[index]) {
                break;
            }
        }
        if (index >= loaded) {
            index = 0;
        }
        for (int i = 0; i < count; ++i) {
            currentData[i] = fontData[i][index];
        }
    }

    /**
     * Pixel size for a level (1-6) and step (0-2), e.g. level 4 gives 12, 14, 16. Any other level
     * or step gives -1.
     */
    public static int getGlyphSize(int level, int step) {
        int rval = -1;
        switch (level) {
            case 1: {
                rval = step == 0 ? 8 : (step == 1 ? 9 : (step == 2 ? 10 : -1));
                break;
            }
            case 2: {
                rval = step == 0 ? 9 : (step == 1 ? 10 : (step == 2 ? 11 : -1));
                break;
            }
            case 3: {
                rval = step == 0 ? 10 : (step == 1 ? 11 : (step == 2 ? 12 : -1));
                break;
            }
            case 4: {
                rval = step == 0 ? 12 : (step == 1 ? 14 : (step == 2 ? 16 : -1));
                break;
            }
            case 5: {
                rval = step == 0 ? 14 : (step == 1 ? 16 : (step == 2 ? 18 : -1));
                break;
            }
            case 6: {
                rval = step == 0 ? 18 : (step == 1 ? 21 : (step == 2 ? 24 : -1));
                break;
            }
        }
        return rval;
    }
}
