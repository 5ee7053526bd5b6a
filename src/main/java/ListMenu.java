/*
 * Shows a scrollable pop-up list and turns the chosen index into an action. The model constructor
 * builds a drop-down positioned from the model's place on screen; on confirm it writes the new
 * index back to the model and sends it. The array constructor builds a full-screen compact menu
 * whose confirm dispatches on mode through runAction. computeLayout sets size, visibleCount and
 * topIndex, which the paint, key and pointer handlers then share; onEnter installs the menu as
 * ReaderCanvas.overlay. The static itemFont is shared by every instance, so the drop-down
 * constructor clearing it affects other menus until the compact constructor sets it again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Pop-up list of selectable items.  It is either anchored to a ListModel
// (the choice is written back to the model) or shown as a full-screen
// compact menu whose choice is handled by runAction(mode).
final class ListMenu extends Panel {
    /**
     * Number of items moved per up/down press when above 1; it starts at 1 and nothing in this
     * class changes it.
     */
    private int step;
    /**
     * Backing model for the drop-down form; null for compact menus. Whether it is set decides the
     * row height and the positioning logic used throughout.
     */
    private ListModel source;
    /**
     * Index of the first drawn item; layout, key and pointer code keep it within 0..items.length -
     * visibleCount.
     */
    private int topIndex;
    /**
     * Rows that fit in the box, computed in computeLayout as (h - 2) divided by the row height.
     */
    private int visibleCount;
    private int selectedIndex;
    /**
     * Created by computeLayout only when the items do not all fit; the pointer handlers treat null
     * as "no scrolling" and consume nothing.
     */
    private ScrollBar scrollBar;
    boolean compact;
    private String title;
    /**
     * Action code for compact menus. Confirm passes it to runAction; 25 also drives pack-dependent
     * soft-key labels, and 32 confirms without closing.
     */
    private int mode;
    private String[] items;
    /**
     * Bitmap font used whenever itemFont is null: the model's font for drop-downs, or table 1 of
     * PageLoader for compact menus.
     */
    private BitmapFont textRenderer;
    /**
     * Shared by all instances; a non-null value makes drawing, measuring and hit-testing use this
     * system font instead of textRenderer.
     */
    static Font itemFont;
    static Font titleFont;
    /**
     * Context for some modes; runAction casts it to Frame in mode 4, String in mode 38 and
     * MenuLayout in mode 148.
     */
    Object payload;
    /**
     * Multiplier on the row height in visibleCount and tap hit-testing; it is 1 everywhere in this
     * class.
     */
    private int rowSpacing;

    // Drop-down for a ListModel: takes its items and selection and is
    // placed relative to the model's position on screen.
    ListMenu(ListModel source) {
        // Every field is reset to its default first, then overwritten from the model.
        step = 1;
        this.source = null;
        topIndex = 0;
        visibleCount = 1;
        selectedIndex = 0;
        scrollBar = null;
        compact = false;
        title = Strings.get(58);
        mode = 0;
        items = null;
        textRenderer = null;
        payload = null;
        rowSpacing = 1;
        this.source = source;
        selectedIndex = this.source.selected;
        // Copies the model's item vector into an array, so the menu works on a snapshot of the
        // items at open time.
        items = new String[this.source.itemList.size()];
        this.source.itemList.copyInto(items);
        textRenderer = this.source.font;
        // Clearing the shared system font makes this drop-down draw and measure with the model's
        // bitmap font.
        itemFont = null;
        // Converts the model's page coordinates to screen coordinates by subtracting the owner's
        // scroll offset and the canvas view origin. The top is raised one font height above the
        // model.
        left = (short)(this.source.left - this.source.owner.getScrollX() - THJava.instance.getCanvas().viewX);
        top = this.source.top - this.source.owner.getScrollY() - THJava.instance.getCanvas().viewY - this.source.font.getHeight();
        // In view mode 2 the content area starts below splitY, so the box moves down by that
        // offset plus one pixel.
        if (THJava.instance.getCanvas().viewMode == 2) {
            top += THJava.instance.getCanvas().splitY + 1;
        }
        // The raw position is then clamped and sized to the screen.
        computeLayout();
    }

    // Full-screen compact menu with a title bar; the choice is handled
    // according to `mode`.
    ListMenu(String[] items, String title, int selected, int mode) {
        step = 1;
        source = null;
        topIndex = 0;
        visibleCount = 1;
        selectedIndex = 0;
        scrollBar = null;
        compact = false;
        this.title = Strings.get(58);
        this.mode = 0;
        this.items = null;
        textRenderer = null;
        payload = null;
        rowSpacing = 1;
        selectedIndex = selected;
        // The compact flag makes computeLayout pin the menu under the title bar at full width.
        compact = true;
        this.items = items;
        this.mode = mode;
        this.title = title;
        itemFont = SoftKeys.plainFont;
        // Tables must be loaded before table 1 is fetched as the bitmap fallback used when
        // itemFont is null.
        PageLoader.ensureTables();
        textRenderer = PageLoader.getTable(1, false);
        computeLayout();
    }

    final int getMode() {
        return mode;
    }

    // Acts on the selected item according to the given mode.
    private void runAction(int action) {
        // Dispatches on the mode code; inside most modes selectedIndex then picks the specific
        // entry.
        switch (action) {
        case 19:
            // In mode 19, each index opens a form screen, sends a wrapped page request and returns
            // to the reader canvas, or shows traffic statistics.
            switch (selectedIndex) {
            case 0:
                ReaderCanvas.showScreen(new FormScreen(5, null, this).build());
                break;

            case 1:
                ReaderCanvas.showScreen(new FormScreen(3, null, this).build());
                break;

            case 2:
                THJava.sendMessage(HttpSession.wrapUrl("http://vendor.example/license-agreement.html"));
                ReaderCanvas.showScreen(THJava.instance.getCanvas());
                break;

            case 3:
                THJava.sendMessage(HttpSession.wrapUrl("http://vendor.example/faq.html"));
                ReaderCanvas.showScreen(THJava.instance.getCanvas());
                break;

            case 4:
                THJava.sendMessage(HttpSession.wrapUrl("http://vendor.example/support.html"));
                ReaderCanvas.showScreen(THJava.instance.getCanvas());
                break;

            case 5:
                // The static FormScreen mode is set before form 0 is built so that the form sees
                // it.
                FormScreen.mode = 3;
                ReaderCanvas.showScreen(new FormScreen(0, null, this).build());
                break;

            case 6:
                ReaderCanvas.showScreen(new FormScreen(4, null, this).build());
                break;

            case 7:
                // The statistics dialog appears only when traffic counting is on; a missing page
                // title or URL falls back to string 227.
                if (THJava.trafficCounting) {
                    String pageSize = Util.formatSize(PageLoader.currentPage.responseBytes);
                    String total = Util.formatSize(HttpSession.totalBytes);
                    String session = Util.formatSize(HttpSession.sessionBytes);
                    String report = Strings.get(223) + " : " + ((PageLoader.currentPage.title != null) ? PageLoader.currentPage.title : Strings.get(227)) + "\n" + Strings.get(229) + " : " + ((PageLoader.currentPage.getUrl() != null) ? PageLoader.currentPage.getUrl() : Strings.get(227)) + "\n" + Strings.get(224) + " : " + pageSize + "\n" + Strings.get(225) + total + "\n" + Strings.get(226) + session;
                    Dialog.show(Strings.get(172), report, 1, 0, 0);
                }
                break;
            }
            break;

        case 17:
            // Item index i maps to stored mode i + 1, except index 3, which maps to 0, and nothing
            // is sent when that equals the stored mode. For example, index 3 with stored 0 does
            // nothing, while index 0 with stored 2 stores 1 and sends <IQ 1>.
            if (SettingsStore.selectedMode != selectedIndex + 1 && (SettingsStore.selectedMode != 0 || selectedIndex != 3)) {
                if (selectedIndex == 3) {
                    SettingsStore.setSelectedMode((byte)0);
                } else {
                    SettingsStore.setSelectedMode((byte)(selectedIndex + 1));
                }
                // In frame mode the history trim runs before the new setting is stored and sent.
                if (THJava.frameMode) {
                    HistoryStack.trim(-1);
                }
                THJava.sendMessage("<IQ " + SettingsStore.selectedMode + ">\r\n");
            }
            break;

        case 16:
            // sizeLevel is one above the item index, so index i matches level i + 1; only a
            // different size is sent and saved.
            if (selectedIndex != SettingsStore.sizeLevel - 1) {
                if (THJava.frameMode) {
                    HistoryStack.trim(-1);
                }
                THJava.instance.sendFontSize("", selectedIndex);
                SettingsStore.save();
            }
            break;

        case 11:
            // Stores the connection mode only if it changed. Whenever the resulting mode is 0,
            // input is reset and a notice is shown, even if nothing changed.
            if (selectedIndex != SettingsStore.secureConnectionMode) {
                SettingsStore.setSecureConnectionMode((byte)selectedIndex);
            }
            if (SettingsStore.secureConnectionMode == 0) {
                THJava.instance.getCanvas().resetInput();
                Dialog.show(Strings.get(58), Strings.get(98), 1, 0, 0);
            }
            break;

        case 24:
            // Sends the cursor tag followed by the wrapped form value at the selected index.
            String prefix = PageLoader.getCursorTag();
            THJava.sendMessage(prefix + HttpSession.wrapUrl(PageLoader.cache.formValues[selectedIndex]));
            break;

        case 27:
            try {
                PackEntry pack;
                // A language pack whose id equals the current language is not requested again. Any
                // exception, such as an index beyond the entry list or an element of another type,
                // ends the action silently.
                if ((pack = (PackEntry)BrowserDataStore.dpromptsEntries.elementAt(selectedIndex)).id == Strings.languageId) {
                    break;
                }
                THJava.sendMessage("<LN 1 6 " + pack.id + ">\r\n");
            } catch (Exception e) {
                break;
            }
            break;

        case 25:
            // Toggles the pack named by the selected entry's title.
            THJava.togglePack(((PackEntry) BrowserDataStore.lpkEntries.elementAt(selectedIndex)).title);
            break;

        case 4:
            // Item 1 sends both canvas dimensions, 2 only the width, 3 only the height; any other
            // index leaves both 0. Without a frame nothing is sent.
            if (payload != null) {
                Frame frame = (Frame) payload;
                int w = 0;
                int h = 0;
                switch (selectedIndex) {
                case 1: // both dims
                    w = THJava.instance.getCanvas().getWidth();
                    h = THJava.instance.getCanvas().getHeight();
                    break;

                case 2: // width only
                    w = THJava.instance.getCanvas().getWidth();
                    break;

                case 3: // height only
                    h = THJava.instance.getCanvas().getHeight();
                    break;
                }
                // Keeps the markup from the comma of the first "<mc," and drops its last three
                // characters, then wraps the rest as an <mp message with width and height
                // appended. For a markup string "<mc,7>\r\n", ",7" is kept, giving
                // "<mp,7,240,0>\r\n" for item 2 on a 240-wide canvas.
                String pt = frame.toMarkup();
                pt = pt.substring(pt.indexOf("<mc,") + 3);
                pt = pt.substring(0, pt.length() - 3);
                THJava.sendMessage("<mp" + pt + "," + w + "," + h + ">\r\n");
                break;
            }
            break;

        case 23:
            // Mode 23 takes no action here.
            break;

        case 31:
            // Hands the chosen text to the editor; when a recent entry is being chosen, painting
            // is suppressed and the app's command 3 runs.
            TextEditor.pending = items[selectedIndex];
            if (THJava.choosingRecent) {
                THJava.suppressPaint = true;
                THJava.instance.onCommand(3);
                break;
            }
            break;

        case 38:
            if (payload != null) {
                // Passes the link with a flag that is true only for the second item.
                LinkHandler.handle((String) payload, selectedIndex == 1);
            }
            break;

        case 148:
            ((MenuLayout) payload).onSelect(selectedIndex, null);
            break;

        default:
            break;
        }
    }

    // On first display: install this menu as the current overlay and set
    // up the soft-key labels.
    final void onEnter() {
        // Returns at once when any ListMenu, this one included, is already the overlay, so a
        // repeated call does nothing.
        if (ReaderCanvas.overlay instanceof ListMenu) {
            return;
        }
        onShow();
        ReaderCanvas.inputLocked = true;
        // Mode 25 labels the left key from the selected pack's state; other modes use string 45
        // bound to confirm command 117.
        if (mode == 25) {
            showSelectedInfo();
        } else {
            SoftKeys.instance.setLabel(Strings.get(45), 117, 0);
        }
        // The right key is bound to command 2, which onCommand treats as cancel.
        SoftKeys.instance.setLabel(Strings.get(20), 2, 1);
        THJava.prepareMenu();
        // The overlay is set only after the labels, then a repaint puts the menu on screen.
        ReaderCanvas.overlay = this;
        THJava.instance.getCanvas().repaint();
    }

    // Re-reads the position from the backing ListModel, if any, and
    // recomputes the layout.
    final void onResize() {
        // Repeats the constructor's screen-coordinate conversion so a drop-down follows scrolling
        // or view changes; compact menus only need the layout recomputed.
        if (source != null) {
            left = (short)(source.left - source.owner.getScrollX() - THJava.instance.getCanvas().viewX);
            top = source.top - source.owner.getScrollY() - THJava.instance.getCanvas().viewY - source.font.getHeight();
            if (THJava.instance.getCanvas().viewMode == 2) {
                top += THJava.instance.getCanvas().splitY + 1;
            }
        }
        computeLayout();
    }

    // A compact menu paints a title bar and a full-screen background; a
    // drop-down paints a bordered box with a shadow.  Then the visible
    // items follow, the selected one highlighted, plus a scroll bar when
    // not all items fit.
    final void paint(Graphics g) {
        int w = width();
        int h = height();
        if (compact) {
            // The title band spans 0..top and the list background runs from top to the screen
            // bottom. Both are w + 5 wide because left is 5.
            Util.drawBox(g, 0, 0, w + 5, top, 0x148fc2, 0xd6e4f2, 0, 0, 0);
            Util.drawBox(g, 0, top, w + 5, THJava.instance.getCanvas().getScreenHeight() - top, 0xf0b62b, 0xffffff, 0, 0, 0);
            g.setColor(0xffffff);
            int x = 5;
            // The title starts 2 pixels right of the masthead image when one exists, otherwise at
            // x 5.
            if (THJava.instance.getCanvas().mastheadImage != null) {
                g.drawImage(THJava.instance.getCanvas().mastheadImage, x, 0, Graphics.TOP | Graphics.LEFT);
                x = 5 + THJava.instance.getCanvas().mastheadImage.getWidth() + 2;
            }
            // With a system font the title is drawn in titleFont at y 2; otherwise bitmap table 2
            // draws it at its ascent plus 2.
            if (itemFont != null) {
                g.setFont(titleFont);
                g.drawString(title, x, 2, Graphics.TOP | Graphics.LEFT);
            } else {
                PageLoader.getTable(2, false).drawString(g, title, x, PageLoader.getTable(2, false).getAscent() + 2);
            }
            g.setColor(0);
        } else {
            // Draws a 3-pixel shadow to the right and below first, then the white fill and the
            // black outline on top.
            g.setColor(0x8fb58b);
            g.fillRect(left + w, top + 3, 3, h - 2);
            g.fillRect(left + 3, top + h, w, 3);
            g.setColor(0xffffff);
            g.fillRect(left, top, w, h);
            g.setColor(0);
            g.drawRect(left, top, w, h);
        }
        int size = items.length;
        // When the items overflow, 6 pixels on the right are kept for the scroll bar and left out
        // of the text and highlight width.
        int shave = 0;
        if (visibleCount < size) {
            shave = 6;
        }
        // The caller's clip is saved here and restored at the end, because rows and the scroll bar
        // are drawn with their own clips.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(left, top, w - shave, h);
        int rowH;
        int ellipW;
        if (itemFont != null) {
            rowH = itemFont.getHeight();
            ellipW = itemFont.stringWidth("...");
        } else {
            // Drop-down rows use the model's row height, which can differ from the font height.
            rowH = ((source != null) ? source.rowHeight : textRenderer.getHeight());
            ellipW = textRenderer.getStringWidth("...");
        }
        int ix = left + 1;
        int iy = top + 1;
        Font oldFont = g.getFont();
        if (itemFont != null) {
            g.setFont(itemFont);
        }
        // Draws from topIndex until y passes the box bottom; null items are skipped and take no
        // row.
        for (int i = topIndex; i < size; ++i) {
            String s;
            if ((s = items[i]) != null) {
                if (selectedIndex == i) {
                    g.setColor(0x0f49d4);
                    g.fillRect(ix, iy, w - shave, rowH);
                    g.setColor(0xffffff);
                }
                if (itemFont != null) {
                    // Text is passed through Util.fitText with the available width and the width
                    // of "..." before drawing.
                    s = Util.fitText(s, w - shave, itemFont, ellipW);
                    g.drawString(s, ix + 1, iy, Graphics.TOP | Graphics.LEFT);
                } else {
                    s = Util.fitText(s, w - shave, textRenderer, ellipW);
                    // Bitmap text is converted to UTF-8 bytes and drawn at the row top plus the
                    // font ascent.
                    textRenderer.drawBytes(g, BitmapFont.toUtf8Bytes(s), ix + 1, iy + textRenderer.getAscent());
                }
                iy += rowH;
                // Switches back to black after a highlighted row so the following rows are not
                // drawn in white.
                if (selectedIndex == i) {
                    g.setColor(0);
                }
                if (iy > top + h) {
                    break;
                }
            }
        }
        // Thumb height and offset are the visible share and the scrolled share of h. With h 100,
        // 20 items, 5 visible and topIndex 10, the thumb is 25 high at offset 50.
        if (visibleCount < size) {
            g.setClip(left + w - shave - 1, top, 7, h + 1);
            int barH = h * visibleCount / size;
            int barY = h * topIndex / size;
            scrollBar.setThumbBounds(left + w - shave, top + barY + 1, shave - 1, barH);
            scrollBar.paintTrack(g, 0, 0);
        }
        g.setFont(oldFont);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // Recompute left/top/size given current overlay mode.  `compact`
    // pins the menu beneath the masthead; non-compact forms grow to
    // fit their items and are clipped to the soft-key bar's top edge.
    private void computeLayout() {
        int w;
        int h;
        // Compact layout: left is fixed at 5 and top sits one pixel under the title height, or at
        // the masthead bottom if that is lower. The box reaches the screen's right edge and the
        // soft-key bar.
        if (compact) {
            left = 5;
            if (itemFont != null) {
                top = itemFont.getHeight() + 1;
            } else {
                top = TitleBar.headerHeight + 1;
            }
            if (THJava.instance.getCanvas().mastheadImage != null && THJava.instance.getCanvas().mastheadImage.getHeight() > top) {
                top = THJava.instance.getCanvas().mastheadImage.getHeight();
            }
            w = THJava.instance.getCanvas().getScreenWidth() - 5;
            h = SoftKeys.barTop - TitleBar.headerHeight - 1;
        } else {
            // Drop-down layout: the box stays at least header height from the top and 5 pixels
            // from the left.
            top = Math.max(top, TitleBar.headerHeight);
            left = (short)Math.max(left, 5);
            // Width starts at the model's width less its height when the model is wider than tall,
            // otherwise its full width. It then grows to fit the widest item plus 6.
            if (source.width() > source.height()) {
                w = source.width() - source.height();
            } else {
                w = source.width();
            }
            for (int i = 0; i < items.length; ++i) {
                int itemW;
                if (itemFont != null) {
                    itemW = itemFont.stringWidth(items[i]) + 6;
                } else {
                    itemW = source.font.measureBytes(BitmapFont.toUtf8Bytes(items[i])) + 6;
                }
                w = Math.max(w, itemW);
            }
            // Height is rows times row height plus 5, capped to the space between header and
            // soft-key bar less 5; a box reaching past barTop - 5 moves up. With barTop 300,
            // header 20, 10 rows of 16 and top 200: h is 165 and top becomes 130.
            int listH;
            if (itemFont != null) {
                listH = items.length * itemFont.getHeight() + 5;
            } else if (source != null) {
                listH = items.length * source.rowHeight + 5;
            } else {
                listH = items.length * textRenderer.getHeight() + 5;
            }
            int maxH = SoftKeys.barTop - TitleBar.headerHeight - 5;
            h = Math.min(listH, maxH);
            if (top + h > SoftKeys.barTop - 5) {
                top = SoftKeys.barTop - 5 - h;
            }
            // Width is capped at screen width less 10; when the right edge passes that limit, the
            // box shifts so it ends 5 pixels from the screen edge.
            int maxW = THJava.instance.getCanvas().getScreenWidth() - 10;
            w = Math.min(w, maxW);
            if (left + w > maxW) {
                left = (short)(THJava.instance.getCanvas().getScreenWidth() - 5 - w);
            }
        }
        setWidth(w);
        setHeight(h);
        // With h 165 and rows of 16, visibleCount is 163 / 16 = 10.
        if (itemFont != null) {
            visibleCount = (h - 2) / (rowSpacing * itemFont.getHeight());
        } else if (source != null) {
            visibleCount = (h - 2) / (rowSpacing * source.rowHeight);
        } else {
            visibleCount = (h - 2) / (rowSpacing * textRenderer.getHeight());
        }
        // Puts the selection second from top where possible, then clamps so the last page is full
        // and the index is not below 0. With 20 items, 5 visible and selection 18, topIndex 17
        // becomes 15.
        topIndex = selectedIndex - 1;
        if (topIndex + visibleCount > items.length) {
            topIndex = items.length - visibleCount;
        }
        topIndex = Math.max(topIndex, 0);
        // The scroll bar lies along the right edge of the box and exists only when the items
        // overflow.
        if (visibleCount < items.length) {
            scrollBar = new ScrollBar(left + width() - 6, top + 1, 7, height() - 1);
        }
    }

    // Sets the left soft-key label according to the kind of the selected
    // bookmark.
    private void showSelectedInfo() {
        // Acts only for mode 25 and an index inside the pack list.
        if (mode != 25 || selectedIndex >= BrowserDataStore.lpkEntries.size()) {
            return;
        }
        // The overlay is cleared while the label is set and restored afterwards, so setLabel runs
        // with no overlay current.
        Panel saved = ReaderCanvas.overlay;
        ReaderCanvas.overlay = null;
        // State 1 selects string 171 and any other state string 170; both bind the left key to
        // confirm command 117.
        switch (((PackEntry) BrowserDataStore.lpkEntries.elementAt(selectedIndex)).state) {
        case 1: {
            SoftKeys.instance.setLabel(Strings.get(171), 117, 0);
            break;
        }

        default:
            SoftKeys.instance.setLabel(Strings.get(170), 117, 0);
            break;
        }
        ReaderCanvas.overlay = saved;
    }

    // Drag handling: the first call records where the drag started (on the
    // scroll bar or on the list); later calls scroll the list by the
    // distance moved.
    final boolean pointerPressed(int x, int y) {
        // Without a scroll bar the event is not consumed.
        if (scrollBar != null) {
            // dragY 0 means no drag is in progress. A press inside the thumb starts a thumb drag,
            // and a press elsewhere inside the box starts a list drag.
            if (dragY == 0) {
                if (x > scrollBar.left && x < scrollBar.right && y > scrollBar.thumb.top && y < scrollBar.thumb.bottom) {
                    dragOnList = false;
                    dragY = y;
                } else if (x > left && x < right && y > top && y < bottom) {
                    dragOnList = true;
                    dragY = y;
                }
            } else {
                int sz = 0;
                if (source != null) {
                    sz = source.itemList.size();
                } else if (items != null) {
                    sz = items.length;
                }
                // Scrolls only once the pointer has moved more than one item's share of the box
                // height, (bottom - top) / (sz - visibleCount).
                if (Math.abs(dragY - y) > (bottom - top) / (sz - visibleCount)) {
                    int dv;
                    // Converts distance to items in 6-bit fixed point: a list drag counts
                    // visibleCount per box height, a thumb drag sz per box height. A 30-pixel
                    // thumb drag over 20 items and height 120 gives dv 320, delta 5, remainder 0.
                    if (dragOnList) {
                        dv = Math.abs(dragY - y) * visibleCount << 6;
                        dv /= bottom - top;
                    } else {
                        dv = Math.abs(dragY - y) * sz << 6;
                        dv /= bottom - top;
                    }
                    // Fractions below one item build up in dragRemainder and add one extra item
                    // once it passes 64.
                    dragRemainder += (dv & 0x3F);
                    int delta = dv >> 6;
                    if (dragRemainder > 64) {
                        ++delta;
                        dragRemainder -= 64;
                    }
                    // Negating the delta makes a list drag scroll the opposite way to a thumb drag
                    // over the same distance.
                    if (dragOnList) {
                        delta = -delta;
                    }
                    if (y < dragY) {
                        topIndex -= delta;
                    } else {
                        topIndex += delta;
                    }
                    // Clamps so the last page stays full and the index is not below 0.
                    topIndex = Math.min(topIndex, sz - visibleCount);
                    topIndex = Math.max(topIndex, 0);
                    // The current y becomes the reference, so each later call adds only the newest
                    // movement.
                    dragY = y;
                    THJava.instance.getCanvas().repaint();
                }
            }
            return true;
        }
        return false;
    }

    final void pointerReleased(int x, int y) {
        // Releasing after a drag only clears dragY; nothing is selected.
        if (dragY != 0) {
            dragY = 0;
        } else if (scrollBar != null && x > scrollBar.left && x < scrollBar.right && y > top && y < bottom) {
            int sz = 0;
            if (source != null) {
                sz = source.itemList.size();
            } else if (items != null) {
                sz = items.length;
            }
            if (y > scrollBar.thumb.bottom) {
                topIndex += visibleCount - 1;
            } else if (y < scrollBar.thumb.top) {
                topIndex -= visibleCount - 1;
            }
            topIndex = Math.min(topIndex, sz - visibleCount);
            topIndex = Math.max(topIndex, 0);
        } else if (contains(x, y)) {
            int index;
            if (itemFont != null) {
                index = topIndex + (y - top) / (rowSpacing * itemFont.getHeight());
            } else if (source != null) {
                index = topIndex + (y - top) / (rowSpacing * source.rowHeight);
            } else {
                index = topIndex + (y - top) / (rowSpacing * textRenderer.getHeight());
            }
            if (index >= items.length) {
                index = items.length - 1;
            }
            if (selectedIndex == index) {
                onCommand(117);
                return;
            }
            selectedIndex = index;
            if (mode == 25) {
                showSelectedInfo();
            }
            THJava.repaintNow();
        }
    }

    // Up/down move the selection, wrapping at both ends; with a `step`
    // above 1 the other up/down actions move by a whole step.  Action 8
    // confirms the selection, or issues command 126 for an empty list
    // with the title of string 6.
    final boolean keyPressed(int k, boolean repeat) {
        int action = mapKey(k);
        int dir = 0;
        boolean timer = false;
        switch (action) {
        // Right, down and action 56 move forward; when step is above 1, down and 56 jump by step
        // while right still moves by one.
        case Canvas.RIGHT:
        case Canvas.DOWN:
        case 56: {
            if (step > 1 && action != Canvas.RIGHT) {
                // Stepping past the end goes to the last item if a later step group exists;
                // otherwise it wraps into the first group, not below 0. With 10 items and step 3,
                // index 8 goes to 9 and index 9 wraps to 0.
                if (selectedIndex + step <= items.length - 1) {
                    selectedIndex += step;
                } else {
                    if (selectedIndex / step < (items.length - 1) / step) {
                        selectedIndex = items.length - 1;
                    } else {
                        selectedIndex = selectedIndex + step - (items.length + step - 1) / step * step;
                        selectedIndex = Math.max(selectedIndex, 0);
                        topIndex = 0;
                    }
                }
            } else if (selectedIndex < items.length - 1) {
                ++selectedIndex;
            } else {
                // Wrapping from the last item to the first also scrolls back to the top.
                selectedIndex = 0;
                topIndex = 0;
            }
            // Scrolls forward by step when the selection drops below the last visible row.
            if (selectedIndex >= topIndex + visibleCount) {
                topIndex += step;
            }
            dir = 1;
            timer = true;
            if (mode == 25) {
                showSelectedInfo();
            }
            break;
        }

        case Canvas.UP:
        case Canvas.LEFT:
        case 50: {
            if (step > 1 && action != Canvas.LEFT) {
                if (selectedIndex - step >= 0) {
                    selectedIndex -= step;
                } else {
                    // Stepping before the start wraps into the last group, capped at the last
                    // item, and snaps topIndex to a step multiple so the selection shows. With 10
                    // items and step 3, index 1 becomes 1 - 3 + 12 = 10, capped to 9.
                    selectedIndex = selectedIndex - step + (items.length + step - 1) / step * step;
                    selectedIndex = Math.min(selectedIndex, items.length - 1);
                    if (topIndex + visibleCount - 1 < selectedIndex) {
                        topIndex = (selectedIndex - visibleCount + step) / step * step;
                    }
                }
            } else if (selectedIndex > 0) {
                --selectedIndex;
            } else {
                // Moving up from the first item wraps to the last and scrolls to its page, with
                // topIndex rounded up to a step multiple when stepping.
                selectedIndex = Math.max(items.length - 1, 0);
                topIndex = Math.max(selectedIndex - visibleCount + 1, 0);
                if (step > 1) {
                    topIndex = (topIndex + step - 1) / step * step;
                }
            }
            // Scrolls back by step when the selection rises above the first visible row.
            if (selectedIndex < topIndex && topIndex >= step) {
                topIndex -= step;
            }
            dir = 1;
            timer = true;
            if (mode == 25) {
                showSelectedInfo();
            }
            break;
        }

        case Canvas.FIRE: {
            if (0 == items.length && title.equals(Strings.get(6))) {
                onCommand(126);
                return true;
            }
            onCommand(117);
            return true;
        }
        }
        // Movement repaints at once. Only a first press, not an auto-repeat, starts the canvas
        // timer for that key.
        if (dir != 0) {
            THJava.repaintNow();
        }
        if (timer && !repeat) {
            THJava.instance.getCanvas().startTimer(k);
        }
        // Returns true for every key, unmapped ones included.
        return true;
    }

    // Command handler: 2 cancels, 25/117 confirm the selection, 124 opens
    // the soft-key menu and 127 closes it again.
    final void onCommand(int command) {
        switch (command) {
        case 117:
        case 25: {
            // While a recent entry is being chosen, confirm always runs mode 31 instead of the
            // usual path.
            if (THJava.choosingRecent) {
                runAction(31);
                break;
            }
            // Compact menus unlock input. Mode 32 stays open; any other mode calls close before
            // runAction.
            if (compact) {
                ReaderCanvas.inputLocked = false;
                if (mode != 32) {
                    super.close();
                    runAction(mode);
                }
                break;
            }
            // A changed drop-down choice is stored and sent as the model name, "<dm," or "<lm,"
            // and the index; name q, index 2, not detailed gives "q<lm,2>\r\n". The owner is then
            // refreshed between beginUpdate and endUpdate.
            if (source.selected != selectedIndex) {
                source.selected = (short) selectedIndex;
                ListModel model = source;
                HttpSession.busy = true;
                THJava.sendDefault(model.getName() + (model.detailed ? "<dm," : "<lm,") + model.selected + ">\r\n");
                source.owner.beginUpdate();
                source.update();
                source.owner.endUpdate();
            }
            ReaderCanvas.inputLocked = false;
            super.close();
            break;
        }

        // Cancel unlocks input, then either hands control to the app's command 3 when a recent
        // entry is being chosen, or closes the menu.
        case 2: {
            ReaderCanvas.inputLocked = false;
            if (THJava.choosingRecent) {
                THJava.suppressPaint = true;
                THJava.instance.onCommand(3);
            } else {
                super.close();
            }
            // With a loaded page, the buffer is flushed while busy with needsFullRedraw set; both
            // flags are cleared afterwards.
            if (PageLoader.currentPage != null && PageLoader.currentPage.root != null) {
                ReaderCanvas canvas = THJava.instance.getCanvas();
                canvas.setBusy(false);
                ReaderCanvas.needsFullRedraw = true;
                canvas.setBusy(true);
                canvas.flushBuffer();
                canvas.setBusy(false);
                ReaderCanvas.needsFullRedraw = false;
                break;
            }
            break;
        }

        case 124: {
            // Builds a four-entry soft-key menu at the bar with confirm 117, 129, 125 and 126. As
            // in showSelectedInfo, the labels are set with the overlay cleared; left is rebound to
            // 101 and right to 127.
            MenuForm form = new MenuForm(4, 0, SoftKeys.barY, false);
            form.addItem(117, Strings.get(45), 0, null);
            form.addItem(129, Strings.get(62), 1, null);
            form.addItem(125, Strings.get(46), 2, null);
            form.addItem(126, Strings.get(5), 3, null);
            ReaderCanvas.overlay = null;
            SoftKeys.instance.setLabel(Strings.get(45), 101, 0);
            SoftKeys.instance.setLabel(Strings.get(20), 127, 1);
            ReaderCanvas.overlay = this;
            SoftKeys.setMenu(form);
            break;
        }

        case 127: {
            // Restores the normal labels, string 19 with no command on the left and cancel 2 on
            // the right, then drops the soft-key menu.
            ReaderCanvas.overlay = null;
            SoftKeys.instance.setLabel(Strings.get(19), 0, 0);
            SoftKeys.instance.setLabel(Strings.get(20), 2, 1);
            ReaderCanvas.overlay = this;
            SoftKeys.setMenu(null);
            THJava.updateMenu();
            break;
        }
        }
    }

    final void close() {
        super.close();
    }

    static {
        // The shared fonts come from the soft-key bar: plain for items and bold for titles.
        itemFont = SoftKeys.plainFont;
        titleFont = SoftKeys.boldFont;
    }
}
