final class TextBlock extends Widget {
    TextBlock(int x, int y, byte[] data, boolean underline, Container owner, boolean interactive) { }
}
