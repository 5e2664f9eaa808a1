/*
 * Parses a packed sprite-sheet blob into frame sizes, composite "part" tables, animation tables,
 * palettes and compressed pixels. It then draws single frames, parts and animation frames to a
 * MIDP Graphics in one of three ways: from prebuilt Images, from a shared ring cache of Images, or
 * by decoding pixels on each draw. The same sheet also works as a bitmap font: characters map to
 * sub-records of part 0, and the text methods lay out, wrap and page strings by character count.
 * loadData must run first, then buildImages, or buildPalette followed by allocateCache, decides
 * how tiles get their images; releaseBuffers drops the decode data. Static state shared across
 * sheets includes the layer redirect tables, the cache arrays and the text range and width fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class SpriteSheet
{
	/**
	 * Every decodePixels call on any sheet writes its w*h ARGB ints into this buffer and returns
	 * it, so a result stays valid only until the next decode; frames need w*h of at most 10240.
	 */
	private static int[] pixelBuffer = new int[640 * 16];

	private int frameCount;
	/**
	 * srcXs and srcYs are read only when flag 2 is set; drawTile uses them as the source origin
	 * inside the single image of an embedded-image sheet (flag 536870912).
	 */
	private byte[] srcXs;
	private byte[] srcYs;
	/**
	 * Present only with flag 4: per frame, the index into enemySheets, itemSheets or bonusSheets
	 * (sheet types 3, 4, 17) that holds the frame's pixels.
	 */
	private byte[] layerIndices;
	private byte[] frameWidths;
	private byte[] frameHeights;
	/**
	 * Per part, the number of partRects records drawFrame draws.
	 */
	private byte[] partCodes;
	/**
	 * Per part, its first record in partRects, counted in 4-byte records.
	 */
	private short[] partRefs;
	/**
	 * Prefix sums of per-part partOffsets counts, so part i owns records partStarts[i] up to but
	 * not including partStarts[i + 1].
	 */
	private short[] partStarts;
	/**
	 * Four bytes per record: signed x, signed y, unsigned width, unsigned height, read by
	 * getPartBounds.
	 */
	private byte[] partOffsets;
	/**
	 * Four bytes per record: frame index low byte, signed x, signed y, and a flags byte (bits 0-3
	 * flip XOR, bit 4 nested part, bits 6-7 index bits 8-9).
	 */
	private byte[] partRects;
	private byte[] animLengths;
	private short[] animStarts;
	/**
	 * Five bytes per animation frame: part low byte, duration, dx, dy, flags (bits 0-3 flip XOR,
	 * bits 6-7 part bits 8-9).
	 */
	private byte[] animFrameData;
	/**
	 * One ARGB array per palette; colors are filled only when the palette format word is 21781,
	 * otherwise entries stay 0.
	 */
	private int[][] palettes;
	/**
	 * For embedded-image sheets: per palette, an RGB block of paletteSize*3+4 bytes followed by an
	 * alpha block of paletteSize+4 bytes.
	 */
	private byte[] rawFrames;
	int paletteCount;
	private int paletteSize;
	/**
	 * Chooses the palette used by decodePixels and the image set used by drawTile; drawString
	 * switches it between 0 and 1.
	 */
	private int currentPalette;
	/**
	 * Set when any palette entry has bit 15 clear; passed as the alpha switch for cached images
	 * and drawRGB.
	 */
	private boolean hasAlpha;
	private int flags;
	private short encoding;
	private int bitMask;
	private int bitShift;
	private byte[] pixelData;
	private int[] frameOffsets;
	/**
	 * Indexed [palette][frame], or [palette][0] holding the one image of an embedded-image sheet.
	 */
	Image[][] images;
	private int paletteTint;

	/**
	 * Targets of layered type-3 sheets, indexed by layer; layer3Bases[layer] holds the first frame
	 * of that layer in the layered sheet. The item and bonus pairs below do the same for types 4
	 * and 17.
	 */
	static SpriteSheet[] enemySheets = new SpriteSheet[11];
	private static int[] layer3Bases = new int[11];
	static SpriteSheet[] itemSheets = new SpriteSheet[11];
	private static int[] layer4Bases = new int[11];
	static SpriteSheet[] bonusSheets = new SpriteSheet[3];
	private static int[] layer17Bases = new int[3];

	/**
	 * The type given to loadData; it picks the layer tables and blood filters applied in drawTile.
	 */
	private int sheetType;

	/**
	 * Two cache slots. cachedImages[slot] is indexed by global key. cacheSlots is a ring of keys
	 * in insertion order, with -1 for empty. cacheCapacity counts the keys reserved by
	 * buildPalette, cacheNext is the next ring position, and cacheSize is the ring length.
	 */
	static Image[][] cachedImages 	= new Image[2][];
	private static short[][] cacheSlots 	= new short[2][];
	private static int[] cacheCapacity 	= new int[2];
	private static int[] cacheNext 		= new int[2];
	private static int[] cacheSize 		= new int[2];

	/**
	 * First cache key of this sheet within slot 0; cacheIndex -1 means the sheet does not use the
	 * cache.
	 */
	private int cacheBase;
	int cacheIndex = -1;
	/**
	 * textWidth and lineHeight are written by measureWidth: the measured pixel width and the
	 * height of frame 1.
	 */
	static int textWidth;
	private static int lineHeight;
	/**
	 * Extra vertical gap added between wrapped lines.
	 */
	private int spacing = 3;
	/**
	 * When these are 0 or more they limit measuring and drawing to characters [textStart,
	 * textEnd); drawText sets them per line and resets both to -1.
	 */
	static int textStart = -1;
	static int textEnd = -1;

	// glyph order of the font sheets
	private static final String CHAR_TABLE =
		" 0123456789%--+=/ .:,;?\u00BF" +
		"!\u00A1'&\u00DF<>@\u00A9\u2122#*\u00BA\u00AA\u00B0$" +
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" +
		"\u00C1\u00C0\u00C2\u00C4\u00C3\u00C9\u00C8\u00CA\u00CB\u00CD\u00CC\u00CE\u00CF" +
		"\u00D3\u00D2\u00D4\u00D6\u00D5\u00DA\u00D9\u00DB\u00DC\u00D1\u00C7" +
		"\u00E1\u00E0\u00E2\u00E4\u00E3\u00E9\u00E8\u00EA\u00EB\u00ED\u00EC\u00EE\u00EF" +
		"\u00F3\u00F2\u00F4\u00F6\u00F5\u00FA\u00F9\u00FB\u00FC\u00F1\u00E7" +
		"\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041A\u041B\u041C\u041D\u041E\u041F\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042A\u042B\u042C\u042D\u042E\u042F" +
		"\u0430\u0431\u0432\u0433\u0434\u0435\u0451\u0436\u0437\u0438\u0439\u043A\u043B\u043C\u043D\u043E\u043F\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044A\u044B\u044C\u044D\u044E\u044F" +
		"\u0104\u0106\u0118\u0141\u0143\u00D3\u015A\u0179\u017B" +
		"\u011E\u00C7\u015E\u0130\u00D6I\u00DC\u0105\u0107\u0119\u0142\u0144\u00F3\u015B\u017A\u017C" +
		"\u011F\u00E7\u015F\u0130\u00F6i\u00FC\u0131\u0152\u0153\u00DD\u011A\u016E\u010C\u010E\u013D\u0147\u0158\u0160\u0164\u017D" +
		"\u00FD\u011B\u016F\u010D\u010F\u013E\u0148\u0159\u0161\u0165\u017E" +
		"()'\"\u00AE";
	private static final int NUM_CHARS = CHAR_TABLE.length();


	/**
	 * Reads a flags word, then sections in a fixed order, each present only when its bit is set: 1
	 * frame table, 256 part tables, 65536 animation tables, 16777216 palettes with compressed
	 * pixels, 536870912 embedded image with palette blocks. Multi-byte values are little-endian.
	 * Any exception is caught, so parsing stops at the failing read and fields set before it
	 * remain.
	 */
	final void loadData(byte[] data, int offset, int type)
	{
		sheetType = type;
		try
		{
			System.gc();
			// With offset 0, these increments plus the ones below leave offset at 6 after the
			// flags word, and at 8 after the frame count when flag 1 is set.
			offset++;
			offset++;
			offset++;
		// header fields are read from fixed positions while the offset skips past them
		int b = data[2] & 0xFF;
		offset++;
		b += (data[3] & 0xFF) << 8;
		offset++;
		b += (data[4] & 0xFF) << 16;
		offset++;
		flags = b + ((data[5] & 0xFF) << 24);
		// Without flag 1, frameCount stays 0 and the next section starts at byte 6.
		if ((flags & 1) != 0)
		{
			offset++;
			b = data[6] & 0xFF;
			offset++;
			b += (data[7] & 0xFF) << 8;
			frameCount = b;
			if (frameCount > 0)
		{
		int idx;
		if ((flags & 4) != 0)
			layerIndices = new byte[frameCount];
		if ((flags & 2) != 0)
		{
			srcXs = new byte[frameCount];
			srcYs = new byte[frameCount];
		}
		frameWidths = new byte[frameCount];
			frameHeights = new byte[frameCount];
			idx = 0;
			// Each frame record is 2 to 5 bytes: optional x and y (flag 2), optional layer (flag
			// 4), then width and height.
			while (idx < frameCount)
		{
			if ((flags & 2) != 0)
		{
			srcXs[idx] = data[offset++];
			srcYs[idx] = data[offset++];
		}
		if ((flags & 4) != 0)
			layerIndices[idx] = data[offset++];
		frameWidths[idx] = data[offset++];
		frameHeights[idx] = data[offset++];
			idx++;
		}

		if ((flags & 4) != 0)
		{
			// Frames must be grouped by layer. The first frame of each run of equal layer indices
			// becomes that layer's base, which drawTile subtracts. The base tables are static per
			// type, so loading another sheet of the same type overwrites them.
			byte lastLayer = -1;
			idx = 0;
			// Example: layers 0,0,1,1,1 give base[0]=0 and base[1]=2, so frame 3 later becomes
			// local frame 1 of the layer-1 sheet.
			while (idx < frameCount)
		{
			if (lastLayer != layerIndices[idx])
		{
			lastLayer = layerIndices[idx];
			if (sheetType == 3)
				layer3Bases[lastLayer] = idx;
			else if (sheetType == 4)
				layer4Bases[lastLayer] = idx;
			else if (sheetType == 17)
				layer17Bases[lastLayer] = idx;
		}
		idx++;
		}
		}
		}
		}

		int idx;
		if ((flags & 256) != 0)
		{
			// Count of partRects records, each copied as 4 bytes.
			b = data[offset++] & 0xFF;
			b += (data[offset++] & 0xFF) << 8;
			if (b > 0)
		{
			partRects = new byte[b << 2];
			idx = 0;
			while (idx < b)
		{
			partRects[idx << 2] = data[offset++];
			partRects[(idx << 2) + 1] = data[offset++];
			partRects[(idx << 2) + 2] = data[offset++];
			partRects[(idx << 2) + 3] = data[offset++];
			idx++;
		}
		}
			// Count of partOffsets records, 4 bytes each, copied in bulk.
			b = data[offset++] & 0xFF;
			b += (data[offset++] & 0xFF) << 8;
			if (b > 0)
		{
			partOffsets = new byte[b << 2];
			System.arraycopy(data, offset, partOffsets, 0, partOffsets.length);
			offset += partOffsets.length;
		}
			b = data[offset++] & 0xFF;
			b += (data[offset++] & 0xFF) << 8;
			// Each part header is 5 bytes: sub-record count, a skipped byte, a 16-bit partRects
			// index and a signed partOffsets count. Example: counts 2 and 3 give partStarts 0, 2,
			// 5.
			if (b > 0)
		{
			partCodes = new byte[b];
			partRefs = new short[b];
			int cumulative = 0;
			partStarts = new short[b + 1];
			partStarts[0] = 0;
			idx = 0;
			while (idx < b)
		{
			partCodes[idx] = data[offset++];
			offset++;
			partRefs[idx] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
			cumulative += data[offset++];
			partStarts[idx + 1] = (short) cumulative;
			idx++;
		}
		}
		}

		if ((flags & 65536) != 0)
		{
			// Count of 5-byte animation frame records, copied in bulk.
			b = data[offset++] & 0xFF;
			b += (data[offset++] & 0xFF) << 8;
			if (b > 0)
		{
			animFrameData = new byte[b * 5];
			System.arraycopy(data, offset, animFrameData, 0, animFrameData.length);
			offset += animFrameData.length;
		}
			// Each animation header is 4 bytes: length, a skipped byte, and a 16-bit first record.
			b = data[offset++] & 0xFF;
			b += (data[offset++] & 0xFF) << 8;
			if (b > 0)
		{
			animLengths = new byte[b];
			animStarts = new short[b];
			idx = 0;
			while (idx < b)
		{
			animLengths[idx] = data[offset++];
			offset++;
			animStarts[idx] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
			idx++;
		}
		}
		}

		if ((flags & 16777216) != 0)
		{
			// Palette header: 16-bit format word, palette count, then color count where 0 means
			// 256.
			b = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
			paletteCount = data[offset++] & 0xFF;
			int colorCount = data[offset++] & 0xFF;
			if (colorCount == 0)
				colorCount = 256;
			palettes = new int[paletteCount][];
			int p = 0;
			while (p < paletteCount)
		{
			palettes[p] = new int[colorCount];
			// Only this format word consumes color bytes; with any other word the palettes stay
			// zero-filled and no bytes are read.
			if (b == 21781)
		{
			idx = 0;
			while (idx < colorCount)
		{
			// 1-5-5-5 color word expanded to ARGB
			int w = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
			// Bit 15 set gives opaque alpha. Each 5-bit channel goes into the top of its 8-bit
			// channel, for example w 0xFFFF gives 0xFFF8F8F8.
			int alpha = -16777216;
			if ((w & 32768) != 32768)
			{
				alpha = 0;
				hasAlpha = true;
			}
			palettes[p][idx] = alpha | ((w & 31744) << 9) | ((w & 992) << 6) | ((w & 31) << 3);
			idx++;
		}
		paletteTint = 16253176;
		}
			p++;
		}
			// Selects the decoder branch used in decodePixels.
			encoding = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
			if (encoding == 25840)
		{
			// Counts the bits needed for a palette index. Example: 16 colors makes idx 15 shift
			// four times, giving bitShift 4 and bitMask 15.
			idx = colorCount - 1;
			bitMask = 1;
			bitShift = 0;
			while (idx != 0)
		{
			idx >>= 1;
			bitMask <<= 1;
			bitShift++;
		}
			bitMask--;
		}
			if (frameCount > 0)
		{
		frameOffsets = new int[frameCount];
		int totalSize = 0;
		// The first pass walks the 16-bit size prefixes without consuming them, so pixelData is
		// allocated once. Example: sizes 10 and 6 give offsets 0 and 10 and a total of 16. The
		// second pass copies the data without the prefixes.
		int peekOffset = offset;
		idx = 0;
		while (idx < frameCount)
		{
			int frameSize = (data[peekOffset++] & 0xFF) + ((data[peekOffset++] & 0xFF) << 8);
			frameOffsets[idx] = totalSize;
			peekOffset += frameSize;
			totalSize += frameSize;
			idx++;
		}
			pixelData = new byte[totalSize];
			idx = 0;
			while (idx < frameCount)
		{
			int frameSize = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
			System.arraycopy(data, offset, pixelData, frameOffsets[idx], frameSize);
			offset += frameSize;
			idx++;
		}
		}
		}

		if ((flags & 536870912) != 0)
		{
			// A 16-bit length, then that many bytes of an image file kept whole in pixelData, then
			// palette count and size (0 means 256) and the rawFrames blocks.
			b = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
			pixelData = new byte[b];
			System.arraycopy(data, offset, pixelData, 0, b);
			int dataStart = offset + b;
			paletteCount = data[dataStart++] & 0xFF;
			paletteSize = data[dataStart++] & 0xFF;
			if (paletteSize == 0)
				paletteSize = 256;
			// Example: paletteSize 16 gives 52 RGB bytes plus 20 alpha bytes, 72 per palette.
			int rgbSize = paletteSize * 3 + 4;
			int alphaSize = paletteSize + 4;
			rawFrames = new byte[paletteCount * (rgbSize + alphaSize)];
			System.arraycopy(data, dataStart, rawFrames, 0, paletteCount * (rgbSize + alphaSize));
		}
			System.gc();
		}
		catch (Exception e) { }
	}

	/**
	 * After this, decodePixels returns null, so only prebuilt or already cached images still draw.
	 * buildImages needs pixelData, so it must run first for every palette wanted.
	 */
	final void releaseBuffers()
	{
		pixelData = null;
		frameOffsets = null;
		if ((flags & 536870912) != 0)
			rawFrames = null;
		System.gc();
	}

	/**
	 * Builds the Images of palette p. In palette mode each frame is decoded unflipped into an RGB
	 * image, and zero-sized frames stay null. In embedded-image mode palette block p is patched
	 * into the stored bytes and decoded as one image.
	 */
	final void buildImages(int p, int reserved0, int reserved1, int reserved2)
	{
		int lastFrame = frameCount - 1;
		if (images == null)
			images = new Image[paletteCount][];
		int i;
		if ((flags & 16777216) != 0)
		{
			if (images[p] == null)
				images[p] = new Image[frameCount];
			// decodePixels reads currentPalette, so it is switched to p for the loop and restored
			// afterwards.
			int saved = currentPalette;
			currentPalette = p;
			System.gc();
			i = 0;
			while (i <= lastFrame)
		{
			int imgW = frameWidths[i] & 0xFF;
			int imgH = frameHeights[i] & 0xFF;
			if (imgW > 0 && imgH > 0)
		{
			int[] pixels = decodePixels(i, 0);
			if (pixels != null)
		{
			boolean hasTransparency = false;
			// The alpha switch is turned on only if some pixel's top byte is not 0xFF.
			for (int k = 0, n = imgW * imgH; k < n; k++)
			{
				if ((pixels[k] & -16777216) != -16777216)
			{
				hasTransparency = true;
				break;
			}
			}
			images[p][i] = Image.createRGBImage(pixels, imgW, imgH, hasTransparency);
		}
		}
			i++;
		}
			System.gc();
			currentPalette = saved;
		}
		if ((flags & 536870912) != 0)
		{
			if (images[p] == null)
				images[p] = new Image[1];
			// patch the selected palette into the stored image file before decoding it
			int rgbOffset = paletteSize * 3 + 4;
			int alphaOffset = paletteSize + 4;
			// The RGB block goes at byte 41 and the alpha block 8 bytes past its end. Example:
			// paletteSize 16 puts 52 bytes at 41 and 20 bytes at 101.
			System.arraycopy(rawFrames, p * (rgbOffset + alphaOffset), pixelData, 41, rgbOffset);
			System.arraycopy(rawFrames, p * (rgbOffset + alphaOffset) + rgbOffset, pixelData, 41 + rgbOffset + 8, alphaOffset);
			images[p][0] = Image.createImage(pixelData, 0, pixelData.length);
		}
		System.gc();
	}

	final int getFrameDuration(int animIdx, int frameIdx)
	{
		// Byte 1 of the frame's record, 0 to 255.
		return animFrameData[(animStarts[animIdx] + frameIdx) * 5 + 1] & 0xFF;
	}

	final int getAnimLength(int animIdx)
	{
		return animLengths[animIdx] & 0xFF;
	}

	/**
	 * Fills out with the box of record subOffset of the part used by this animation frame, the
	 * same way drawAnimFrame places it. Example: low byte 5 with flags 0x40 gives part 5 | 0x100 =
	 * 261, and the record's low 4 bits are XORed into flipFlags.
	 */
	final void getFrameTransform(int[] out, int animIdx, int frameIdx, int subOffset, int flipFlags, int ox, int oy)
	{
		int off = (animStarts[animIdx] + frameIdx) * 5;
		int partIdx = animFrameData[off] & 0xFF;
		int part = partIdx | ((animFrameData[off + 4] & 192) << 2);
		int dx = 0;
		if ((flipFlags & 1) != 0)
			dx += animFrameData[off + 2];
		else
			dx -= animFrameData[off + 2];
		int dy = 0;
		if ((flipFlags & 2) != 0)
			dy += animFrameData[off + 3];
		else
			dy -= animFrameData[off + 3];
		getPartBounds(out, part, subOffset, flipFlags ^ (animFrameData[off + 4] & 15), dx, dy);
	}

	/**
	 * out holds left, top, right, bottom, or all zeros when subOffset is past the part's records.
	 * Example: px 3, py -2, pw 10, ph 8, ox 1, oy 0, no flip gives 2, -2, 12, 6; a horizontal flip
	 * gives -14 and -4 for left and right.
	 */
	final void getPartBounds(int[] out, int partIdx, int subOffset, int flipFlags, int ox, int oy)
	{
		int idx = partStarts[partIdx] + subOffset;
		if (partStarts[partIdx + 1] <= idx)
		{
			out[3] = 0;
			out[2] = 0;
			out[1] = 0;
			out[0] = 0;
			return;
		}
		int base = idx << 2;
		int px = partOffsets[base];
		int py = partOffsets[base + 1];
		int pw = partOffsets[base + 2] & 0xFF;
		int ph = partOffsets[base + 3] & 0xFF;
		int x0;
		if ((flipFlags & 1) != 0)
			x0 = ox + px + pw;
		else
			x0 = ox - px;
		int y0;
		if ((flipFlags & 2) != 0)
			y0 = oy + py + ph;
		else
			y0 = oy - py;
		out[0] = -x0;
		out[1] = -y0;
		out[2] = out[0] + pw;
		out[3] = out[1] + ph;
	}

	final void getFrameSize(int[] out, int frameIdx)
	{
		// The box is anchored at 0,0 and sized by the unsigned frame width and height.
		out[0] = 0;
		out[1] = 0;
		out[2] = frameWidths[frameIdx] & 0xFF;
		out[3] = frameHeights[frameIdx] & 0xFF;
	}

	final void drawAnimFrame(Graphics g, int animIdx, int frameIdx, int drawX, int drawY, int flipFlags, int ox, int oy)
	{
		// Here dx starts at ox, so the part's origin is drawX - dx. Example: ox 0 and record dx 4
		// place it at drawX+4 unflipped and drawX-4 flipped.
		int off = (animStarts[animIdx] + frameIdx) * 5;
		int partIdx = animFrameData[off] & 0xFF;
		int part = partIdx | ((animFrameData[off + 4] & 192) << 2);
		int dx = ox;
		if ((flipFlags & 1) != 0)
			dx += animFrameData[off + 2];
		else
			dx -= animFrameData[off + 2];
		int dy = oy;
		if ((flipFlags & 2) != 0)
			dy += animFrameData[off + 3];
		else
			dy -= animFrameData[off + 3];
		drawFrame(g, part, drawX - dx, drawY - dy, flipFlags ^ (animFrameData[off + 4] & 15), dx, dy);
	}

	final void drawFrame(Graphics g, int partIdx, int drawX, int drawY, int flipFlags, int ox, int oy)
	{
		// Sub-records are drawn in order, so later ones cover earlier ones.
		int count = partCodes[partIdx] & 0xFF;
		int i = 0;
		while (i < count)
		{
			drawSubPart(g, partIdx, i, drawX, drawY, flipFlags, ox, oy);
			i++;
		}
	}

	private void drawSubPart(Graphics g, int partIdx, int subIdx, int drawX, int drawY, int flipFlags, int ox, int oy)
	{
		// Under a flip the record's offset is negated. Example: drawX 100, x offset 5, width 16,
		// flipped gives x 95, minus 16 = 79, so the frame spans 79 to 95, mirroring 105 to 121.
		int base = (partRefs[partIdx] + subIdx) << 2;
		int flags = partRects[base + 3] & 0xFF;
		int frameIdx = partRects[base] & 0xFF;
		frameIdx |= (flags & 192) << 2;
		int x;
		if ((flipFlags & 1) != 0)
			x = drawX - partRects[base + 1];
		else
			x = drawX + partRects[base + 1];
		int y;
		if ((flipFlags & 2) != 0)
			y = drawY - partRects[base + 2];
		else
			y = drawY + partRects[base + 2];
		// bit 4 marks a reference to another part instead of a single frame
		if ((flags & 16) != 0)
		{
			drawFrame(g, frameIdx, x, y, flipFlags ^ (flags & 15), ox, oy);
			return;
		}
		if ((flipFlags & 1) != 0)
			x -= frameWidths[frameIdx] & 0xFF;
		if ((flipFlags & 2) != 0)
			y -= frameHeights[frameIdx] & 0xFF;
		drawTile(g, frameIdx, x, y, flipFlags ^ (flags & 15));
	}


	private static boolean containsValue(int table, int value)
	{
		int i = 0;
		// Linear search of ColorTables.tables[table].
		while (i < ColorTables.tables[table].length)
		{
			if (ColorTables.tables[table][i] == value)
				return true;
			i++;
		}
		return false;
	}

	/**
	 * Resolves layered sheets and applies the blood filter, then draws from a prebuilt image, from
	 * the cache, or by decoding straight to drawRGB.
	 */
	final void drawTile(Graphics g, int frameIdx, int x, int y, int flipFlags)
	{
		SpriteSheet sheet = this;
		// Layered sheets (flag 4) redirect through the per-type layer tables to the sheet holding
		// the pixels, turning the index into that sheet's local index. The loop repeats while the
		// target is layered too, and the blood filter is checked again at each step.
		do
		{
			if (!GameState.hasBlood)
			{
				// Unless GameState.hasBlood is set, frames listed in the matching ColorTables
				// table are not drawn for these types.
				if (sheet.sheetType == 5 && containsValue(0, frameIdx))
					return;
				if (sheet.sheetType == 21 && containsValue(1, frameIdx))
					return;
				if (sheet.sheetType == 8 && containsValue(2, frameIdx))
					return;
				if (sheet.sheetType == 48 && containsValue(3, frameIdx))
					return;
			}

			if ((sheet.flags & 4) == 0)
				break;

			if (sheet.sheetType == 3)
		{
			int li = sheet.layerIndices[frameIdx];
			frameIdx -= layer3Bases[li];
			sheet = enemySheets[li];
		}
		else if (sheet.sheetType == 4)
		{
			int li = sheet.layerIndices[frameIdx];
			frameIdx -= layer4Bases[li];
			sheet = itemSheets[li];
		}
		else if (sheet.sheetType != 17)
			break;
		else
		{
			int li = sheet.layerIndices[frameIdx];
			frameIdx -= layer17Bases[li];
			sheet = bonusSheets[li];
		}
		}
		while (true);

		// The sizes come from the resolved sheet, using its local frame index.
		int w = sheet.frameWidths[frameIdx] & 0xFF;
		int h = sheet.frameHeights[frameIdx] & 0xFF;

		if (w <= 0 || h <= 0)
			return;

		Image img = null;

		if (sheet.images != null && sheet.images[sheet.currentPalette] != null)
		{
			if ((sheet.flags & 536870912) != 0)
				img = sheet.images[sheet.currentPalette][0];
			else
				img = sheet.images[sheet.currentPalette][frameIdx];
		}
		else if (sheet.cacheIndex >= 0)
		{
			// Example: cacheBase 40, frameCount 20, palette 1, frame 3 gives key 63, which falls
			// within the 40 keys this sheet reserved in buildPalette.
			int globalKey = frameIdx + sheet.cacheBase;
			int cacheKey = globalKey + sheet.currentPalette * sheet.frameCount;

			if (cachedImages[sheet.cacheIndex][cacheKey] == null)
			{
				// evict the oldest slot in the ring before caching the new image
				int slotIdx = cacheNext[sheet.cacheIndex];
				short oldKey = cacheSlots[sheet.cacheIndex][slotIdx];
				if (oldKey >= 0)
					cachedImages[sheet.cacheIndex][oldKey] = null;
				cacheSlots[sheet.cacheIndex][slotIdx] = (short) cacheKey;
				cacheNext[sheet.cacheIndex] = (cacheNext[sheet.cacheIndex] + 1) % cacheSize[sheet.cacheIndex];

				int[] pixels = sheet.decodePixels(frameIdx, flipFlags);
				if (pixels == null)
					return;
				cachedImages[sheet.cacheIndex][cacheKey] = Image.createRGBImage(pixels, w, h, sheet.hasAlpha);
			}
			img = cachedImages[sheet.cacheIndex][cacheKey];
			frameIdx = cacheKey;
		}

		// Direct path: the pixels are already flipped. Negative x or y is clipped by moving
		// srcOffset and shrinking w or h while the scan length stays the full width. Example: w
		// 16, x -5 gives srcOffset 5, w 11, x 0.
		if (img == null)
		{
			int[] pixels = sheet.decodePixels(frameIdx, flipFlags);
			if (pixels == null)
				return;
			if (w + x > 0 && h + y > 0)
			{
				int srcOffset = 0;
				int srcWidth = w;

				if (y < 0)
				{
					srcOffset -= y * w;
					h += y;
					y = 0;
				}
				if (x < 0)
				{
					srcOffset -= x;
					w += x;
					x = 0;
				}
				g.drawRGB(pixels, srcOffset, srcWidth, x, y, w, h, sheet.hasAlpha);
			}
			return;
		}

		int srcX = 0;
		int srcY = 0;
		int srcW = img.getWidth();
		int srcH = img.getHeight();

		// Embedded-image sheets draw only the frame's rectangle of their single image.
		if ((sheet.flags & 536870912) != 0)
		{
			srcX = sheet.srcXs[frameIdx] & 0xFF;
			srcY = sheet.srcYs[frameIdx] & 0xFF;
			srcW = sheet.frameWidths[frameIdx] & 0xFF;
			srcH = sheet.frameHeights[frameIdx] & 0xFF;
		}

		// Images are stored unflipped, so the flip is applied by transform. TRANS_MIRROR flips
		// horizontally, TRANS_MIRROR_ROT180 vertically, and TRANS_ROT180 both.
		if ((flipFlags & 1) != 0)
		{
			if ((flipFlags & 2) != 0)
				g.drawRegion(img, srcX, srcY, srcW, srcH, Sprite.TRANS_ROT180, x, y, 0);
			else
				g.drawRegion(img, srcX, srcY, srcW, srcH, Sprite.TRANS_MIRROR, x, y, 0);
		}
		else if ((flipFlags & 2) != 0)
				g.drawRegion(img, srcX, srcY, srcW, srcH, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
		else if ((sheet.flags & 536870912) != 0)
			g.drawRegion(img, srcX, srcY, srcW, srcH, Sprite.TRANS_NONE, x, y, 0);
		else
			g.drawImage(img, x, y, 0);
	}

	/**
	 * Returns null without pixel data, offsets or a palette. The result is the shared pixelBuffer.
	 */
	private int[] decodePixels(int frameIdx, int flipFlags)
	{
		if (pixelData == null || frameOffsets == null)
			return null;

		int w = frameWidths[frameIdx] & 0xFF;
		int h = frameHeights[frameIdx] & 0xFF;
		int[] out = pixelBuffer;
		int[] palette = palettes[currentPalette];
		if (palette == null)
			return null;

		byte[] data = pixelData;
		int srcOff = frameOffsets[frameIdx];
		int dstOff = 0;
		int total = w * h;

		if (encoding == 25840)
		{
			// low bits: palette index, high bits: extra repeat count
			int idx;
			int color;
			int run;
			int v;
			// Each byte gives a palette index in its low bitShift bits and run+1 pixels from its
			// high bits. Example: 16 colors and byte 0x37 give color 7 four times.
			while (dstOff < total)
		{
			v = data[srcOff++] & 255;
			idx = v & bitMask;
			color = palette[idx];
			run = v >> bitShift;
			while (true)
		{
			v = run - 1;
			if (run < 0)
				break;
			out[dstOff++] = color;
			run = v;
		}
		}
		}
		else if (encoding == 10225)
		{
			int v;
			int repeat;
			int color;
			int idx;
large:
			while (dstOff < total)
		{
			// A byte above 127 is followed by an index repeated (v-128) times; any other byte is
			// itself one pixel's index. Example: 0x83 0x05 gives three pixels of color 5.
			v = data[srcOff++] & 255;
			if (v > 127)
		{
			idx = data[srcOff++] & 255;
			color = palette[idx];
			repeat = v - 128;
			do
			{
				v = repeat - 1;
				if (repeat <= 0)
					continue large;
				out[dstOff++] = color;
				repeat = v;
			}
			while (true);
		}
			out[dstOff++] = palette[v];
		}
		}
		else if (encoding == 22258)
		{
			int v;
			int count;
			int idx;
			int repeat;
			int color;
rle:
			while (dstOff < total)
		{
			// A byte above 127 starts v-128 literal indices; any other byte v is followed by one
			// index repeated v times. Example: 0x82 a b gives a, b, and 0x04 c gives four c.
			v = data[srcOff++] & 255;
			if (v > 127)
			{
				count = v - 128;
				do
			{
				v = count - 1;
				if (count <= 0)
					continue rle;
				idx = data[srcOff++] & 255;
				out[dstOff++] = palette[idx];
				count = v;
			}
				while (true);
			}
			idx = data[srcOff++] & 255;
			color = palette[idx];
			repeat = v;
			do
			{
				v = repeat - 1;
				if (repeat <= 0)
					continue rle;
				out[dstOff++] = color;
				repeat = v;
			}
			while (true);
		}
		}
		else if (encoding == 5632)
		{
			while (dstOff < total)
		{
			// Two 4-bit indices per byte, high nibble first; the 2-bit and 1-bit branches below
			// likewise read from the most significant bits down.
			out[dstOff++] = palette[(data[srcOff] >> 4) & 0xF];
			out[dstOff++] = palette[data[srcOff] & 0xF];
			srcOff++;
		}
		}
		else if (encoding == 1024)
		{
			while (dstOff < total)
		{
			out[dstOff++] = palette[(data[srcOff] >> 6) & 3];
			out[dstOff++] = palette[(data[srcOff] >> 4) & 3];
			out[dstOff++] = palette[(data[srcOff] >> 2) & 3];
			out[dstOff++] = palette[data[srcOff] & 3];
			srcOff++;
		}
		}
		else if (encoding == 512)
		{
			while (dstOff < total)
		{
			out[dstOff++] = palette[(data[srcOff] >> 7) & 1];
			out[dstOff++] = palette[(data[srcOff] >> 6) & 1];
			out[dstOff++] = palette[(data[srcOff] >> 5) & 1];
			out[dstOff++] = palette[(data[srcOff] >> 4) & 1];
			out[dstOff++] = palette[(data[srcOff] >> 3) & 1];
			out[dstOff++] = palette[(data[srcOff] >> 2) & 1];
			out[dstOff++] = palette[(data[srcOff] >> 1) & 1];
			out[dstOff++] = palette[data[srcOff] & 1];
			srcOff++;
		}
		}
		else if (encoding == 22018)
		{
			while (dstOff < total)
				out[dstOff++] = palette[data[srcOff++] & 0xFF];
		}

		// cached sheets keep unflipped pixels
		if (cacheIndex < 0)
		{
			int hi;
			int row;
			int col;
			int temp;
			if ((flipFlags & 1) != 0)
			{
				// Swaps column col with column hi in every row. Example: width 4 swaps columns 0
				// and 3, then 1 and 2.
				hi = w - 1;
				col = 0;
				while (col < hi)
				{
					row = 0;
					while (row < total)
					{
						temp = out[row + col];
						out[row + col] = out[row + hi];
						out[row + hi] = temp;
						row += w;
					}
					col++;
					hi--;
				}
			}
			if ((flipFlags & 2) != 0)
			{
				// Swaps whole rows from the top and bottom inward.
				hi = (h - 1) * w;
				row = 0;
				while (row < hi)
				{
					for (col = 0; col < w; col++)
					{
						temp = out[row + col];
						out[row + col] = out[hi + col];
						out[hi + col] = temp;
					}
					row += w;
					hi -= w;
				}
			}
		}
		return out;
	}

	final void setPalette(int p)
	{
		// No range check; the value indexes palettes and images directly.
		currentPalette = p;
	}

	final int getPalette()
	{
		return currentPalette;
	}

	public static void allocateCache(int slot, int size)
	{
		// A negative size makes the ring as large as the capacity. This must run after every
		// buildPalette for the slot, since the image array is sized from the capacity.
		if (size < 0)
			size = cacheCapacity[slot];
		cacheSize[slot] = size;
		cacheSlots[slot] = new short[size];
		// -1 marks an empty ring slot, which drawTile's eviction skips.
		for (int i = 0; i < cacheSlots[slot].length; i++)
			cacheSlots[slot][i] = -1;
		cachedImages[slot] = new Image[cacheCapacity[slot]];
	}

	public static void clearCache(int slot)
	{
		// Drops all cached images and keys of the slot.
		cacheSlots[slot] = null;
		cacheNext[slot] = 0;
		cacheSize[slot] = 0;
		cachedImages[slot] = null;
		// Resetting capacity makes the next buildPalette start keys from 0.
		cacheCapacity[slot] = 0;
	}

	final void buildPalette(int paletteHint)
	{
		// Reserves paletteCount*frameCount consecutive keys in slot 0. Example: sheets of 1×20 and
		// 2×10 get bases 0 and 20 and a capacity of 40.
		cacheBase = cacheCapacity[0];
		cacheCapacity[0] += paletteCount * frameCount;
		cacheIndex = 0;
	}

	final int getTextStyle()
	{
		return spacing;
	}

	final void setTextStyle(int s)
	{
		spacing = s;
	}

	final void resetTextStyle()
	{
		// Half the height of frame 0, for example 9 gives 4.
		spacing = frameHeights[0] & 0xFF;
		spacing >>= 1;
	}

	private static int charIndex(char c)
	{
		int idx;
		// Upper- and lower-case letters both map to 40 onward, the table position of 'A', and
		// digits map to 1 through 10. When lookup fails the character 32 below is tried.
		if (c >= 65 && c <= 90)
			idx = c - 65 + 40;
		else if (c >= 97 && c <= 122)
			idx = c - 97 + 40;
		else if (c >= 48 && c <= 57)
			idx = c - 48 + 1;
		else
			idx = CHAR_TABLE.indexOf(c);
		if (idx == -1)
			idx = CHAR_TABLE.indexOf(c - 32);
		return idx;
	}

	static void setTextRange(int start, int end)
	{
		textStart = start;
		textEnd = end;
	}

	final void measureWidth(String str)
	{
		textWidth = 0;
		// A backslash hides the next character, and braces take no width. These reads index
		// partRects directly, so they match drawString's glyphs only when partRefs[0] is 0.
		lineHeight = frameHeights[1] & 0xFF;
		int w = 0;
		int from = textStart >= 0 ? textStart : 0;
		int to = textEnd >= 0 ? textEnd : str.length();
		int i = from;
		while (i < to)
		{
			char ch = str.charAt(i);
			if (ch == '\\')
		{
			i++;
		}
		else if (ch != '{' && ch != '}')
		{
			if (ch == '~')
		{
			i++;
			// '~' skips its digit and reserves three widths of frame 0.
			w += frameWidths[0] * 3;
		}
			else
		{
			int ci = charIndex(ch);
			if (ci == -1)
				w += frameWidths[0] & 0xFF;
			else
		{
			int gi = partRects[ci << 2] & 0xFF;
			// Glyph width plus partRects[1], the x offset of record 0, used as the gap between
			// glyphs.
			w += (frameWidths[gi] & 0xFF) + partRects[1];
		}
		}
		}
			i++;
		}
		if (w > textWidth)
			textWidth = w;
	}

	final void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		// Lines with y outside -20 to 160 are not drawn. Text is upper-cased before measuring and
		// drawing.
		if (y < -20 || y > 160)
			return;
		String upper = text.toUpperCase();
		// 43 covers the MIDP RIGHT, HCENTER, BOTTOM and VCENTER anchor bits. Example: width 50
		// with HCENTER moves x left by 25.
		if ((anchor & 43) != 0)
		{
			measureWidth(upper);
			if ((anchor & 8) != 0)
				x -= textWidth;
			else if ((anchor & 1) != 0)
				x -= textWidth >> 1;
			if ((anchor & 32) != 0)
				y -= lineHeight;
			else if ((anchor & 2) != 0)
				y -= lineHeight >> 1;
		}
		int drawX = x;
		int drawY = y;
		int from = textStart >= 0 ? textStart : 0;
		int to = textEnd >= 0 ? textEnd : upper.length();
		int i = from;
		while (i < to)
	{
		char ch = upper.charAt(i);
		// '{' and '}' switch to palette 1 and 0. The change persists on the sheet after the call.
		if (ch == '{')
		{
			currentPalette = 1;
		}
		else if (ch == '}')
		{
			currentPalette = 0;
		}
		else if (ch == '\\' && upper.charAt(i + 1) >= '0' && upper.charAt(i + 1) <= '9')
		{
			if (ch == '\\' && upper.charAt(i + 1) == '0')
		{
			currentPalette = 0;
		}
			else
		{
			currentPalette = 1;
		}
			i++;
		}
		else if (ch == '~')
		{
			// "~1" and "~2" draw icons from GameState.sprites[14] below the line, and the digit is
			// consumed.
			i++;
			int styleIdx = upper.charAt(i) - 48;
			if (styleIdx == 1)
		{
			GameState.sprites[14].drawAnimFrame(g, 1, 0, drawX, drawY + (frameHeights[1] & 0xFF) + 8, 0, 0, 0);
		}
		else if (styleIdx == 2)
		{
			GameState.sprites[14].drawAnimFrame(g, 13, 0, drawX, drawY + (frameHeights[1] & 0xFF) + 8, 0, 0, 0);
		}
			drawX += frameWidths[0] * 3;
		}
		else
		{
			int ci = charIndex(ch);
			if (ci == -1)
				drawX += frameWidths[0] & 0xFF;
			else
		{
			// Glyph ci is record ci of part 0, drawn unflipped.
			drawSubPart(g, 0, ci, drawX, drawY, 0, 0, 0);
			int gi = partRects[ci << 2] & 0xFF;
			drawX += (frameWidths[gi] & 0xFF) + partRects[1];
		}
		}
			i++;
	}
	}

	/**
	 * Wraps by character count, with a limit set by GameState.screenState and dialogType. Each
	 * line is drawn through drawString with textStart and textEnd set, and the y just below the
	 * last line is returned.
	 */
	final int drawText(Graphics g, String text, int x, int y, int anchor)
	{
		int maxWidth = 24;
		if (GameState.screenState == 20)
			maxWidth = 25;
		else if (GameState.screenState == 5 || GameState.screenState == 12)
			maxWidth = 22;
		else if (GameState.screenState == 21 && (GameState.dialogType == 1 || GameState.dialogType == 2 || GameState.dialogType == 3))
			maxWidth = 19;
		int lineCount = 0;
		int charCount = 0;
		int len = text.length();
		int[] breaks = new int[200];
		for (int i = 0; i < len; i++)
	{
		if (GameState.screenState == 21 && lineCount >= 3 && (GameState.dialogType == 1 || GameState.dialogType == 2 || GameState.dialogType == 3))
			maxWidth = 25;
		// A "\n" or "\N" escape within the limit records a break at the backslash and skips the
		// letter.
		if (text.charAt(i) == '\\' && (text.charAt(i + 1) == 'n' || text.charAt(i + 1) == 'N') && charCount <= maxWidth)
	{
		breaks[lineCount++] = i;
		charCount = 0;
		i++;
	}
		else if (maxWidth > 0 && (text.charAt(i) == '\\' && (text.charAt(i + 1) == 'n' || text.charAt(i + 1) == 'N') || text.charAt(i) == ' ' && i < len - 1 && text.charAt(i + 1) != '!' || i == len - 1) && charCount > maxWidth)
	{
		if (i == len - 1)
			charCount++;
		do
		{
			i--;
		}
		while ((text.charAt(i) != ' ' || text.charAt(i + 1) == '!') && i > (lineCount > 0 ? breaks[lineCount - 1] : 0));
		if (i == (lineCount > 0 ? breaks[lineCount - 1] : 0))
			i = (lineCount > 0 ? breaks[lineCount - 1] : 0) + charCount;
		// A break on the final character is left out because the len entry below ends the last
		// line.
		if (i < len - 1)
			breaks[lineCount++] = i;
		charCount = 0;
		if (text.charAt(i) == '\\' && (text.charAt(i + 1) == 'n' || text.charAt(i + 1) == 'N'))
			i++;
	}
		else
			charCount++;
	}
		breaks[lineCount++] = len;
		int lineH = spacing + (frameHeights[1] & 0xFF);
		if (GameState.screenState == 21)
			lineH += 2;
		if (GameState.screenState == 20)
			lineH += 3;
		// BOTTOM lifts the block by all lines but one, and VCENTER by half of that.
		if ((anchor & 32) != 0)
			y -= lineH * (lineCount - 1);
		else if ((anchor & 2) != 0)
			y -= lineH * (lineCount - 1) >> 1;
		int i = 0;
		while (i < lineCount)
	{
		// A line starts after its break character, or after both characters of a "\n" escape.
		if (i > 0 && text.charAt(breaks[i - 1]) == '\\' && (text.charAt(breaks[i - 1] + 1) == 'n' || text.charAt(breaks[i - 1] + 1) == 'N'))
			textStart = i > 0 ? breaks[i - 1] + 2 : 0;
		else
			textStart = i > 0 ? breaks[i - 1] + 1 : 0;
		textEnd = breaks[i];
		// In these dialogs x moves left by 26 at the fourth line, and the shift stays for all
		// later lines.
		if (GameState.screenState == 21 && i == 3 && (GameState.dialogType == 1 || GameState.dialogType == 2 || GameState.dialogType == 3))
			x -= 26;
		drawString(g, text, x, y + i * lineH, anchor);
		i++;
	}
		// Reset so later drawString calls use whole strings again.
		textStart = -1;
		textEnd = -1;
		return y + lineCount * lineH;
	}

	/**
	 * Splits text into at most three pages using the same break rules as drawText.
	 */
	static String[] wrapLines(String text, int maxWidth)
	{
		String[] result = new String[3];
		// The leading '}' makes the first page start in palette 0 in drawString and shifts every
		// index by one.
		String padded = new StringBuffer().append('}').append(text).toString();
		maxWidth = 24;
		if (GameState.screenState == 20)
			maxWidth = 25;
		else if (GameState.screenState == 21 && (GameState.dialogType == 1 || GameState.dialogType == 2 || GameState.dialogType == 3))
			maxWidth = 19;
		int lineCount = 0;
		int charCount = 0;
		int len = padded.length();
		int[] breaks = new int[100];
		String seg = null;
		int segStart = 0;
		int lastMark = 0;
		int page = 0;
		int i = 0;
		while (i < len)
	{
		if (padded.charAt(i) == '\\' && (padded.charAt(i + 1) == 'n' || padded.charAt(i + 1) == 'N') && charCount <= maxWidth)
	{
		breaks[lineCount++] = i;
		charCount = 0;
		i++;
	}
		else if (maxWidth > 0 && (padded.charAt(i) == '\\' && (padded.charAt(i + 1) == 'n' || padded.charAt(i + 1) == 'N') || padded.charAt(i) == ' ' && i < len - 1 && padded.charAt(i + 1) != '!' || i == len - 1) && charCount > maxWidth)
	{
		do
		{
			i--;
		}
		while ((padded.charAt(i) != ' ' || padded.charAt(i + 1) == '!') && i > (lineCount > 0 ? breaks[lineCount - 1] : 0));
		if (i == (lineCount > 0 ? breaks[lineCount - 1] : 0))
			i = (lineCount > 0 ? breaks[lineCount - 1] : 0) + charCount;
		breaks[lineCount++] = i;
		charCount = 0;
		if (padded.charAt(i) == '\\' && (padded.charAt(i + 1) == 'n' || padded.charAt(i + 1) == 'N'))
			i++;
	}
		else
			charCount++;
		// A page ends when lineCount reaches 8, 18, 28 and so on, or at the last character, which
		// the last page keeps. result holds at most three pages.
		if ((lineCount + 2) % 10 == 0 && lineCount != lastMark || i == len - 1)
	{
		// The page runs from segStart to i, or to the end on the last character. Example: a page
		// ending at i 200 with segStart 0 holds characters 0 to 199, and the next page starts at
		// 200.
		int segLen = i - segStart;
		seg = padded.substring(segStart, i == len - 1 ? len : i);
		segStart += segLen;
		lastMark = lineCount;
		result[page] = seg;
		page++;
	}
		i++;
	}
		return result;
	}

	/**
	 * Counts lines as drawText does, then returns lineCount*lineH + 4 - spacing, at least 30.
	 */
	final int getTextHeight(String text)
	{
		int maxWidth = 24;
		if (GameState.screenState == 20)
			maxWidth = 25;
		else if (GameState.screenState == 21 && (GameState.dialogType == 1 || GameState.dialogType == 2 || GameState.dialogType == 3))
			maxWidth = 19;
		int lineCount = 0;
		int charCount = 0;
		int len = text.length();
		int[] breaks = new int[100];
		for (int i = 0; i < len; i++)
	{
		if (GameState.screenState == 21 && lineCount >= 3 && (GameState.dialogType == 1 || GameState.dialogType == 2 || GameState.dialogType == 3))
			maxWidth = 25;
		if (text.charAt(i) == '\\' && (text.charAt(i + 1) == 'n' || text.charAt(i + 1) == 'N') && charCount <= maxWidth)
	{
		breaks[lineCount++] = i;
		charCount = 0;
		i++;
	}
		else if (maxWidth > 0 && (text.charAt(i) == '\\' && (text.charAt(i + 1) == 'n' || text.charAt(i + 1) == 'N') || text.charAt(i) == ' ' && i < len - 1 && text.charAt(i + 1) != '!' || i == len - 1) && charCount > maxWidth)
	{
		do
		{
			i--;
		}
		while ((text.charAt(i) != ' ' || text.charAt(i + 1) == '!') && i > (lineCount > 0 ? breaks[lineCount - 1] : 0));
		if (i == (lineCount > 0 ? breaks[lineCount - 1] : 0))
			i = (lineCount > 0 ? breaks[lineCount - 1] : 0) + charCount;
		breaks[lineCount++] = i;
		charCount = 0;
		if (text.charAt(i) == '\\' && (text.charAt(i + 1) == 'n' || text.charAt(i + 1) == 'N'))
			i++;
	}
		else
			charCount++;
	}
		breaks[lineCount++] = len;
		int lineH = spacing + (frameHeights[1] & 0xFF);
		if (GameState.screenState == 21)
			lineH += 2;
		if (GameState.screenState == 20)
			lineH += 3;
		// Example: 3 lines, spacing 3 and frame 1 height 8 give lineH 11 and h = 33+6-2-3 = 34.
		int h = lineCount * lineH + 6 - 2 - spacing;
		if (h < 30)
			h = 30;
		return h;
	}

}
