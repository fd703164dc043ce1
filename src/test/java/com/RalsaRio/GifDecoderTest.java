/*
 * Checks GifDecoder against GIFs that GifWriter builds in memory: frame count and size, delays,
 * opaque ARGB colours, interlaced row order, transparency with disposal, and the failure statuses.
 * Each good file goes through decode, which also requires read to return STATUS_OK. PALETTE and
 * fill are package-visible so GifViewTest can build its GIFs the same way.
 */
package com.RalsaRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

public class GifDecoderTest {
	/**
	 * Index 0 is red, 1 green, 2 blue and 3 white; the decoder returns them with full alpha, so
	 * index 0 reads back as 0xffff0000.
	 */
	static final int[] PALETTE = { 0xff0000, 0x00ff00, 0x0000ff, 0xffffff };

	static int[] fill(int n, int index) {
		int[] a = new int[n];
		Arrays.fill(a, index);
		return a;
	}

	private static GifDecoder decode(byte[] gif) {
		GifDecoder decoder = new GifDecoder();
		assertEquals(GifDecoder.STATUS_OK, decoder.read(new ByteArrayInputStream(gif)));
		return decoder;
	}

	@Test
	public void decodesFramesWithTheirColoursAndDelays() {
		GifDecoder d = decode(new GifWriter(3, 2, PALETTE).frame(fill(6, 0), 10, 0, -1, false).frame(fill(6, 2), 25, 0, -1, false).bytes());
		assertEquals(3, d.getWidth());
		assertEquals(2, d.getHeight());
		assertEquals(2, d.getFrameCount());
		// Delays are written in hundredths of a second and read back in milliseconds, so 10
		// becomes 100 and 25 becomes 250.
		assertEquals(100, d.getDelay(0));
		assertEquals(250, d.getDelay(1));
		for (int i = 0; i < 6; i++) {
			assertEquals(0xffff0000, d.getPixels(0)[i]);
			assertEquals(0xff0000ff, d.getPixels(1)[i]);
		}
	}

	@Test
	public void interlacedRowsLandInPlace() {
		// Width 2 and height 9 give 18 pixels, and (i / 2) % 4 gives both pixels of row r the
		// index r % 4, so neighbouring rows differ and a row decoded into the wrong place shows a
		// wrong colour. Height 9 fills all four interlace passes: rows 0 and 8, then 4, then 2 and
		// 6, then the odd rows.
		int[] rows = new int[2 * 9];
		for (int i = 0; i < rows.length; i++)
			rows[i] = (i / 2) % 4;
		int[] px = decode(new GifWriter(2, 9, PALETTE).frame(rows, 0, 0, -1, true).bytes()).getPixels(0);
		for (int i = 0; i < rows.length; i++)
			assertEquals(0xff000000 | PALETTE[rows[i]], px[i]);
	}

	@Test
	public void transparentPixelsKeepThePreviousFrameAndDisposalClearsOrRestores() {
		int[] spot = fill(4, 0);
		spot[3] = 2;
		int[] corner = fill(4, 0);
		corner[0] = 2;
		// Index 0 is transparent in frames 1 to 3, so their red pixels are not drawn. Frame 1
		// keeps green at 0 and draws blue at 3, and its disposal 2 clears the frame to 0. Frame
		// 2's blue corner then lands on cleared pixels, and its disposal 3 brings back that
		// cleared state, so the wholly transparent frame 3 reads 0 at pixel 0, not blue.
		byte[] gif = new GifWriter(2, 2, PALETTE)
				.frame(fill(4, 1), 0, 0, -1, false)  // green
				.frame(spot, 0, 2, 0, false)         // blue spot over green, then cleared
				.frame(corner, 0, 3, 0, false)       // blue corner, then the cleared frame restored
				.frame(fill(4, 0), 0, 0, 0, false)   // all transparent
				.bytes();
		GifDecoder d = decode(gif);
		assertEquals(0xff00ff00, d.getPixels(1)[0]);
		assertEquals(0xff0000ff, d.getPixels(1)[3]);
		assertEquals(0xff0000ff, d.getPixels(2)[0]);
		assertEquals(0, d.getPixels(2)[1]);
		assertEquals(0, d.getPixels(3)[0]);
	}

	@Test
	public void nothingOrNotAGifLeavesNoFrames() {
		GifDecoder d = new GifDecoder();
		assertEquals(GifDecoder.STATUS_OPEN_ERROR, d.read(null));
		assertEquals(0, d.getFrameCount());
		assertEquals(GifDecoder.STATUS_FORMAT_ERROR, d.read(new ByteArrayInputStream("JFIF not a gif".getBytes())));
		assertEquals(0, d.getFrameCount());
		// A failed read leaves no frames, so asking for frame 0 must throw
		// IndexOutOfBoundsException.
		try {
			d.getPixels(0);
			fail();
		} catch (IndexOutOfBoundsException expected) {
		}
		byte[] gif = new GifWriter(2, 2, PALETTE).frame(fill(4, 1), 0, 0, -1, false).frame(fill(4, 2), 0, 0, -1, false).bytes();
		// The last 8 bytes are the second frame's interlace byte, its code size, its single 3-byte
		// data sub-block with length and terminator, and the trailer. The cut therefore leaves
		// only the first frame whole, and that frame must still be kept.
		d.read(new ByteArrayInputStream(Arrays.copyOf(gif, gif.length - 8)));
		assertTrue(d.getFrameCount() == 1);
	}
}
