final class MenuEntry {
    String title, url, subtitle, key;
    byte kind, flag;
    int extra;
    long timestamp;
    byte[] payload;
    byte[][][] forms;
}
