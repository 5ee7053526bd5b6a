final class PackEntry { byte id; byte state; String title; }
