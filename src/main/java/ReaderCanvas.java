/*
 * Shows a document page on a MIDP canvas from an off-screen page buffer, and turns keys and
 * pointer events into cursor moves, focus changes and scrolling. The current page renders into
 * pageBuffer through PageLoader.graphics. applyScroll first moves the screen window (viewX/viewY)
 * inside the buffer. At the buffer's edge it shifts the contents with copyRegion, moves
 * offsetX/offsetY and re-renders only the uncovered strip. In split view (viewMode 2) the buffer
 * also holds a scaled overview below the page area, kept current by scrollOverview, commitDrag and
 * renderMiniMap. paint copies both parts to the screen, and draws nothing from the buffer until
 * onStart has created it.
 */
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ReaderCanvas extends Canvas implements CommandListener {

    /**
     * Monitor used by resizeBuffer, which waits on it while bit 1 of flags is set and notifies it
     * after clearing bit 2.
     */
    public static Object lock = new Object();
    /**
     * Bit set read across the class. Bit 1 defers resizing: sizeChanged hands it to a
     * RepaintThread and resizeBuffer waits. Bit 2 marks a resize in progress and stops onStart
     * from resetting the view. Bit 4 marks a resize that comes from sizeChanged. Bit 8 lets
     * keyPressed run while other bits are set.
     */
    public static int flags = 0;
    /**
     * Fraction of an overview row, in 1/64 units, carried between scrollOverview calls so that
     * small scroll steps still add up; key and pointer releases clear it.
     */
    private static int scrollRemainder = 0;
    /**
     * True while renderMiniMap paints the whole widget tree; paint returns at once while it is
     * set.
     */
    public static boolean rendering = false;
    /**
     * True while the pointer drags. It hides the scrollbars and cursor in paint, and in full view
     * it blocks focus changes except onto scrollbars.
     */
    public static boolean dragActive = false;
    private boolean pressedInArea = false;
    private int dragStep = 0;
    private boolean dragPending = false;
    /**
     * Scrollbar that receives pointer drags through dragTo; pointer release clears it.
     */
    public static ScrollBar dragTarget = null;
    /**
     * Set by renderMiniMap only while one overview tile renders, and cleared right after.
     */
    public static boolean fastPaint = false;
    /**
     * Overview rectangle, in buffer coordinates, of the tile renderMiniMap is rendering;
     * drawScaledRegionOwner clips its output to it.
     */
    private Rect clipArea = new Rect(0, 0, 0, 0);
    /**
     * Index into the four dot strings drawn after the splash caption, so it must stay in 0..3.
     */
    public static byte dotFrame;
    private boolean autoScrolling = false;
    /**
     * Background shape that moveToLink last scrolled into view, so that further moves inside the
     * same shape do not scroll again.
     */
    private Shape selectedItem = null;
    private boolean smoothScroll = true;
    public static boolean inputLocked = false;
    /**
     * Counts the single deferred repaint that paint allows before it starts loading when the
     * canvas is not ready or its height changed.
     */
    private int repaintRetries = 0;
    /**
     * Set when setViewMode enters split view without being busy. While it is set, paint lowers the
     * detail panel by the title bar height; commitDrag clears it.
     */
    public boolean needsRedraw = false;
    private long keyInterval = 0L;
    /**
     * Time of the last arrow press on the repeat-tracking path, or of the last key release in full
     * view. keyPressed measures key intervals and the 130 ms chord window against it.
     */
    private long lastEventTime = 0L;
    /**
     * Presses closer together than this many milliseconds count as fast repeats. They raise
     * repeatStep and, once repeatStep passes 3, repeatCount.
     */
    private long repeatThresholdMs = 250L;
    /**
     * Repeat level kept within 1..10. While it is above 1, arrow keys skip the focus search in
     * keyPressed.
     */
    private int repeatCount = 1;
    private int repeatStep = 0;
    private int lastKeyCode = 0;
    /**
     * Width compared with canvasWidth after a resize, to decide whether the new screen dimensions
     * are sent at once or queued.
     */
    public static int cachedWidth = 0;
    public Image splashImage = null;
    private boolean fitsMemory = true;
    public static int baseSpacing = 10;
    public static int lineHeight = 14;
    /**
     * 0 is the full view and 2 the split view with the overview above the detail panel.
     * updateLayout treats any non-zero value as split, and keyPressed skips the focus search when
     * it is 1.
     */
    public int viewMode;
    /**
     * Off-screen image the page renders into. Its first pageHeight rows are the page area; in
     * split view the splitHeight rows after them hold the overview. paint only copies from it.
     */
    private Image pageBuffer;
    /**
     * Overview scale as a ratio: a document length L takes L * zoomDen / zoomNum pixels in the
     * overview, so the default 2/1 halves it. updateZoom changes both values.
     */
    public static int zoomNum = 2;
    public static int zoomDen = 1;
    public int canvasWidth;
    public int canvasHeight;
    private int bufferWidth;
    public int bufferHeight;
    public int pageWidth;
    public int pageHeight;
    private int contentWidth;
    /**
     * Height of the overview strip, about 67% of the canvas (see onStart).
     */
    private int splitHeight;
    /**
     * Document width scaled into the overview. When it is narrower than the strip, updateHighlight
     * keeps the overview cursor and frame to the left of it.
     */
    public static int scaledWidth;
    /**
     * Document width and height the overview covers: contentWidth and splitHeight scaled up by
     * zoomNum/zoomDen.
     */
    public int scaledContentWidth;
    public int scaledSplitHeight;
    /**
     * Screen row of the divider line between the overview and the detail panel; the panel starts
     * at splitY + 1.
     */
    public int splitY;
    public int bottomPanelHeight;
    /**
     * Top-left corner of the screen window inside the page buffer. The scroll code keeps it
     * between 0 and maxViewX or maxViewY.
     */
    public int viewX;
    public int viewY;
    /**
     * Scroll distance in pixels for the next step. applyScroll grows it for held keys and for
     * paging, and the release handlers set it back to 6.
     */
    private int scrollStep;
    private int maxViewX;
    private int maxViewY;
    /**
     * Frame drawn in the overview around the area the detail panel shows, in screen coordinates.
     */
    private int highlightX;
    private int highlightY;
    private int highlightW;
    private int highlightH;
    /**
     * Scratch rectangle shared by applyScroll, scrollOverview, commitDrag and renderMiniMap.
     * applyScroll leaves the scroll distance in drawW or drawH, and scrollOverview turns it into
     * the strip to redraw.
     */
    private int drawX;
    private int drawY;
    private int drawW;
    private int drawH;
    /**
     * Offset of the overview's document origin: the overview starts at document point (-panX,
     * -panY) before scaling.
     */
    private int panX;
    private int panY;
    /**
     * Pan values at the last complete overview render; finishDrag redraws the overview when panX
     * or panY differ from them.
     */
    private int lastPanX;
    private int lastPanY;
    /**
     * Extent of the page area that renderMiniMap used as scratch, so that commitDrag can
     * invalidate and re-render it for the detail view.
     */
    private int maxBufW;
    private int maxBufH;
    /**
     * Re-entry guard for applyScroll, honoured only while THJava.pendingReset is set.
     */
    private boolean applying = false;
    /**
     * Sprite sheet for the cursor. It has 10x13 cells at x 0 (plain) and x 10 (over a focused
     * widget), and a 12-pixel-wide cell at x 33 used when highlightMode is 2.
     */
    private Image navIcons = Frame.loadImage("/all.png");
    Image favIcon = Frame.loadImage("/fav.png");
    Image rssIcon = Frame.loadImage("/rss.png");
    Image defaultIcon = favIcon;
    Image mastheadImage = Frame.loadImage("/masthead.png");
    Image mastheadBorder = Frame.loadImage("/mhboarder.png");
    Image tfImage = Frame.loadImage("/tf.png");
    Image folderImage = Frame.loadImage("/folderImage.png");
    Image searchIcon = Frame.loadImage("/search.png");
    Handler frameHandler = new LinkHandler();
    /**
     * Cursor position on screen, or within the detail panel in split view. The sprite is 10x13, so
     * the clamps keep cursorX at most width - 10 and cursorY at most height - 13.
     */
    int cursorX = 0;
    int cursorY = 0;
    /**
     * Pixels the cursor moves per arrow step; keyPressed and moveFocus set it back to 18 after a
     * queued step has changed it.
     */
    private int gestureDistance = 8;
    private int pressX = 0;
    private int pressY = 0;
    /**
     * Extra step set with setQueuedKey. keyPressed applies it after the key's own step, using
     * scrollStep 6 and the queued distance, and resets both values to 0 afterward.
     */
    private int queuedDistance = 0;
    private int queuedKeyAction = 0;
    /**
     * Number of consecutive steps while an action repeats, capped at 20. Half of it is added to
     * every cursor or scroll step as acceleration.
     */
    private int dragSteps = 0;
    /**
     * Overview cursor position on screen, derived from the main cursor by updateHighlight.
     */
    private int thumbX = 0;
    private int thumbY = 0;
    /**
     * Document origin relative to the page buffer: buffer row 0 shows document row -offsetY, so
     * the cursor's document row is viewY - offsetY + cursorY.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * 0 means a plain cursor with no focus; 1 means a widget is focused and its box is drawn; 2
     * selects the wide cursor cell in split view.
     */
    public static int highlightMode = 0;
    public static Widget focusWidget = null;
    /**
     * Guard set while the buffer is shifted or re-rendered. The pointer handlers and clickCursor
     * ignore input while it or scrolling is set.
     */
    boolean busy = false;
    /**
     * Claimed by applyScroll for one step at a time; a scroll that arrives while it is set returns
     * without doing anything.
     */
    public boolean scrolling = false;
    /**
     * Asks the next flushBuffer or finishDrag to re-render the whole page area rather than only
     * invalid regions.
     */
    public static boolean needsFullRedraw = false;
    /**
     * Cleared only while commitDrag redraws the overview. In that time applyScroll ignores arrow
     * keys, paint skips the detail panel and drawScaled switches to pixel averaging.
     */
    public static boolean smoothEnabled = true;
    /**
     * Title bar rows still visible at the top. paint derives it from the document row at the top
     * of the screen and draws the title bar while it is positive.
     */
    static int bottomMargin = 0;
    /**
     * Set while an arrow action is held, so that startTimer repeats it and the scroll steps
     * accelerate.
     */
    private boolean actionPending = false;
    private int pendingAction = 0;
    private Timer timer = new Timer();
    private AnimationTask timerTask = null;
    private Image scratchImage = Image.createImage(50, 50);
    private Graphics scratchGraphics = scratchImage.getGraphics();
    /**
     * Bit 1 means the buffer was shifted and bit 2 that the overview was panned. While an action
     * repeats, the bit for the current view lengthens the next step by 2 pixels, up to half the
     * panel.
     */
    private byte scrollFlags = 0;
    public static ScrollBar verticalScrollbar;
    public static ScrollBar horizontalScrollbar;
    /**
     * Which scrollbar is shown: 1 and 2 are horizontal and vertical in full view, 3 and 4 the same
     * in split view, 0 none. Odd values select the horizontal bar in moveScrollbarThumb.
     */
    private static int scrollbarMode = 0;
    private Graphics paintGraphics = null;
    /**
     * Two-bit key codes shifted left on each quick repeat: 1 for key 8 and 2 for key 2. See
     * keyPressed.
     */
    private byte keyChord = 0;
    /**
     * Pixel buffer shared by drawScaled, sized ten times the larger scaled overview side. It only
     * ever grows.
     */
    private static int[] scanline = null;
    private static int scanlineSize = 0;
    /**
     * Output row for the averaging path of drawScaled, grown on demand.
     */
    private static int[] rowBuffer = null;
    private static int rowBufferSize = 0;
    /**
     * Vertical head and tail weights, in 64ths, for the averaging path of drawScaled. They persist
     * between calls, and drawScaledRegionOwner zeroes them before drawing page pixels.
     */
    private static int weightHi = 0;
    private static int weightLo = 0;
    /**
     * Bit 2 blocks showFrame; bit 1 is set around its clickAt call.
     */
    static byte drawFlags = 0;
    /**
     * Long-press state. An armed press sends command 34 once held more than 800 ms, through
     * checkLongPress or on release; a shorter release sends 113.
     */
    static boolean longPressArmed = false;
    private static long pressTime = 0L;
    /**
     * Panel painted over everything and offered keys and pointer events before the page.
     */
    static Panel overlay = null;

    static {
        // Unused table.
        int[][] unusedTable = {{0, 45}, {0, 115}, {100, 51}, {0, 62}, {90, 103}, {90, 48}, {90, 115}, {184, 287},
                {91, 62}, {116, 99}, {94, 79}, {36, 21}, {93, 46}, {137, 20}, {30, 90}, {29, 91}, {3, 59}, {157, 115},
                {103, 136}, {98, 125}, {98, 124}, {136, 165}, {37, 22}, {198, 64}, {198, 63}, {92, 122}, {180, 281},
                {183, 281}, {6, 27}, {191, 31}, {7, 28}, {5, 26}, {155, 115}, {4, 25}, {156, 23}, {123, 4}, {18, 42},
                {130, 0}, {132, 151}, {134, 123}, {105, 46}, {106, 47}, {8, 30}, {24, 80}, {138, 166}, {102, 110},
                {19, 120}, {17, 39}, {0, 145}, {0, 146}, {117, 45}, {25, 170}, {25, 171}, {119, 128}, {120, 20},
                {121, 127}, {129, 62}, {126, 5}, {125, 46}, {0, 20}, {2, 20}};
    }

    public final Image getPageBuffer() {
        return pageBuffer;
    }

    /**
     * Reads the screen size and splash image, and sets the layout flags from the screen shape and
     * the BOLT_KBD property; onStart creates the page buffer later.
     */
    public ReaderCanvas() {
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        splashImage = Frame.loadImage("/thsplash.png");
        hasPointerEvents();
        // Without stored settings, image quality starts at 0.
        if (!SettingsStore.loaded) {
            SettingsStore.imageQuality = 0;
        }
        if (!THJava.isP910Device) {
            setFullScreenMode(true);
        }
        // A screen at least as wide as it is tall sets the same layout flag that the keyboard
        // property sets below.
        if (getWidth() >= getHeight()) {
            THJava.isP9xxDevice = true;
        }
        // A QWERTY keyboard can be announced through the BOLT_KBD application property.
        String keyboard;
        if ((keyboard = THJava.instance.getAppProperty("BOLT_KBD")) != null && keyboard.indexOf("QWTY") >= 0) {
            THJava.isP9xxDevice = true;
            THJava.isIntentJte = true;
        }
    }

    // Reloads what follows the stored settings: the soft-key fonts depend on the font size.
    final void loadResources() {
        SoftKeys.plainFont = SoftKeys.makeFont(0);
        SoftKeys.boldFont = SoftKeys.makeFont(1);
    }

    // Image options for the focused picture: original size, fit to the screen, its width or its height.
    final void showViewMenu() {
        if (focusWidget instanceof Frame) {
            ListMenu menu = new ListMenu(new String[] {Strings.get(306), Strings.get(307), Strings.get(308),
                    Strings.get(309)}, Strings.get(42), 0, 4);
            menu.payload = focusWidget;
            menu.onEnter();
        }
    }

    /**
     * Computes all geometry from the current screen size and creates the page buffer; resizeBuffer
     * calls it again after a size change.
     */
    public final void onStart(MIDlet midlet) {
        // Unless the keyboard property already set it, the flag follows the orientation: true in
        // landscape, false otherwise.
        if (!THJava.isIntentJte) {
            if (getWidth() > getHeight()) {
                THJava.isIntentJte = true;
            } else {
                THJava.isIntentJte = false;
            }
        }
        canvasHeight = getHeight();
        canvasWidth = getWidth();
        scaledWidth = canvasWidth;
        contentWidth = canvasWidth;
        // The overview takes 67% of the height, lowered by one when needed so that the rest below
        // the divider is even. For 320 rows, 214 leaves 105, so splitHeight becomes 213 and the
        // rest 106.
        splitHeight = canvasHeight * 67 / 100;
        if ((canvasHeight - 1 - splitHeight) % 2 == 1) {
            splitHeight--;
        }
        scaledContentWidth = contentWidth * zoomNum / zoomDen;
        scaledSplitHeight = splitHeight * zoomNum / zoomDen;
        // scanline only grows. Ten times the larger scaled side leaves room for drawScaled's
        // shifted copies and its multi-row reads.
        if (scanlineSize < scaledContentWidth || scanlineSize < scaledSplitHeight) {
            scanlineSize = Math.max(scaledContentWidth, scaledSplitHeight);
            scanline = new int[10 * scanlineSize];
        }
        bufferWidth = canvasWidth;
        // One image holds the page area (one screen high) and the overview strip below it.
        bufferHeight = canvasHeight + splitHeight;

        Runtime runtime = Runtime.getRuntime();
        Display display;
        int colors = (display = Display.getDisplay(midlet)).numColors();
        int alpha = display.numAlphaLevels();
        // Index of the highest set bit of each count.
        int colorBits = 0;
        int alphaBits = 0;
        int bit = 1;
        int j = 0;
        // The loop ends when the bit shifts out after 32 steps. For 65536 colours and 256 alpha
        // levels it yields 16 and 8, so (8 + 16 + 7) / 8 = 3 bytes per pixel are assumed below.
        while (bit != 0) {
            if ((bit & colors) != 0) {
                colorBits = j;
            }
            if ((bit & alpha) != 0) {
                alphaBits = j;
            }
            bit <<= 1;
            j++;
        }
        // If the buffer plus the reserved memoryBudget exceeds the heap total, the overview strip
        // is dropped and the buffer is only one screen high.
        if (bufferWidth * bufferHeight * ((alphaBits + colorBits + 7) / 8) + THJava.memoryBudget > runtime.totalMemory()) {
            fitsMemory = false;
        }
        if (!fitsMemory) {
            bufferHeight = canvasHeight;
        }
        pageWidth = bufferWidth;
        maxViewX = pageWidth - canvasWidth;
        // The divider repeats the 67% split with its own parity fix so the detail panel height is
        // even. 320 rows give splitY 214 and a 105-row panel, adjusted to 213 and 106.
        splitY = canvasHeight * 67 / 100;
        bottomPanelHeight = canvasHeight - 1 - splitY;
        if ((bottomPanelHeight & 1) == 1) {
            bottomPanelHeight++;
            splitY--;
        }
        // The overview frame is the screen scaled down, with its height rounded to nearest. At
        // zoom 2/1 a 240x106 panel gives a 120x53 frame.
        highlightW = canvasWidth * zoomDen / zoomNum;
        highlightH = (bottomPanelHeight * zoomDen + (zoomNum >> 1)) / zoomNum;
        updateLayout();
        scrollStep = 6;
        // From here on, everything the page renders goes through this buffer's Graphics.
        pageBuffer = Image.createImage(bufferWidth, bufferHeight);
        PageLoader.setGraphics(pageBuffer.getGraphics());
        // During a resize (flags bit 2) the view position is kept; otherwise it starts at the
        // top-left with the cursor centred.
        if ((flags & 2) != 2) {
            viewX = 0;
            viewY = 0;
            highlightX = 0;
            highlightY = bottomMargin;
            cursorX = canvasWidth >> 1;
            cursorY = canvasHeight >> 1;
            thumbX = 0;
            thumbY = bottomMargin;
        }
    }

    /**
     * Sets the page area height and the lowest screen position. In full view the page area is the
     * whole buffer, and maxViewY is the shorter of buffer and document less the screen height,
     * which is negative for a document shorter than the screen. In split view the overview rows
     * are taken off the page area, and the detail panel takes the place of the screen.
     */
    public final void updateLayout() {
        if (viewMode == 0) {
            pageHeight = bufferHeight;
            maxViewY = (PageLoader.currentPage != null ? Math.min(pageHeight, PageLoader.currentPage.docHeight)
                    : pageHeight) - canvasHeight;
            return;
        }
        pageHeight = bufferHeight - splitHeight;
        maxViewY = pageHeight - bottomPanelHeight;
    }

    /**
     * Outlines a focused widget on screen. Its document position becomes a screen position by
     * subtracting its owner's scroll and the view position. In split view the box moves below the
     * divider and is clipped to the detail panel. Scrollbars get no box, and the clip goes back to
     * the whole canvas afterward.
     */
    private void drawFocusBox(Graphics g, Widget widget) {
        if (widget instanceof ScrollBar) {
            return;
        }
        int x0 = widget.left - widget.owner.getScrollX() - viewX;
        int y0 = widget.top - widget.owner.getScrollY() - viewY;
        int clipY = 0;
        int width = canvasWidth;
        int height = canvasHeight;
        if (viewMode == 2) {
            y0 += splitY + 1;
            clipY = splitY + 1;
            height -= clipY;
        }
        g.setColor(0x55CC);
        g.setClip(0, clipY, width, height);
        g.drawRect(x0 - 1, y0 - 1, widget.width() + 1, widget.height());
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Paints the splash screen while it exists; otherwise the full or split view from the page
     * buffer, then the progress monitor, soft keys and overlay. The loop body runs once, and its
     * returns end painting early. An OutOfMemoryError frees memory instead of propagating.
     */
    protected final void paint(Graphics g) {
        try {
            if (THJava.suppressPaint) {
                return;
            }
            paintGraphics = g;
            for (int i = 0; i <= 0; i++) {
                if (THJava.pendingReset) {
                    highlightMode = 1;
                }
                // renderMiniMap is painting into the buffer, so the screen is left as it is.
                if (rendering) {
                    return;
                }
                if (THJava.isP910Device) {
                    THJava.isP910Device = false;
                    setFullScreenMode(true);
                }
                if (splashImage != null) {
                    int x = getWidth() >> 1;
                    paintGraphics.setColor(0xFFFFFF);
                    paintGraphics.fillRect(0, 0, getWidth(), getHeight());
                    paintGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    paintGraphics.drawImage(splashImage, x, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    // Shift binds looser than addition, so the caption sits 5 pixels below the
                    // centred image: a 320-pixel screen and a 100-pixel image give row 215.
                    int textY = (getHeight() + splashImage.getHeight() >> 1) + 5;
                    paintGraphics.setColor(0);
                    String[] dots = {".  ", ".. ", "...", "   "};
                    String name;
                    if ((name = Strings.get(240)).length() > 0) {
                        paintGraphics.drawString(new StringBuffer().append(name).append(dots[dotFrame]).toString(), x,
                                textY, Graphics.HCENTER | Graphics.TOP);
                    }
                    if (overlay != null) {
                        overlay.paint(paintGraphics);
                        THJava.softKeys.paint(paintGraphics);
                    }
                    return;
                }
                if (pageBuffer == null) {
                    return;
                }
                // Before initialization or after a height change, the first paint only schedules
                // another one; the second starts loading.
                if (!THJava.initialized || canvasHeight != getHeight()) {
                    if (repaintRetries <= 0) {
                        repaintRetries++;
                        repaint();
                        return;
                    }
                    repaintRetries = 0;
                    THJava.startLoading();
                }
                repaintRetries = 0;
                if (THJava.offlineMode) {
                    if (focusWidget instanceof MenuItem) {
                        MenuItem.current = (MenuItem) focusWidget;
                    } else {
                        MenuItem.current = null;
                    }
                }
                // Full view copies one screen-sized region of the buffer, taken at (viewX, viewY).
                if (viewMode == 0) {
                    paintGraphics.drawRegion(pageBuffer, viewX, viewY, canvasWidth, canvasHeight, 0, 0, 0, 0);
                    // Visible title rows are the header height less the document row at the top of
                    // the screen: a header of 20 and a top row of 5 leave 15 rows for the title
                    // bar.
                    if ((bottomMargin = TitleBar.headerHeight - (-offsetY + viewY)) > 0) {
                        if (THJava.titleBar != null && !Progress.running) {
                            THJava.titleBar.paint(paintGraphics);
                        }
                    } else {
                        bottomMargin = 0;
                    }
                    if (!dragActive) {
                        if (scrollbarMode == 1 && horizontalScrollbar != null) {
                            horizontalScrollbar.paint(paintGraphics);
                        } else if (scrollbarMode == 2 && verticalScrollbar != null) {
                            verticalScrollbar.paint(paintGraphics);
                        }
                        // The focus cursor cell is used only with a focused widget or a pending
                        // page; list views get the cursor but no box.
                        if (highlightMode == 1 && (focusWidget != null || THJava.pendingReset)) {
                            try {
                                if (focusWidget != null && !(focusWidget instanceof ListView)) {
                                    drawFocusBox(paintGraphics, focusWidget);
                                    if (focusWidget.linkType == 2 && focusWidget instanceof AuthState) {
                                        ((AuthState) focusWidget).drawOverlay(paintGraphics);
                                    }
                                }
                                paintGraphics.drawRegion(navIcons, 10, 0, 10, 13, 0, cursorX, cursorY, 0);
                            } catch (Exception e) {
                            }
                        } else {
                            paintGraphics.drawRegion(navIcons, 0, 0, 10, 13, 0, cursorX, cursorY, 0);
                        }
                    }
                } else {
                    // In split view the bottomMargin from the last scroll decides whether the
                    // title bar shows. The overview is copied from the buffer rows after the page
                    // area, placed below that margin.
                    if (bottomMargin > 0) {
                        if (THJava.titleBar != null && !Progress.running) {
                            THJava.titleBar.paint(paintGraphics);
                        }
                    } else {
                        bottomMargin = 0;
                    }
                    paintGraphics.drawRegion(pageBuffer, 0, pageHeight, canvasWidth, splitY - bottomMargin, 0, 0,
                            bottomMargin, 0);
                    if (!dragActive) {
                        if (scrollbarMode == 3 && horizontalScrollbar != null) {
                            horizontalScrollbar.paint(paintGraphics);
                        } else if (scrollbarMode == 4 && verticalScrollbar != null) {
                            verticalScrollbar.paint(paintGraphics);
                        }
                    }
                    paintGraphics.setColor(0);
                    paintGraphics.drawLine(0, splitY, canvasWidth, splitY);
                    // The detail panel is skipped while commitDrag has smoothing off. With
                    // needsRedraw set, viewY is lowered by the header height for this copy only,
                    // then restored, bounded by maxViewY and 0.
                    if (smoothEnabled) {
                        if (needsRedraw) {
                            viewY += TitleBar.headerHeight;
                            viewY = Math.min(viewY, maxViewY);
                        }
                        paintGraphics.drawRegion(pageBuffer, viewX, viewY, canvasWidth, bottomPanelHeight, 0, 0,
                                splitY + 1, 0);
                        if (needsRedraw) {
                            viewY -= TitleBar.headerHeight;
                            viewY = Math.max(viewY, 0);
                        }
                    }
                    // Red and yellow double frames mark the detail panel and its area in the
                    // overview.
                    paintGraphics.setColor(0xFF0000);
                    paintGraphics.drawRect(0, splitY, canvasWidth - 1, bottomPanelHeight);
                    paintGraphics.setColor(0xFFFF00);
                    paintGraphics.drawRect(1, splitY + 1, canvasWidth - 3, bottomPanelHeight - 2);
                    paintGraphics.setColor(0xFF0000);
                    paintGraphics.drawRect(highlightX, highlightY, highlightW, highlightH);
                    paintGraphics.setColor(0xFFFF00);
                    paintGraphics.drawRect(highlightX + 1, highlightY + 1, highlightW - 2, highlightH - 2);
                    // Anchor 20 is TOP|LEFT; the detail cursor is offset to below the divider.
                    try {
                        if (highlightMode == 0) {
                            paintGraphics.drawRegion(navIcons, 0, 0, 10, 13, 0, thumbX, thumbY, 20);
                            paintGraphics.drawRegion(navIcons, 0, 0, 10, 13, 0, cursorX, cursorY + splitY + 1, 20);
                        } else if (focusWidget == null && !THJava.pendingReset) {
                            if (highlightMode == 2) {
                                paintGraphics.drawRegion(navIcons, 33, 0, 12, 13, 0, thumbX, thumbY, 0);
                                paintGraphics.drawRegion(navIcons, 33, 0, 12, 13, 0, cursorX, cursorY + splitY + 1,
                                        20);
                            } else {
                                paintGraphics.drawRegion(navIcons, 0, 0, 10, 13, 0, thumbX, thumbY, 20);
                                paintGraphics.drawRegion(navIcons, 0, 0, 10, 13, 0, cursorX, cursorY + splitY + 1,
                                        20);
                            }
                        } else {
                            if (focusWidget != null) {
                                drawFocusBox(paintGraphics, focusWidget);
                                if (focusWidget.linkType == 2 && focusWidget instanceof AuthState) {
                                    ((AuthState) focusWidget).drawOverlay(paintGraphics);
                                }
                            }
                            paintGraphics.drawRegion(navIcons, 10, 0, 10, 13, 0, thumbX, thumbY, 20);
                            paintGraphics.drawRegion(navIcons, 10, 0, 10, 13, 0, cursorX, cursorY + splitY + 1, 20);
                        }
                    } catch (Exception ex) {
                    }
                }
                if (THJava.instance.progressMonitor != null) {
                    THJava.instance.progressMonitor.paint(paintGraphics);
                }
                // The soft keys are painted again after the overlay so that they stay on top of
                // it.
                THJava.softKeys.paint(paintGraphics);
                if (overlay != null) {
                    overlay.paint(paintGraphics);
                    THJava.softKeys.paint(paintGraphics);
                }
            }
        } catch (OutOfMemoryError e) {
            // Low memory during paint frees the reserved budget instead of failing.
            THJava.reclaimMemory(THJava.memoryBudget, null);
        }
    }

    /**
     * Schedules a one-shot AnimationTask to repeat action 600 ms later; resetInput first stops any
     * running timer. The task's arguments differ when an overlay is shown.
     */
    public final void startTimer(int action) {
        resetInput();
        pendingAction = action;
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        if (overlay != null) {
            timerTask = new AnimationTask(this, 1000, pendingAction);
        } else {
            timerTask = new AnimationTask(this, pendingAction, -100000);
        }
        timer.schedule(timerTask, 600L);
    }

    /**
     * Stops a repeating action. If the task had run at least once, handleCommand(0) re-runs the
     * focus search at the cursor; then the timer is dropped and any armed long press is released.
     */
    private void stopTimer() {
        if (timer != null && timerTask != null) {
            pendingAction = 0;
            if (timerTask.ticks > 0) {
                handleCommand(0);
            }
            timer.cancel();
            timerTask.action = 0;
            timer = null;
            timerTask = null;
            releaseLongPress();
        }
    }

    /**
     * Stops repeating and clears actionPending, so the next step starts without acceleration.
     */
    public final void resetInput() {
        stopTimer();
        actionPending = false;
    }

    // Scrolls horizontally so that a partly visible shape under the cursor comes into view.
    private void moveToLink(int key) {
        try {
            if ((key == Canvas.UP || key == Canvas.DOWN || key == Canvas.LEFT || key == Canvas.RIGHT)
                    && PageLoader.currentPage != null && PageLoader.currentPage.backgrounds.size() > 0) {
                Rect screen = new Rect();
                Shape s = null;
                int i = 0;
                int size = PageLoader.currentPage.backgrounds.size();
                // Finds the first background shape whose screen rectangle contains the cursor.
                for (; i < size; i++) {
                    int xb = (s = (Shape) PageLoader.currentPage.backgrounds.elementAt(i)).owner.getScrollX() + viewX;
                    int yb = s.owner.getScrollY() + viewY;
                    screen.setBounds(s.left - xb, s.top - yb, s.width(), s.height());
                    if (cursorX >= screen.left && cursorX <= screen.right && cursorY >= screen.top
                            && cursorY <= screen.bottom) {
                        break;
                    }
                }
                if (i == size) {
                    selectedItem = null;
                    return;
                }
                if (s != selectedItem) {
                    int scrollDistance = 0;
                    // If the shape runs off the right edge and the cursor is more than a fifth
                    // into it, the view scrolls right to centre it. Canvas 240 and a shape at 200
                    // that is 100 wide give (240 - 100) / 2 = 70, so 200 - 70 = 130 pixels; the
                    // cursor moves 130 left to stay on the same spot.
                    if (screen.right > canvasWidth && cursorX > screen.left + screen.getWidth() / 5) {
                        scrollDistance = Math.max(screen.left - (canvasWidth - screen.getWidth() >> 1), 0);
                        key = Canvas.RIGHT;
                        cursorX = Math.max(cursorX - scrollDistance, 0);
                    }
                    // Mirror case for a shape cut off by the left edge.
                    if (screen.left < 0 && cursorX < screen.right - screen.getWidth() / 5) {
                        scrollDistance = Math.max((canvasWidth - screen.getWidth() >> 1) - screen.left, 0);
                        key = Canvas.LEFT;
                        cursorX = Math.min(cursorX + scrollDistance, canvasWidth - 10);
                    }
                    // autoScrolling makes applyScroll move the view by exactly scrollStep instead
                    // of moving the cursor.
                    if (scrollDistance != 0) {
                        selectedItem = s;
                        scrollStep = scrollDistance;
                        autoScrolling = true;
                        applyScroll(key);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Looks for the widget to focus after an arrow key and updates focusWidget and highlightMode.
     * It returns false only when a focused scrollbar consumed the key, which callers use to cancel
     * the cursor move; otherwise it returns true, also after an exception.
     */
    final boolean moveFocus(int key) {
        try {
            // Pages of type 1 may handle arrows themselves first.
            if (PageLoader.currentPage != null && PageLoader.currentPage.type == 1
                    && (key == Canvas.UP || key == Canvas.DOWN || key == Canvas.LEFT || key == Canvas.RIGHT)
                    && PageLoader.currentPage.inputHandler.handleKey(key)) {
                return true;
            }
            gestureDistance = 18;
            Widget widget = null;
            int dx = 0;
            int dy = 0;
            int w;
            int h;
            // Probe rectangle next to the cursor in the key's direction, in buffer coordinates. It
            // is 18 wide and 8 high for left and right, 24 wide (starting 8 left) and 18 high for
            // up and down, and one pixel at the cursor for any other key.
            if (key == Canvas.LEFT) {
                dx = -gestureDistance;
                w = gestureDistance;
                h = 8;
            } else if (key == Canvas.RIGHT) {
                dx = 1;
                w = gestureDistance;
                h = 8;
            } else if (key == Canvas.UP) {
                dx -= 8;
                dy = -gestureDistance;
                w = 24;
                h = gestureDistance;
            } else if (key == Canvas.DOWN) {
                dx -= 8;
                dy = 1;
                w = 24;
                h = gestureDistance;
            } else {
                dx = 0;
                dy = 0;
                w = 1;
                h = 1;
            }
            int x = cursorX + viewX + dx;
            int y = cursorY + viewY + dy;
            Rect area = new Rect(x, y, w, h);
            if (focusWidget != null && focusWidget instanceof ScrollBar) {
                ScrollBar scrollbar;
                if ((scrollbar = (ScrollBar) focusWidget).vertical && (key == Canvas.UP || key == Canvas.DOWN)) {
                    if (scrollbar.step(key == Canvas.DOWN)) {
                        return false;
                    }
                } else if (!scrollbar.vertical && (key == Canvas.LEFT || key == Canvas.RIGHT)
                        && scrollbar.step(key == Canvas.RIGHT)) {
                    return false;
                }
            }
            if (PageLoader.currentPage != null && PageLoader.currentPage.root != null) {
                widget = PageLoader.currentPage.root.hitChild(cursorX + viewX, cursorY + viewY, area, key);
            }
            // In full view a drag can focus only scrollbars; without a hit, focus and highlight
            // are cleared.
            if (widget != null && (!dragActive || viewMode != 0 || widget instanceof ScrollBar)) {
                focusWidget = widget;
                highlightMode = 1;
            } else {
                focusWidget = null;
                highlightMode = 0;
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Handles a key press: repeat and chord tracking first, then soft keys, overlay and
     * AnimationTask. After those come scrolling or commands through applyScroll, an optional
     * queued step, the repeat timer and moveToLink. Negative codes are mapped to game actions
     * first. Low memory frees memory and shows the error alert.
     */
    protected final void keyPressed(int keyCode) {
        try {
            pressTime = 0L;
            dragActive = false;
            // While any flag bit is set (a resize in progress), keys are dropped unless bit 8 is
            // set.
            if (flags > 0 && (flags & 8) != 8) {
                return;
            }
            scrollbarMode = 0;
            int originalKey = keyCode;
            if (THJava.initialized) {
                pressTime = Util.currentTime();
                // In full view, a press within 130 ms of the last release shifts the chord two
                // bits. Pressing 8 twice quickly gives 1 then 4, and 2 twice gives 2 then 8; the
                // chord check below turns these into a jump to the document end or top.
                if (viewMode == 0 && keyChord != 0 && pressTime - lastEventTime < 130L) {
                    keyChord <<= 2;
                }
                if (actionPending) {
                    stopTimer();
                }
                // With this device flag set, arrow repeats are timed, and intervals are scaled to
                // 3/5 in split view and 4/5 for UP. When the same arrow returns within 300 ms,
                // fast presses raise the repeat level and slow ones lower it, within 1..10.
                // Another key or a slower press resets it.
                if (THJava.isNokia6xxx) {
                    if (keyCode != Canvas.UP && keyCode != Canvas.DOWN && keyCode != Canvas.LEFT
                            && keyCode != Canvas.RIGHT) {
                        repeatCount = 1;
                        repeatStep = 0;
                        smoothScroll = false;
                        lastKeyCode = keyCode;
                    } else {
                        keyInterval = Util.currentTime() - lastEventTime;
                        lastEventTime += keyInterval;
                        smoothScroll = true;
                        if (viewMode == 2) {
                            keyInterval = keyInterval * 3L / 5L;
                            repeatStep = Math.max(repeatStep, 1);
                        } else if (keyCode == Canvas.UP) {
                            keyInterval = (keyInterval << 2) / 5L;
                        }
                        if (keyInterval <= 300L && lastKeyCode == keyCode) {
                            if (keyInterval < repeatThresholdMs) {
                                repeatStep++;
                                if (repeatStep > 3) {
                                    repeatCount++;
                                }
                            } else if (repeatCount > 2) {
                                repeatCount = 2;
                                repeatStep = 2;
                            } else {
                                repeatCount--;
                                repeatStep--;
                            }
                            if (repeatCount > 10) {
                                repeatCount = 10;
                                repeatStep = 12;
                            } else if (repeatCount <= 0) {
                                repeatCount = 1;
                                repeatStep = Math.max(repeatStep, 0);
                            }
                        } else {
                            repeatCount = 1;
                            repeatStep = 0;
                            lastKeyCode = keyCode;
                        }
                    }
                }
                if (PageLoader.currentPage != null) {
                    // With the keyboard flag set, Enter (codes 10 and 13) acts as FIRE.
                    keyCode = THJava.isIntentJte && (keyCode == 10 || keyCode == 13) ? Canvas.FIRE : keyCode;
                }
                // AnimationTask takes keys first only while its lastKeyTime is set; otherwise it
                // gets them after the soft keys, overlay and splash.
                if (AnimationTask.lastKeyTime != 0L && AnimationTask.handleKey(keyCode)) {
                    return;
                }
                // When the soft keys consumed the key during a held action, the repeat timer
                // continues with that key, mapped to its game action for negative codes.
                if (THJava.softKeys.handleKey(keyCode, this)) {
                    if (actionPending) {
                        try {
                            if (keyCode < 0) {
                                startTimer(getGameAction(keyCode));
                                return;
                            }
                            startTimer(keyCode);
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                    return;
                }
                if (overlay != null && overlay.keyPressed(originalKey, false)) {
                    return;
                }
                if (splashImage != null) {
                    return;
                }
                if (AnimationTask.lastKeyTime == 0L && AnimationTask.handleKey(keyCode)) {
                    return;
                }
                // Negative codes are device keys and are mapped to game actions; this path ends
                // the handling here.
                if (keyCode < 0) {
                    int gameAction = getGameAction(keyCode);
                    if (viewMode != 1 && (gameAction == Canvas.UP || gameAction == Canvas.DOWN
                            || gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT)
                            && false == moveFocus(gameAction)) {
                        gameAction = 0;
                    }
                    applyScroll(gameAction);
                    if (queuedDistance >= 0) {
                        scrollStep = 6;
                        gestureDistance = queuedDistance;
                        applyScroll(queuedKeyAction);
                    }
                    if (true == actionPending) {
                        startTimer(gameAction);
                    }
                    gestureDistance = 18;
                    setQueuedKey(0, 0);
                    moveToLink(gameAction);
                    return;
                }
                // Star, pound and 5 wait up to 20 x 50 ms for a running scroll to finish, then
                // claim scrolling; if it never finishes, the key is dropped.
                if (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_NUM5) {
                    int i;
                    for (i = 0; i < 20; i++) {
                        if (!scrolling) {
                            scrolling = true;
                            break;
                        }
                        Util.sleep(50);
                    }
                    if (i == 20) {
                        return;
                    }
                }
                // Only the first press of a repeat searches for focus. A scrollbar that consumed
                // the key turns it into 0, so no cursor move follows.
                if (viewMode != 1 && (keyCode == Canvas.UP || keyCode == Canvas.DOWN || keyCode == Canvas.LEFT
                        || keyCode == Canvas.RIGHT) && repeatCount == 1 && false == moveFocus(keyCode)) {
                    keyCode = 0;
                }
                // Chords apply only in full view without a pending page. 8-8 scrolls to the
                // document end and 2-2 to its top, keeping the horizontal position.
                if (viewMode == 0 && !THJava.isP9xxDevice && !THJava.pendingReset) {
                    if (keyChord == 4 && keyCode == Canvas.KEY_NUM8) {
                        scrollTo(-offsetX + viewX, PageLoader.currentPage.docHeight);
                        moveFocus(0);
                        keyChord = 0;
                    } else if (keyChord == 8 && keyCode == Canvas.KEY_NUM2) {
                        scrollTo(-offsetX + viewX, 0);
                        moveFocus(0);
                        keyChord = 0;
                    } else {
                        applyScroll(keyCode);
                        if (keyCode == Canvas.KEY_NUM8) {
                            keyChord = 1;
                        } else if (keyCode == Canvas.KEY_NUM2) {
                            keyChord = 2;
                        } else {
                            keyChord = 0;
                        }
                    }
                } else {
                    applyScroll(keyCode);
                    keyChord = 0;
                }
                // A queued step from setQueuedKey is applied with its own distance; then the
                // distance and the queue go back to 18 and 0.
                if (queuedDistance >= 0) {
                    scrollStep = 6;
                    gestureDistance = queuedDistance;
                    applyScroll(queuedKeyAction);
                }
                if (true == actionPending) {
                    startTimer(keyCode);
                }
                gestureDistance = 18;
                setQueuedKey(0, 0);
                moveToLink(keyCode);
            }
        } catch (OutOfMemoryError e) {
            THJava.reclaimMemory(THJava.memoryBudget, null);
            showErrorAlert(0);
        }
    }

    /**
     * Ends any repeat, drag or long press, and commits pending overview changes through
     * finishDrag.
     */
    protected final void keyReleased(int keyCode) {
        try {
            dragActive = false;
            resetInput();
            finishDrag();
            scrollRemainder = 0;
            scrollStep = 6;
            dragSteps = 0;
            actionPending = false;
            releaseLongPress();
            // With this device flag set, releasing code -11 runs a soft-key action. That is the
            // left one when a dialog without a right label is shown and its status is not 41,
            // otherwise the right one; action 5 is sent as 113.
            if (THJava.isSonyDevice && keyCode == -11) {
                AnimationTask.lastKeyTime = 0L;
                if (THJava.isSonyDevice) {
                    int action;
                    if (overlay != null && overlay instanceof Dialog && SoftKeys.instance.rightLabel.length() <= 0
                            && Dialog.current != null && Dialog.current.status() != 41) {
                        action = SoftKeys.instance.getAction(0);
                    } else {
                        action = SoftKeys.instance.getAction(1);
                    }
                    if (action == 5) {
                        action = 113;
                    }
                    THJava.instance.onCommand(action);
                    repaint();
                }
            }
            // After the key, memory is freed when the loader is idle and free memory is below the
            // reserved budget.
            if (THJava.loader != null && !THJava.loader.active && THJava.memoryBudget > THJava.availableMemory()) {
                THJava.reclaimMemory(THJava.memoryBudget, null);
            }
            // Full-view releases start the 130 ms chord window that keyPressed checks.
            if (viewMode == 0) {
                lastEventTime = Util.currentTime();
            }
        } catch (OutOfMemoryError e) {
            THJava.reclaimMemory(THJava.memoryBudget, null);
            showErrorAlert(0);
        }
    }

    /**
     * Sends command 34 once after a long press has been held more than 800 ms, disarming it and
     * stopping repeats.
     */
    final void checkLongPress() {
        if (longPressArmed && Util.currentTime() - pressTime > 800L) {
            longPressArmed = false;
            resetInput();
            THJava.instance.onCommand(34);
        }
    }

    /**
     * On release, an armed long press sends 34 if it was held more than 800 ms, otherwise 113.
     */
    private static void releaseLongPress() {
        if (longPressArmed) {
            longPressArmed = false;
            if (Util.currentTime() - pressTime > 800L) {
                THJava.instance.onCommand(34);
                return;
            }
            THJava.instance.onCommand(113);
        }
    }

    /**
     * Runs one step of a repeated action, or 0 from stopTimer. 999 clears the task's action; the
     * soft keys and overlay get the action first. Otherwise focus is cleared and the action
     * scrolls. If an UP or DOWN step in split view moved nothing (same document top, cursor and
     * pending-page row), finishDrag commits the overview.
     */
    public final void handleCommand(int action) {
        try {
            if (action == 999) {
                timerTask.action = 0;
                return;
            }
            if (THJava.softKeys.handleKey(action, this)) {
                return;
            }
            if (overlay != null && overlay.keyPressed(action, true)) {
                return;
            }
            highlightMode = 0;
            focusWidget = null;
            // 0 only re-runs the focus search at the cursor.
            if (action == 0) {
                moveFocus(0);
                repaint();
                return;
            }
            int oldTop = -offsetY + viewY;
            int oldCursorY = cursorY;
            int rowBefore = 0;
            int rowAfter = 1;
            if (THJava.pendingReset && THJava.pendingPage != null) {
                rowBefore = THJava.pendingPage.top - THJava.pendingPage.bounds.top;
            }
            applyScroll(action);
            if (THJava.pendingReset && THJava.pendingPage != null) {
                rowAfter = THJava.pendingPage.top - THJava.pendingPage.bounds.top;
            }
            if ((action == Canvas.UP || action == Canvas.DOWN) && oldTop == -offsetY + viewY && oldCursorY == cursorY
                    && (THJava.pendingPage == null || rowBefore == rowAfter) && viewMode != 0) {
                finishDrag();
            }
        } catch (OutOfMemoryError e) {
            THJava.reclaimMemory(THJava.memoryBudget, null);
        }
    }

    /**
     * Carries out one action key. Arrows move the cursor within a margin, then the screen window
     * within the buffer; at the buffer edge they shift the buffer and render the uncovered strip,
     * and in split view the overview follows. Other keys map to commands or view changes. Each
     * arrow case claims scrolling, and returns with nothing done if it is already claimed. The
     * finally block resets the clip on every exit.
     */
    private void applyScroll(int key) {
        if (THJava.pendingReset && applying) {
            return;
        }
        try {
            applying = true;
            // Star and 5 work without a page or a finished session; other keys are dropped then,
            // releasing scrolling.
            if (key != Canvas.KEY_STAR && key != Canvas.KEY_NUM5) {
                if (!HttpSession.finished) {
                    scrolling = false;
                    return;
                }
                if (PageLoader.currentPage == null) {
                    scrolling = false;
                    return;
                }
                if (!smoothEnabled) {
                    scrolling = false;
                    return;
                }
            }
            // Local cursor copies, which each arrow case writes back at its end. The pending-page
            // checks read the fields, so they see the position before this step.
            int cursorX = this.cursorX;
            int cursorY = this.cursorY;
            // Acceleration: up to 10 extra pixels once 20 steps have repeated.
            int boost = dragSteps >> 1;
            int panelHeight;
            if (viewMode == 0) {
                // Each repeated step after a buffer shift (bit 1, full view) or an overview pan
                // (bit 2, split view) lengthens the step by 2, up to half the panel.
                if (actionPending && (scrollFlags & 1) == 1) {
                    scrollFlags = 0;
                    if (scrollStep < canvasHeight >> 1) {
                        scrollStep += 2;
                    }
                }
                panelHeight = canvasHeight;
            } else {
                if (actionPending && (scrollFlags & 2) == 2) {
                    scrollFlags = 0;
                    if (scrollStep < bottomPanelHeight >> 1) {
                        scrollStep += 2;
                    }
                }
                panelHeight = bottomPanelHeight;
            }
            // Number keys page rather than step. 2, 8, 4 and 6 act as arrows without smooth cursor
            // movement, and scrollStep becomes three quarters of the panel, e.g. 240 for a 320-row
            // panel. Drags also scroll without smoothing but keep their own step.
            if (key == Canvas.KEY_NUM2) {
                key = Canvas.UP;
                smoothScroll = false;
            } else if (key == Canvas.KEY_NUM8) {
                key = Canvas.DOWN;
                smoothScroll = false;
            } else if (key == Canvas.KEY_NUM4) {
                key = Canvas.LEFT;
                smoothScroll = false;
            } else if (key == Canvas.KEY_NUM6) {
                key = Canvas.RIGHT;
                smoothScroll = false;
            } else if (dragActive) {
                smoothScroll = false;
            } else {
                smoothScroll = true;
            }
            if (THJava.pendingReset) {
                smoothScroll = true;
            }
            if (!smoothScroll && !dragActive) {
                scrollStep = panelHeight - (panelHeight >> 2);
            }
            // A moveToLink scroll moves the view by exactly scrollStep.
            if (autoScrolling) {
                smoothScroll = false;
                autoScrolling = false;
            }
            switch (key) {
                case Canvas.UP:
                    if (!scrolling) {
                        scrolling = true;
                        // On a pending page with a row navigator, the navigator takes the step.
                        if (THJava.pendingReset && THJava.pendingPage != null
                                && THJava.pendingPage.rowNavigator != null
                                && THJava.pendingPage.rowNavigator.step(false)) {
                            actionPending = true;
                            break;
                        }
                        // Leaving the pending page's area, probed 5 pixels above the cursor, ends
                        // the pending state.
                        if (THJava.pendingReset && THJava.pendingPage != null) {
                            int pageX = -offsetX + viewX + this.cursorX;
                            int pageY = -offsetY + viewY + this.cursorY;
                            if (viewMode != 0 && bottomMargin > 0) {
                                pageY += bottomMargin;
                            }
                            if (!THJava.pendingPage.contains(pageX, pageY - 5)) {
                                THJava.pendingReset = false;
                                THJava.pendingPage = null;
                            }
                        }
                        // The cursor keeps at least a quarter panel from the top, or its current
                        // distance if that is less. It moves first; at the document top it moves
                        // to row 0; otherwise the view scrolls.
                        int min = Math.min(panelHeight >> 2, cursorY);
                        actionPending = true;
                        if (smoothScroll && cursorY >= gestureDistance + boost + min) {
                            cursorY -= gestureDistance + boost;
                        } else if (smoothScroll && (offsetY == 0 || busy) && viewY == 0 && cursorY > 0) {
                            cursorY = Math.max(cursorY - (gestureDistance + boost), 0);
                        } else if (viewY - offsetY > 0) {
                            if (gestureDistance + boost > scrollStep && !dragActive) {
                                scrollStep = gestureDistance + boost;
                            }
                            scrollbarMode = 2;
                            // Within the buffer, the view moves up by the step less the cursor's
                            // slack above the margin. Step 18, cursor 100 and margin 80 give 18 -
                            // 20, clamped to 0, and the cursor goes to 80.
                            if (viewY >= scrollStep) {
                                drawH = scrollStep;
                                if (smoothScroll) {
                                    drawH -= cursorY - min;
                                    drawH = Math.max(drawH, 0);
                                    cursorY = min;
                                }
                                SettingsStore.upgradeFlags &= ~0x10;
                                viewY -= drawH;
                                viewY = Math.min(viewY, maxViewY);
                            } else if (!busy && offsetY != 0) {
                                // At the buffer top with document above it, the buffer content
                                // moves down by shift rows, the top strip is invalidated and
                                // rendered, and offsetY rises by shift. If less than a step of
                                // document remains above, shift is -offsetY, which brings offsetY
                                // to 0.
                                busy = true;
                                if (smoothScroll) {
                                    scrollStep -= cursorY - min;
                                    scrollStep = Math.max(scrollStep, 0);
                                    cursorY = min;
                                }
                                drawH = scrollStep - viewY;
                                int limit = maxViewY - viewY + scrollStep;
                                SettingsStore.upgradeFlags &= ~0x10;
                                int shift;
                                if (viewY - offsetY < scrollStep) {
                                    viewY = 0;
                                    shift = -offsetY;
                                } else {
                                    shift = Math.min(limit, -offsetY);
                                    viewY = shift - drawH;
                                }
                                if (shift > 0) {
                                    scrollFlags |= 1;
                                    // While the loader runs, the shift and render hold this
                                    // canvas's monitor, which flushBuffer and commitDrag also
                                    // take.
                                    if (THJava.loader.active) {
                                        synchronized (this) {
                                            offsetY += shift;
                                            copyRegion(pageBuffer, PageLoader.graphics, 0, 0, pageWidth,
                                                    pageHeight - shift, 0, shift);
                                            PageLoader.currentPage.invalidate(0, 0, pageWidth, shift);
                                            PageLoader.currentPage.setViewport(-offsetX, -offsetY, pageWidth,
                                                    pageHeight);
                                            PageLoader.currentPage.render();
                                        }
                                    } else {
                                        offsetY += shift;
                                        copyRegion(pageBuffer, PageLoader.graphics, 0, 0, pageWidth,
                                                pageHeight - shift, 0, shift);
                                        PageLoader.currentPage.invalidate(0, 0, pageWidth, shift);
                                        PageLoader.currentPage.setViewport(-offsetX, -offsetY, pageWidth, pageHeight);
                                        PageLoader.currentPage.render();
                                    }
                                }
                                busy = false;
                            } else if (viewY > 0) {
                                SettingsStore.upgradeFlags &= ~0x10;
                                if (smoothScroll) {
                                    cursorY = Math.max(cursorY - (scrollStep - viewY), 0);
                                }
                                viewY = 0;
                            }
                            // In split view, when the view's document top passes above the
                            // overview's top (-panY), the overview pans up by the difference and
                            // scrollOverview redraws the uncovered strip.
                            if (viewMode != 0 && panY < offsetY - viewY) {
                                scrollFlags |= 2;
                                drawH = offsetY - viewY - panY;
                                panY += drawH;
                                scrollbarMode = 4;
                                scrollOverview((byte) 1);
                            }
                            // At the document top in split view, the title bar shows as many rows
                            // as the overview pan leaves uncovered.
                            if (bottomMargin != TitleBar.headerHeight && viewMode != 0 && -offsetY == 0 && viewY == 0
                                    && -panY < TitleBar.headerHeight) {
                                bottomMargin = TitleBar.headerHeight - -panY;
                            }
                            moveScrollbarThumb();
                        }
                        this.cursorY = cursorY;
                        break;
                    }
                    return;
                case Canvas.LEFT:
                    if (!scrolling) {
                        scrolling = true;
                        if (THJava.pendingReset && THJava.pendingPage != null
                                && THJava.pendingPage.columnNavigator != null
                                && THJava.pendingPage.columnNavigator.step(false)) {
                            actionPending = true;
                            break;
                        }
                        if (THJava.pendingReset && THJava.pendingPage != null) {
                            int pageX = -offsetX + viewX + this.cursorX;
                            int pageY = -offsetY + viewY + this.cursorY;
                            if (viewMode != 0 && bottomMargin > 0) {
                                pageY += bottomMargin;
                            }
                            if (!THJava.pendingPage.contains(pageX - 5, pageY)) {
                                THJava.pendingReset = false;
                                THJava.pendingPage = null;
                            }
                        }
                        // Same scheme as UP along x with a quarter-width margin. Horizontal steps
                        // leave the boost out when raising scrollStep.
                        int min = Math.min(canvasWidth >> 2, cursorX);
                        actionPending = true;
                        if (smoothScroll && cursorX >= gestureDistance + boost + min) {
                            cursorX -= gestureDistance + boost;
                        } else if (smoothScroll && (offsetX == 0 || busy) && viewX == 0 && cursorX > 0) {
                            cursorX = Math.max(cursorX - (gestureDistance + boost), 0);
                        } else if (viewX - offsetX > 0) {
                            if (gestureDistance > scrollStep && !dragActive) {
                                scrollStep = gestureDistance;
                            }
                            scrollbarMode = 1;
                            if (viewX >= scrollStep) {
                                drawW = scrollStep;
                                if (smoothScroll) {
                                    drawW -= cursorX - min;
                                    cursorX = min;
                                }
                                viewX -= drawW;
                            } else if (!busy && offsetX != 0) {
                                busy = true;
                                if (smoothScroll) {
                                    int excess = cursorX - min;
                                    cursorX = Math.max(cursorX - excess, 0);
                                    scrollStep -= excess;
                                }
                                drawW = scrollStep - viewX;
                                int shift = maxViewX - viewX + scrollStep;
                                // If less than a step of document remains left of the buffer, the
                                // buffer moves to offset 0. Otherwise shift is capped so offsetX
                                // does not pass 0, and the excess is taken off the cursor.
                                if (viewX - offsetX < scrollStep) {
                                    viewX = 0;
                                    shift = -offsetX;
                                } else {
                                    if (shift + offsetX > 0) {
                                        cursorX = Math.max(cursorX - (shift + offsetX), 0);
                                        shift = -offsetX;
                                    }
                                    viewX = shift - drawW;
                                }
                                if (shift > 0) {
                                    SettingsStore.upgradeFlags &= ~0x10;
                                    scrollFlags |= 1;
                                    if (THJava.loader.active) {
                                        synchronized (this) {
                                            offsetX += shift;
                                            copyRegion(pageBuffer, PageLoader.graphics, 0, 0, pageWidth - shift,
                                                    pageHeight, shift, 0);
                                            PageLoader.currentPage.invalidate(0, 0, shift, pageHeight);
                                            PageLoader.currentPage.setViewport(-offsetX, -offsetY, pageWidth,
                                                    pageHeight);
                                            PageLoader.currentPage.render();
                                        }
                                    } else {
                                        offsetX += shift;
                                        copyRegion(pageBuffer, PageLoader.graphics, 0, 0, pageWidth - shift,
                                                pageHeight, shift, 0);
                                        PageLoader.currentPage.invalidate(0, 0, shift, pageHeight);
                                        PageLoader.currentPage.setViewport(-offsetX, -offsetY, pageWidth, pageHeight);
                                        PageLoader.currentPage.render();
                                    }
                                }
                                busy = false;
                            } else if (viewX > 0) {
                                viewX = 0;
                                cursorX = min;
                            }
                            // The overview pans left when the view passes its left edge.
                            if (viewMode != 0 && panX < offsetX - viewX) {
                                scrollFlags |= 2;
                                drawW = offsetX - viewX - panX;
                                panX += drawW;
                                scrollbarMode = 3;
                                scrollOverview((byte) 3);
                            }
                            moveScrollbarThumb();
                        }
                        this.cursorX = cursorX;
                        break;
                    }
                    return;
                case Canvas.RIGHT:
                    if (!scrolling) {
                        scrolling = true;
                        if (THJava.pendingReset && THJava.pendingPage != null
                                && THJava.pendingPage.columnNavigator != null
                                && THJava.pendingPage.columnNavigator.step(true)) {
                            actionPending = true;
                            break;
                        }
                        if (THJava.pendingReset && THJava.pendingPage != null) {
                            int pageX = -offsetX + viewX + this.cursorX;
                            int pageY = -offsetY + viewY + this.cursorY;
                            if (viewMode != 0 && bottomMargin > 0) {
                                pageY += bottomMargin;
                            }
                            if (!THJava.pendingPage.contains(pageX + 10, pageY)) {
                                THJava.pendingReset = false;
                                THJava.pendingPage = null;
                            }
                        }
                        // The right margin is a quarter width, or the gap to the edge when the
                        // cursor already sits in the last quarter; the cursor is 10 wide.
                        int margin = canvasWidth >> 2;
                        if (cursorX > canvasWidth - margin) {
                            margin = canvasWidth - cursorX - 10;
                        }
                        actionPending = true;
                        // At the document's right end, or during a buffer shift, the cursor may
                        // still move up to the edge.
                        if (smoothScroll && cursorX + 10 + (gestureDistance + boost) <= canvasWidth - margin) {
                            cursorX += gestureDistance + boost;
                        } else if (smoothScroll
                                && (offsetX - viewX <= canvasWidth - PageLoader.currentPage.docWidth || busy)
                                && viewX == maxViewX && cursorX + 10 < canvasWidth) {
                            cursorX = Math.min(cursorX + (gestureDistance + boost), canvasWidth - 10);
                        } else if (viewX + canvasWidth - offsetX < PageLoader.currentPage.docWidth) {
                            if (gestureDistance > scrollStep && !dragActive) {
                                scrollStep = gestureDistance;
                            }
                            scrollbarMode = 1;
                            if (viewX + scrollStep <= maxViewX) {
                                drawW = scrollStep;
                                if (smoothScroll) {
                                    drawW -= canvasWidth - (cursorX + 10);
                                    cursorX = canvasWidth - 10 - margin;
                                }
                                viewX += drawW;
                            } else if (!busy && pageWidth - offsetX != PageLoader.currentPage.docWidth) {
                                busy = true;
                                if (smoothScroll) {
                                    int excess = canvasWidth - 10 - margin - cursorX;
                                    cursorX = Math.min(cursorX + excess, canvasWidth - 10);
                                    scrollStep -= excess;
                                }
                                int shift = viewX + scrollStep;
                                // shift is capped so the buffer's right edge stops at the document
                                // width: docWidth 600, pageWidth 240 and offsetX -300 allow 600 -
                                // 540 = 60 pixels.
                                if (pageWidth - offsetX + shift > PageLoader.currentPage.docWidth) {
                                    shift = PageLoader.currentPage.docWidth - pageWidth + offsetX;
                                    viewX = viewX - shift + scrollStep;
                                    viewX = Math.min(viewX, maxViewX);
                                } else {
                                    viewX = 0;
                                }
                                if (shift > 0) {
                                    SettingsStore.upgradeFlags &= ~0x10;
                                    scrollFlags |= 1;
                                    if (THJava.loader.active) {
                                        synchronized (this) {
                                            offsetX -= shift;
                                            copyRegion(pageBuffer, PageLoader.graphics, shift, 0, pageWidth - shift,
                                                    pageHeight, 0, 0);
                                            PageLoader.currentPage.invalidate(pageWidth - shift, 0, shift, pageHeight);
                                            PageLoader.currentPage.setViewport(-offsetX, -offsetY, pageWidth,
                                                    pageHeight);
                                            PageLoader.currentPage.render();
                                        }
                                    } else {
                                        offsetX -= shift;
                                        copyRegion(pageBuffer, PageLoader.graphics, shift, 0, pageWidth - shift,
                                                pageHeight, 0, 0);
                                        PageLoader.currentPage.invalidate(pageWidth - shift, 0, shift, pageHeight);
                                        PageLoader.currentPage.setViewport(-offsetX, -offsetY, pageWidth, pageHeight);
                                        PageLoader.currentPage.render();
                                    }
                                }
                                busy = false;
                            } else if (viewX < maxViewX) {
                                viewX = maxViewX;
                                cursorX = canvasWidth - 10 - margin;
                            }
                            // The overview pans right when the view's right edge passes the
                            // overview's right edge (scaledContentWidth - panX).
                            if (viewMode != 0 && viewX + canvasWidth - offsetX > scaledContentWidth - panX) {
                                scrollFlags |= 2;
                                drawW = viewX + canvasWidth - offsetX - scaledContentWidth + panX;
                                panX -= drawW;
                                scrollbarMode = 3;
                                scrollOverview((byte) 4);
                            }
                            moveScrollbarThumb();
                        }
                        this.cursorX = cursorX;
                        break;
                    }
                    return;
                case Canvas.DOWN:
                    if (!scrolling) {
                        scrolling = true;
                        if (THJava.pendingReset && THJava.pendingPage != null
                                && THJava.pendingPage.rowNavigator != null
                                && THJava.pendingPage.rowNavigator.step(true)) {
                            actionPending = true;
                            break;
                        }
                        if (THJava.pendingReset && THJava.pendingPage != null) {
                            int pageX = -offsetX + viewX + this.cursorX;
                            int pageY = -offsetY + viewY + this.cursorY;
                            if (viewMode != 0 && bottomMargin > 0) {
                                pageY += bottomMargin;
                            }
                            if (!THJava.pendingPage.contains(pageX, pageY + 10)) {
                                THJava.pendingReset = false;
                                THJava.pendingPage = null;
                            }
                        }
                        // Like RIGHT along y, using the 13-pixel cursor height and panelHeight
                        // (screen or detail panel).
                        int margin = panelHeight >> 2;
                        if (cursorY > panelHeight - margin) {
                            margin = panelHeight - cursorY - 13;
                        }
                        actionPending = true;
                        if (smoothScroll && cursorY + 13 + (gestureDistance + boost) <= panelHeight - margin) {
                            cursorY += gestureDistance + boost;
                        } else if (smoothScroll
                                && (offsetY - viewY <= panelHeight - PageLoader.currentPage.docHeight || busy)
                                && viewY == maxViewY && cursorY + 13 < panelHeight) {
                            cursorY = Math.min(cursorY + (gestureDistance + boost), panelHeight - 13);
                        } else if (viewY + panelHeight - offsetY < PageLoader.currentPage.docHeight) {
                            if (gestureDistance + boost > scrollStep && !dragActive) {
                                scrollStep = gestureDistance + boost;
                            }
                            scrollbarMode = 2;
                            if (viewY + scrollStep <= maxViewY) {
                                drawH = scrollStep;
                                if (smoothScroll) {
                                    drawH -= panelHeight - margin - (cursorY + 13);
                                    drawH = Math.max(drawH, 0);
                                    cursorY = panelHeight - 13 - margin;
                                }
                                SettingsStore.upgradeFlags &= ~0x10;
                                viewY += drawH;
                                viewY = Math.min(viewY, maxViewY);
                            } else if (!busy && pageHeight - offsetY != PageLoader.currentPage.docHeight) {
                                busy = true;
                                if (smoothScroll) {
                                    int previousY = cursorY;
                                    cursorY = panelHeight - 13 - margin;
                                    scrollStep -= Math.max(0, cursorY - previousY);
                                }
                                int shift = viewY + scrollStep;
                                SettingsStore.upgradeFlags &= ~0x10;
                                // Same cap at the document bottom.
                                if (pageHeight - offsetY + shift > PageLoader.currentPage.docHeight) {
                                    shift = Math.max(0, PageLoader.currentPage.docHeight - pageHeight + offsetY);
                                    viewY = viewY - shift + scrollStep;
                                    viewY = Math.min(viewY, maxViewY);
                                } else {
                                    viewY = 0;
                                }
                                scrollFlags |= 1;
                                if (THJava.loader.active) {
                                    synchronized (this) {
                                        offsetY -= shift;
                                        copyRegion(pageBuffer, PageLoader.graphics, 0, shift, pageWidth,
                                                pageHeight - shift, 0, 0);
                                        PageLoader.currentPage.invalidate(0, pageHeight - shift, pageWidth, shift);
                                        PageLoader.currentPage.setViewport(-offsetX, -offsetY, pageWidth, pageHeight);
                                        PageLoader.currentPage.render();
                                    }
                                } else {
                                    offsetY -= shift;
                                    offsetY = Math.min(0, offsetY);
                                    copyRegion(pageBuffer, PageLoader.graphics, 0, shift, pageWidth, pageHeight - shift,
                                            0, 0);
                                    PageLoader.currentPage.invalidate(0, pageHeight - shift, pageWidth, shift);
                                    PageLoader.currentPage.setViewport(-offsetX, -offsetY, pageWidth, pageHeight);
                                    PageLoader.currentPage.render();
                                }
                                busy = false;
                            } else if (viewY < maxViewY) {
                                // Near the end the view snaps to maxViewY, and the cursor takes
                                // the rest of the step while staying 13 rows above the bottom.
                                if (smoothScroll) {
                                    if (viewMode == 0 && bottomMargin > 0) {
                                        bottomMargin = 0;
                                    }
                                    cursorY = Math.min(cursorY + (scrollStep - (maxViewY - viewY)), panelHeight - 13);
                                }
                                SettingsStore.upgradeFlags &= ~0x10;
                                viewY = maxViewY;
                            }
                            if (bottomMargin > 0 && viewMode != 0) {
                                if (-offsetY + viewY + panelHeight + panY + bottomMargin > scaledSplitHeight) {
                                    bottomMargin = -offsetY + viewY + panelHeight + panY + bottomMargin
                                            - scaledSplitHeight;
                                }
                                if (bottomMargin > 0 && bottomMargin < TitleBar.headerHeight) {
                                    scrollbarMode = 4;
                                }
                            }
                            // The overview pans down when the view's bottom passes the overview's
                            // bottom (scaledSplitHeight - panY); the title margin is dropped then.
                            if (viewMode != 0 && viewY + panelHeight - offsetY > scaledSplitHeight - panY) {
                                bottomMargin = 0;
                                scrollFlags |= 2;
                                scrollbarMode = 4;
                                drawH = viewY + panelHeight - offsetY - scaledSplitHeight + panY;
                                panY -= drawH;
                                scrollOverview((byte) 2);
                            }
                            moveScrollbarThumb();
                        }
                        this.cursorY = cursorY;
                        break;
                    }
                    return;
                case Canvas.FIRE:
                    // FIRE stops repeating and activates what is under the cursor.
                    resetInput();
                    clickCursor();
                    break;
                case Canvas.KEY_STAR:
                    if (!Progress.running) {
                        THJava.instance.onCommand(24);
                    }
                    break;
                case Canvas.KEY_NUM0:
                    if (!Progress.running) {
                        THJava.instance.onCommand(8);
                    }
                    break;
                case Canvas.KEY_NUM1:
                    if (!Progress.running) {
                        HttpSession.showHome(PageLoader.homeTab, true);
                    }
                    break;
                case Canvas.KEY_NUM3:
                    THJava.instance.onCommand(28);
                    break;
                case Canvas.KEY_NUM5:
                    // 5 toggles between full and split view. For type 0 pages, layoutMode is taken
                    // before the switch: 2 from full view and 0 from split view.
                    if (PageLoader.currentPage.type == 0) {
                        PageLoader.layoutMode = (byte) (2 - THJava.instance.getCanvas().viewMode);
                    }
                    if (viewMode == 0) {
                        setViewMode(2);
                        break;
                    }
                    if (viewMode == 2) {
                        setViewMode(0);
                    }
                    break;
                case Canvas.KEY_NUM9:
                    // 9 sends command 4 only while a later frame exists and the reader is not
                    // offline.
                    if (THJava.currentPage < THJava.frameCount && !THJava.offlineMode) {
                        THJava.instance.onCommand(4);
                    }
                    break;
                default:
                    break;
            }
            if (viewMode != 0) {
                updateHighlight();
            }
            // Repeated steps count up to 20, and except during drags scrollStep is kept at least
            // gestureDistance plus half that count.
            if (actionPending && dragSteps < 20) {
                dragSteps++;
                if (scrollStep < gestureDistance + (dragSteps >> 1) && !dragActive) {
                    scrollStep = gestureDistance + (dragSteps >> 1);
                }
            }
            // After a page jump (no smooth move), focus is searched again at the cursor.
            if (!smoothScroll && !dragActive) {
                moveFocus(0);
            }
            repaint();
        } catch (Exception e) {
            if (PageLoader.currentPage != null) {
                PageLoader.currentPage.invalidate(0, 0, pageWidth, pageHeight);
            }
            PageLoader.graphics.setClip(0, 0, pageWidth, bufferHeight);
            busy = false;
        } catch (OutOfMemoryError e) {
            THJava.recoverMemory();
        } finally {
            applying = false;
            PageLoader.graphics.setClip(0, 0, pageWidth, bufferHeight);
        }
        // Reached after normal or failed steps. The early returns above have either released
        // scrolling themselves or never claimed it.
        scrolling = false;
    }

    /**
     * Places document point (x, y) at the buffer's top-left, or as near as the document end
     * allows, then re-renders. docHeight 2000, pageHeight 533 and y 1800 put offsetY at -1467 and
     * viewY at 333. On a 320-row screen the 120 rows that would pass the buffer are taken off,
     * giving 213. Axes where the document fits the screen stay unchanged, and split view is
     * re-entered to recompute the overview.
     */
    public final void scrollTo(int x, int y) {
        if (PageLoader.currentPage.docHeight - canvasHeight > 0) {
            if (y > PageLoader.currentPage.docHeight - pageHeight) {
                offsetY = -(PageLoader.currentPage.docHeight - pageHeight);
                offsetY = Math.min(0, offsetY);
                viewY = y + offsetY;
                viewY -= Math.max(0, viewY + canvasHeight - Math.min(pageHeight, PageLoader.currentPage.docHeight));
                if (viewMode != 0) {
                    viewY = Math.min(PageLoader.currentPage.docHeight, y) - offsetY;
                }
            } else {
                offsetY = -y;
                viewY = 0;
            }
        }
        if (PageLoader.currentPage.docWidth - canvasWidth > 0) {
            if (x > PageLoader.currentPage.docWidth - pageWidth) {
                offsetX = -(PageLoader.currentPage.docWidth - pageWidth);
                viewX = 0;
            } else {
                offsetX = -x;
                viewX = 0;
            }
        }
        PageLoader.currentPage.setViewport(-offsetX, -offsetY, pageWidth, pageHeight);
        PageLoader.currentPage.invalidate(0, 0, pageWidth, pageHeight);
        // Rendering is skipped here while the loader is active.
        if (!THJava.loader.active) {
            PageLoader.currentPage.render();
        }
        if (viewMode != 0) {
            setViewMode(2);
        }
    }

    // Scales a region of an image row by row, either drawing it directly or returning it as a new image when no
    // graphics context is given.
    private static Image scaleImage(Graphics graphics, int x, int y, int width, int height, Image image, int srcX,
            int srcY, int numerator, int denominator, boolean processAlpha) {
        int imageWidth = image.getWidth();
        // With no Graphics, every output row is collected into one width x height array and
        // returned as an image with alpha. Otherwise each row is drawn as soon as it is made, and
        // null is returned.
        int toImage = graphics == null ? 1 : 0;
        int offset = 0;
        int[] pixels;
        int[] row;
        try {
            if (toImage != 0) {
                pixels = new int[width * height];
            } else {
                pixels = new int[width];
            }
            row = new int[imageWidth];
        } catch (OutOfMemoryError e) {
            THJava.reclaimMemory(THJava.memoryBudget, null);
            return null;
        }
        if (width > 0 && height > 0) {
            int lastRow = image.getHeight() - 1;
            int end;
            // end is the number of output columns that map inside the source; the rest of each row
            // repeats the last source pixel. Output column k takes source column srcX + k *
            // denominator / numerator, so 3/4 reads columns 0, 1, 2, 4, 5.
            if ((end = (imageWidth - 1 - srcX) * numerator / denominator + 1) > width) {
                end = width;
            }
            int rowAcc = 0;
            if (end > width) {
                end = width;
            }
            try {
                for (int line = 0; line < height; line++) {
                    int srcRow;
                    // Source rows follow the same accumulator and stop at the last image row.
                    if ((srcRow = srcY + rowAcc / numerator) > lastRow) {
                        srcRow = lastRow;
                    }
                    image.getRGB(row, 0, imageWidth, 0, srcRow, imageWidth, 1);
                    int colAcc = 0;
                    for (int k = offset; k < end; k++) {
                        pixels[k] = row[colAcc / numerator + srcX];
                        colAcc += denominator;
                    }
                    for (int k = end; k < width + offset; k++) {
                        pixels[k] = row[imageWidth - 1];
                    }
                    // In image mode the column window moves on by one row in the shared array.
                    if (toImage != 0) {
                        offset += width;
                        end += width;
                    } else {
                        graphics.drawRGB(pixels, 0, width, x, y + line, width, 1, processAlpha);
                    }
                    rowAcc += denominator;
                }
                if (toImage == 0) {
                    return null;
                }
                return Image.createRGBImage(pixels, width, height, true);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    // Draws a region of an image scaled by numerator/denominator; when smoothing is off the pixels are averaged.
    private static void drawScaled(Image image, Graphics graphics, int srcX, int srcY, int srcWidth, int srcHeight,
            int dstX, int dstY, int dstWidth, int dstHeight, int numerator, int denominator) {
        if (dstWidth != 0 && dstHeight != 0) {
            // Nearest-neighbour path. It walks the source along its longer side, one row or column
            // per step, expands the line to scaledLength pixels in scanline, and draws it as many
            // times as destination lines map to that source line.
            if (smoothEnabled) {
                int lineY = dstY;
                int lineX = dstX;
                Graphics target = graphics;
                Image source = image;
                int step = 0;
                int scaledLength = Math.max(srcWidth, srcHeight) * numerator / denominator;
                int shift = 0;
                // When magnifying, the source line is first moved to the end of scanline. The
                // expansion writes index k while reading k * denominator / numerator + shift, so
                // it never overwrites a pixel it still needs: 100 pixels at 2/1 give scaledLength
                // 200 and shift 100.
                if (numerator > denominator) {
                    shift = scaledLength - Math.max(srcWidth, srcHeight);
                }
                try {
                    if (srcWidth > srcHeight) {
                        int acc = srcY * numerator;
                        int endY = dstHeight + dstY;
                        for (; step < srcHeight && lineY < endY; step = acc / numerator - srcY) {
                            source.getRGB(scanline, 0, srcWidth, srcX, srcY + step, srcWidth, 1);
                            if (shift > 0) {
                                for (int k = srcWidth - 1; k >= 0; k--) {
                                    scanline[k + shift] = scanline[k];
                                }
                            }
                            int k = 0;
                            int pos = 0;
                            while (k < scaledLength) {
                                scanline[k] = scanline[pos / numerator + shift];
                                k++;
                                pos += denominator;
                            }
                            // acc advances by denominator per destination line, and the same
                            // source line repeats until acc / numerator moves on: twice per line
                            // at 2/1.
                            do {
                                target.drawRGB(scanline, 0, scaledLength, dstX, lineY, scaledLength, 1, false);
                                lineY++;
                                acc += denominator;
                            } while (step == acc / numerator - srcY);
                        }
                        return;
                    }
                    int acc = srcX * numerator;
                    int endX = dstWidth + dstX;
                    for (; step < srcWidth && lineX < endX; step = acc / numerator - srcX) {
                        source.getRGB(scanline, 0, 1, srcX + step, srcY, 1, srcHeight);
                        if (shift > 0) {
                            for (int k = srcHeight - 1; k >= 0; k--) {
                                scanline[k + shift] = scanline[k];
                            }
                        }
                        int k = 0;
                        int pos = 0;
                        while (k < scaledLength) {
                            scanline[k] = scanline[pos / numerator + shift];
                            k++;
                            pos += denominator;
                        }
                        do {
                            target.drawRGB(scanline, 0, 1, lineX, dstY, 1, scaledLength, false);
                            lineX++;
                            acc += denominator;
                        } while (step == acc / numerator - srcX);
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            // Fixed-point arithmetic with 6 fractional bits.
            int stepFixed = (denominator << 6) / numerator;
            int extraRows = (numerator + denominator) / numerator;
            if (srcX + srcWidth > image.getWidth()) {
                srcWidth = image.getWidth() - srcX;
            }
            int scaledFixed;
            // The output width rounds up: 101 source pixels at 1/2 make 50.5, so 51, capped to
            // dstWidth.
            int outWidth = (scaledFixed = (srcWidth * numerator << 6) / denominator) >> 6;
            if ((scaledFixed & 0x3f) > 0) {
                outWidth++;
            }
            if (outWidth > dstWidth) {
                outWidth = dstWidth;
            }
            if (outWidth > rowBufferSize) {
                rowBuffer = new int[outWidth];
                rowBufferSize = outWidth;
            }
            try {
                int acc = srcY * numerator;
                int endY = dstHeight + dstY;
                // fy walks the source rows in 1/64 steps. Near the image bottom the extra rows are
                // dropped, and the call ends if even one row is missing.
                for (int fy = 0; fy < srcHeight << 6 && dstY < endY; fy += stepFixed) {
                    int row = fy >> 6;
                    if (srcY + row + extraRows + 1 > image.getHeight()) {
                        extraRows = 0;
                        if (srcY + row + 1 > image.getHeight()) {
                            return;
                        }
                    }
                    image.getRGB(scanline, 0, srcWidth, srcX, srcY + row, srcWidth, extraRows + 1);
                    int col = 0;
                    int fx = 0;
                    while (col < outWidth) {
                        int hasNext;
                        // The last column takes its horizontal samples at its first pixel only
                        // (nextStep 0), so no read passes the end of the row.
                        if (col == outWidth - 1) {
                            hasNext = 0;
                        } else {
                            hasNext = 1;
                        }
                        int[] out = rowBuffer;
                        int outIndex = col;
                        int nextStep = hasNext;
                        int rows = extraRows;
                        int stride = srcWidth;
                        int start = fx;
                        int first = fx >> 6;
                        int endFixed;
                        // The box from fx to fx + stepFixed covers source pixels first to last.
                        // The first counts with headWeight and the last with tailWeight, both in
                        // 64ths; fx 0 with step 128 gives first 0, last 2 and both weights 64.
                        int last = (endFixed = start + stepFixed) >> 6;
                        int headWeight = 64 - (start - (first << 6));
                        int tailWeight;
                        if ((tailWeight = endFixed - (last << 6)) == 0) {
                            tailWeight = 64;
                        }
                        if (first == 0) {
                            weightHi = headWeight;
                            weightLo = tailWeight;
                        }
                        if (tailWeight < 64) {
                            last++;
                        }
                        int span;
                        int half;
                        // Samples form a cross in the box: along the middle row (halfOffset)
                        // stepping by nextStep, and down the middle column stepping one row
                        // (stride) at a time. The end samples of the column use weightHi and
                        // weightLo, taken from a box that starts at column 0. Middle samples count
                        // 64 each, 128 per pair.
                        int halfOffset = (half = (span = Math.min(last - first, rows)) >> 1) * stride;
                        int rowOffset = stride;
                        int p1 = scanline[first + halfOffset];
                        int p2 = scanline[first + nextStep * half];
                        int red = 0 + (((0xff0000 & p1) >> 16) * headWeight >> 6)
                                + (((0xff0000 & p2) >> 16) * weightHi >> 6);
                        int green = 0 + (((0xff00 & p1) >> 8) * headWeight >> 6)
                                + (((0xff00 & p2) >> 8) * weightHi >> 6);
                        int blue = 0 + ((0xff & p1) * headWeight >> 6) + ((0xff & p2) * weightHi >> 6);
                        int weight = 0 + (headWeight + weightHi);
                        int k;
                        for (k = 1; k < span - 1; k++) {
                            int q1 = scanline[first + halfOffset + nextStep * k];
                            int q2 = scanline[first + rowOffset + nextStep * half];
                            red = red + ((0xff0000 & q1) >> 16) + ((0xff0000 & q2) >> 16);
                            green = green + ((0xff00 & q1) >> 8) + ((0xff00 & q2) >> 8);
                            blue = blue + (0xff & q1) + (0xff & q2);
                            weight += 128;
                            rowOffset += stride;
                        }
                        int q1 = scanline[first + halfOffset + nextStep * k];
                        int q2 = scanline[first + rowOffset + nextStep * half];
                        int redSum = red + (((0xff0000 & q1) >> 16) * tailWeight >> 6)
                                + (((0xff0000 & q2) >> 16) * weightLo >> 6);
                        int greenSum = green + (((0xff00 & q1) >> 8) * tailWeight >> 6)
                                + (((0xff00 & q2) >> 8) * weightLo >> 6);
                        int blueSum = blue + ((0xff & q1) * tailWeight >> 6) + ((0xff & q2) * weightLo >> 6);
                        int weightSum = weight + (tailWeight + weightLo);
                        // Each channel is its weighted sum times 64, divided by the total weight
                        // and masked to 8 bits; the result has no alpha.
                        out[outIndex] = (((redSum << 6) / weightSum & 0xff) << 16)
                                + (((greenSum << 6) / weightSum & 0xff) << 8) + ((blueSum << 6) / weightSum & 0xff);
                        col++;
                        fx += stepFixed;
                    }
                    // The averaged row repeats for the destination rows that map to the same
                    // source row, as in the other path.
                    do {
                        graphics.drawRGB(rowBuffer, 0, outWidth, dstX, dstY, outWidth, 1, false);
                        dstY++;
                        acc += denominator;
                    } while (row == acc / numerator - srcY);
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    // Shifts the overview panel for a scroll in the given direction and redraws the uncovered strip.
    private void scrollOverview(byte direction) {
        if (viewMode != 0) {
            int dx = 0;
            int dy = 0;
            // Directions 1 to 4 are up, down, left and right. This switch sets drawX, drawY and
            // drawW or drawH to the document strip uncovered by the pan that applyScroll left in
            // drawH or drawW; parts with negative coordinates are cut off.
            switch (direction) {
                case 1:
                    drawX = panX - offsetX;
                    drawY = viewY - offsetY + panY;
                    drawW = pageWidth;
                    break;
                case 2:
                    drawW = pageWidth;
                    drawX = panX - offsetX;
                    drawY = viewY + bottomPanelHeight - drawH - offsetY + panY;
                    break;
                case 3:
                    drawX = viewX - offsetX + panX;
                    drawY = panY - offsetY;
                    drawH = pageHeight;
                    break;
                case 4:
                    drawH = pageHeight;
                    drawX = viewX + canvasWidth - drawW - offsetX + panX;
                    drawY = panY - offsetY;
                    break;
                default:
                    break;
            }
            if (drawX < 0) {
                drawW += drawX;
                drawX = 0;
            }
            if (drawY < 0) {
                drawH += drawY;
                drawY = 0;
            }
            int fromX = 0;
            int fromY = 0;
            int toX = 0;
            int toY = 0;
            int keepW = 0;
            int keepH = 0;
            switch (direction) {
                case 1: {
                    toX = 0;
                    fromY = 0;
                    fromX = 0;
                    int fixed;
                    // Document rows become overview rows in 1/64 units, with the fraction carried
                    // in scrollRemainder. drawH 5 at 1/2 gives 160: 2 rows with 32 carried; on the
                    // third such step the carry passes 64 and one extra row is added. At least one
                    // row always moves.
                    int rows = (fixed = (drawH * zoomDen << 6) / zoomNum) >> 6;
                    if ((scrollRemainder += fixed & 0x3f) > 64) {
                        rows++;
                        scrollRemainder -= 64;
                    }
                    if (rows == 0) {
                        rows = 1;
                    }
                    // Up keeps the top splitHeight - rows rows and moves them down by rows; down
                    // moves the bottom part up. Left and right do the same with columns.
                    keepH = splitHeight - rows;
                    toY = splitHeight - keepH;
                    keepW = contentWidth;
                    dx = drawX * zoomDen / zoomNum;
                    break;
                }
                case 2: {
                    int fixed;
                    int rows = (fixed = (drawH * zoomDen << 6) / zoomNum) >> 6;
                    if ((scrollRemainder += fixed & 0x3f) > 64) {
                        rows++;
                        scrollRemainder -= 64;
                    }
                    if (rows == 0) {
                        rows = 1;
                    }
                    keepH = splitHeight - rows;
                    toY = 0;
                    toX = 0;
                    fromX = 0;
                    dy = keepH;
                    fromY = splitHeight - keepH;
                    keepW = contentWidth;
                    dx = drawX * zoomDen / zoomNum;
                    break;
                }
                case 3: {
                    int cols;
                    if ((cols = drawW * zoomDen / zoomNum) == 0) {
                        cols = 1;
                    }
                    keepW = contentWidth - cols;
                    toY = 0;
                    fromY = 0;
                    fromX = 0;
                    toX = contentWidth - keepW;
                    keepH = splitHeight;
                    dy = drawY * zoomDen / zoomNum;
                    break;
                }
                case 4: {
                    int cols;
                    if ((cols = drawW * zoomDen / zoomNum) == 0) {
                        cols = 1;
                    }
                    keepW = contentWidth - cols;
                    toY = 0;
                    toX = 0;
                    fromY = 0;
                    dx = keepW;
                    fromX = contentWidth - keepW;
                    keepH = splitHeight;
                    dy = drawY * zoomDen / zoomNum;
                    break;
                }
                default:
                    break;
            }
            // The kept part moves inside the overview strip (rows from pageHeight on), and the
            // vacated strip is filled with the background colour; the uncovered document strip is
            // then drawn scaled into it.
            if (fromX != toX || fromY != toY) {
                copyRegion(pageBuffer, PageLoader.graphics, fromX, fromY + pageHeight, keepW, keepH, toX,
                        toY + pageHeight);
                PageLoader.graphics.setColor(PageLoader.backColor);
                switch (direction) {
                    case 1:
                        fillClipped(0, pageHeight, keepW, splitHeight - keepH, PageLoader.graphics);
                        break;
                    case 2:
                        fillClipped(0, keepH + pageHeight, keepW, splitHeight - keepH, PageLoader.graphics);
                        break;
                    case 3:
                        fillClipped(0, pageHeight, contentWidth - keepW, keepH, PageLoader.graphics);
                        break;
                    case 4:
                        fillClipped(keepW, pageHeight, contentWidth - keepW, keepH, PageLoader.graphics);
                        break;
                    default:
                        break;
                }
            }
            // Numerator and denominator are passed as zoomDen and zoomNum, so drawScaled shrinks
            // by the overview scale.
            drawScaled(pageBuffer, PageLoader.graphics, drawX + offsetX - panX, drawY + offsetY - panY, drawW, drawH,
                    dx, dy + pageHeight, contentWidth, splitHeight, zoomDen, zoomNum);
        }
    }

    /**
     * Clicks at the cursor's buffer position; a dialog is shown if bit 1 of drawFlags is still set
     * when clickAt returns. Bit 2 blocks the whole call.
     */
    public final void showFrame() {
        if ((drawFlags & 2) == 2) {
            return;
        }
        drawFlags |= 1;
        if (PageLoader.currentPage != null) {
            PageLoader.currentPage.clickAt(cursorX + viewX, cursorY + viewY);
        }
        if ((drawFlags & 1) == 1) {
            Dialog.show(Strings.get(52), Strings.get(66), 1, 0, 0);
        }
        drawFlags &= ~1;
    }

    public final void resetViewMode() {
        if (viewMode != 0) {
            setViewMode(0);
        }
    }

    /**
     * Focuses widget and puts the cursor on screen at offset (x, y) inside it, using its owner's
     * scroll and the view position.
     */
    public final void focusAt(Widget widget, int x, int y) {
        focusWidget = widget;
        highlightMode = 1;
        if (focusWidget != null) {
            cursorX = focusWidget.left - focusWidget.owner.getScrollX() - THJava.instance.getCanvas().viewX + x;
            cursorY = focusWidget.top - focusWidget.owner.getScrollY() - THJava.instance.getCanvas().viewY + y;
        }
    }

    /**
     * Picks the overview scale from how many tenths wider than the screen the document is. More
     * than 8 times gives 8/1; from 1.5 times the scale is document width over screen width, so the
     * whole width fits; otherwise 15/10. A 600-wide document on a 240 screen gives ratio 25, zoom
     * 600/240, overview width 600, scaledWidth 240 and a frame 96 wide.
     */
    public final void updateZoom() {
        if (PageLoader.currentPage != null) {
            if (PageLoader.currentPage.docWidth > canvasWidth) {
                int ratio;
                if ((ratio = PageLoader.currentPage.docWidth * 10 / canvasWidth) > 80) {
                    zoomDen = 1;
                    zoomNum = 8;
                } else if (ratio >= 15) {
                    zoomDen = canvasWidth;
                    zoomNum = PageLoader.currentPage.docWidth;
                } else {
                    zoomDen = 10;
                    zoomNum = 15;
                }
            } else {
                zoomDen = 10;
                zoomNum = 15;
            }
            scaledContentWidth = contentWidth * zoomNum / zoomDen;
            scaledSplitHeight = splitHeight * zoomNum / zoomDen;
            scaledWidth = PageLoader.currentPage.docWidth * zoomDen / zoomNum;
            if (scanlineSize < scaledContentWidth || scanlineSize < scaledSplitHeight) {
                scanlineSize = scaledContentWidth > scaledSplitHeight ? scaledContentWidth : scaledSplitHeight;
                scanline = new int[10 * scanlineSize];
            }
            highlightW = canvasWidth * zoomDen / zoomNum;
            highlightH = (bottomPanelHeight * zoomDen + (zoomNum >> 1)) / zoomNum;
        }
        if (viewMode != 0) {
            updateHighlight();
        }
    }

    /**
     * Switches between full (0) and split (2) view, keeping the cursor on the same document row.
     * pageY records that row; the layout is then recomputed, view and pan are fitted to the new
     * panel, and the cursor is placed back from pageY. Offline mode keeps the current view.
     */
    public final void setViewMode(int mode) {
        if (THJava.offlineMode) {
            return;
        }
        scrollbarMode = 0;
        int ox = 0;
        int oy = 0;
        int enteredSplit = 0;
        int pageY = 0;
        int px = viewX;
        int py = this.viewY;
        switch (this.viewMode) {
            case 0:
                ox = cursorX;
                oy = cursorY;
                // The title bar height is taken off the recorded row here and added back on the
                // way out of split view.
                pageY = this.viewY - offsetY + cursorY - TitleBar.headerHeight;
                if (mode != 0) {
                    enteredSplit = 1;
                    if (PageLoader.currentPage != null) {
                        // The scrollbars are resized to the overview, their thumbs scaled by how
                        // much of the document the overview shows.
                        if (verticalScrollbar != null) {
                            verticalScrollbar.setHeight(splitY);
                            verticalScrollbar.setThumbLength(scaledSplitHeight * splitY
                                    / (PageLoader.currentPage.docHeight - TitleBar.headerHeight));
                        }
                        if (horizontalScrollbar != null) {
                            horizontalScrollbar.top = splitY - 6;
                            horizontalScrollbar.setHeight(6);
                            horizontalScrollbar.thumb.top = splitY - 6;
                            horizontalScrollbar.thumb.setHeight(6);
                            horizontalScrollbar.setThumbLength(
                                    scaledContentWidth * canvasWidth / PageLoader.currentPage.docWidth);
                        }
                    }
                    // Visible title rows lower the view position.
                    if (TitleBar.headerHeight - (-offsetY + this.viewY) > 0) {
                        py += TitleBar.headerHeight - (-offsetY + this.viewY);
                    }
                    // If the panel centred on the cursor would reach past the smaller page area,
                    // the buffer content moves up, with offsetY following. It moves by splitHeight
                    // rows when the panel would pass the whole buffer, otherwise by the overflow.
                    if (oy + py + (bottomPanelHeight >> 1) + 1 > pageHeight - splitHeight) {
                        pageY += TitleBar.headerHeight;
                        if (oy + py + (bottomPanelHeight >> 1) + 1 > pageHeight) {
                            int shifted = py + TitleBar.headerHeight;
                            copyRegion(pageBuffer, PageLoader.graphics, 0, splitHeight, pageWidth,
                                    pageHeight - splitHeight, 0, 0);
                            py = shifted - splitHeight;
                            offsetY -= splitHeight;
                        } else {
                            int delta = oy + py + (bottomPanelHeight >> 1) + 1 - (pageHeight - splitHeight);
                            copyRegion(pageBuffer, PageLoader.graphics, 0, delta, pageWidth, pageHeight - splitHeight,
                                    0, 0);
                            py -= delta;
                            offsetY -= delta;
                        }
                    }
                    if (py < 0) {
                        oy += py;
                        py = 0;
                    }
                    // The page area is marked invalid and the overview strip cleared before the
                    // new layout renders.
                    if (PageLoader.currentPage != null) {
                        PageLoader.currentPage.invalidate(0, 0, contentWidth, splitHeight);
                        PageLoader.currentPage.setViewport(-offsetX, -offsetY, contentWidth, splitHeight);
                    }
                    PageLoader.graphics.setColor(PageLoader.backColor);
                    fillClipped(0, bufferHeight - splitHeight, contentWidth, splitHeight, PageLoader.graphics);
                }
                break;
            case 2:
                if (mode == 0) {
                    pageY = this.viewY - offsetY + cursorY + TitleBar.headerHeight;
                    ox = cursorX;
                    oy = cursorY;
                    break;
                }
                // Staying in split view recentres: the cursor goes to the panel's centre.
                pageY = this.viewY - offsetY + cursorY;
                ox = canvasWidth >> 1;
                oy = bottomPanelHeight >> 1;
                break;
            default:
                break;
        }
        this.viewMode = mode;
        if (PageLoader.currentPage != null) {
            PageLoader.currentPage.resetFocus();
        }
        updateLayout();
        // Back in full view, the buffer is pinned to the document top if the document fits, or to
        // its bottom if it had moved beyond it. The view stays within maxViewY, with the cursor at
        // least 13 rows above the screen bottom.
        if (PageLoader.currentPage != null && mode == 0) {
            if (PageLoader.currentPage.docHeight <= bufferHeight) {
                oy += py - offsetY;
                offsetY = 0;
                py = 0;
            } else if (-offsetY > PageLoader.currentPage.docHeight - bufferHeight) {
                py += -PageLoader.currentPage.docHeight + bufferHeight - offsetY;
                offsetY = bufferHeight - PageLoader.currentPage.docHeight;
            }
            if (py > maxViewY) {
                oy += py - maxViewY;
                py = maxViewY;
            }
            if (oy + 13 > canvasHeight) {
                py = oy + 13 - canvasHeight;
                oy -= py;
            }
        }
        viewX = px;
        this.viewY = py;
        if (this.viewY < 0) {
            this.viewY = 0;
        }
        switch (this.viewMode) {
            case 0:
                cursorX = ox;
                cursorY = Math.max(pageY + offsetY - this.viewY, 0);
                if (-viewX + maxViewX < 0) {
                    cursorX -= maxViewX - viewX;
                    viewX = maxViewX;
                }
                if (-this.viewY + maxViewY < 0) {
                    cursorY -= maxViewY - this.viewY;
                    this.viewY = maxViewY;
                }
                if (PageLoader.currentPage != null) {
                    if (verticalScrollbar != null) {
                        verticalScrollbar.setHeight(canvasHeight);
                        verticalScrollbar.setThumbLength(canvasHeight * canvasHeight / PageLoader.currentPage.docHeight);
                    }
                    if (horizontalScrollbar != null) {
                        horizontalScrollbar.top = canvasHeight - 6;
                        horizontalScrollbar.setHeight(6);
                        horizontalScrollbar.thumb.top = canvasHeight - 6;
                        horizontalScrollbar.thumb.setHeight(6);
                        horizontalScrollbar.setThumbLength(canvasWidth * canvasWidth / PageLoader.currentPage.docWidth);
                    }
                }
                break;
            // In split view the view moves so the cursor lands near the panel centre. The pan is
            // then clamped so the panel lies inside the overview and the overview does not run
            // past the document end.
            case 2:
                if (ox + viewX > pageWidth - (canvasWidth >> 1)) {
                    viewX = maxViewX;
                } else if (ox > canvasWidth >> 1) {
                    viewX += ox - (canvasWidth >> 1);
                }
                if (-panX > viewX - offsetX) {
                    panX = offsetX - viewX;
                } else if (canvasWidth + viewX - offsetX > scaledContentWidth - panX) {
                    panX = offsetX - canvasWidth - viewX + scaledContentWidth;
                }
                if (oy + this.viewY > pageHeight - (bottomPanelHeight >> 1)) {
                    this.viewY = maxViewY;
                } else if (oy > bottomPanelHeight >> 1) {
                    this.viewY += oy - (bottomPanelHeight >> 1);
                }
                if (-panY > this.viewY - offsetY) {
                    panY = offsetY - this.viewY;
                } else if (bottomPanelHeight + this.viewY - offsetY > scaledSplitHeight - panY) {
                    panY = offsetY - bottomPanelHeight - this.viewY + scaledSplitHeight;
                }
                if (-panY + scaledSplitHeight > PageLoader.currentPage.docHeight) {
                    panY = Math.min(-PageLoader.currentPage.docHeight + scaledSplitHeight, 0);
                }
                // During a buffer shift the pan counts as already rendered.
                if (busy) {
                    lastPanX = panX;
                    lastPanY = panY;
                }
                cursorY = Math.max(pageY + offsetY - this.viewY, 0);
                if (cursorY > bottomPanelHeight - 13) {
                    cursorY = bottomPanelHeight - 13;
                }
                // The title margin is the header rows left above the overview's first document
                // row.
                if (-offsetY + this.viewY - panY < TitleBar.headerHeight) {
                    bottomMargin = TitleBar.headerHeight - (-offsetY + this.viewY - panY);
                } else {
                    bottomMargin = 0;
                }
                updateHighlight();
                focusWidget = null;
                highlightMode = 0;
                break;
            default:
                break;
        }
        // Not busy in full view: render now. Busy: a full redraw is flagged. Entering split view:
        // commitDrag(false) renders the whole overview.
        if (PageLoader.currentPage != null) {
            PageLoader.currentPage.setViewport(-offsetX, -offsetY, pageWidth, pageHeight);
            PageLoader.currentPage.invalidate(0, 0, pageWidth, pageHeight);
            if (!busy && this.viewMode == 0) {
                busy = true;
                PageLoader.currentPage.render();
                busy = false;
            } else if (busy) {
                needsFullRedraw = true;
            } else if (!busy && enteredSplit != 0) {
                needsRedraw = true;
                commitDrag(false);
            }
            if (this.viewMode != 0) {
                moveFocus(0);
            }
        }
    }

    public final int getGestureDistance() {
        return gestureDistance;
    }

    public final void setGestureDistance(int val) {
        gestureDistance = val;
    }

    /**
     * Queues an extra step of distance pixels in direction key. keyPressed applies it after the
     * key's own step and then resets the queue to (0, 0).
     */
    public final void setQueuedKey(int distance, int key) {
        queuedDistance = distance;
        queuedKeyAction = key;
    }

    public final void resetGestureDistance() {
        gestureDistance = 18;
    }

    // Positions the overview cursor and viewport frame in the split view.
    private void updateHighlight() {
        if (!smoothEnabled) {
            return;
        }
        if (viewMode != 2) {
            return;
        }
        int wy;
        // The overview cursor is the cursor's document position plus the pan, scaled and placed
        // below the title margin, kept inside the strip. Cursor row 40, viewY 0, offsetY -100 and
        // panY -60 at 1/2 give (40 + 100 - 60) / 2 = 40.
        if ((wy = (cursorY + viewY - offsetY + panY) * zoomDen / zoomNum + bottomMargin) < 0) {
            wy = 0;
        } else if (wy + 13 > splitHeight) {
            wy = splitHeight - 13;
        }
        if (splitY > splitHeight) {
            wy = splitHeight - 13;
        }
        thumbY = wy;
        thumbY = Math.max(thumbY, bottomMargin);
        int wx;
        if ((wx = (cursorX + viewX - offsetX + panX) * zoomDen / zoomNum) < 0) {
            wx = 0;
        } else if (wx + 10 > contentWidth) {
            wx = contentWidth - 10;
        } else if (scaledWidth < contentWidth && wx + 10 > scaledWidth) {
            wx = scaledWidth - 10;
        }
        if (canvasWidth > contentWidth) {
            wx = contentWidth - 10;
        }
        thumbX = wx;
        int hw = highlightW;
        int hh = highlightH + 1;
        int hy;
        // The frame uses the same mapping for the view's top-left corner, clamped with the frame's
        // own size.
        if ((hy = (viewY - offsetY + panY) * zoomDen / zoomNum + bottomMargin) < 0) {
            hy = 0;
        } else if (hy + hh > splitHeight) {
            hy = splitHeight - hh;
        }
        if (splitY > splitHeight) {
            hy = splitHeight - hh;
        }
        highlightY = hy;
        highlightY = Math.max(highlightY, bottomMargin);
        int hx;
        if ((hx = (viewX - offsetX + panX) * zoomDen / zoomNum) < 0) {
            hx = 0;
        } else if (hx + hw > contentWidth) {
            hx = contentWidth - hw;
        } else if (scaledWidth < contentWidth && hx + hw > scaledWidth) {
            hx = scaledWidth - hw;
        }
        if (canvasWidth > contentWidth) {
            hx = contentWidth - hw;
        }
        highlightX = hx;
    }

    /**
     * Returns to the document's top-left with no pan. It clears the page area (when the document
     * is smaller than it) and the overview strip to the background colour; nothing is rendered
     * here.
     */
    public final void resetLayout() {
        if (PageLoader.currentPage == null) {
            return;
        }
        offsetX = 0;
        offsetY = 0;
        viewX = 0;
        viewY = 0;
        scrollbarMode = 0;
        highlightX = 0;
        highlightY = bottomMargin;
        thumbX = 0;
        thumbY = bottomMargin;
        panY = 0;
        panX = 0;
        lastPanY = 0;
        lastPanX = 0;
        PageLoader.currentPage.setViewport(0, 0, pageWidth, pageHeight);
        PageLoader.currentPage.invalidate(0, 0, pageWidth, pageHeight);
        if (PageLoader.currentPage.docWidth < pageWidth || PageLoader.currentPage.docHeight < pageHeight) {
            PageLoader.graphics.setColor(PageLoader.backColor);
            fillClipped(0, 0, pageWidth, pageHeight, PageLoader.graphics);
        }
        PageLoader.graphics.setColor(PageLoader.backColor);
        fillClipped(0, pageHeight, scaledContentWidth, scaledSplitHeight, PageLoader.graphics);
        if (viewMode != 0) {
            updateHighlight();
        }
    }

    /**
     * Renders pending invalid regions, or the whole page area when needsFullRedraw is set. It
     * takes the same monitor as the buffer shifts in applyScroll and as commitDrag; failures are
     * ignored.
     */
    public final synchronized void flushBuffer() {
        try {
            if (PageLoader.currentPage == null) {
                return;
            }
            if (needsFullRedraw) {
                PageLoader.currentPage.setViewport(-offsetX, -offsetY, pageWidth, pageHeight);
                PageLoader.currentPage.invalidate(0, 0, pageWidth, pageHeight);
            }
            PageLoader.currentPage.render();
        } catch (Exception e) {
        }
    }

    // Centres the main view on the page point under a tap in the overview panel.
    private void panToPoint(int x, int y) {
        busy = true;
        scrolling = true;
        // The overview shows at most scaledContentWidth of document width.
        int mapWidth = PageLoader.currentPage.docWidth > scaledContentWidth ? scaledContentWidth
                : PageLoader.currentPage.docWidth;
        int pageX;
        // The tap's x becomes a document x within the overview, clamped to leave room for the
        // cursor. The buffer is placed so that point is at the screen centre, or left-aligned near
        // the start, or right-aligned near the end. At zoom 2/1 on a 240 screen, tap 100 gives
        // 200, offsetX panX - 80 and the cursor at 120.
        if ((pageX = Math.min(Math.max(x * zoomNum / zoomDen, 0), mapWidth - 10)) + 10 < canvasWidth >> 1) {
            offsetX = panX;
        } else if (pageX + 10 + (canvasWidth >> 1) < mapWidth) {
            offsetX = (canvasWidth >> 1) + panX - pageX;
        } else {
            offsetX = panX - mapWidth + canvasWidth;
        }
        offsetX = Math.min(offsetX, 0);
        cursorX = pageX + offsetX - panX;
        viewX = 0;
        int pageY;
        // Vertically, the title margin is taken off the tap first and added to offsetY afterward;
        // past the document end, the remainder goes into viewY.
        if ((pageY = Math.min(Math.max((y - bottomMargin) * zoomNum / zoomDen, 0), scaledSplitHeight - 13))
                + 13 < bottomPanelHeight >> 1) {
            offsetY = panY;
        } else if (pageY + 13 + (bottomPanelHeight >> 1) < scaledSplitHeight) {
            offsetY = (bottomPanelHeight >> 1) + panY - pageY;
        } else {
            offsetY = panY - scaledSplitHeight + bottomPanelHeight;
        }
        offsetY = Math.min(offsetY, 0);
        offsetY += bottomMargin;
        if (offsetY < pageHeight - PageLoader.currentPage.docHeight) {
            viewY = pageHeight - PageLoader.currentPage.docHeight - offsetY;
            offsetY = pageHeight - PageLoader.currentPage.docHeight;
        } else {
            viewY = 0;
        }
        offsetY = Math.min(offsetY, 0);
        cursorY = pageY - viewY + offsetY - panY - bottomMargin;
        // updateHighlight runs before cursorY is clamped at 0.
        updateHighlight();
        cursorY = Math.max(cursorY, 0);
        PageLoader.currentPage.setViewport(-offsetX, -offsetY, pageWidth, pageHeight);
        PageLoader.currentPage.invalidate(0, 0, pageWidth, pageHeight);
        PageLoader.currentPage.render();
        busy = false;
        scrolling = false;
    }

    /**
     * True when value lies within tolerance of reference on either side.
     */
    private static boolean within(int value, int reference, int tolerance) {
        if (value - reference <= tolerance && reference - value <= tolerance) {
            return true;
        }
        return false;
    }

    /**
     * Handles pointer movement, ignored while scrolling or busy. Moves of more than 5 pixels from
     * the press count as drags and go to the overlay and soft keys first. A scrollbar drag moves
     * its thumb. Otherwise the full view scrolls along the dominant axis, and the split view pans
     * the overview or scrolls the detail panel with the repeat timer.
     */
    protected final void pointerDragged(int pointerX, int pointerY) {
        if (!scrolling && !busy) {
            Util.currentTime();
            int isDrag;
            if ((isDrag = within(pointerY, pressY, 5) && within(pointerX, pressX, 5) ? 0 : 1) != 0) {
                if (overlay != null && overlay.pointerPressed(pointerX, pointerY)) {
                    return;
                }
                if (SoftKeys.dispatchDrag(pointerX, pointerY)) {
                    return;
                }
            }
            // After the pointer reached a screen edge (dragPending), moving 40 pixels away
            // vertically restarts the gesture as a new press.
            if (dragPending && !within(pointerY, pressY, 40) && dragActive) {
                pointerPressed(pointerX, pointerY);
                return;
            }
            if (!dragActive && isDrag != 0) {
                if (SoftKeys.menu != null) {
                    return;
                }
                // The first drag move in full view moves the cursor to the pointer and runs FIRE
                // there through handlePointer.
                if (viewMode == 0) {
                    dragActive = true;
                    handlePointer(pointerX, pointerY, 2);
                }
                dragActive = true;
                dragStep = 0;
            }
            if (dragTarget != null) {
                handlePointer(pointerX, pointerY, 1);
                int targetX = cursorX + viewX;
                pointerY = cursorY + viewY;
                dragTarget.dragTo(targetX, pointerY);
            } else if (dragActive && isDrag != 0 && !inputLocked && overlay == null) {
                stopTimer();
                int dx = pressX - pointerX;
                int dy = pressY - pointerY;
                // Only the dominant axis scrolls, and the press point follows the pointer on that
                // axis, so the next event scrolls by the new movement only. Moving the finger up
                // (dy > 0) scrolls DOWN by dy, so the content follows the finger.
                if (Math.abs(dx) < Math.abs(dy)) {
                    dx = 0;
                    pressY = pointerY;
                } else {
                    dy = 0;
                    pressX = pointerX;
                }
                scrollStep = 6;
                dragSteps = 0;
                actionPending = false;
                smoothScroll = false;
                if (viewMode == 0) {
                    if (dy > 0) {
                        scrollStep = dy;
                        applyScroll(Canvas.DOWN);
                    } else if (dy < 0) {
                        scrollStep = -dy;
                        applyScroll(Canvas.UP);
                    }
                    scrollStep = 6;
                    dragSteps = 0;
                    actionPending = false;
                    smoothScroll = false;
                    if (dx > 0) {
                        scrollStep = dx;
                        applyScroll(Canvas.RIGHT);
                    } else if (dx < 0) {
                        scrollStep = -dx;
                        applyScroll(Canvas.LEFT);
                    }
                } else if (pressedInArea) {
                    highlightMode = 0;
                    if (pointerY > splitY) {
                        if (dragStep == 1) {
                            dragStep = 0;
                            commitDrag(true);
                        }
                        scrollStep = pointerY - splitY;
                        startTimer(Canvas.DOWN);
                        applyScroll(Canvas.DOWN);
                        dragStep = 6;
                    } else {
                        if (dragStep == 6 || dragStep != 0 && (dx != 0 || highlightY >= 50)) {
                            dragStep = 0;
                            commitDrag(true);
                        }
                        panToPoint(pointerX, pointerY);
                        if (highlightY < 50) {
                            scrollStep = 50 - highlightY;
                            startTimer(Canvas.UP);
                            applyScroll(Canvas.UP);
                            dragStep = 1;
                        }
                    }
                }
            }
            // Within 11 pixels of the top or bottom, a repeating drag ends and waits in
            // dragPending.
            if ((pointerY < 11 || pointerY > canvasHeight - 11) && dragStep != 0) {
                finishDrag();
                dragPending = true;
            }
            repaint();
        }
    }

    /**
     * Records the press for drag and long-press timing and gives the soft keys first chance; in
     * split view a tap in the overview pans at once.
     */
    protected final void pointerPressed(int pointerX, int pointerY) {
        if (!scrolling && !busy) {
            stopTimer();
            pressedInArea = false;
            pressTime = Util.currentTime();
            scrollbarMode = 0;
            pressX = pointerX;
            pressY = pointerY;
            dragPending = false;
            if (pointerY >= SoftKeys.barTop && pointerX >= SoftKeys.labelLimit) {
                SoftKeys.instance.rightLabel.equals(Strings.get(40));
            }
            if (THJava.softKeys.handlePointer(pointerX, pointerY, true)) {
                return;
            }
            if (viewMode != 0 && pointerY < splitY && SoftKeys.menu == null && overlay == null) {
                pressedInArea = true;
                panToPoint(pointerX, pointerY);
                highlightMode = 0;
                repaint();
            }
        }
    }

    /**
     * Ends a pointer gesture. A tap (no drag), a scrollbar drag or a shown menu is handled as a
     * click with handlePointer action 2. pressTime is restored around that call so
     * releaseLongPress still measures from the original press. After a real drag, focus is
     * searched again.
     */
    protected final void pointerReleased(int pointerX, int pointerY) {
        pressedInArea = false;
        Util.currentTime();
        stopTimer();
        if (SoftKeys.menu == null) {
            SoftKeys.isRightHit(pointerX, pointerY);
        }
        if (!dragActive || dragTarget != null || SoftKeys.menu != null) {
            dragActive = false;
            long savedPressTime = pressTime;
            handlePointer(pointerX, pointerY, 2);
            pressTime = savedPressTime;
            if (dragTarget != null && dragTarget.owner != null) {
                dragTarget.owner.releaseDrag();
            }
        }
        scrollRemainder = 0;
        scrollStep = 6;
        dragSteps = 0;
        actionPending = false;
        if (dragActive) {
            dragActive = false;
            moveFocus(0);
        }
        smoothScroll = true;
        dragTarget = null;
        finishDrag();
        releaseLongPress();
        THJava.repaintNow();
    }

    /**
     * Commits view changes that drags and repeats left pending. If the overview pan changed since
     * its last render, commitDrag(true) redraws the changed band; otherwise, with needsFullRedraw
     * set, the page area re-renders. Each case waits up to 20 x 50 ms for scrolling and busy to
     * clear, and gives up silently after that.
     */
    private void finishDrag() {
        if (HttpSession.finished && viewMode != 0 && (panX != lastPanX || panY != lastPanY)) {
            for (int count = 0; count < 20; count++) {
                if (!scrolling && !busy) {
                    try {
                        scrolling = true;
                        commitDrag(true);
                    } catch (Exception e) {
                        if (PageLoader.currentPage != null) {
                            PageLoader.currentPage.invalidate(0, 0, pageWidth, pageHeight);
                            PageLoader.graphics.setClip(0, 0, pageWidth, bufferHeight);
                        }
                    }
                    scrolling = false;
                    repaint();
                    return;
                }
                Util.sleep(50);
            }
            return;
        }
        if (needsFullRedraw) {
            for (int count = 0; needsFullRedraw && count < 20; count++) {
                if (!scrolling && !busy) {
                    if (PageLoader.currentPage != null) {
                        try {
                            busy = true;
                            PageLoader.currentPage.setViewport(-offsetX, -offsetY, pageWidth, pageHeight);
                            PageLoader.currentPage.invalidate(0, 0, pageWidth, pageHeight);
                            PageLoader.currentPage.render();
                        } catch (Exception e) {
                            PageLoader.currentPage.invalidate(0, 0, pageWidth, pageHeight);
                            PageLoader.graphics.setClip(0, 0, pageWidth, bufferHeight);
                        }
                    }
                    busy = false;
                    repaint();
                    return;
                }
                Util.sleep(50);
            }
        }
    }

    /**
     * While bit 1 is set, the resize runs on a RepaintThread; otherwise bit 4 marks resizeBuffer's
     * run as coming from here.
     */
    protected final void sizeChanged(int w, int h) {
        try {
            if ((flags & 1) == 1) {
                new RepaintThread(this, (byte) 0).start();
                return;
            }
            flags |= 4;
            resizeBuffer(w, h);
            flags &= ~4;
        } catch (OutOfMemoryError e) {
            THJava.reclaimMemory(THJava.memoryBudget, null);
            showErrorAlert(0);
        }
    }

    /**
     * Rebuilds geometry and layout after a size change under lock with bit 2 set, waiting first
     * while bit 1 is set. A call not from sizeChanged, or a width change, does a full relayout. A
     * height-only change from sizeChanged runs only while this canvas is shown and the height
     * differs. The labelled break skips ahead to clearing bit 2 and notifying waiters.
     */
    public final void resizeBuffer(int w, int h) {
        try {
            synchronized (lock) {
                if (((flags |= 2) & 1) == 1) {
                    lock.wait();
                }
                resize: {
                    try {
                        if (THJava.softKeys != null) {
                            int flag = 0;
                            if ((flags & 4) != 4) {
                                flag = 1;
                            } else {
                                if (canvasWidth != w) {
                                    flag = 1;
                                }
                                if (flag == 0 && (Display.getDisplay(THJava.instance).getCurrent() != THJava.instance
                                        .getCanvas() || canvasHeight == h)) {
                                    break resize;
                                }
                            }
                            try {
                                if (overlay == null) {
                                    THJava.instance.onCommand(2);
                                }
                                SoftKeys.instance.layout();
                                String platform;
                                if ((platform = System.getProperty("microedition.platform")) != null
                                        && platform.toLowerCase().indexOf("intent jte") == -1) {
                                    THJava.isIntentJte = false;
                                }
                                // onStart recomputes all sizes and creates a new page buffer; the
                                // keyboard flag is derived again around it from the platform name
                                // and the property.
                                onStart(THJava.instance);
                                if ((platform = THJava.instance.getAppProperty("BOLT_KBD")) != null
                                        && platform.indexOf("QWTY") >= 0) {
                                    THJava.isIntentJte = true;
                                }
                                // For a height-only change, the document is laid out again to the
                                // new buffer and fully re-rendered, and split view redraws its
                                // overview.
                                if (flag == 0 && !THJava.instance.getCanvas().scrolling) {
                                    if (PageLoader.currentPage != null) {
                                        attachDocument(PageLoader.currentPage, pageBuffer.getWidth(),
                                                pageBuffer.getHeight());
                                        needsFullRedraw = true;
                                    }
                                    THJava.instance.getCanvas().busy = true;
                                    THJava.instance.getCanvas().flushBuffer();
                                    THJava.instance.getCanvas().busy = false;
                                    if (viewMode != 0) {
                                        updateHighlight();
                                        commitDrag(false);
                                    }
                                }
                                THJava.instance.progressMonitor.width = getWidth();
                                if (THJava.titleBar != null) {
                                    THJava.titleBar.setWidth(getWidth());
                                    THJava.titleBar.cachedImage = null;
                                }
                                if (overlay != null) {
                                    overlay.onResize();
                                }
                                // For a full relayout, the current dialog is stopped and resumed
                                // in a thread at the end. The scrollbars are dropped so
                                // attachDocument rebuilds them, and the new screen sizes are sent.
                                if (flag != 0) {
                                    Dialog current = Dialog.current;
                                    Dialog.stopCurrent();
                                    horizontalScrollbar = null;
                                    verticalScrollbar = null;
                                    if (HttpSession.loaded) {
                                        // Three tagged lines carry the buffer height, the canvas
                                        // size and twice the width less 6, and older pending
                                        // copies are removed first. Online, they are sent at once
                                        // with a refresh request when cachedWidth exceeds the new
                                        // width; when the widths merely differ, they are queued.
                                        int textWidth = 2 * (getWidth() - 6);
                                        String settings = new StringBuffer().append("<FF,400,")
                                                .append(bufferHeight).append(">\r\n").append("<PN,")
                                                .append(canvasWidth).append(",").append(canvasHeight)
                                                .append(">\r\n").append("<TW,").append(textWidth).append(">\r\n")
                                                .toString();
                                        HttpSession.removePending("<FF,");
                                        HttpSession.removePending("<PN,");
                                        HttpSession.removePending("<TW,");
                                        if (cachedWidth > canvasWidth && !THJava.offlineMode) {
                                            THJava.sendMessage(
                                                    new StringBuffer().append(settings).append("<RF>\r\n").toString());
                                        } else if (cachedWidth != canvasWidth) {
                                            HttpSession.appendPending(settings);
                                        }
                                    }
                                    // Type 1 pages show the home tab again and keep their
                                    // position; other pages lay out the history and re-render.
                                    if (PageLoader.currentPage != null && PageLoader.currentPage.type == 1) {
                                        HttpSession.showHome(PageLoader.homeTab, true);
                                        scrollTo(-offsetX + viewX,
                                                -offsetY + viewY);
                                        if (PageLoader.backPage != null && !THJava.frameMode) {
                                            attachDocument(PageLoader.backPage, pageBuffer.getWidth(),
                                                    pageBuffer.getHeight());
                                        }
                                        if (THJava.frameMode) {
                                            HistoryStack.layout(pageBuffer.getWidth(),
                                                    pageBuffer.getHeight());
                                        }
                                        finishLayout();
                                    } else {
                                        if (HistoryStack.current() == null) {
                                            attachDocument(PageLoader.currentPage,
                                                    pageBuffer.getWidth(), pageBuffer.getHeight());
                                        }
                                        HistoryStack.layout(pageBuffer.getWidth(),
                                                pageBuffer.getHeight());
                                        finishLayout();
                                        needsFullRedraw = true;
                                        THJava.instance.getCanvas().busy = true;
                                        THJava.instance.getCanvas().flushBuffer();
                                        THJava.instance.getCanvas().busy = false;
                                        if (viewMode != 0) {
                                            setViewMode(2);
                                            commitDrag(false);
                                        }
                                    }
                                    repaint();
                                    if (current != null) {
                                        new Thread(current).start();
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        THJava.reclaimMemory(THJava.memoryBudget, null);
                    }
                }
                flags &= ~2;
                lock.notify();
            }
        } catch (Exception ex) {
        } catch (OutOfMemoryError e) {
            THJava.reclaimMemory(THJava.memoryBudget, null);
        }
    }

    /**
     * Keeps the cursor's document point on screen after a resize. Offline, the focus search runs
     * with cursorX scaled by width over height, and the old x comes back unless a list view got
     * focus. Online, the buffer is clamped to the document's right and bottom edges, with view,
     * pan and cursor shifted to compensate, and the cursor kept within width - 10 and height - 13.
     */
    private void finishLayout() {
        if (THJava.offlineMode) {
            int x = cursorX;
            cursorX = cursorX * canvasWidth / canvasHeight;
            focusWidget = null;
            moveFocus(0);
            if (!(focusWidget instanceof ListView)) {
                cursorX = x;
            }
        } else {
            int pageX = cursorX - offsetX;
            if (-offsetX + pageWidth > PageLoader.currentPage.docWidth) {
                offsetX = -(PageLoader.currentPage.docWidth - pageWidth);
                offsetX = Math.min(offsetX, 0);
                cursorX = pageX + offsetX;
            }
            if (cursorX > canvasWidth) {
                offsetX -= cursorX + 10 - canvasWidth;
                offsetX = Math.min(offsetX, 0);
                cursorX = canvasWidth - 10;
            }
            int pageY = cursorY - offsetY + viewY;
            if (cursorY > canvasHeight - 13) {
                cursorY = canvasHeight - 13;
            }
            // If the cursor's document row has moved above its old row, the view moves down by the
            // difference; whatever would pass maxViewY moves the buffer instead.
            if (-offsetY + viewY + cursorY < pageY) {
                int delta;
                if ((delta = pageY + offsetY - viewY - cursorY) <= maxViewY - viewY) {
                    viewY += delta;
                } else {
                    offsetY -= delta + viewY - maxViewY;
                    viewY = maxViewY;
                }
            }
            if (-offsetY + pageHeight > PageLoader.currentPage.docHeight) {
                int delta = -offsetY - (PageLoader.currentPage.docHeight - pageHeight);
                viewY += delta;
                offsetY += delta;
                if (offsetY > 0) {
                    viewY -= offsetY;
                    offsetY = 0;
                }
                if (viewY > maxViewY) {
                    viewY = maxViewY;
                }
                if (viewMode != 0) {
                    panY += delta;
                }
                cursorY = pageY + offsetY - viewY;
                if (cursorY > canvasHeight - 13) {
                    viewY += cursorY - canvasHeight + 13;
                    cursorY = canvasHeight - 13;
                }
            }
        }
        if (cursorX > canvasWidth) {
            cursorX = canvasWidth - 10;
        }
        if (cursorY > canvasHeight) {
            cursorY = canvasHeight - 13;
        }
        if (viewY > maxViewY) {
            viewY = maxViewY;
        }
    }

    /**
     * Lays out page to a w x h buffer and rebuilds both 6-pixel scrollbars along the right and
     * bottom edges of the screen (full view) or of the overview (split view). A document narrower
     * than w has its first Shape child widened to w. Split-view thumbs use the scale from before
     * updateZoom: scaledSplitHeight 426, splitY 213 and docHeight 2000 give 45.
     */
    private void attachDocument(Page page, int w, int h) {
        if (page == null) {
            return;
        }
        if (page.docWidth < w) {
            int size = page.root.children.size();
            for (int j = 0; j < size; ++j) {
                if (page.root.children.elementAt(j) instanceof Shape) {
                    ((Shape) page.root.children.elementAt(j)).setWidth(w);
                    break;
                }
            }
        }
        page.root.setWidth(w);
        page.root.setHeight(h);
        page.root.relayout();
        if (THJava.instance.getCanvas().viewMode == 0) {
            horizontalScrollbar = new ScrollBar(0, this.canvasHeight - 6, canvasWidth, 6, page.root, false, true);
            verticalScrollbar = new ScrollBar(canvasWidth - 6, 0, 6, this.canvasHeight, page.root, true, true);
        } else {
            horizontalScrollbar = new ScrollBar(0, splitY - 6, canvasWidth, 6, page.root, false, true);
            (verticalScrollbar = new ScrollBar(canvasWidth - 6, 0, 6, splitY, page.root, true, true))
                    .setThumbLength(scaledSplitHeight * splitY / page.docHeight);
            horizontalScrollbar.setThumbLength(scaledContentWidth * canvasWidth / page.docWidth);
        }
        THJava.instance.getCanvas().updateZoom();
        THJava.instance.getCanvas().updateLayout();
    }

    public final void setBusy(boolean val) {
        busy = val;
    }

    public final boolean isBusy() {
        return busy;
    }

    public final void setScrolling(boolean val) {
        scrolling = val;
    }

    // Copies a region inside the same image in 50x50 tiles through the scratch image, in an order that is safe
    // for overlapping source and destination.
    private void copyRegion(Image image, Graphics dst, int sx, int sy, int w, int h, int tx, int ty) {
        if (sx == tx && sy == ty) {
            return;
        }
        int stepX = 50;
        int stepY = 50;
        int tileH = 50;
        int fromX = sx;
        int toX = tx;
        int width = w;
        // MIDP does not allow drawing an image through its own Graphics, hence the scratch tile.
        // Tiles are copied starting at the end toward which the content moves. Moving 120 pixels
        // from 0 to 30 copies 70..120, then 20..70, then the 20-pixel rest 0..20, each read before
        // anything overwrites it.
        if (sx < tx) {
            stepX = -50;
            fromX = sx + w;
            toX = tx + w;
        } else {
            fromX -= 50;
            toX -= 50;
        }
        if (sy < ty) {
            stepY = -50;
            sy += h;
            ty += h;
        } else {
            sy -= 50;
            ty -= 50;
        }
        for (; h > 0; h -= tileH) {
            // A short last tile starts tileH before the current position when walking backward, or
            // one full step on when walking forward.
            if (h < tileH) {
                tileH = h;
                if (stepY < 0) {
                    sy -= tileH;
                    ty -= tileH;
                } else {
                    sy += stepY;
                    ty += stepY;
                }
            } else {
                sy += stepY;
                ty += stepY;
            }
            int tileW = 50;
            int srcX = fromX;
            int dstX = toX;
            for (int x = width; x > 0; x -= tileW) {
                if (x < tileW) {
                    tileW = x;
                    if (stepX < 0) {
                        srcX -= tileW;
                        dstX -= tileW;
                    } else {
                        srcX += stepX;
                        dstX += stepX;
                    }
                } else {
                    srcX += stepX;
                    dstX += stepX;
                }
                scratchGraphics.drawRegion(image, srcX, sy, tileW, tileH, 0, 0, 0, 0);
                dst.drawRegion(scratchImage, 0, 0, tileW, tileH, 0, dstX, ty, 0);
            }
        }
    }

    /**
     * Redraws the overview after pans, holding the canvas monitor with busy set and smoothEnabled
     * off. incremental renders only the band uncovered since the last render, along one axis; if
     * both pans changed, nothing is rendered. Otherwise the strip is cleared and the whole shown
     * area is rendered. Afterwards the page area renderMiniMap used is re-rendered for the detail
     * view, and the pan is recorded.
     */
    public final void commitDrag(boolean incremental) {
        synchronized (this) {
            busy = true;
            THJava.repaintNow();
            smoothEnabled = false;
            maxBufW = 0;
            maxBufH = 0;
            if (incremental) {
                int xOffset = panX;
                int yOffset = panY;
                if (lastPanY == panY) {
                    int deltaX;
                    if (lastPanX < panX) {
                        deltaX = panX - lastPanX;
                    } else {
                        deltaX = lastPanX - panX;
                    }
                    // The band width is the horizontal pan change, at most the overview width; a
                    // pan to the left puts the band at the overview's right side.
                    int clampedWidth = Math.min(deltaX, scaledContentWidth);
                    if (lastPanX > panX) {
                        xOffset -= scaledContentWidth - clampedWidth;
                    }
                    // Document rows the page buffer holds (from -offsetY to pageHeight - offsetY)
                    // are left out of the band: only the part below them is rendered, only the
                    // part above, or both.
                    if (offsetY >= panY) {
                        renderMiniMap(xOffset, offsetY - pageHeight, clampedWidth,
                                scaledSplitHeight - panY - (pageHeight - offsetY));
                    } else if (pageHeight - offsetY >= scaledSplitHeight - panY) {
                        renderMiniMap(xOffset, yOffset, clampedWidth, panY - offsetY);
                    } else {
                        renderMiniMap(xOffset, yOffset, clampedWidth, panY - offsetY);
                        renderMiniMap(xOffset, offsetY - pageHeight, clampedWidth,
                                scaledSplitHeight - panY - (pageHeight - offsetY));
                    }
                } else if (lastPanX == panX) {
                    int deltaY;
                    if (lastPanY < panY) {
                        deltaY = panY - lastPanY;
                    } else {
                        deltaY = lastPanY - panY;
                    }
                    int clampedHeight = Math.min(deltaY, scaledSplitHeight);
                    if (lastPanY > panY) {
                        yOffset -= scaledSplitHeight - clampedHeight;
                    }
                    // A vertical band spans the overview width, or the document width if the
                    // document ends first.
                    if (scaledContentWidth - panX > PageLoader.currentPage.docWidth) {
                        drawW = PageLoader.currentPage.docWidth + panX;
                    } else {
                        drawW = scaledContentWidth;
                    }
                    renderMiniMap(xOffset, yOffset, drawW, clampedHeight);
                }
            } else {
                PageLoader.graphics.setColor(PageLoader.backColor);
                fillClipped(0, bufferHeight - splitHeight, contentWidth, splitHeight, PageLoader.graphics);
                // The full render is clipped to the document's right and bottom ends.
                if (scaledContentWidth - panX > PageLoader.currentPage.docWidth) {
                    drawW = PageLoader.currentPage.docWidth + panX;
                } else {
                    drawW = scaledContentWidth;
                }
                if (scaledSplitHeight - panY > PageLoader.currentPage.docHeight) {
                    drawH = PageLoader.currentPage.docHeight + panY;
                } else {
                    drawH = scaledSplitHeight;
                }
                renderMiniMap(panX, panY, drawW, drawH);
                maxBufH = Math.max(maxBufH, pageHeight);
            }
            fastPaint = false;
            PageLoader.currentPage.invalidate(0, 0, maxBufW, maxBufH);
            PageLoader.currentPage.setViewport(-offsetX, -offsetY, pageWidth, pageHeight);
            PageLoader.currentPage.render();
            needsRedraw = false;
            lastPanX = panX;
            lastPanY = panY;
            smoothEnabled = true;
            busy = false;
        }
    }

    // Renders a page area into the overview panel, tile by tile of at most one page buffer each.
    private void renderMiniMap(int x, int y, int width, int height) {
        int deltaX = panX - x;
        int deltaY = panY - y;
        int savedOffsetX = this.offsetX;
        int savedOffsetY = this.offsetY;
        this.offsetX = panX;
        this.offsetY = panY;
        // The area is cut into pageWidth x pageHeight tiles, starting with the farthest column and
        // row, which hold the partial remainder: 600 wide on a 240 buffer makes 3 columns, the
        // first 120 wide. offsetX and offsetY are borrowed to place each tile and restored at the
        // end.
        int stepX = -pageWidth;
        int stepY = -pageHeight;
        int startOffsetY = this.offsetY;
        int columns = (width + pageWidth - 1) / pageWidth;
        int rows = (height + pageHeight - 1) / pageHeight;
        this.offsetX -= deltaX + pageWidth * (columns - 1);
        int rowStart = startOffsetY - (deltaY + pageHeight * (rows - 1));
        drawW = width - (columns - 1) * pageWidth;
        int lastRowHeight = height - (rows - 1) * pageHeight;
        PageLoader.currentPage.invalidate(0, 0, width, height);
        PageLoader.currentPage.setViewport(-(this.offsetX - stepX * (columns - 1)),
                -(rowStart - stepY * (rows - 1)), width, height);
        clipArea.setBounds((panX + (-this.offsetX + stepX * (columns - 1))) * zoomDen / zoomNum,
                pageHeight + (panY - (rowStart - stepY * (rows - 1))) * zoomDen / zoomNum,
                (width * zoomDen + (zoomNum >> 1)) / zoomNum, (height * zoomDen + (zoomNum >> 1)) / zoomNum);
        PageLoader.graphics.drawRect(clipArea.left, clipArea.top, clipArea.getWidth() - 1, clipArea.getHeight() - 1);
        // One paintAll over the whole tree runs first with rendering set, which keeps paint off
        // the buffer.
        Page page;
        if ((page = PageLoader.currentPage).root != null) {
            rendering = true;
            needsFullRedraw = false;
            page.root.paintAll();
            page.invalidate(0, 0, THJava.instance.getCanvas().pageWidth, THJava.instance.getCanvas().pageHeight);
            rendering = false;
        }
        for (; columns > 0; columns--) {
            maxBufW = Math.max(maxBufW, drawW);
            int row = rows;
            drawH = lastRowHeight;
            this.offsetY = rowStart;
            for (; row > 0; row--) {
                maxBufH = Math.max(maxBufH, drawH);
                PageLoader.currentPage.invalidate(0, 0, drawW, drawH);
                PageLoader.currentPage.setViewport(-this.offsetX, -this.offsetY, drawW, drawH);
                fastPaint = true;
                // clipArea is each tile's place in the overview, so drawScaledRegionOwner draws
                // only inside it.
                clipArea.setBounds((panX - this.offsetX) * zoomDen / zoomNum,
                        pageHeight + (panY - this.offsetY) * zoomDen / zoomNum,
                        (drawW * zoomDen + (zoomNum >> 1)) / zoomNum, (drawH * zoomDen + (zoomNum >> 1)) / zoomNum);
                PageLoader.currentPage.render();
                fastPaint = false;
                // The screen is refreshed after every tile.
                THJava.repaintNow();
                this.offsetY -= stepY;
                drawH = pageHeight;
            }
            this.offsetX -= stepX;
            drawW = pageWidth;
        }
        this.offsetX = savedOffsetX;
        this.offsetY = savedOffsetY;
    }

    protected final void hideNotify() {
    }

    /**
     * Moves the current scrollbar's thumb in proportion to the document scroll (full view) or the
     * overview pan (split view). y 500 on a 320-high bar with content height 2000 puts the thumb
     * 80 below the bar's top.
     */
    private void moveScrollbarThumb() {
        if (scrollbarMode == 0) {
            return;
        }
        ScrollBar sb;
        if (scrollbarMode % 2 == 1) {
            sb = horizontalScrollbar;
        } else {
            sb = verticalScrollbar;
        }
        int x;
        int y;
        if (THJava.instance.getCanvas().viewMode == 0) {
            x = viewX - offsetX;
            y = viewY - offsetY;
        } else {
            x = -panX;
            y = -panY;
        }
        if (sb != null) {
            if (sb.vertical) {
                sb.thumb.top = sb.top + y * sb.height() / PageLoader.currentPage.root.contentHeight;
                sb.thumb.bottom = sb.thumb.top + sb.thumbLength - 1;
                return;
            }
            sb.thumb.left = (short) (sb.left + x * sb.width() / PageLoader.currentPage.root.contentWidth);
            sb.thumb.right = (short) (sb.thumb.left + sb.thumbLength - 1);
        }
    }

    /**
     * Draws a widget's part into the overview strip, clipped to clipArea. The part is the widget's
     * bounds cut to its owner (the owner's parent for mode 2) and, at top level, to the page
     * extent. Modes 0 and 2 copy rendered pixels from the page buffer scaled down; mode 1 fills
     * the shape (triangle or rectangle) with the current colour; mode 3 draws an image. The
     * previous clip is restored.
     */
    public final void drawScaledRegionOwner(Widget widget, int mode, Image image) {
        int clipX = PageLoader.graphics.getClipX();
        int clipY = PageLoader.graphics.getClipY();
        int clipW = PageLoader.graphics.getClipWidth();
        int clipH = PageLoader.graphics.getClipHeight();
        Container owner;
        if (mode == 2) {
            owner = widget.owner.parent;
        } else {
            owner = widget.owner;
        }
        Rect rect;
        if ((rect = new Rect(owner.bounds)).top < widget.top) {
            rect.top = widget.top;
        }
        if (rect.bottom > widget.bottom) {
            rect.bottom = widget.bottom;
        }
        if (rect.left < widget.left) {
            rect.left = widget.left;
        }
        if (rect.right > widget.right) {
            rect.right = widget.right;
        }
        Rect extent = PageLoader.currentPage.extent;
        if (owner.parent == null) {
            if (rect.top < extent.top) {
                rect.top = extent.top;
            }
            if (rect.bottom > extent.bottom) {
                rect.bottom = extent.bottom;
            }
            if (rect.left < extent.left) {
                rect.left = extent.left;
            }
            if (rect.right > extent.right) {
                rect.right = extent.right;
            }
        }
        // Mapping to overview coordinates takes the document row, less the title bar height, plus
        // the pan, scaled and placed below the page area. Sizes round up, so 25 pixels at 1/2 take
        // 13.
        if (rect.getWidth() > 0 && rect.getHeight() > 0) {
            int mapY;
            if (owner.layoutMode == 0) {
                mapY = (rect.top - TitleBar.headerHeight + THJava.instance.getCanvas().panY) * zoomDen / zoomNum;
            } else {
                mapY = (rect.top - owner.getOriginY() - TitleBar.headerHeight + THJava.instance.getCanvas().panY) * zoomDen
                        / zoomNum;
            }
            int dstY = mapY + pageHeight;
            int dstX = (rect.left - owner.getOriginX()) * zoomDen / zoomNum;
            int dstW = (rect.getWidth() * zoomDen + (zoomNum - 1)) / zoomNum;
            int dstH = (rect.getHeight() * zoomDen + (zoomNum - 1)) / zoomNum;
            // The output clip is the tile's clipArea intersected with the part's destination.
            PageLoader.graphics.setClip(clipArea.left, clipArea.top, clipArea.getWidth(), clipArea.getHeight());
            PageLoader.graphics.clipRect(dstX, dstY, dstW, dstH);
            try {
                if (mode == 0 || mode == 2) {
                    int srcx = rect.left - owner.getScrollX();
                    int srcy;
                    // Parts scrolled above or left of the owner are cut off before copying.
                    if ((srcy = rect.top - owner.getScrollY()) < 0) {
                        rect.top -= srcy;
                        srcy = 0;
                    }
                    if (srcx < 0) {
                        rect.left -= srcx;
                        srcx = 0;
                    }
                    weightHi = 0;
                    weightLo = 0;
                    drawScaled(pageBuffer, PageLoader.graphics, srcx, srcy, rect.getWidth(), rect.getHeight(), dstX,
                            dstY, dstW, dstH, zoomDen, zoomNum);
                } else if (mode == 1) {
                    Shape s;
                    if ((s = (Shape) widget).triangular == 1) {
                        int y2;
                        int y3;
                        if (owner.layoutMode == 0) {
                            y2 = (s.bottom - TitleBar.headerHeight + THJava.instance.getCanvas().panY) * zoomDen / zoomNum
                                    + pageHeight;
                            y3 = (s.thirdY - TitleBar.headerHeight + THJava.instance.getCanvas().panY) * zoomDen / zoomNum
                                    + pageHeight;
                        } else {
                            y2 = (s.bottom - owner.getOriginY() - TitleBar.headerHeight
                                    + THJava.instance.getCanvas().panY) * zoomDen / zoomNum + pageHeight;
                            y3 = (s.thirdY - owner.getOriginY() - TitleBar.headerHeight
                                    + THJava.instance.getCanvas().panY) * zoomDen / zoomNum + pageHeight;
                        }
                        PageLoader.graphics.fillTriangle(dstX, dstY, s.right * zoomDen / zoomNum, y2,
                                s.thirdX * zoomDen / zoomNum, y3);
                    } else {
                        PageLoader.graphics.fillRect(dstX, dstY, dstW, dstH);
                    }
                } else if (mode == 3 && image != null) {
                    int srcw = image.getWidth();
                    int srch = image.getHeight();
                    int zoomD = zoomDen;
                    int zoomN = zoomNum;
                    // A scaled image is shrunk once into a tile covering the whole image, then
                    // repeated across the area from the part's phase within the widget. An extra
                    // row and column cover a non-zero phase.
                    if (((Frame) widget).scaled) {
                        int tileW = Math.max((srcw * zoomD + (zoomN >> 1)) / zoomN, 1);
                        int tileH = Math.max((srch * zoomD + (zoomN >> 1)) / zoomN, 1);
                        Image tile;
                        if (!((Frame) widget).tiled) {
                            tile = Image.createImage(tileW, tileH);
                            drawScaled(image, tile.getGraphics(), 0, 0, srcw, srch, 0, 0, tileW, tileH, zoomD, zoomN);
                        } else {
                            tile = scaleImage(null, 0, 0, tileW, tileH, image, 0, 0, zoomD, zoomN, ((Frame) widget).tiled);
                        }
                        if (tile != null) {
                            int tileWidth = tile.getWidth();
                            int tileHeight = tile.getHeight();
                            if (tileWidth == 0 || tileHeight == 0) {
                                PageLoader.graphics.setClip(clipX, clipY, clipW, clipH);
                                return;
                            }
                            int offY = (rect.top - widget.top) * zoomDen / zoomNum % tileHeight;
                            int offX = (rect.left - widget.left) * zoomDen / zoomNum % tileWidth;
                            int cols = Math.max((dstW + tileWidth - 1) / tileWidth, 1) + (offX == 0 ? 0 : 1);
                            int rows = Math.max((dstH + tileHeight - 1) / tileHeight, 1) + (offY == 0 ? 0 : 1);
                            int tileY = dstY - offY;
                            for (int row = 0; row < rows; row++) {
                                int tileX = dstX - offX;
                                for (int col = 0; col < cols; col++) {
                                    PageLoader.graphics.drawImage(tile, tileX, tileY, 20);
                                    tileX += tileWidth;
                                }
                                tileY += tileHeight;
                            }
                        }
                    } else {
                        int imageX = rect.left - widget.left;
                        int imageY = rect.top - widget.top;
                        int imageW = rect.getWidth();
                        int imageH = rect.getHeight();
                        // When the image size differs from the widget by more than one pixel and
                        // image quality is 6, source coordinates are taken at 3/4 and the scale
                        // becomes zoomDen * 4 over zoomNum * 3.
                        if ((Math.abs(srcw - widget.width()) > 1 || Math.abs(srch - widget.height()) > 1)
                                && SettingsStore.imageQuality == 6) {
                            zoomD = zoomDen << 2;
                            zoomN = zoomNum * 3;
                            imageX = imageX * 3 >> 2;
                            imageY = imageY * 3 >> 2;
                            imageW = imageW * 3 >> 2;
                            imageH = imageH * 3 >> 2;
                        }
                        // A part starting outside the image draws nothing.
                        if (imageX >= srcw || imageY >= srch) {
                            PageLoader.graphics.setClip(clipX, clipY, clipW, clipH);
                            return;
                        }
                        int fromX = Math.max(imageX, 0);
                        int fromY = Math.max(imageY, 0);
                        int fromW = Math.max(imageW, 1);
                        int fromH = Math.max(imageH, 1);
                        if (!((Frame) widget).tiled) {
                            drawScaled(image, PageLoader.graphics, fromX, fromY, fromW, fromH, dstX, dstY, dstW, dstH, zoomD,
                                    zoomN);
                        } else {
                            scaleImage(PageLoader.graphics, dstX, dstY, dstW, dstH, image, fromX, fromY, zoomD, zoomN,
                                    ((Frame) widget).tiled);
                        }
                    }
                }
            } catch (Exception e) {
            }
            PageLoader.graphics.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Handles the alert commands that showErrorAlert adds: the label from Strings.get(18) ends the
     * MIDlet, and the one from Strings.get(48) returns to the canvas.
     */
    public final void commandAction(Command command, Displayable displayable) {
        AnimationTask.lastKeyTime = 0L;
        try {
            dragActive = false;
            pressTime = Util.currentTime();
            if (command.getLabel().equals(Strings.get(18))) {
                THJava.instance.destroyApp(true);
                THJava.instance.notifyDestroyed();
                return;
            }
            if (command.getLabel().equals(Strings.get(48))) {
                showScreen(this);
            }
        } catch (OutOfMemoryError e) {
            THJava.reclaimMemory(THJava.memoryBudget, null);
        }
    }

    /**
     * Shows a modal alert with this canvas as its listener. Type 0 appears only when free memory
     * is below the reserved budget and offers the exit command. Other types append a further
     * message and offer the return command. Returns whether an alert was shown.
     */
    public static boolean showErrorAlert(int type) {
        if (type == 0 && THJava.availableMemory() >= THJava.memoryBudget) {
            return false;
        }
        Alert alert;
        if (type == 0) {
            alert = new Alert(Strings.get(52), Strings.get(57), null, AlertType.CONFIRMATION);
            alert.addCommand(new Command(Strings.get(18), Command.OK, 1));
        } else {
            alert = new Alert(Strings.get(52),
                    new StringBuffer().append(Strings.get(57)).append(Strings.get(302)).toString(), null,
                    AlertType.CONFIRMATION);
            alert.addCommand(new Command(Strings.get(48), Command.OK, 1));
        }
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(THJava.instance.getCanvas());
        showScreen(alert);
        return true;
    }

    /**
     * Showing another screen ends any drag.
     */
    static void showScreen(Displayable display) {
        dragActive = false;
        Display.getDisplay(THJava.instance).setCurrent(display);
    }

    /**
     * Drops the splash image, so paint shows the page from then on.
     */
    static void clearSplash() {
        ReaderCanvas canvas;
        if ((canvas = THJava.instance.getCanvas()).splashImage != null) {
            canvas.splashImage = null;
            THJava.repaintNow();
        }
    }

    final void setActionPending() {
        actionPending = true;
    }

    public final int getScreenHeight() {
        return getHeight();
    }

    public final int getScreenWidth() {
        return getWidth();
    }

    // Activates the focused widget, or whatever lies under the cursor.
    private void clickCursor() {
        actionPending = false;
        if (!scrolling && !busy && !THJava.loader.active) {
            int x = cursorX + viewX;
            int y = cursorY + viewY;
            // A focused widget that is not a frame or scrollbar is activated by a hit at its
            // centre; otherwise the page is clicked at the cursor's buffer position. Nothing
            // happens while scrolling, busy or loading.
            if (focusWidget != null && !(focusWidget instanceof Frame) && !(focusWidget instanceof ScrollBar)) {
                int centerX = focusWidget.left + (focusWidget.width() >> 1);
                int centerY = focusWidget.top + (focusWidget.height() >> 1);
                focusWidget.hitTest(centerX, centerY);
            } else if (PageLoader.currentPage != null) {
                PageLoader.currentPage.clickAt(x, y);
            }
            repaint();
        }
    }

    /**
     * Moves the cursor to a pointer position. Action 2 (a release, or the start of a full-view
     * drag) also activates: in the overview it pans there, elsewhere it runs FIRE through
     * applyScroll. In split view, positions below the overview become detail-panel coordinates,
     * and the cursor is clamped to the 10x13 sprite bounds before focus is searched.
     */
    private void handlePointer(int pointerX, int pointerY, int action) {
        if (dragTarget == null && THJava.softKeys.handlePointer(pointerX, pointerY, dragActive)) {
            return;
        }
        if (!scrolling && !busy) {
            if (overlay != null) {
                overlay.pointerReleased(pointerX, pointerY);
                return;
            }
            this.cursorX = pointerX;
            this.cursorY = pointerY;
            if (viewMode != 0 && pointerY <= splitHeight) {
                if (action == 2 && !scrolling && !busy) {
                    panToPoint(pointerX, pointerY);
                    moveFocus(0);
                    repaint();
                }
            } else {
                if (viewMode != 0 && pointerY > splitHeight) {
                    this.cursorY -= splitHeight + 1;
                }
                this.cursorX = Math.max(this.cursorX, 0);
                this.cursorX = Math.min(this.cursorX, canvasWidth - 10);
                this.cursorY = Math.max(this.cursorY, 0);
                if (viewMode == 0) {
                    this.cursorY = Math.min(this.cursorY, canvasHeight - 13);
                } else if (viewMode == 2) {
                    this.cursorY = Math.min(this.cursorY, bottomPanelHeight - 13);
                }
                moveFocus(0);
                if ((viewMode == 0 || pointerY > splitHeight) && action == 2) {
                    applyScroll(Canvas.FIRE);
                }
            }
        }
    }

    // Fills a rectangle clipped to the current clip of the graphics context.
    public static void fillClipped(int x, int y, int w, int h, Graphics graphics) {
        // Only the left and top edges are moved inward; width and height are cut at the clip's
        // right and bottom. A rectangle outside the clip ends with a non-positive size, for which
        // fillRect draws nothing.
        if (x < graphics.getClipX()) {
            w -= graphics.getClipX() - x;
            x = graphics.getClipX();
        }
        if (y < graphics.getClipY()) {
            h -= graphics.getClipY() - y;
            y = graphics.getClipY();
        }
        graphics.fillRect(x, y, Math.min(w, graphics.getClipX() + graphics.getClipWidth() - x),
                Math.min(h, graphics.getClipY() + graphics.getClipHeight() - y));
    }
}
