// Header record of a font pack: status 0 means plain glyph data.
final class FontEntry {
    byte status;
}
