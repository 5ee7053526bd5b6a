import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class AnimationTask extends TimerTask {

	private int mode = 0;
	private static int step = 3;
	static byte flags = 1;
	private static Calendar calendar = Calendar.getInstance();
	private static Date date = new Date();
	private ReaderCanvas target = null;
	public int action = 0;
	private int overlayAction = -100000;
	int ticks = 0;
	public static long lastKeyTime = 0L;

	AnimationTask (int mode) {
		this.mode = mode;
	}

	AnimationTask (ReaderCanvas target, int action, int overlayAction) {

		this.target = target;
		this.action = action;
		this.overlayAction = overlayAction;
		mode = 3;
	}

	public final void run() {

		try {
			if (mode == 0) {
				while (1 == (1 & flags)) {
					if (SoftKeys.barY < THJava.instance.getCanvas().canvasHeight - 4) {
						if (SoftKeys.menu != null || THJava.offlineMode) {
							THJava.prepareMenu();
							return;
						}
						// if overlay displayed, stop scrolldown animation
						if (ReaderCanvas.overlay != null) {
							THJava.prepareMenu();
							return;
						}

						// move the bar
						SoftKeys.barY += step;
						// repaint
						THJava.instance.getCanvas().repaint();
						// sleep for a while
						Util.sleep(10);
					}
					else break;
				}
			}
			else if (mode == 1) {
				THJava.instance.getCanvas().repaint();
			}
			else if (mode == 3) {
				while (action > 0 && target.isShown()) {
					if (ReaderCanvas.overlay != null)
						target.handleCommand (overlayAction);
					else {
						target.handleCommand (action);
						ticks++;
					}
					target.checkLongPress();
					Util.sleep(50);
				}
			}
		}
		catch (Exception e) { }
		catch (OutOfMemoryError e) {
			THJava.reclaimMemory (THJava.memoryBudget, null);
		}
	}

	public static boolean handleKey (int keyCode) {

		if (Progress.running) return false;
		// only handled while the current page's mode is 0 or 1
		if (PageLoader.currentPage == null
			|| (PageLoader.currentPage.type != 0
				&& PageLoader.currentPage.type != 1)) return false;

		// '#' starts a two-key combination
		if (keyCode == Canvas.KEY_POUND && lastKeyTime == 0L) {
			lastKeyTime = Util.currentTime();
			return true;
		}

		else if (lastKeyTime != 0L) {
			long diff = Util.currentTime() - lastKeyTime;
			lastKeyTime = 0L;
			if (diff > 5000 ) return false;

			if (keyCode == Canvas.KEY_NUM2) {
				if (SettingsStore.sizeLevel < 5)
					THJava.instance.sendFontSize ("", SettingsStore.sizeLevel);
				return true;
			}
			else if (keyCode == Canvas.KEY_NUM8) {
				if (SettingsStore.sizeLevel > 1)
					THJava.instance.sendFontSize ("", SettingsStore.sizeLevel - 2);
				return true;
			}
			else if (keyCode == Canvas.KEY_POUND) {
				if (!Progress.running)
					THJava.instance.onCommand (102);
				return true;
			}
			else if (keyCode == Canvas.KEY_NUM5) {
				if (THJava.offlineMode) return true;
				THJava.instance.onCommand (7);
				return true;
			}
			else if (keyCode == Canvas.KEY_NUM3) {
				THJava.instance.onCommand (157);
				return true;
			}
		}
		return false;
	}

	static void drawClock (Graphics g) {

		if (SoftKeys.barTop == SoftKeys.barY) {
			date.setTime (Util.currentTime());
			calendar.setTime (date);
			String time = "";
			int h=calendar.get(Calendar.HOUR);
			if (h == 0) h = 12;
			if (h < 10) time += "0";
			time += h;
			time += ":";
			h = calendar.get(Calendar.MINUTE);
			if (h < 10) time += "0";
			time += h;
			g.setColor (0xFFFFFF);
			g.drawString (time, SoftKeys.timeX - 1, SoftKeys.barTop + 4, 0);
			g.drawString (time, SoftKeys.timeX + 1, SoftKeys.barTop + 4, 0);
			g.drawString (time, SoftKeys.timeX, SoftKeys.barTop + 4 - 1, 0);
			g.drawString (time, SoftKeys.timeX, SoftKeys.barTop + 4 + 1, 0);
			g.setColor (0x000000);
			g.drawString (time, SoftKeys.timeX, SoftKeys.barTop + 4, 0);
		}
	}

}
