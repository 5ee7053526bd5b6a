final class FontEntry { byte status; }
