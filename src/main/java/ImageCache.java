final class ImageCache { static java.util.Hashtable images; }
