/**
 * Runs one background task for a reader canvas, picked by mode: 0 resizes the canvas buffer to the
 * canvas's current size, 3 passes the mode to the activity, and 2 or 4 run a repaint loop while
 * the activity stays active. In that loop, a splash image makes it repaint and step the dot frame
 * once a second. Without one, it pauses the shared progress monitor, repaints if shown, and raises
 * the level with growing sleeps. Once the level hits its cap, it finishes the activity after
 * enough idle time.
 */
final class RepaintThread extends Thread {
  /** Which task the thread runs. */
  private byte mode = 0;
  /** Canvas the thread works on. */
  private ReaderCanvas canvas = null;
  /**
   * Checked on each loop pass; setting it ends the repaint loop at its next check.
   */
  boolean stopped = false;
  Activity activity = null;
  /**
   * Adds up sleep time only after the progress level has reached its cap.
   */
  private long idleMillis = 0;

  RepaintThread(ReaderCanvas canvas, byte mode) {
    this.canvas = canvas;
    this.mode = mode;
  }

  /** Main loop for the canvas repaint thread. */
  public final void run() {
    try {
      if (mode == 0) {
        canvas.resizeBuffer(canvas.getWidth(), canvas.getHeight());
      } else if (mode == 2 || mode == 4) {
        boolean splashShown = (canvas.splashImage != null);
        Progress progressMonitor = THJava.instance.progressMonitor;
        // A positive level of 3 caps at 13; a level of 0 or below caps at 20.
        int maxLevel = (progressMonitor.level > 0) ? (10 + progressMonitor.level) : 20;
        if ((progressMonitor != null)
                && (progressMonitor.level <= 0)
                && activity.isActive()) {
          progressMonitor.level = 0;
        }
        while ((!stopped) && activity.isActive()) {
          if (!splashShown) {
            progressMonitor.pause(progressMonitor.level);
          }
          if ((canvas.isShown()) || (splashShown)) {
            canvas.repaint();
          }
          if (splashShown) {
            if (canvas.splashImage != null) {
              Util.sleep(1000);
              if (activity.isActive()) {
                // Masking with 3 cycles the frame 0, 1, 2, 3, 0.
                ReaderCanvas.dotFrame = (byte) ((ReaderCanvas.dotFrame + 1) & 3);
                continue;
              }
            }
            break;
          } else {
            // The sleep grows with the level: level 5 gives 500 + 160 = 660 ms.
            sleep(500 + (progressMonitor.level << 5));
            if ((activity.isActive()) || (stopped)) {
              if (progressMonitor.level < maxLevel) {
                progressMonitor.level += 1;
              } else if (progressMonitor.level == maxLevel) {
                idleMillis += (500 + (progressMonitor.level << 5));
                // With a splash image showing, the activity finishes after 30 s idle; otherwise it
                // finishes after 60 s.
                if ((idleMillis < 30000) || (THJava.instance.getCanvas().splashImage == null)) {
                  if (idleMillis < 60000) {
                    continue;
                  }
                  activity.finish();
                  break;
                }
                activity.finish();
                break;
              } else {
                break;
              }
            } else {
              break;
            }
          }
        }
      } else if (mode == 3) {
        activity.handle(mode);
      }
    } catch (Exception e) {
      // ignore
    } catch (OutOfMemoryError e) {
      THJava.reclaimMemory(THJava.memoryBudget, null);
    }
  }
}
