import java.util.Hashtable;

// Decoded pictures of the page shown, by their Frame; dropped when the page is left.
final class ImageCache {
    static Hashtable images;
}
