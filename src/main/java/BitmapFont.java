/*
 * Renders and measures text using bitmap glyph data held in byte pages that a shared FontLoader
 * loads per size. Page 0 covers codes 0–255 through a direct offset table, and further pages cover
 * other code ranges directly or through a sorted lookup. To draw, text is decoded (UTF-8 for byte
 * buffers, chars for Strings), findGlyphOffset selects a page into glyphData and returns a glyph
 * offset, loadGlyph fills a ScreenCell with metrics, and drawGlyph builds ARGB pixels, applies
 * bold and italic, clips and paints. glyphData is shared state, so readShort always reads
 * whichever page the latest lookup selected. Static helpers manage font record stores by size code
 * and pack id.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Custom bitmap font engine with UTF-8 support and device-aware rendering.
 */
public final class BitmapFont
{
	/**
	 * 1 when Util.platformId contains "j2me", 2 when it contains "P910", otherwise 0 (also when
	 * the id is null); any non-zero value makes supportsAlpha false and makes drawGlyph paint with
	 * lines instead of drawRGB.
	 */
	private static final int platform;

	private boolean grayscale;
	/**
	 * mode 1 selects 4-bit alpha glyph data; size stays -1 until loadSize; spacing is the extra
	 * pen advance after each non-space character, set only while bold.
	 */
	private int mode, style, size = -1, spacing;
	/**
	 * Read from header bytes 8 and 9 of page 0 as signed bytes; getHeight is ascent minus descent.
	 */
	private short ascent = 0, descent = 0;
	/**
	 * Read from header bytes 10 and 11 of page 0 by loadSize.
	 */
	public short extraAbove = 0, extraHeight = 0;
	/**
	 * Page chosen by the most recent findGlyphOffset; loadGlyph, getCharAdvance, fitCharCount and
	 * drawGlyph read offsets from it, so the lookup must come first.
	 */
	private byte[] glyphData = null; /* Current glyph data */
	/**
	 * One slot per FontLoader.count at construction, filled by loadSize with references from
	 * fontStore.currentData.
	 */
	private byte[][] pages = null; /* Font data */
	private FontEntry entry; /* Active font entry */
	/**
	 * Candidate sizes used to build record store names; listFontRecords gives each row one column
	 * per entry.
	 */
	private static final int[] sizes; /* Available font sizes */
	
	private static FontLoader fontStore = null; /* Shared font data loader */

	static
	{
		if (Util.platformId != null)
		{
			if (Util.platformId.indexOf("j2me") != -1)
				platform = 1;
			else if (Util.platformId.indexOf("P910") != -1)
				platform = 2;
			else
				platform = 0;
		}
		else
			platform = 0;

		sizes = new int[] { 8, 9, 10, 11, 12, 14, 16, 18, 21, 24 };

		fontStore = null;
	}

	/**
	 * Decodes one code point starting at cell.textPos and moves textPos onto the last byte used,
	 * leaving the caller to step past it. Returns -1 on a zero byte or a sequence cut off by len,
	 * which ends the caller's loop, and 0 for a stray continuation byte. Example: C3 A9 gives
	 * ((0xC3-0xC0)<<6) + (0xA9-0x80) = 0xC0 + 0x29 = 0xE9, with textPos advanced by 1.
	 */
	private static short decodeUtf8(byte[] buf, int len, ScreenCell cell)
	{
		short result = (short) (buf[cell.textPos] & 0xFF); /* Leading byte */
		if (result == 0)
			return -1;
		else if ((result & 0xC0) == 0x80)
			return 0;
		else if (result < 0xC0)
			return result;
		else if (result < 0xE0) /* 2 bytes */
		{
			// The continuation byte must lie before len, so the lead byte must not be the last
			// one.
			if (cell.textPos >= (len - 1))
				return -1;
			result =
				(short) (((result - 0xC0) << 6)
					+ ((buf[cell.textPos + 1] & 0xFF) - 0x80));
			cell.textPos++;
		}

		else  if (result < 0xF0) /* 3 bytes */
		{
			if (cell.textPos >= (len - 2))
				return -1;
			result =
				(short) (((result - 0xE0) << 12)
					+ ((buf[cell.textPos + 1] & 0xFF) - 0x80 << 6)
					+ ((buf[cell.textPos + 2] & 0xFF) - 0x80));
			cell.textPos += 2;
		}
		else if (result < 0xF8) /* 4 bytes */
		{
			if (cell.textPos >= (len - 3))
				return -1;
			result =
				(short) (((result - 0xF0) << 18)
					+ ((buf[cell.textPos + 1] & 0xFF) - 0x80 << 12)
					+ ((buf[cell.textPos + 2] & 0xFF) - 0x80 << 6)
					+ ((buf[cell.textPos + 3] & 0xFF) - 0x80));
			cell.textPos += 3;
		}

		else /* Longer sequences are skipped */
		{
			// Lead bytes 0xF8 and above skip four following bytes and yield 0.
			if (cell.textPos >= (len - 4))
				return -1;
			result = 0;
			cell.textPos += 4;
		}
		return result;
	}

	/**
	 * Creates the shared loader on first use and binds to font entry 0. loadSize must run here so
	 * that size is known before the bold spacing is computed; when not bold, spacing keeps its
	 * default of 0.
	 */
	public BitmapFont(int fontSize, int style, int mode)
	{
		if (BitmapFont.fontStore == null)
			BitmapFont.fontStore = new FontLoader();
		pages = new byte[FontLoader.count][];
		entry = FontLoader.fonts[0];

		loadSize(fontSize);
		this.mode = mode;
		this.style = style;
		if (this.mode == 1)
			grayscale = true;
		if (isBold())
			spacing = (size / 20 == 0) ? 1 : size / 20;
	}

	/**
	 * True only with at least 16 alpha levels on a platform 0 device.
	 */
	public static final boolean supportsAlpha(MIDlet midlet)
	{
		if (Display.getDisplay(midlet).numAlphaLevels() < 16 || platform != 0)
			return false;
		else
			return true;
	}

	public final int getSize()
	{
		return size;
	}

	/**
	 * Style bits are 1 bold, 2 italic, 4 underline, 8 overline and 0x10 line-through. Bold spacing
	 * is size/20 with a minimum of 1: size 12 gives 0, raised to 1, and size 24 gives 1.
	 */
	public final void setStyle(int style)
	{
		this.style = style;
		if (isBold())
			spacing = (size / 20 == 0) ? 1 : size / 20;
		else
			spacing = 0;
	}

	private boolean isBold()
	{
        return (style & 1) == 1;
	}

	private boolean isItalic()
	{
        return (style & 2) == 2;
	}

	public final int getAscent()
	{
		return ascent;
	}

	public final int getDescent()
	{
		return descent;
	}

	public final int getHeight()
	{
		return ascent - descent;
	}

	/**
	 * Bit 0 of page header byte 1 picks the glyph layout: the full layout keeps the advance in
	 * byte table+2, the compact one in the high nibble of table+1. A space gets no bold spacing;
	 * for example a bold 'a' with advance 6 and spacing 1 measures 7.
	 */
	public final int getCharAdvance(char ch)
	{
		short advance;

		int table = findGlyphOffset(ch);
		int extraSpacing = spacing;
		if (ch == ' ') {
			extraSpacing = 0;
		}

		if ((glyphData[1] & 0x01) == 0) {
			advance = (short) (glyphData[table + 2] & 0xFF);
		} else {
			advance = (short) ((glyphData[table + 1] & 0xF0) >> 4);
		}
		return advance + extraSpacing;
	}

	/**
	 * Sums per-character advances of the first charCount chars, throwing for a null string or an
	 * out-of-range count; no italic slant is added here.
	 */
	private int measurePrefix(String text, int charCount)
	{
		if (text == null)
			throw new NullPointerException();
		else if (charCount > text.length() || charCount < 0)
			throw new StringIndexOutOfBoundsException();

		int index = 0;
		int width = 0;
		while (index < charCount) {
			char ch = text.charAt(index);
			width += getCharAdvance(ch);
			index++;
		}
		return width;
	}

	public final int getStringWidth(String s)
	{
		if (s == null)
			throw new NullPointerException();
		return measurePrefix(s, s.length());
	}

	/**
	 * Decorations use the width returned by drawBytesRange, which includes the trailing +1.
	 */
	public final void drawBytes(Graphics g, byte[] text, int x, int y)
	{
		int width = drawBytesRange(g, text, 0, text.length, x, y);

		/* 0x1c: any of the decoration bits */
		if ((style & 0x1c) > 0
			&& width > 0)
		{
			drawDecoration(g, width, x, y);
		}
	}

	/**
	 * Draws at most one line, chosen with underline first, then line-through, then overline; -100
	 * marks none. With ascent 10 the line-through sits at y - 5 + 1 = y - 4.
	 */
	private void drawDecoration(Graphics g, int width, int x, int y)
	{
		int lineOffset = -100;
		boolean overLine, lineThrough, underLine;
		
		overLine = ((style & 8) == 8);
		lineThrough = ((style & 0x10) == 0x10);
		underLine = ((style & 4) == 4);

		if(underLine)
			lineOffset = 1;
		else if(lineThrough)
		{
			lineOffset = -(ascent >> 1) + 1; // half the ascent
		}
		else if(overLine)
		{
			lineOffset = -ascent;
		}

		if(lineOffset != -100)
			g.drawLine(x, y + lineOffset, x + width, y + lineOffset);
	}

	/**
	 * Maps each UTF-16 char straight to a glyph, with no UTF-8 decoding. A glyph is drawn only if
	 * it reaches past the clip's left and top edges, and the loop stops once the pen passes the
	 * clip's right edge.
	 */
	public final void drawString(Graphics g, String text, int x, int y)
	{
		int kx = 0;
		int clipMaxDimY;
		int clipMaxDimX;

		int textLen = text.length();
		if (textLen > text.length() || textLen < 0)
			throw new StringIndexOutOfBoundsException();

		if(textLen > 0)
		{
			int sx = x;

			int clipx = g.getClipX();
			int clipy = g.getClipY();

			clipMaxDimX = g.getClipX() + g.getClipWidth() - 1;
			clipMaxDimY = g.getClipY() + g.getClipHeight() - 1;

			ScreenCell cell = new ScreenCell();
			cell.color = g.getColor();

			for (kx = 0; kx < textLen; kx++)
			{
				short chr = (short) text.charAt(kx);

				loadGlyph(chr, cell);

				// Skips glyphs that end at or left of the clip origin, but still advances the pen
				// for them.
				if(sx + cell.bearingX + cell.width > clipx)
				{
					if(y - cell.bearingY + cell.height > clipy)
						drawGlyph(sx + cell.bearingX, y - cell.bearingY, cell, g, clipx, clipy, clipMaxDimX, clipMaxDimY);
				}

				sx += cell.advance;

				if(chr != ' ')
				{
					sx += spacing;
				}

				if(sx > clipMaxDimX)
					break;
			}
			// kx is reused to hold the drawn width, so decorations are drawn only when some text
			// was laid out.
			kx = sx - x + 1;
		}

		if((style & 0x1c) > 0 && kx > 0)
		{
			drawDecoration(g, kx, x, y);
		}
	}

	/**
	 * Copies page references from the loader after it selects the size; if page 0 is absent, the
	 * metrics keep their previous values.
	 */
	private void loadSize(int fontSize)
	{
		size = fontSize;
		fontStore.selectFont(fontSize);

		for (int i = 0; i < FontLoader.count; i++)
			pages[i] = fontStore.currentData[i];

		if (pages[0] != null) {
			ascent = pages[0][8];
			descent = pages[0][9];
			extraAbove = pages[0][10];
			extraHeight = pages[0][11];
		}
	}

	/**
	 * FontLoader.count bounds the page loops and sizes the pages arrays of fonts built afterwards.
	 */
	public static void addFontRef()
	{
		FontLoader.count++;
	}

	/**
	 * Marks every pack with this id as state 0, reloads the page tables, and deletes every record
	 * store whose name starts with "FontDatalpk" plus the id, ignoring deletion failures.
	 */
	public static void releaseFont(byte fontID)
	{
		FontLoader.count--;

		for (int i = 0; i < BrowserDataStore.lpkEntries.size(); i++)
		{
			PackEntry pack = (PackEntry) BrowserDataStore.lpkEntries.elementAt(i);
			if (pack.id == fontID)
				pack.state = 0;
		}

		PageLoader.reloadTables();

		String[] records;

		if ((records = RecordStore.listRecordStores()) != null)
		{
			String baseName = "FontDatalpk" + fontID;

			for (int i = 0; i < records.length; i++)
			{
				if (records[i].startsWith(baseName))
				{
					try
					{
						RecordStore.deleteRecordStore(records[i]);
					}
					catch (Exception e)
					{
					}
				}
			}
		}
	}

	/**
	 * len is turned into an end index (start + len). Bytes are decoded and drawn only when the
	 * entry's status is 0, stopping at the end, at a -1 from the decoder, or once the pen passes
	 * the clip's right edge. The result is pen travel plus 1, so a non-ready entry still returns
	 * 1, and a null entry returns 0.
	 */
	public final int drawBytesRange(Graphics g, byte[] buf, int start, int len,
		int x, int y)
	{
		int width = 0;
		int clipx = 0;
		int clipy = 0;
		int sx = x;
		int clipMaxDimX = 0, clipMaxDimY = 0;

		len += start;
		if (len <= 0)
			return width;

		clipx = g.getClipX();
		clipy = g.getClipY();

		clipMaxDimX = g.getClipX() + g.getClipWidth() - 1;
		clipMaxDimY = g.getClipY() + g.getClipHeight() - 1;

		ScreenCell cell = new ScreenCell();
		cell.color = g.getColor();

		if (entry == null)
			return width;
		else if (entry.status == 0)
		{
			short ch;
			cell.textPos = start;

			// decodeUtf8 leaves textPos on the sequence's last byte, and the increment at the end
			// of the loop moves past it.
			while ((cell.textPos < len) && ((ch = decodeUtf8(buf, len, cell)) != -1))
			{
				loadGlyph(ch, cell);

				if(sx + cell.bearingX + cell.width > clipx)
				{
					if(y - cell.bearingY + cell.height > clipy)
						drawGlyph(sx + cell.bearingX, y - cell.bearingY, cell, g, clipx, clipy, clipMaxDimX, clipMaxDimY);
				}

				sx += cell.advance;

				if(ch != ' ')
				{
					sx += spacing;
				}

				if(sx > clipMaxDimX)
					break;
				cell.textPos++;
			}
		}	

		width = sx - x + 1;
		return width;
	}

	/**
	 * Returns -1 for an empty buffer and 0 when there is no entry. It adds italic slant of (height
	 * + 3) >> 2, so a height of 13 adds 4.
	 */
	public final int measureBytes(byte[] buf)
	{
		int len = buf.length;
		int width = 0;

		if (len <= 0)
			return -1;

		if (entry == null)
			return 0;
		else if (entry.status == 0)
		{
			short ch;
			ScreenCell cell = new ScreenCell();
			cell.textPos = 0;

			while ((cell.textPos < len) && ((ch = decodeUtf8(buf, len, cell)) != -1))
			{
				// A stray continuation byte decodes to 0 and is measured as char 0.
				width += getCharAdvance((char) ch);
				cell.textPos++;
			}

		}

		if (isItalic())
			width += (getHeight() + 3) >> 2;

		return width;
	}

	/**
	 * Counts leading characters whose running width, including bold spacing for non-spaces, stays
	 * within width. Returns -1 for an empty string. With width 20, advance 6 and spacing 1, the
	 * sums are 7 and 14, then 21 exceeds 20, so the result is 2.
	 */
	public final int fitCharCount(String s, int width)
	{
		int totalwidth = 0;
		int count = 0;
		int len = s.length();
		char ch = 0x0;

		if (len <= 0)
			return -1;

		for (int i = 0; i < len; i++)
		{
			int index, cwidth;

			if ((ch = s.charAt(i)) == -1)
				break;

			index = findGlyphOffset(ch);

			if ((glyphData[1] & 0x01) == 0)
				cwidth = glyphData[index + 2] & 0xFF;
			else
				cwidth = (glyphData[index + 1] & 0xF0) >> 4;

			if (ch != ' ')
				totalwidth += spacing;

			if (width < (totalwidth + cwidth))
				break;

			totalwidth += cwidth;
			count++;
		}

		return count;
	}

	/**
	 * Expands the glyph at cell.dataOffset into cell.pixels. That buffer is reused across glyphs
	 * and is grown when it is shorter than (w+spacing)*(h+1), widened by h/4 columns for italic.
	 */
	private final void drawGlyph(int sourceX, int sourceY, ScreenCell cell, Graphics g, int clipX, int clipY, int clipMaxX, int clipMaxY)
	{
		int srcOff = 0, len = 0;
		int x = 0, y = 0;
		int w, h, i, j;
		x = sourceX;
		y = sourceY;

		if (glyphData == null)
			return;

		w = cell.width;
		h = cell.height;
		len = w * h;

		int rgbColor = cell.color & 0xFFFFFF;

		if ((len == 0))
			return;
		int[] dest;

		int newlen = (w + spacing) * (h + 1);
		if ((style & 2) == 2)
		{
			newlen = (w + spacing + (h >> 2)) * (h + 1);
		}

		if ((dest = cell.pixels) == null || dest.length < newlen)
		{
			dest = new int[newlen];
			cell.pixels = dest;
		}

		int k = 0;

		// Each byte packs two 4-bit alphas, high nibble first; nibble n becomes (n<<4)+n, so 0xF
		// maps to 0xFF.
		if (grayscale)
		{
			i = cell.dataOffset;
			int alpha = 0;

			for (j = len >> 1; j > 0; j--)
			{
				alpha = (glyphData[i++] & 0xF0) >> 4;
				int color = ((alpha << 4) + alpha) << 24;
				dest[k++] = color | rgbColor;

				int oalpha = (glyphData[i - 1] & 0xF);
				int ocolor = ((oalpha << 4) + oalpha) << 24;

				dest[k++] = ocolor | rgbColor;
			}

			if ((len & 0x01) == 1) /* Odd grey pixel */
			{
				alpha = (glyphData[i] & 0xF0) << 24;
				dest[k] = alpha | rgbColor;
			}
		}
		else
		{
			// Rows are padded to whole bytes and read MSB first; set bits become opaque ink and
			// clear bits become alpha 0. With w = 10 there are 2 bytes per row, and pixel 9 tests
			// byte 1 with mask 0x40.
			i = cell.dataOffset;
			int ink = 0xFF000000 | rgbColor;
			int bytesPerRow = (w + 7) >> 3;
			for (j = h; j > 0; j--)
			{
				for (int m = 0; m < w; m++)
					dest[k++] =
						((glyphData[i + (m >> 3)] & 0xFF & (0x80 >> (m & 7)))) > 0 ? ink : rgbColor;
				i += bytesPerRow;
			}
		}

		// Re-lays rows at stride w+spacing, working bottom-up and right-to-left so that no source
		// pixel is overwritten before it is read. Each pixel is then smeared spacing columns to
		// the right with alphas summed and capped at 0xFF.
		if (isBold())
		{
			i = len;
			while (i < dest.length)
				dest[i++] = 0;

			int il, is;
			il = len - w;
			is = spacing * (h - 1);

			for (j = (h - 1); j >= 0; j--)
			{
				for (i = (w - 1); i >= 0; i--)
				{
					dest[il + i + is] = dest[il + i];
					if (j != 0)
						dest[il + i] = 0;

					int alpha = Math.min((dest[il + i + is] >>> 24) + (dest[il + i + is + spacing] >>> 24), 0xFF);
					dest[il + i + is + spacing] = dest[il + i + is] | (alpha << 24);
				}
				il -= w;
				is -= spacing;
			}
			w += spacing;
		}

		// Re-lays rows at stride w + h/4 and shifts row j right by (h-1-j)>>2 pixels, so the
		// bottom row stays put. In grayscale mode the fraction ((h-1-j)&3)/4 blends into the next
		// pixel; for example, with h = 12 the top row shifts by 2 with fraction 3/4.
		if (isItalic())
		{
			i = len = w * h;
			int ca = 0;
			int cr = 0;

			while (i < dest.length)
				dest[i++] = 0;

			int il, ol;
			il = (h - 1) * (w + (h >> 2));
			cr = 0;
			ol = (h - 1) * (w);

			for (j = (h - 1); j >= 0; j--)
			{
				for (i = w - 1; i >= 0; i--)
				{
					if (ol != il)
					{
						dest[il + i] = dest[ol + i];

						if (j != 0)
							dest[ol + i] = 0;
					}
					if (cr != 0)
					{
						dest[il + i + cr] = dest[il + i];
						dest[il + i] = 0;
					}
					if (grayscale)
					{
						if (ca == 0)
							continue;
						dest[il + i + cr + 1] = (((dest[il + i + cr] >>> 24) * ca >> 2)
							+ ((dest[il + i + cr + 1] >>> 24) * (4 - ca) >> 2)) << 24
							& 0xFF000000 | dest[il + i + cr] & 0x00FFFFFF;
						if (i <= cr)
							dest[il + i + cr] = ((((dest[il + i + cr] >>> 24) * (4 - ca)) >> 2) << 24)
								& 0xFF000000 | dest[il + i + cr] & 0x00FFFFFF;
					}
				}

				ol -= w;
				il -= (w + (h >> 2));
				cr = (h - j)>> 2;
				ca = (h - j) & 0x3;
			}

			w += (h >> 2);
		}

		x = sourceX;
		y = sourceY;

		if (dest == null || (w <= 0 && h <= 0)) /* Nothing to draw? */
			return;
		else if (x > clipMaxX || y > clipMaxY)
			return;

		// stride stays the full buffer row width while w and h shrink to the visible part, and
		// srcOff skips the clipped columns and rows.
		int stride = w; /* Row length of the pixel buffer */

		if (x < clipX)
		{
			srcOff += (clipX - x);
			x = clipX;
			w = w - (clipX - sourceX);
		}

		if (y < clipY)
		{
			srcOff += (clipY - y) * stride;
			y = clipY;
			h = h - (clipY - sourceY);
		}

		if (x + w > clipMaxX)
			w = clipMaxX - x + 1;

		if (y + h > clipMaxY)
			h = clipMaxY - y + 1;

		try
		{
			// Platform 0 blends alpha through drawRGB. Otherwise each non-transparent pixel is
			// painted in solid colour, and vertical runs of equal alpha are merged into a single
			// line. Drawing exceptions are discarded.
			if (platform == 0)
				g.drawRGB(dest, srcOff, stride, x, y, w, h, true);
			else
			{
				g.setColor(rgbColor);
				int cline, dline, m;
				int ctrans = 0;
				
				for (i= 0; i < w; i++)
				{
					cline = srcOff + i;
					for (j = 0; j < h; j++)
					{
						if ((ctrans = (dest[cline] >>> 24)) <= 0);
						else
						{

						for (m = j+1, dline = cline+stride; m < h; m++, dline+=stride)
						{
							if (ctrans != (dest[dline] >>> 24))
								break;
						}

						m--;
						dline -= stride;

						g.drawLine(x + i, y + j, x + i, y+m);
						j = m;
						cline = dline;
						}

						cline += stride;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * A negative chr yields the missing-glyph offset stored at 14. Codes above 255 are
	 * binary-searched among 4-byte (code, offset) pairs that follow ofs 2-byte direct entries at
	 * 14, with the pair count at 12. The result is 0 when nothing matches or chr is 0–255.
	 */
	private int lookupIndex(int chr, int ofs)
	{
		int index = 0;

		if(chr < 0) 
		{
			index = readShort(14);	/* Missing char index */
		}
		else if(chr > 255) 
		{
			int first = 0;
			int last = readShort(12);

			while(last > first)
			{
				int mid = (last + first) >> 1;
				int ix;
				if((ix = readShort(14 + (ofs << 1) + (mid << 2))) == chr)
				{
					index = readShort(14 + (ofs << 1) + (mid << 2) + 2);
					break;
				}
				else if(ix < chr)
					first = mid + 1;
				else
					last = mid;
			}
		}
		return index;
	}

	/**
	 * Codes 0–255 use page 0's direct table at 14+2*ch. Other codes try, in order: a ready pack
	 * page whose range from readShort(2) to readShort(4) holds ch (entry ch-ochar+1), page 0's
	 * sparse pairs after its 256 entries, and each pack's pairs after nchar-ochar+2 entries.
	 * Failing all of these, the missing glyph of the page last selected is used. glyphData is left
	 * pointing at the page that answered.
	 */
	private final int findGlyphOffset(char ch)
	{
		int table = 0;
		if (ch >= 0 && ch < 256)
		{
			glyphData = pages[0]; /* ISO-8859-1 Table */
			table = readShort(14 + (ch << 1)); /* Direct offset table */
		}
		else
		{
			for (int i = 1; i < FontLoader.count; i++)
			{
				if (FontLoader.fonts[i].status == 0)
				{
					glyphData = pages[i];
					if(glyphData == null)
						continue;
					int ochar = readShort(2);	/* First character */
					int nchar = readShort(4);	/* Max character */

					if(ch < ochar || ch > nchar)
						continue;

					int pos = ch - ochar + 1;
					return readShort(14 + (pos << 1));
				}
			}
			glyphData = pages[0];	/* Default font data */
			if((table = lookupIndex(ch, 256)) == 0)
			{
				for (int i = 1; i < FontLoader.count; i++)
				{
					if (FontLoader.fonts[i].status == 0)
					{
						glyphData = pages[i];
						if(glyphData == null)
							continue;
						int ochar = readShort(2);	/* First character */
						int nchar = readShort(4);	/* Max character */
						int nentries = nchar - ochar + 2;
						table = lookupIndex(ch, nentries);
					}
					if(table > 0)
						break;
				}
				if(table == 0)
					table = readShort(14); /* Missing character data */
			}	
		}
		return table; /* Index of glyph */
	}

	/**
	 * The full layout is a 5-byte header (signed bearingY and bearingX, then advance, width and
	 * height) followed by the bitmap. The compact layout uses 3 bytes: bearingX is a 4-bit signed
	 * low nibble (0xD gives 5 - 8 = -3), the advance is the high nibble, and byte 2 holds width
	 * (low nibble) and height (high nibble).
	 */
	private final int loadGlyph(short ch, ScreenCell cell)
	{
		int table;
		table = findGlyphOffset((char) ch);

		if(table < 0)
			return -table;

		if((glyphData[1] & 0x01) == 0)
		{
			cell.bearingY = glyphData[table];
			cell.bearingX = glyphData[table + 1];

			cell.advance = (short) (glyphData[table + 2] & 0xFF);
			cell.width = (short) (glyphData[table + 3] & 0xFF);
			cell.height = (short) (glyphData[table + 4] & 0xFF);
			cell.dataOffset = table + 5;
		}
		else
		{
			cell.bearingY = glyphData[table];
			cell.bearingX = (byte) (glyphData[table + 1] & 0x7);

			if((glyphData[table + 1] & 0x08) == 0x08)
				cell.bearingX -= 8;

			cell.advance = (short) ((glyphData[table + 1] & 0xF0) >> 4);
			cell.width = (short) ((glyphData[table + 2] & 0x0F));
			cell.height = (short) ((glyphData[table + 2] & 0xF0) >> 4);
			cell.dataOffset = table + 3;
		}
		return 0;
	}

	/**
	 * Big-endian unsigned 16-bit read from the selected page.
	 */
	private final int readShort(int address)
	{
		int high = (glyphData[address] & 0xFF);
		int low = (glyphData[address + 1] & 0xFF);
		return (high << 8) | low;
	}

	/**
	 * Resets the session when fewer than 3 sizes are loaded, unless sizeLevel is 1. The loaded
	 * size codes are copied into 3 slots and the last one repeats to fill the rest: {a, b} gives
	 * {a, b, b}, and nothing loaded gives zeros.
	 */
	public static int[] getAvailableSizes()
	{
		if (BitmapFont.fontStore == null)
			BitmapFont.fontStore = new FontLoader();
		if (FontLoader.loaded < 3 && SettingsStore.sizeLevel != 1)
			PageLoader.resetSession();

		int[] rsizes = new int[3];
		System.arraycopy(FontLoader.sizeCodes, 0, rsizes, 0, FontLoader.loaded);

		if(FontLoader.loaded > 0 && rsizes.length > FontLoader.loaded)
		{
			for(int i = FontLoader.loaded; i < rsizes.length; i++)
				rsizes[i] = rsizes[FontLoader.loaded - 1];
		}

		return rsizes;
	}

	/**
	 * Keeps the three size codes for level and deletes every other listed store. Row 0 uses the
	 * "FontData" prefix, and each later row pairs with the next state-1 pack, in the order
	 * listFontRecords uses. Zero entries are empty slots.
	 */
	public static void deleteFontRecords(int level)
	{
		int[][] recSizes = listFontRecords();

		int fcode = FontLoader.getGlyphSize(level, 0);
		int mcode = FontLoader.getGlyphSize(level, 1);
		int lcode = FontLoader.getGlyphSize(level, 2);

		String prefix = "FontData";
		int pack = 0;
		for(int i = 0; i < recSizes.length; i++)
		{
			// row i > 0 is the i-th active pack, as listFontRecords counts them
			while(i > 0 && pack < BrowserDataStore.lpkEntries.size() && ((PackEntry) BrowserDataStore.lpkEntries.elementAt(pack)).state != 1)
				pack++;
			if(i > 0 && pack < BrowserDataStore.lpkEntries.size())
			{
				PackEntry packEntry = (PackEntry) BrowserDataStore.lpkEntries.elementAt(pack++);
				prefix = "FontData" + "lpk" + packEntry.id;
			}

			for(int j = 0; j < recSizes[i].length; j++)
			{
				if (recSizes[i][j] == fcode || recSizes[i][j] == mcode || recSizes[i][j] == lcode)
					continue;
				if(recSizes[i][j] > 0)
				{
					String recName = prefix + recSizes[i][j];
					try
					{
						RecordStore.deleteRecordStore(recName);
					}
					catch(Exception e)
					{}
				}
			}
		}
	}

	/**
	 * Row 0 always lists the first FontLoader.legacy sizes, plus any other size whose "FontData"
	 * store exists. Each state-1 pack fills the next row from its "FontDatalpk"+id stores. Found
	 * sizes are packed from column 0, and unused columns and rows remain 0.
	 */
	public static int[][] listFontRecords()
	{
		int[][] recSizes = new int[FontLoader.count][10];
		int k = 0;

		// ISO-8859-1 Always
		String[] records = RecordStore.listRecordStores();
		String prefix = "FontData";

		for (int i = 0; i < sizes.length; i++)
		{
			if(i < FontLoader.legacy)
				recSizes[0][k++] = sizes[i];
			else
			{
				recSizes[0][i] = 0;
				String recName = prefix + sizes[i];
				if (records != null)
				{
					for (int j = 0; j < records.length; j++)
					{
						if (recName.equals(records[j]))
						{
							recSizes[0][k++] = sizes[i];
							break;
						}
					}
				}
			}
		}

		if(FontLoader.count > 1)
		{
			int i = 1;
			PackEntry pack;
			for (int j = 0; j < BrowserDataStore.lpkEntries.size(); j++)
			{
				pack = (PackEntry) BrowserDataStore.lpkEntries.elementAt(j);
				k = 0;
				if(pack.state != 1)
					continue;

				prefix = "FontData" + "lpk" + pack.id;

				for (int x = 0; x < sizes.length; x++)
				{
					recSizes[i][x] = 0;
					String recName = prefix + sizes[x];
					if (records != null)
					{
						for (int m = 0; m < records.length; m++)
						{
							if (recName.equals(records[m]))
							{
								recSizes[i][k++] = sizes[x];
								break;
							}
						}
					}
				}
				i++;
			}
		}
		return recSizes;
	}

	public static int getFontId(int level, int step)
	{
		return FontLoader.getGlyphSize(level, step);
	}

	/**
	 * Drops the loader and the shared data, so the next constructor or getAvailableSizes call
	 * creates a new loader.
	 */
	public static void releaseAll()
	{
		if (fontStore != null)
		{
			fontStore.currentData = null;
			FontLoader.fontData = null;
			fontStore = null;
		}
	}

	/**
	 * On an encoding failure this returns the bytes of an empty string, which is an empty array.
	 */
	public static byte[] toUtf8Bytes(String s)
	{
		byte[] bytes = null;
		try { bytes = s.getBytes("UTF-8"); }
		catch(Exception e) {  return "".getBytes(); }
		return bytes;
	}

	/**
	 * Null input and decoding failures both give an empty string.
	 */
	public static String fromUtf8Bytes(byte[] bytes)
	{
		if(bytes == null)
			return "";
		String s = "";
		try { s = new String(bytes, "UTF-8"); }
		catch(Exception e) {}
		return s;
	}

	/**
	 * True only when all three size-code stores for level exist for pack id, counting one match
	 * per listed store.
	 */
	static boolean hasAllRecords(int id, int level)
	{
		String[] records = RecordStore.listRecordStores();
		if (records == null)
			return false;
		int total = 0;		
		int fcode = FontLoader.getGlyphSize(level, 0);
		int mcode = FontLoader.getGlyphSize(level, 1);
		int lcode = FontLoader.getGlyphSize(level, 2);

		String recName = "FontDatalpk" + id + fcode;
		String recName2 = "FontDatalpk" + id + mcode;
		String recName3 = "FontDatalpk" + id + lcode;

		for (int i = 0; i < records.length; i++)
		{
			if (recName.equals(records[i]) || recName2.equals(records[i]) || recName3.equals(records[i]))
				total++;
		}
		if (total == 3)
			return true;
		
		return false;
	}
}
