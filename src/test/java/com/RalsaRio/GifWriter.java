/*
 * Builds GIF89a bytes in memory. The constructor writes the header, the screen size and the
 * four-entry global colour table. Each frame call adds one full-screen image with its graphic
 * control block, and bytes appends the trailer and returns everything written so far. Calls go
 * constructor, then frames, then bytes; each call to bytes writes another trailer.
 */
package com.RalsaRio;

import java.io.ByteArrayOutputStream;

/**
 * Writes small GIF89a files for the tests: a four-colour global table, frames of colour
 * indexes, LZW codes kept at three bits by a clear code after every two pixels.
 */
public class GifWriter {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final int width;
	private final int height;

	public GifWriter(int width, int height, int[] rgb) {
		this.width = width;
		this.height = height;
		out.write('G'); out.write('I'); out.write('F'); out.write('8'); out.write('9'); out.write('a');
		shortLE(width);
		shortLE(height);
		// 0x81 sets the global-table flag with a size field of 1, giving 2^(1+1) = 4 entries,
		// which matches the four colours written below.
		out.write(0x81); // global colour table of 4
		out.write(0);
		out.write(0);
		for (int i = 0; i < 4; i++) {
			out.write((rgb[i] >> 16) & 0xff);
			out.write((rgb[i] >> 8) & 0xff);
			out.write(rgb[i] & 0xff);
		}
	}

	private void shortLE(int v) {
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
	}

	/** indexes are width*height, row by row; transIndex -1 for none. */
	public GifWriter frame(int[] indexes, int delayCs, int dispose, int transIndex, boolean interlace) {
		out.write(0x21); out.write(0xf9); out.write(4);
		// Disposal goes in bits 2 to 4, and bit 0 marks transIndex as transparent; with no
		// transparency the index byte is written as 0.
		out.write((dispose << 2) | (transIndex >= 0 ? 1 : 0));
		shortLE(delayCs);
		out.write(Math.max(transIndex, 0));
		out.write(0);
		out.write(0x2c);
		shortLE(0); shortLE(0); shortLE(width); shortLE(height);
		out.write(interlace ? 0x40 : 0);
		// LZW minimum code size 2 makes 4 the clear code and 5 the end code, and codes start three
		// bits wide.
		out.write(2);
		int[] rows = new int[height];
		int n = 0;
		// rows records the order in which rows are written: the four interlace passes when
		// interlace is set, top to bottom otherwise. Each loop runs only in its own mode.
		for (int[] pass : new int[][] { { 0, 8 }, { 4, 8 }, { 2, 4 }, { 1, 2 } })
			for (int r = pass[0]; interlace && r < height; r += pass[1])
				rows[n++] = r;
		for (int r = 0; !interlace && r < height; r++)
			rows[n++] = r;
		ByteArrayOutputStream codes = new ByteArrayOutputStream();
		int bits = 0, acc = 0, count = 0;
		// At most one clear per pixel, plus the pixel itself, plus the end code, fits in width *
		// height * 2 + 2.
		int[] seq = new int[width * height * 2 + 2];
		int s = 0;
		for (int r : rows) {
			for (int x = 0; x < width; x++) {
				if (count++ % 2 == 0)
					seq[s++] = 4; // clear
				seq[s++] = indexes[r * width + x];
			}
		}
		seq[s++] = 5; // end
		for (int i = 0; i < s; i++) {
			// Codes are packed least significant bit first, three bits each. For example, codes 4,
			// 1, 1 make 4 + 8 + 64 = 76, so 0x4c is written and one bit is left for the next byte.
			acc |= seq[i] << bits;
			bits += 3;
			while (bits >= 8) {
				codes.write(acc & 0xff);
				acc >>= 8;
				bits -= 8;
			}
		}
		if (bits > 0)
			codes.write(acc & 0xff);
		byte[] data = codes.toByteArray();
		// Data goes out in sub-blocks of at most 255 bytes, each led by its length, and a
		// zero-length block ends the image.
		for (int p = 0; p < data.length; p += 255) {
			int len = Math.min(255, data.length - p);
			out.write(len);
			out.write(data, p, len);
		}
		out.write(0);
		return this;
	}

	public byte[] bytes() {
		out.write(0x3b);
		return out.toByteArray();
	}
}
