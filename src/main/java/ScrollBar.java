import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class ScrollBar extends Widget {
    private int lastDragY;
    private int lastDragX;
    /**
     * Draw different icon depending on whether this is a horizontal or
     * vertical scrollbar.
     */
    private int startArrow;
    private int endArrow;
    Rect thumb;
    boolean vertical;
    /**
     * Length of the thumb along the track.
     */
    int thumbLength = 0;

    private boolean simple = false;
    /**
     * <em>If null, then the inside of the thumb is not drawn.</em>
     */
    private Image fillImage = null;

    /**
     * 5-pixel gradients: the V images are one row for vertical bars drawn row by row, the H images
     * are one column for horizontal bars.
     */
    private static Image thumbFillV = Image.createRGBImage(new int[] {
    	0x009CC0, 0x008BB9, 0x0060A6, 0x0D589D, 0x0D539C
    }, 5, 1, false);

    private static Image thumbFillH = Image.createRGBImage(new int[] {
    	0x009CC0, 0x008BB9, 0x0060A6, 0x0D589D, 0x0D539C
    }, 1, 5, false);

    private static Image trackFillV = Image.createRGBImage(new int[] {
    	0x9C9B9B, 0xE4E2E2, 0xFFFFFF, 0xABA9A8, 0x838181
    }, 5, 1, false);

    private static Image trackFillH = Image.createRGBImage(new int[] {
    	0x9C9B9B, 0xE4E2E2, 0xFFFFFF, 0xABA9A8, 0x838181
    }, 1, 5, false);

    private static Image arrowIcon = Image.createRGBImage(new int[] {
    	12241908, 12241908, 12241908, 12241908, 12241908,
		12241908, 12241908, 12241908, 12241908, 12241908, 12241908, 0, 12241908, 12241908, 12241908, 12241908,
		12241908, 0, 0, 12241908, 12241908, 12241908, 12241908, 0, 0, 0, 12241908, 12241908, 12241908, 12241908,
		12241908, 0, 0, 12241908, 12241908, 12241908, 12241908, 12241908, 12241908, 0, 12241908, 12241908, 12241908,
		12241908, 12241908, 12241908, 12241908, 12241908, 12241908
    }, 7, 7, false);

    /**
     * Construct a new scrollbar
     * @param x The x coordinate of the top left corner
     * @param y The y coordinate of the top left corner
     * @param w The width of the scroller
     * @param h The height of the scroller
     * @param screen Reference to parent screen
     * @param isv If true, then vertical scroller
     * @param isSimple If true, then simple thin scroller without arrow buttons
     */
    ScrollBar( int x, int y, int w, int h, Container screen, boolean isv, boolean isSimple ) {
    	super();
    	// fillImage is only used by the vertical branch of paintTrack.
    	fillImage = thumbFillV;
        linkType = 1;
        simple = isSimple;
        setBounds( x, y, w, h );
        owner = screen;
        thumb = new Rect();

	    vertical = isv;
	    // Set bounds relative to the parent screen (horizontal, vertical)
	    if ( isv ) {
	        thumb.left = left;
	        thumb.top = top;
	        thumb.right = right;

	        if (!simple) {
		        thumb.top += 9;
		        // The one arrow icon is rotated 90 and 270 degrees for the up and down ends.
		        startArrow = Sprite.TRANS_ROT90;
		        endArrow = Sprite.TRANS_ROT270;
	        }

	        int barHeight = height();

		    // Thumb length is the free track times the visible fraction of content, and bottom is
		    // inclusive, hence the -1. With height 100, arrows and contentHeight 200: (100 - 18) *
		    // 100 / 200 = 41 pixels.
		    thumb.bottom = thumb.top + (barHeight - (simple ? 0 : 18)) * barHeight
		                / owner.contentHeight - 1;

		    setThumbLength(thumb.getHeight());
	    } else {
	        thumb.top = top;
	        thumb.bottom = bottom;
	        thumb.left = left;

	        if (!simple) {
		        thumb.left += 9;
		        startArrow = Sprite.TRANS_NONE;
		        endArrow = Sprite.TRANS_ROT180;
	        }

	        int barWidth = width();

	        thumb.right = (short)(thumb.left - 1 + (((barWidth -
	                (simple ? 0 : 18)) * barWidth) / owner.contentWidth));

	        thumbLength = thumb.getWidth();
	    }
    }

    /**
     * Construct a simple scrollbar
     */
    ScrollBar( int x, int y, int w, int h ) {
    	super();
    	fillImage = thumbFillV;
        linkType = 1;
        simple = true;
        setBounds( x, y, w, h );
        thumb = new Rect();
        thumbLength = thumb.getWidth();
    }

    /**
     * Set the thumb bounds to the specified x,y,width,height.
     *
     * @param x The leftmost X coordinate of the thumb.
     * @param y The topmost Y coordinate of the thumb.
     * @param w The width of the thumb.
     * @param h The height of the thumb.
     */
    final void setThumbBounds( int x, int y, int w, int h ) {
        thumb.left = (short) x;
        thumb.top = y;
        thumb.right = (short) (thumb.left + w - 1);
        thumb.bottom = thumb.top + h - 1;
    }

    /**
     * Drag the scroller to the specified position.
     *
     * @param x The x position you're dragging to.
     * @param y The y position you're dragging to.
     */
    final void dragTo( int x, int y )  {
    	// Convert a coordinate relative to the screen into a
    	// coordinate to the screen's contents, adjusted for
    	// offset.
	    if (owner != null && owner.view != null) {
	        // Screen coordinates become content coordinates, which is what the bar's bounds use.
	        x += owner.view.getScrollX();
	        y += owner.view.getScrollY();
	    }

	    int new_x = 0, new_y = 0;

	    // Move past the thumb edge by the distance travelled since the last drag point
	    if (vertical) {
	        // Points over the 9-pixel arrow buttons at either end are ignored, so dragging never
	        // scrolls from the arrows.
	        if (y < (top + 9)
	                || y > (bottom - 9)) {
	            // Restrict dragging to within the track
	            return;
	        }
	        new_x = lastDragX;
	        // Moves the leading thumb edge by the pointer travel since the last point, so
	        // lastDragY ends equal to y. hitTest then sees a point just outside the thumb and
	        // scrolls by exactly that distance. Zero travel lands on the edge, and the strict
	        // comparisons in hitTest give no scroll.
	        if (lastDragY < y) {
	            new_y = thumb.bottom + (y - lastDragY);
	            lastDragY += new_y - thumb.bottom;
	        } else {
	            new_y = thumb.top + (y - lastDragY);
	            lastDragY += new_y - thumb.top;
	        }
	    } else {
	        if (x < (left + 9)
	                || x > (right - 9)) {
	            return;
	        }
	        new_y = lastDragY;
	        if (lastDragX < x) {
	            new_x = thumb.right + (x - lastDragX);
	            lastDragX += new_x - thumb.right;
	        } else {
	            new_x = thumb.left + (x - lastDragX);
	            lastDragX += new_x - thumb.left;
	        }
	    }

	    hitTest(new_x, new_y);

    }

    /**
     * Test whether the point (x, y) is within scroller and handle a tap there.
     */
    final boolean hitTest(int x, int y) {
        if (contains(x, y)) {
        	int x_delta = 0, y_delta = 0, delta = 0;
	        // The top-left 9x9 corner is the start arrow and steps backward. The bottom-right
	        // corner steps forward.
	        if (!simple && x < (left + 9) && y < (top + 9)) {
	            step(false);
            } else if (!simple && x > (right - 9) && x < right
                    && y > (bottom - 9) && y < bottom) {
                step(true);
            } else if (x > thumb.left && x < thumb.right && y > thumb.top
                    && y < thumb.bottom) {
                // Tapped on the thumb itself
            } else {
                // Clicked outside of the thumb
                if (vertical) {
                    // Vertical scrollbar
                    if (y < thumb.top)
                        delta = y - thumb.top;
                    else if (y > thumb.bottom)
                        delta = y - thumb.bottom;
                    if (delta != 0) {
                        // Converts thumb travel in track pixels to content pixels, scaled by
                        // scrollable content over free track. With content 400, height 100, thumb
                        // 40 and arrows: free track = 100 - 40 - 18 = 42, so delta 21 gives
                        // y_delta = 300 * 21 / 42 = 150.
                        y_delta = ((owner.contentHeight
                                - height()) * delta)
                                / (height() - thumb.getHeight() - (simple ? 0 : 18));
                        thumb.top += delta;
                        thumb.bottom += delta;
                    }
                } else {
                    // Horizontal scrollbar
                    if (x < thumb.left)
                        delta = x - thumb.left;
                    else if (x > thumb.right)
                        delta = x - thumb.right;
                    if (delta != 0) {
                        x_delta = ((owner.contentWidth
                                - width()) * delta)
                                / (width() - thumb.getWidth() - (simple ? 0 : 18));
                        thumb.left += delta;
                        thumb.right += delta;
                    }
                }

                if (delta != 0) {
                	applyScroll( x_delta, y_delta );
                }
            }
			// The first hit during a drag claims this bar as the drag target and seeds the last
			// drag point used by dragTo.
			if (ReaderCanvas.dragActive && ReaderCanvas.dragTarget == null) {
				ReaderCanvas.dragTarget = this;
				lastDragX = x;
				lastDragY = y;
		    }
            return true;
        }
        return false;
    }

    /**
     * Scroll one step forward or backward; returns whether anything moved.
     */
    final boolean step( boolean forward ) {
		// One step is the canvas gesture distance.
		int amount = THJava.instance.getCanvas().getGestureDistance();
		boolean moved = false;
		int delta = amount;
		// The owner's bounds offset from its own origin is the current scroll position along this
		// axis.
		int offset = (vertical ? owner.bounds.top
			     - owner.top
			     : owner.bounds.left
			     - owner.left);
		if (forward) {
		    int content = (vertical ? owner.contentHeight
				: owner.contentWidth);
		    int visibleEnd = (vertical
				? (owner.bounds.bottom
				   - owner.top)
				: (owner.bounds.right
				   - owner.left));
		    // Forward steps are clamped to the content still hidden past the visible end. Backward
		    // steps are clamped to the current offset, so scrolling never runs past either end.
		    if (content > visibleEnd) {
			delta = Math.min(amount, content - visibleEnd);
			moved = true;
		    }
		} else if (offset > 0) {
		    delta = -Math.min(amount, offset);
		    moved = true;
		}
		if (moved) {
		    int newOffset = offset + delta;
		    if (vertical) {
			// Inverse of the mapping in hitTest: places the thumb from the new offset. With height
			// 100, thumb 40, arrows, content 400 and newOffset 150: top + 9 + 42 * 150 / 300 = top
			// + 30.
			thumb.top = top + (simple ? 0 : 9)
					+ (height() - thumb.getHeight() - (simple ? 0 : 18))
					  * newOffset
					  / (owner.contentHeight - height());
			thumb.bottom = thumb.top + thumbLength;
		    } else {
			thumb.left = (short) (left + (simple ? 0 : 9)
					 + (width() - thumb.getWidth() - (simple ? 0 : 18))
					   * newOffset
					   / (owner.contentWidth - width()));
			thumb.right = (short) (thumb.left + thumbLength);
		    }
		    applyScroll((vertical ? 0 : delta),
			    (vertical ? delta : 0));
		    return true;
		}
		return false;
    }

	private void applyScroll( int dx, int dy ) {
    owner.scrollBy( dx, dy );
    // The owner is scrolled and flagged dirty before it is updated.
    Container.dirty = true;
    owner.update();
    }

    /**
     * Draw the button used at the ends of the scrollbars. (An arrow pointing up/down/left/etc).
     * @param g The 2d drawing rectangle.
     * @param x The x position to draw at.
     * @param y The y position to draw at.
     * @param transform The transform of the arrow icon to draw.
     */
    static void drawArrowButton( Graphics g, int x, int y, int transform ) {
    	g.setColor( 0xBACBF4 );
    	ReaderCanvas.fillClipped( x, y, 9, 9, g );
    	g.setColor( 0x666666 );
    	// A rect drawn with size 8 covers 9 pixels, matching the 9x9 fill.
    	g.drawRect( x, y, 8, 8 );
    	// The single 7x7 icon is inset by one pixel and rotated by the transform to point in each
    	// direction.
    	g.drawRegion( arrowIcon, 0, 0, 7, 7, transform, x + 1, y + 1, 0 );
    }

    final void update() {
    	paint( PageLoader.graphics );
    }

    /**
     * Paint the scroller.
     * @param g The drawing rectangle for the scrollbar.
     */
	@Override
	final void paint(Graphics g) {
        // Bounds are in content coordinates, so painting subtracts the owner's scroll.
        int x = 0, y = 0;
	    // Offset by the owner's scroll position
	    if (owner != null && owner.view != null) {
	        x = owner.view.getScrollX();
		    y = owner.view.getScrollY();
	    }

	    if( simple ) {
	    	paintTrack( g, x, y );
	    	return;
	    }

        g.setColor( 0xEEEDE3 );
        ReaderCanvas.fillClipped( left - x, top - y,
        		width(), height(), g );
        drawArrowButton( g, left - x, top - y, startArrow );
        g.setColor( 0xBACBF4 );
        ReaderCanvas.fillClipped( thumb.left - x,
        thumb.top - y, thumb.getWidth(), thumb.getHeight(), g );
        g.setColor( 0x666666 );
        g.drawRect( thumb.left - x, thumb.top - y,
	        thumb.getWidth() - 1, thumb.getHeight() - 1 );
        // The end button covers the last 9 pixels up to the inclusive right/bottom edge, since
        // right - 9 + 1 = right - 8.
        drawArrowButton( g, right - x - 9 + 1,
            bottom - y - 9 + 1, endArrow );

	    if ((THJava.instance.getCanvas().viewMode != 0)
		    && (ReaderCanvas.fastPaint)) {
			THJava.instance.getCanvas()
		    .drawScaledRegionOwner(this, 2, null);
	    }

    }

    final void paintTrack( Graphics g, int x, int y ) {
    	g.setColor( 0x151515 );
        if( width() > height() ) {
        	// A 1-pixel dark line sits along the top, and a 5-pixel gradient strip runs below it.
        	ReaderCanvas.fillClipped( left - x, top - y, width(), 1, g );

        	int i = left - x, trackEnd = i + width(), thumbStart, thumbEnd;

            // Thumb ends along the track
            thumbStart = thumb.left - x;
            thumbEnd = thumbStart + thumb.getWidth();
            int stripY = top - y + 1;
    	    for( ; i < thumbStart; i ++ )
		    	g.drawRegion( trackFillH, 0, 0, 1, 5, 0, i, stripY, 0 );
    	    g.setColor( 0x0D529C );
    	    g.drawLine( thumbStart, stripY, thumbStart, stripY + 4 );
    	    // Thumb columns run through thumbEnd inclusive, then the edge line is drawn over the
    	    // last one.
    	    for( i = thumbStart + 1; i <= thumbEnd; i++ )
    	    	g.drawRegion( thumbFillH, 0, 0, 1, 5, 0, i, stripY, 0 );
    	    g.drawLine( thumbEnd, stripY, thumbEnd, stripY + 4 );
    	    for( i = thumbEnd + 1; i < trackEnd; i++ )
		    	g.drawRegion( trackFillH, 0, 0, 1, 5, 0, i, stripY, 0 );
        } else {
            int i = top - y, shift = 0, trackEnd, thumbStart, thumbEnd;

            // Shift the track by the canvas margin when this is its vertical scrollbar
            if( ReaderCanvas.verticalScrollbar == this )
            	shift = ReaderCanvas.bottomMargin>0? ReaderCanvas.bottomMargin : 0;
        	ReaderCanvas.fillClipped( left - x, i + shift, 1, height(), g );

        	i += shift;
        	trackEnd = i + height();
            thumbStart = thumb.top - y + shift;
            thumbEnd = thumbStart + thumb.getHeight();
            int stripX = left - x + 1;
    	    for( ; i < thumbStart; i ++ )
		    	g.drawRegion( trackFillV, 0, 0, 5, 1, 0, stripX, i, 0 );
    	    g.setColor( 0x0D529C );
    	    g.drawLine( stripX, thumbStart, stripX + 4, thumbStart );
    	    if( fillImage != null ) {
    	    	// The first and last thumb rows are edge lines, so the fill covers only the rows
    	    	// between.
    	    	for( i = thumbStart + 1; i < thumbEnd-1; i++ )
    	    		g.drawRegion( fillImage, 0, 0, 5, 1, 0, stripX, i, 0 );
    	    }
    	    g.drawLine( stripX, thumbEnd-1, stripX + 4, thumbEnd-1 );
    	    for( i = thumbEnd; i < trackEnd; i++ )
		    	g.drawRegion( trackFillV, 0, 0, 5, 1, 0, stripX, i, 0 );
        }
    }

	public final int getThumbLength() {
 		return thumbLength;
	}

	public final void setThumbLength( int thumbLength ) {
		// The thumb is never shorter than 6 pixels. When clamped, the bottom is moved down from
		// the top to match.
		if( thumbLength >= 6 )
			this.thumbLength = thumbLength;
		else {
	        this.thumbLength = 6;
	        thumb.bottom = thumb.top + this.thumbLength;
		}
	}

	final void setFillImage( Image image ) {
		fillImage = image;
	}
}
