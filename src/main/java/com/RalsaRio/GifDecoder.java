/*
 * Loads the whole stream into a byte array, checks the six-byte signature, then walks the blocks
 * once in decode over one canvas the size of the logical screen. A graphic control extension only
 * sets fields. The next image descriptor goes to readImage, which gets palette indices from
 * decodeLzw, paints them onto the canvas, stores a copy with its delay, applies disposal and
 * resets those fields.
 */
package com.RalsaRio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a whole GIF87a or GIF89a file into frames as they show on the logical screen: colour
 * tables, LZW, interlace, and the graphic control extension's delay, transparency and disposal.
 */
public class GifDecoder {
	public static final int STATUS_OK = 0;
	public static final int STATUS_FORMAT_ERROR = 1;
	public static final int STATUS_OPEN_ERROR = 2;

	private static final int MAX_CODES = 4096;

	private int width;
	private int height;
	/**
	 * Each entry is a full width*height copy of the canvas, not only the image's own rectangle.
	 */
	private final ArrayList<int[]> frames = new ArrayList<int[]>();
	private final ArrayList<Integer> delays = new ArrayList<Integer>();

	private byte[] data;
	private int pos;

	// graphic control extension of the next image
	private int delay;
	private int dispose;
	private boolean transparency;
	/**
	 * Unlike transparency, this is not reset after an image, so it matters only while a control
	 * extension has set transparency.
	 */
	private int transIndex;

	/**
	 * Reads the whole stream. A null stream or a file that is not a GIF leaves no frames; a file
	 * cut short keeps the frames read before the cut.
	 */
	public int read(InputStream is) {
		// Cleared first, so a failing call never leaves frames or sizes from an earlier read.
		frames.clear();
		delays.clear();
		width = 0;
		height = 0;
		if (is == null)
			return STATUS_OPEN_ERROR;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0)
				bos.write(buf, 0, n);
			is.close();
			data = bos.toByteArray();
		} catch (IOException e) {
			return STATUS_OPEN_ERROR;
		}
		pos = 0;
		// Math.min keeps a file shorter than six bytes from throwing: its shorter id can't equal
		// either signature, so the result is STATUS_FORMAT_ERROR.
		String id = new String(data, 0, Math.min(6, data.length));
		if (!id.equals("GIF87a") && !id.equals("GIF89a"))
			return STATUS_FORMAT_ERROR;
		// Running out of data, a control block shorter than four bytes and a bad LZW code all
		// throw RuntimeExceptions, which end up here.
		try {
			decode();
		} catch (RuntimeException e) {
			return STATUS_FORMAT_ERROR;
		}
		return STATUS_OK;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getFrameCount() {
		return frames.size();
	}

	/**
	 * The delay of frame n in ms.
	 */
	public int getDelay(int n) {
		return delays.get(n);
	}

	/**
	 * ARGB pixels of frame n, width*height of them; throws when there is no frame n.
	 */
	public int[] getPixels(int n) {
		return frames.get(n);
	}

	private int readByte() {
		if (pos >= data.length)
			throw new IndexOutOfBoundsException("GIF data ends early");
		return data[pos++] & 0xff;
	}

	private int readShort() {
		// Little-endian: bytes 0x40 then 0x01 give 0x0140, which is 320.
		return readByte() | (readByte() << 8);
	}

	private int[] readColorTable(int size) {
		// Always 256 entries, so any 8-bit index is in bounds; entries past size stay 0, which is
		// fully transparent, while the entries read are made opaque.
		int[] table = new int[256];
		for (int i = 0; i < size; i++)
			table[i] = 0xff000000 | (readByte() << 16) | (readByte() << 8) | readByte();
		return table;
	}

	private byte[] readSubBlocks() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int size;
		while ((size = readByte()) > 0) {
			if (pos + size > data.length)
				throw new IndexOutOfBoundsException("GIF block ends early");
			bos.write(data, pos, size);
			pos += size;
		}
		return bos.toByteArray();
	}

	private void decode() {
		pos = 6;
		width = readShort();
		height = readShort();
		int packed = readByte();
		int bgIndex = readByte();
		readByte(); // pixel aspect ratio
		int[] globalTable = null;
		if ((packed & 0x80) != 0)
			globalTable = readColorTable(2 << (packed & 7));
		int bgColor = globalTable == null ? 0 : globalTable[bgIndex];
		// Starts all zero, so pixels the first image doesn't paint are transparent.
		int[] canvas = new int[width * height];
		while (true) {
			int code = readByte();
			if (code == 0x21) {
				int label = readByte();
				if (label == 0xf9) {
					byte[] gce = readSubBlocks();
					// In the packed byte, disposal is in bits 2 to 4 and the transparency flag in
					// bit 0. The delay is in hundredths of a second, so delay bytes 10, 0 give 100
					// ms.
					dispose = (gce[0] >> 2) & 7;
					transparency = (gce[0] & 1) != 0;
					delay = ((gce[1] & 0xff) | ((gce[2] & 0xff) << 8)) * 10;
					transIndex = gce[3] & 0xff;
				} else {
					readSubBlocks();
				}
			} else if (code == 0x2c) {
				canvas = readImage(canvas, globalTable, bgColor);
			} else {
				return; // trailer 0x3b, or anything else ends the file
			}
		}
	}

	private int[] readImage(int[] canvas, int[] globalTable, int bgColor) {
		int ix = readShort();
		int iy = readShort();
		int iw = readShort();
		int ih = readShort();
		int packed = readByte();
		int[] table = globalTable;
		if ((packed & 0x80) != 0)
			table = readColorTable(2 << (packed & 7));
		if (table == null)
			throw new IllegalStateException("GIF image without colour table");
		boolean interlace = (packed & 0x40) != 0;
		int minCodeSize = readByte();
		byte[] indices = decodeLzw(readSubBlocks(), minCodeSize, iw * ih);

		// Disposal 3 restores what was there before, so the canvas is copied before painting.
		int[] previous = dispose == 3 ? canvas.clone() : null;
		int[] passStart = { 0, 4, 2, 1 };
		int[] passStep = { 8, 8, 4, 2 };
		int pass = 0;
		int row = 0;
		for (int i = 0; i < ih; i++) {
			int line = i;
			if (interlace) {
				while (row >= ih) {
					pass++;
					row = passStart[pass];
				}
				line = row;
				row += passStep[pass];
			}
			int y = iy + line;
			if (y >= height)
				continue;
			for (int x = 0; x < iw && ix + x < width; x++) {
				int index = indices[i * iw + x] & 0xff;
				// A transparent pixel keeps the canvas pixel, so the earlier frame shows through.
				if (transparency && index == transIndex)
					continue;
				canvas[y * width + ix + x] = table[index];
			}
		}
		frames.add(canvas.clone());
		delays.add(delay);

		if (dispose == 2) {
			// Disposal 2 clears the image's rectangle to transparent when this image used
			// transparency, and to the background colour otherwise.
			int fill = transparency ? 0 : bgColor;
			for (int y = iy; y < iy + ih && y < height; y++)
				for (int x = ix; x < ix + iw && x < width; x++)
					canvas[y * width + x] = fill;
		} else if (previous != null) {
			canvas = previous;
		}
		// Reset so that an image with no control extension of its own gets delay 0, no disposal
		// and no transparency.
		delay = 0;
		dispose = 0;
		transparency = false;
		return canvas;
	}

	private static byte[] decodeLzw(byte[] block, int minCodeSize, int count) {
		byte[] out = new byte[count];
		// minCodeSize 2 gives clear code 4, end code 5, first free code 6 and codes 3 bits wide.
		int clear = 1 << minCodeSize;
		int end = clear + 1;
		short[] prefix = new short[MAX_CODES];
		byte[] suffix = new byte[MAX_CODES];
		byte[] stack = new byte[MAX_CODES + 1];
		for (int i = 0; i < clear; i++)
			suffix[i] = (byte) i;
		int codeSize = minCodeSize + 1;
		int next = clear + 2;
		int old = -1;
		int first = 0;
		int bits = 0;
		int datum = 0;
		int bytePos = 0;
		int o = 0;
		// Stops after count indices, at the end code, or when the block runs out; indices never
		// written stay 0.
		while (o < count) {
			while (bits < codeSize) {
				if (bytePos >= block.length)
					return out;
				datum |= (block[bytePos++] & 0xff) << bits;
				bits += 8;
			}
			int code = datum & ((1 << codeSize) - 1);
			datum >>= codeSize;
			bits -= codeSize;
			if (code == clear) {
				codeSize = minCodeSize + 1;
				next = clear + 2;
				old = -1;
				continue;
			}
			if (code == end)
				break;
			if (old == -1) {
				out[o++] = suffix[code];
				old = code;
				first = code;
				continue;
			}
			if (code > next)
				throw new IllegalStateException("bad LZW code");
			int in = code;
			int sp = 0;
			// A code not yet in the table stands for the previous string plus that string's first
			// index, so first is pushed and old's string is expanded.
			if (code == next) {
				stack[sp++] = (byte) first;
				code = old;
			}
			// Walks the prefix chain down to a root code, pushing suffixes in reverse order; the
			// pops below restore the order.
			while (code >= clear) {
				stack[sp++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xff;
			stack[sp++] = (byte) first;
			// Once the table is full, no entries are added and codes stay 12 bits until a clear
			// code.
			if (next < MAX_CODES) {
				prefix[next] = (short) old;
				suffix[next] = (byte) first;
				next++;
				// The width grows when next reaches the current width's limit, for example from 3
				// to 4 bits at next = 8.
				if (next == (1 << codeSize) && codeSize < 12)
					codeSize++;
			}
			old = in;
			while (sp > 0 && o < count)
				out[o++] = stack[--sp];
		}
		return out;
	}
}
