final class Picture extends ListModel {
    Picture(int x, int y, int w, int h, byte[] data, int index, Container owner, boolean detailed) { }
}
