/**
 * The select box of server ops 24/25: the options come as UTF-8 labels
 * separated by zero bytes.
 */
final class Picture extends ListModel {
    Picture(int x, int y, int w, int h, byte[] data, int index, Container owner, boolean detailed) {
        setBounds(x, y, w, h);
        this.owner = owner;
        this.detailed = detailed;
        linkType = 1;
        font = PageLoader.currentSet;
        rowHeight = font.getHeight() + 2;
        int start = 0;
        for (int i = 0; i <= data.length; i++) {
            if (i == data.length || data[i] == 0) {
                if (i > start || i < data.length) {
                    byte[] label = new byte[i - start];
                    System.arraycopy(data, start, label, 0, label.length);
                    itemList.addElement(BitmapFont.fromUtf8Bytes(label));
                }
                start = i + 1;
            }
        }
        selected = (short) Math.max(0, Math.min(index, itemList.size() - 1));
    }
}
