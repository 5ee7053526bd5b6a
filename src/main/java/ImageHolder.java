import javax.microedition.lcdui.Image;

final class ImageHolder {
	Image image;
	byte [] data;
	long imageId;
	boolean png = false;
	short width, height;

	ImageHolder (Image image) {
		this.image = image;
		this.imageId = 0L;
		this.width = (short) image.getWidth();
		this.height = (short) image.getHeight();
	}

	ImageHolder (byte [] data, long imageId, short width, short height) {
		this.data = data;
		this.imageId = imageId;
		this.width = width;
		this.height = height;
	}
}
