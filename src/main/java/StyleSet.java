final class StyleSet extends Widget {
    StyleSet(int size) { }
}
