import javax.microedition.lcdui.Image;

final class ImageHolder {
	Image image;
	byte [] data;
	long timestamp;
	boolean loaded = false;
	short width, height;

	ImageHolder (Image image) {
		this.image = image;
		this.timestamp = 0l;
		this.width = (short) image.getWidth();
		this.height = (short) image.getHeight();
	}

	ImageHolder (byte [] data, long timestamp, short width, short height) {
		this.data = data;
		this.timestamp = timestamp;
		this.width = width;
		this.height = height;
	}
}
