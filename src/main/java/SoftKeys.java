/*
 * Manages a soft-key bar at the bottom of the screen: two labels, each bound to a command number
 * run through THJava.instance.onCommand, plus an optional chain of menu forms. The constructor
 * registers the single instance, lays out the bar from the bold font and screen size, then probes
 * the platform for the left and right soft-key codes and stores them in statics. Key and pointer
 * input is tried on the soft keys first and then passed to the current menu form, and any handled
 * event repaints the canvas. paint and the hit tests share static layout values, so layout() must
 * run before them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class SoftKeys {
    public String leftLabel;
    public String rightLabel;
    private int leftAction;
    private int rightAction;
    private int leftLabelWidth;
    private int rightLabelWidth;
    /**
     * These are set once at the end of the constructor; fireSoftKey compares incoming key codes
     * against them.
     */
    private static int leftKey;
    private static int rightKey;
    /**
     * These values are filled in by layout(). barY is the top edge where the bar is drawn, and
     * handlePointer resets it to barTop whenever the bar is tapped.
     */
    public static int barHeight = 0;
    private static int screenWidth = 0;
    /**
     * setMenu keeps both fields pointing at the same form, while paint walks the chain through
     * nextForm starting from currentMenu.
     */
    public static MenuForm menu = null;
    public static MenuForm currentMenu = null;
    /**
     * labelLimit is 3/8 of the screen width, so a 240 px screen gives 90, and taps left of it hit
     * the left key.
     */
    public static int labelLimit = 0;
    public static int labelOffset = 0;
    /**
     * Both fonts are built when the class initialises, so they follow the sizeLevel in effect at
     * that moment.
     */
    public static Font plainFont = makeFont(Font.STYLE_PLAIN);
    public static Font boldFont = makeFont(Font.STYLE_BOLD);
    public static int barY = 0;
    public static int barTop = 0;
    public static int timeX = 0;
    public static SoftKeys instance = null;
    public static int initialized = 0;

    public SoftKeys() {
        int i;

        instance = this;
        layout();
        // These locals shadow the static key fields and are copied into them only after all
        // probing is done.
        int leftKey = 0;
        int rightKey = 0;
        try {
            // Siemens
            Class.forName("com.siemens.mp.lcdui.Image");
            leftKey = -1;
            rightKey = -4;
        } catch (ClassNotFoundException e1) {
            try {
                // Motorola
                Class.forName("com.motorola.phonebook.PhoneBookRecord");
                // If the name of key -21 contains SOFT, the negative pair is used; otherwise the
                // pair 21/22 is used.
                if (THJava.instance.getCanvas().getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                    leftKey = -21;
                    rightKey = -22;
                } else {
                    leftKey = 21;
                    rightKey = 22;
                }
            } catch (ClassNotFoundException e2) {
                // Each known pair is checked in turn, and a later match overrides an earlier one,
                // so -21/-22 beats -202/-203, which beats -6/-7 and 21/22. An exception from any
                // getKeyName call stops the remaining checks.
                try {
                    if (THJava.instance.getCanvas().getKeyName(21).toUpperCase().indexOf("SOFT") >= 0 || THJava.instance.getCanvas().getKeyName(21).toUpperCase().indexOf("AUSWAHLTASTE") >= 0) {
                        leftKey = 21;
                        rightKey = 22;
                    }
                    if (THJava.instance.getCanvas().getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0 || THJava.instance.getCanvas().getKeyName(-6).toUpperCase().indexOf("AUSWAHLTASTE") >= 0) {
                        leftKey = -6;
                        rightKey = -7;
                    }
                    if (THJava.instance.getCanvas().getKeyName(-202).toUpperCase().indexOf("SOFT") >= 0 || THJava.instance.getCanvas().getKeyName(-202).toUpperCase().indexOf("AUSWAHLTASTE") >= 0) {
                        leftKey = -202;
                        rightKey = -203;
                    }
                    if (THJava.instance.getCanvas().getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0 || THJava.instance.getCanvas().getKeyName(-21).toUpperCase().indexOf("AUSWAHLTASTE") >= 0) {
                        leftKey = -21;
                        rightKey = -22;
                    }
                } catch (Exception exc2) { }
                // The scan runs over codes -127 to 126 and stops once both keys are set. A name
                // containing SOFT together with 1 or LEFT sets the left key, and one with 2 or
                // RIGHT sets the right key. A code whose name lookup throws is skipped.
                for (i = -127; (leftKey == 0 || rightKey == 0) && i < 127; ++i) {
                    try {
                        String lbl;
                        lbl = THJava.instance.getCanvas().getKeyName(i).toUpperCase();
                        if (lbl.indexOf("SOFT") >= 0) {
                            if (lbl.indexOf("1") >= 0 || lbl.indexOf("LEFT") >= 0) {
                                leftKey = i;
                            }
                            if (lbl.indexOf("2") >= 0 || lbl.indexOf("RIGHT") >= 0) {
                                rightKey = i;
                            }
                        }
                    } catch (Exception e) { }
                }
                // The fallback applies only when neither key was found; if just one was found, the
                // other stays 0.
                if (leftKey == 0 && rightKey == 0) {
                    leftKey = -6;
                    rightKey = -7;
                }
            }
        }
        SoftKeys.leftKey = leftKey;
        SoftKeys.rightKey = rightKey;
        initialized = 1;
    }

    /**
     * With a non-null form, that form becomes the active menu and its child form is cleared. With
     * null, the right label depends on state: a running Progress sets string 27 with command 6 and
     * prepares the menu, menu state 1 sets string 29 with command 27, and a shown page with an
     * idle loader sets string 26 with command 5. In any other case the right label is left
     * unchanged.
     */
    public static void setMenu(MenuForm form) {
        currentMenu = form;
        menu = form;
        if (currentMenu != null) {
            currentMenu.nextForm = null;
        } else if (Progress.running) {
            instance.setLabel(Strings.get(27), 6, 1);
            THJava.prepareMenu();
        } else if (THJava.menuState == 1) {
            instance.setLabel(Strings.get(29), 27, 1);
        } else if (THJava.currentPage >= 0 && !THJava.loader.active) {
            instance.setLabel(Strings.get(26), 5, 1);
        }
    }

    final public void paint(Graphics g)
    {
        int boxWidth;
        MenuForm form = currentMenu;
        while (form != null) {
            form.paint(g);
            form = form.nextForm;
        }
        // While dragging on a type-0 page with no overlay and no menu, only the menu chain is
        // drawn and the bar is skipped.
        if (ReaderCanvas.dragActive) {
            if (PageLoader.currentPage != null) {
                if (PageLoader.currentPage.type == 0) {
                    if (ReaderCanvas.overlay == null) {
                        if (menu == null) {
                            return;
                        }
                    }
                }
            }
        }
        g.setFont(boldFont);
        // Both boxes share one width: the larger of labelLimit and the wider label plus 2. The
        // clock is drawn only when this width stays below timeX + 2. For example, with a 240 px
        // screen and a 40 px clock, timeX is 100, so the clock shows only while the wider label is
        // under 100 px.
        if ((boxWidth = Math.max(labelLimit, Math.max(leftLabelWidth, rightLabelWidth) + 2)) < timeX + 2) {
            AnimationTask.drawClock(g);
        }
        // A null left label hides both boxes, and an empty label skips only its own box.
        if (leftLabel == null) {
            return;
        }
        if (leftLabel.length() > 0) {
            Util.drawBox(g, 0, barY, boxWidth, barHeight, 0x148fc2, 0xd6e4f2, 0, 1, 0);
            g.setColor(0);
            g.drawString(leftLabel, 1, barY + 2, 0);
        }
        if (rightLabel.length() > 0) {
            Util.drawBox(g, screenWidth - boxWidth, barY, boxWidth, barHeight, 0x148fc2, 0xd6e4f2, 1, 0, 0);
            g.setColor(0);
            // The right label is right-aligned inside its box with a 1 px margin.
            g.drawString(rightLabel, screenWidth - rightLabelWidth - 1, barY + 2, 0);
        }
    }

    /**
     * Soft keys are checked first. Otherwise the menu gets the key, translated to a game action
     * when the code is negative. Exceptions are swallowed, and while a menu is open the key is
     * always reported as handled.
     */
    final public boolean handleKey(int key, Canvas canvas)
    {
        boolean handled;
        handled = false;
        try {
            if (!(handled = fireSoftKey(key)) && menu != null) {
                if (key < 0) {
                    handled = menu.handleKey(canvas.getGameAction(key));
                } else {
                    handled = menu.handleKey(key);
                }
            }
        } catch (Exception e) { }

        if (handled) {
            THJava.instance.getCanvas().repaint();
        }

        if (menu != null) {
            handled = true;
        }
        return handled;
    }

    /**
     * The child form gets the drag first, then the current menu. This relies on currentMenu being
     * non-null whenever menu is, which setMenu ensures.
     */
    static boolean dispatchDrag(int x, int y) {
        if (menu != null) {
            boolean handled = false;
            if (currentMenu.nextForm != null) {
                handled = currentMenu.nextForm.dispatchDrag(x, y);
            }
            if (!handled) {
                handled = currentMenu.dispatchDrag(x, y);
            }
            return handled;
        }
        return false;
    }

    final public boolean handlePointer(int x, int y, boolean drag) {
        boolean handled;
        handled = false;
        try {
            if (!drag) {
                // A tap at or below barTop lands in the bar. The left key fires for x below
                // labelLimit, and the right key fires from the right box's edge onward. That box
                // is only rightLabelWidth wide when it shows string 40, and labelLimit wide
                // otherwise.
                if (y >= barTop) {
                    barY = barTop;
                    THJava.stopOneShotTimer();

                    if (leftLabel != null && x < labelLimit) {
                        handled = fireSoftKey(leftKey);
                    } else if (rightLabel != null && x >= screenWidth - (rightLabel.equals(Strings.get(40)) ? rightLabelWidth : labelLimit)) {
                        handled = fireSoftKey(rightKey);
                    }

                    // If nothing fired and no menu is open, the stopped one-shot timer is started
                    // again; taps in the bar are always reported as handled.
                    if (!handled && menu == null) {
                        THJava.startOneShotTimer();
                    }
                    handled = true;
                } else if (menu != null) {
                    // Above the bar, the child form gets the first try. If it declines, the child
                    // is dropped and the current menu handles the tap.
                    if (currentMenu.nextForm != null) {
                        handled = currentMenu.nextForm.handlePointer(x, y, drag);
                    }
                    if (!handled) {
                        currentMenu.nextForm = null;
                        handled = currentMenu.handlePointer(x, y, drag);
                    }
                }

                // A tap that an open menu did not take acts as a press of the right soft key.
                if (menu != null && !handled) {
                    handled = fireSoftKey(rightKey);
                }
            } else if (menu != null) {
                // Drags go only to the menu and its result is ignored, so a drag never reports
                // handled or triggers a repaint.
                menu.handlePointer(x, y, drag);
            }

            if (handled) {
                THJava.instance.getCanvas().repaint();
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory is handed to THJava.recoverMemory, and the method returns
            // whatever handled value was reached before the error.
            THJava.recoverMemory();
        }
        return handled;
    }

    /**
     * sizeLevel 1 to 6 maps in pairs to small, medium and large, so 3 or 4 gives medium; 0 or any
     * out-of-range level gives small.
     */
    public static Font makeFont(int style) {
        int size = Font.SIZE_SMALL;
        int sizes[] = {Font.SIZE_SMALL, Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_MEDIUM, Font.SIZE_LARGE, Font.SIZE_LARGE};
        if (SettingsStore.sizeLevel > 0 && SettingsStore.sizeLevel <= sizes.length) {
            size = sizes[SettingsStore.sizeLevel - 1];
        }
        return Font.getFont(Font.FACE_PROPORTIONAL, style, size);
    }

    final public void layout() {
        barHeight = boldFont.getHeight() + 4;
        screenWidth = THJava.instance.getCanvas().getScreenWidth();
        barY = THJava.instance.getCanvas().getScreenHeight() - barHeight;
        barTop = barY;
        // Subtraction binds tighter than the shift, so this centres an 88:88 string: (screenWidth
        // - width) >> 1.
        timeX = screenWidth - boldFont.stringWidth("88:88") >> 1;
        labelLimit = screenWidth * 3 >> 3;
        // labelOffset changes only when the bar's text area is taller than lineHeight, taking half
        // the difference. For example, barHeight 20 and lineHeight 12 give (16 - 12) >> 1 = 2;
        // otherwise the old value stays.
        if (barHeight - 4 > ReaderCanvas.lineHeight) {
            labelOffset = barHeight - 4 - ReaderCanvas.lineHeight >> 1;
        }
        if (leftLabel != null) {
            leftLabelWidth = boldFont.stringWidth(leftLabel);
        }
        if (rightLabel != null) {
            rightLabelWidth = boldFont.stringWidth(rightLabel);
        }
    }

    final public void setLabel(String label, int command, int key) {
        // Command 6 is dropped unless all fonts for the size level are present, favourites were
        // received or exist in the cache, and status flag bit 4 is set.
        if (command == 6 && (!THJava.hasAllFonts(SettingsStore.sizeLevel) || (!SettingsStore.favoritesReceived && PageLoader.cache.favoriteEntries.size() <= 0) || (SettingsStore.statusFlags & 4) != 4)) {
            return;
        }

        // while an overlay is shown, the labels go to its last entry
        if (ReaderCanvas.overlay != null) {
            Panel last;
            // The loop follows parent links to the outermost panel, which takes the label and
            // action; any key other than 0 goes to its right slot.
            for (last = ReaderCanvas.overlay; last.parent != null; last = last.parent) { }
            if (key == 0) {
                last.leftAction = command;
                last.leftLabel = label;
                return;
            }
            last.rightAction = command;
            last.rightLabel = label;
            return;
        }

        // Key 0 sets the left slot and key 1 the right; any other key changes nothing here.
        switch (key) {
            case 0:
                leftLabel = label;
                leftAction = command;
                leftLabelWidth = boldFont.stringWidth(label);
                break;

            case 1:
                rightLabel = label;
                rightAction = command;
                rightLabelWidth = boldFont.stringWidth(label);
                break;
        }
    }

    static boolean isRightHit(int x, int y) {
        // This is true only for a tap in the bar's right box while the right label shows string
        // 46, using the same box-width rule as handlePointer.
        if (y >= barTop && x >= screenWidth - (instance.rightLabel.equals(Strings.get(40)) ? instance.rightLabelWidth : labelLimit) && instance.rightLabel.equals(Strings.get(46))) {
            return true;
        }
        return false;
    }

    final int getAction(int key) {
        // Any key other than 0 returns the right action.
        return key == 0 ? leftAction : rightAction;
    }

    /**
     * The command of the matching key runs only while that key's label is set. The left key is
     * checked first, so if both keys share a code, only the left one fires.
     */
    private boolean fireSoftKey(int keyCode) {
        if (leftLabel != null && keyCode == leftKey) {
            THJava.instance.onCommand(leftAction);
            return true;
        }
        if (rightLabel != null && keyCode == rightKey) {
            THJava.instance.onCommand(rightAction);
            return true;
        }
        return false;
    }
}
