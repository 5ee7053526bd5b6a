/*
 * Base for full-screen overlay panels shown over the reader canvas. onShow takes the current
 * overlay as this panel's parent and records the soft-key labels and actions in effect. close puts
 * those labels back and steps the dialog stack back one level. It then either reinstates the
 * parent overlay or, with no parent, starts the one-shot timer. So onShow must run before close.
 * The paint, key, pointer and command hooks do nothing here and are meant to be overridden. mapKey
 * turns raw key codes into game actions for these hooks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class Panel extends Widget {
	Panel parent = null;
	int leftAction = 0;
	int rightAction = 0;
	String leftLabel = null;
	String rightLabel = null;
	public int dragY = 0;
	public int dragRemainder = 0;
	public boolean dragOnList = false;

	Panel() {
		this.setBounds(0, 0, THJava.instance.getCanvas().getScreenWidth(), THJava.instance.getCanvas().getScreenHeight());
	}

	void paint(Graphics g) {
	}

	static int mapKey(int k) {
		int action = 0;

		try {
			// Digits, star and pound stay as raw codes, because a device may map number keys to
			// directions.
			if ((k < Canvas.KEY_NUM0 || k > Canvas.KEY_NUM9) && k != Canvas.KEY_STAR && k != Canvas.KEY_POUND) {
				action = THJava.instance.getCanvas().getGameAction(k);
			}
		} catch (IllegalArgumentException e) {
		}

		if (action == 0) {
			action = k;
		}

		// On that platform, key codes 10 and 13 (line feed and carriage return) act as the fire
		// key.
		if (THJava.isIntentJte && (k == 10 || k == 13)) {
			action = Canvas.FIRE;
		}

		return action;
	}

	int status() {
		return -1;
	}

	boolean keyPressed(int key, boolean repeat) {
		return false;
	}

	void onCommand(int command) {
	}

	boolean pointerPressed(int x, int y) {
		return false;
	}

	void pointerReleased(int x, int y) {
		this.dragY = 0;
	}

	void close() {
		try {
			ReaderCanvas.overlay = null;
			if (this instanceof Dialog) {
				// The dialog stack steps back: the closing dialog's parent becomes current when it
				// is itself a dialog; otherwise no dialog is current.
				if (Dialog.current.parent instanceof Dialog) {
					Dialog.current = (Dialog) Dialog.current.parent;
				} else {
					Dialog.current = null;
				}
			}

			// Labels are restored only when onShow captured them, so a panel closed without being
			// shown leaves the soft keys untouched.
			if (this.leftLabel != null) {
				SoftKeys.instance.setLabel(this.leftLabel, this.leftAction, 0);
			}

			if (this.rightLabel != null) {
				SoftKeys.instance.setLabel(this.rightLabel, this.rightAction, 1);
			}

			if (parent == null) {
				THJava.startOneShotTimer();
			} else {
				ReaderCanvas.overlay = parent;
			}

			THJava.instance.getCanvas().repaint();
		} catch (Exception e) {
		}

	}

	final void onShow() {
		THJava.updateMenu();
		this.parent = ReaderCanvas.overlay;
		ReaderCanvas.overlay = null;
		this.leftLabel = SoftKeys.instance.leftLabel;
		this.rightLabel = SoftKeys.instance.rightLabel;
		this.leftAction = SoftKeys.instance.getAction(0);
		this.rightAction = SoftKeys.instance.getAction(1);
	}

	void onEnter() {
	}

	void onResize() {
	}
}
