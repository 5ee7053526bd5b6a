/*
 * Base for positioned elements that keeps inclusive bounds, left to right and top to bottom, with
 * the horizontal edges stored as shorts. Width and height are derived as right - left + 1 and
 * bottom - top + 1, so reset gives an empty 0 by 0 area at the origin. The drawing, tick and hit
 * hooks do nothing here. toMarkup reports the widget's centre relative to its owner, together with
 * the owner's position and page ID.
 */
import javax.microedition.lcdui.Graphics;

class Widget {
	Container owner;
	byte linkType = 0;
	// positive while the widget holds a resource its owner can release
	int resourceId = 0;

	short left;
	int top;
	short right;
	int bottom;

	final void reset() {
		this.left = 0;
		this.top = 0;
		this.right = -1;
		this.bottom = -1;
	}

	/**
	 * For example, (10, 20, 30, 5) gives right 39 and bottom 24, so width() is 30 and height() is
	 * 5.
	 */
	final void setBounds(int x1, int y1, int w, int h) {
		this.left = (short) x1;
		this.top = y1;
		this.right = (short) (this.left + w - 1);
		this.bottom = this.top + h - 1;
	}

	final void setWidth(int w) {
		this.right = (short) (this.left + w - 1);
	}

	final void setHeight(int h) {
		this.bottom = this.top + h - 1;
	}

	final int width() {
		return this.right - this.left + 1;
	}

	final int height() {
		return this.bottom - this.top + 1;
	}

	void update() {
	}

	void paint(Graphics g) {
	}

	void tick() {
	}

	boolean hitTest(int x, int y) {
		return false;
	}

	final String toMarkup() {
		int ownerY = this.owner.y - (this.owner.depth == 0 ? 0 : TitleBar.headerHeight);
		// The centre is the mean of the edges: left 10 and right 39 give 24. An owner at depth 0
		// uses its y as is; otherwise the header height is subtracted from it.
		return PageLoader.getCursorTag() + "<mc," + ((this.left + this.right >> 1) - this.owner.x) + "," + ((this.top + this.bottom >> 1) - TitleBar.headerHeight - ownerY) + "," + this.owner.x + "," + ownerY + "," + this.owner.pageId + ">\r\n";
	}

	final boolean contains(int x, int y) {
		// All four edges count as inside.
		return x >= this.left && x <= this.right && y >= this.top && y <= this.bottom;
	}
}
