/*
 * Paints one rectangular entry of a scrolled container and reacts to pointer hits on it. update()
 * draws at the item's position minus the owner's scroll offset, saving the clip and colour first
 * and restoring them afterwards. hitTest() does nothing while linkType is 0. Otherwise a hit may
 * open the engine menu and then passes the item to its listener. The style field picks the look: 4
 * draws a boxed entry with a marker, 5 and 6 fill the whole canvas width, and any other value
 * fills the item's own rectangle. The constructor sets 1 for folders and 0 otherwise.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem extends Widget {
	ListView data;

	String url;
	String text;
	String suffix;
	private BitmapFont font;
	private int color;
	static MenuItem current = null;

	int style;
	String tooltip;
	Image icon;
	boolean enabled;

	Handler listener;

	public MenuItem(int x, int y, int width, int height, ListView tab,
						  Container parent, String url, String text, Image img, boolean enabledFlag,
						  boolean folder) {
		// Set left and top before the width and height, because setWidth and setHeight compute
		// right and bottom from them.
		this.left = (short) x;
		this.top = y;
		this.setWidth(width);
		this.setHeight(height);
		this.url = url;
		this.text = text;
		this.suffix = "";
		this.data = tab;
		this.owner = parent;
		// Default font is table size 2, not bold; setFont replaces it with another table entry.
		this.font = PageLoader.getTable(2, false);
		this.color = 0xffffff;
		this.style = folder ? 1 : 0;
		this.tooltip = "";
		this.icon = img;
		this.enabled = enabledFlag;
	}

	final void setFont(int size, boolean bold) {
		this.font = PageLoader.getTable(size, bold);
	}

	final void setColor(int rgb) {
		this.color = rgb;
	}

	final void update() {
		// Converts content coordinates to screen coordinates using the owner's current scroll
		// offsets.
		int drawX = this.left - owner.getScrollX();
		int drawY = this.top - owner.getScrollY();
		int drawWidth = this.width();
		int drawHeight = this.height();
		BitmapFont drawFont = this.font;
		// The clip saved here is narrowed at the clipRect call below. Drawing errors are caught,
		// so restoreClip and the colour reset at the end still run.
		PageLoader.saveClip();
		int oldColor = PageLoader.graphics.getColor();
		try {
			PageLoader.graphics.setColor(this.color);

			// Draw background based on style
			if (style == 4) {
				Util.drawBox(PageLoader.graphics, drawX, drawY, drawWidth, drawHeight, 0, 0, 0, 1, 0);
				Util.drawBox(PageLoader.graphics, drawX, drawY + 1, drawWidth - 1, drawHeight - 1, 0xffffff, 0xffffff, 0, 1, 0);
				Util.drawMarker(PageLoader.graphics, drawX, drawY + 5, drawWidth, drawHeight - 5);
			} else if (style == 5 || style == 6) {
				// x is 0 and the width is the canvas width, so these styles span the full screen
				// row whatever the item's own left and width are.
				PageLoader.graphics.fillRect(0, drawY, THJava.instance.getCanvas().canvasWidth, this.height());
			} else {
				PageLoader.graphics.fillRect(drawX, drawY, drawWidth, drawHeight);
			}

			// The clip grows by the font's extra rows above and below, so tall glyphs are not cut.
			// For example, drawY 10, height 20, extraAbove 2 and extraHeight 4 give a clip from y
			// 8 that is 24 pixels high.
			PageLoader.graphics.clipRect(drawX, drawY - (drawFont != null ? drawFont.extraAbove : 0), drawWidth, drawHeight + (drawFont != null ? drawFont.extraHeight : 0));

			// Draw hatch pattern
			if (style == 4 && BrowserDataStore.sbarEntries.size() > 1) {
				int hatchStartX = drawX;
				if (icon != null) {
					hatchStartX = drawX + icon.getWidth() + 3;
				}
				Util.drawHatch(PageLoader.graphics, hatchStartX, drawY, drawX + drawWidth - hatchStartX, drawHeight);
			}

			// Draw icon if present
			if (icon != null) {
				PageLoader.graphics.drawImage(icon, drawX + 2, drawY + (drawHeight >> 1), Graphics.VCENTER | Graphics.LEFT);
				// Text starts 4 pixels past the icon: 2 of left padding and 2 of gap. A 16-pixel
				// icon moves the text to drawX + 20.
				drawX += icon.getWidth() + 4;
			}

			// Draw text
			PageLoader.graphics.setColor(0x000000);
			if (this.text != null && !"".equals(this.text)) {
				String textToDraw = this.text;
				if (this.font != null) {
					// Room for the text is the item width minus the icon offset minus 2. A width
					// of 100 with a 16-pixel icon leaves 78 pixels for fitText.
					int textWidth = drawWidth - (icon != null ? icon.getWidth() + 4 : 0) - 2;
					textToDraw = Util.fitText(textToDraw, textWidth, drawFont, -1);
					drawFont.drawString(PageLoader.graphics, textToDraw, drawX, drawY + drawFont.getAscent() + 1);
				} else {
					int textWidth = drawWidth - (icon != null ? icon.getWidth() + 4 : 0) - 2;
					textToDraw = Util.fitText(textToDraw, textWidth, (Font) null, -1);
					PageLoader.graphics.setFont(null);
					// Without a bitmap font, the device default font is used, anchored at the
					// row's top-left corner.
					PageLoader.graphics.drawString(textToDraw, drawX, drawY, Graphics.TOP | Graphics.LEFT);
				}
			}

		} catch (Exception e) {
			// Ignore drawing errors
		}

		PageLoader.restoreClip();
		PageLoader.graphics.setColor(oldColor);
	}

	final boolean hitTest(int pointerX, int pointerY) {
		// linkType 0 marks the item as not interactive, so no hit is ever reported for it.
		if (linkType == 0) {
			return false;
		} else if (this.contains(pointerX, pointerY)) {
			if (this.style == 4 && BrowserDataStore.sbarEntries.size() > 1) {
				THJava.instance.showEngineMenu(this);
			}

			if (listener != null) {
				listener.process(this);
			}

			// Any hit inside the bounds is consumed, even when there is no listener.
			return true;
		} else {
			return false;
		}
	}
}
