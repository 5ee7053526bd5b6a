/**
 * A text widget drawn from a byte string. When selected it either shows
 * the message that follows its text, runs a command, or sends its markup.
 */
final class ActionItem extends Widget {
    /**
     * Raw text drawn by update; for link type 4, hitTest expects the text to end in a zero byte
     * followed by the message bytes.
     */
    byte[] textBytes;
    private byte fontIndex;

    /**
     * With null text, only the font and owner are set. When viewMode is 0 the width is not
     * measured here, and update measures it once right is below left.
     */
    ActionItem(int x, int y, byte[] text, Container screen, byte font) {
        reset();
        fontIndex = font;
        if (text != null) {
            textBytes = text;
            left = (short)x;
            bottom = y;
            BitmapFont set;
            (set = PageLoader.currentSet).setStyle(fontIndex);
            // Bottom is the baseline, so top sits one ascent above it: bottom 100 with ascent 12
            // gives top 89.
            top = bottom - set.getAscent() + 1;
            if (THJava.instance.getCanvas().viewMode != 0) {
                setWidth(set.measureBytes(textBytes));
            }
            setHeight(set.getHeight());
            // The font set is shared through PageLoader.currentSet, so its style is put back to 0
            // after measuring.
            set.setStyle(0);
        }
        owner = screen;
    }

    final void update() {
        if (ReaderCanvas.dragActive && ReaderCanvas.dragTarget != null) {
            return;
        }

        // With flag 0x10, drawing is skipped when the widget lies below, above or to the right of
        // the visible page in canvas coordinates.
        if ((SettingsStore.upgradeFlags & 0x10) != 0) {
            if (top > -THJava.instance.getCanvas().offsetY + THJava.instance.getCanvas().viewY + THJava.instance.getCanvas()
                .pageHeight || bottom < -THJava.instance.getCanvas().offsetY + THJava.instance.getCanvas()
                .viewY || left > -THJava.instance.getCanvas().offsetX + THJava.instance.getCanvas().viewX + THJava.instance.getCanvas().pageWidth) {
                return;
            }
        }

        BitmapFont set;
        (set = PageLoader.currentSet).setStyle(fontIndex);

        // Width not measured yet: measure it, then skip drawing if outside the owner's bounds
        if (right < left) {
            setWidth(set.measureBytes(textBytes));

            if (top > owner.bounds.bottom || bottom < owner.bounds.top ||
                left > owner.bounds.right || right < owner.bounds.left) {
                set.setStyle(0);
                return;
            }
        }

        // The owner's scroll is subtracted to turn widget coordinates into drawing coordinates.
        int offsetX = left - owner.getScrollX();
        int offsetY = top - owner.getScrollY();

        PageLoader.saveClip();
        try {
            // The clip reaches extraAbove pixels above the top and adds extraHeight to the height,
            // so glyph parts outside the line box still show.
            PageLoader.graphics.clipRect(offsetX, offsetY - set.extraAbove, width(),
                                     height() + set.extraHeight);
            set.drawBytes(PageLoader.graphics, textBytes, offsetX, offsetY + set.getAscent());

            if (linkType == 4) {
                int color = PageLoader.graphics.getColor();
                PageLoader.graphics.setColor(0x00FF00);
                PageLoader.graphics.drawLine(offsetX, offsetY + set.getHeight() - 2, offsetX + width(),
                                             offsetY + set.getHeight() - 2);
                PageLoader.graphics.setColor(color);
            }

            if (THJava.instance.getCanvas().viewMode != 0 && ReaderCanvas.fastPaint) {
                THJava.instance.getCanvas().drawScaledRegionOwner(this, 0, null);
            }
        } catch (Exception e) {}

        // This runs after the catch, so the saved clip is restored even if drawing throws.
        PageLoader.restoreClip();
        set.setStyle(0);
    }

    final boolean hitTest(int x, int y) {
        if (contains(x, y)) {
            if (linkType == 4) {
                // The message follows the zero byte that ends the text
                int i;
                // Example: a 10-byte array with zero at index 4 yields a 5-byte message copied
                // from index 5.
                for (i = 0; textBytes[i] != 0; i++) { }
                int len;
                byte[] message = new byte[len = textBytes.length - i - 1];
                System.arraycopy(textBytes, i + 1, message, 0, len);
                THJava.showServerMessage(message);
            } else if (linkType == 3) {
                THJava.instance.onCommand(31);
            } else if (!HttpSession.busy) {
                int offsetX = left - owner.getScrollX();
                int offsetY = top - owner.getScrollY();
                Frame.drawBox(PageLoader.graphics, offsetX - 2, offsetY, width() + 2, height() + 1);
                HttpSession.busy = true;
                String text;
                if (!(text = toMarkup()).equals("")) {
                    THJava.sendMessage(text);
                }
            }
            // Any hit inside the bounds reports true, even when busy stops the action.
            return true;
        } else {
            return false;
        }
    }
}
