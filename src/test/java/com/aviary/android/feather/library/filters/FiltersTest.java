/*
 * Checks four image filters (brightness, contrast, flip and rotate) on small bitmaps: execute
 * applies preset index out of max, and getThumbnail gives a framed preview. The source pixels all
 * differ, so a flipped or turned pixel can be found by its colour. Flat greys keep the channel
 * arithmetic easy to read.
 */
package com.aviary.android.feather.library.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FiltersTest {
	/**
	 * An opaque frame colour that no filtered test pixel takes, so the corner checks identify the
	 * border.
	 */
	static final int BORDER = 0xff123456;

	/** 3 x 2: a different colour in each pixel */
	private static Bitmap source() {
		Bitmap bm = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 2; y++)
			for (int x = 0; x < 3; x++)
				bm.setPixel(x, y, Color.rgb(200, x * 40, y * 100));
		return bm;
	}

	private static Bitmap grey(int v) {
		Bitmap bm = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.rgb(v, v, v));
		return bm;
	}

	@Test
	public void brightnessScalesEachChannelByItsPreset() {
		BrightnessFilter filter = new BrightnessFilter();
		// Preset 0 scales 200 to 66, about a third; preset 3 scales 100 to 166, about 1.66 times;
		// preset 4 of 4 gives black.
		assertEquals(Color.rgb(66, 66, 66), filter.execute(grey(200), 0, 4).getPixel(0, 0));
		assertEquals(Color.rgb(166, 166, 166), filter.execute(grey(100), 3, 4).getPixel(3, 3));
		assertEquals(Color.BLACK, filter.execute(grey(100), 4, 4).getPixel(0, 0));
		Bitmap thumb = filter.getThumbnail(0, 4, grey(200), 20, 10, BORDER);
		assertEquals(20, thumb.getWidth());
		assertEquals(10, thumb.getHeight());
		// The corner is frame, and the centre (10, 5) of the 20 x 10 thumbnail shows preset 0 as
		// execute does.
		assertEquals(BORDER, thumb.getPixel(0, 0));
		assertEquals(Color.rgb(66, 66, 66), thumb.getPixel(10, 5));
	}

	@Test
	public void contrastSpreadsAroundMidGrey() {
		ContrastFilter filter = new ContrastFilter();
		// Contrast keeps 128 and moves other values away from it: 200 sits 72 above, and preset 3
		// makes it 95 above (223), a factor near 1.32; preset -1 collapses 20 to 128, a factor of
		// 0; the preset 0 thumbnail brings 200 to 176, a factor of two thirds.
		assertEquals(Color.rgb(223, 223, 223), filter.execute(grey(200), 3, 4).getPixel(0, 0));
		assertEquals(Color.rgb(128, 128, 128), filter.execute(grey(128), 0, 4).getPixel(0, 0));
		assertEquals(Color.rgb(128, 128, 128), filter.execute(grey(20), -1, 4).getPixel(0, 0));
		assertEquals(Color.rgb(176, 176, 176), filter.getThumbnail(0, 4, grey(200), 12, 12, BORDER).getPixel(6, 6));
	}

	@Test
	public void flipMirrorsByIndex() {
		FlipFilter filter = new FlipFilter();
		Bitmap src = source();
		// Preset 1 mirrors left to right, 2 top to bottom and 3 both ways; 7 leaves the picture as
		// it was.
		assertEquals(src.getPixel(2, 0), filter.execute(src, 1, 4).getPixel(0, 0));
		assertEquals(src.getPixel(0, 1), filter.execute(src, 2, 4).getPixel(0, 0));
		assertEquals(src.getPixel(2, 1), filter.execute(src, 3, 4).getPixel(0, 0));
		assertEquals(src.getPixel(0, 0), filter.execute(src, 7, 4).getPixel(0, 0));
		Bitmap thumb = filter.getThumbnail(1, 4, src, 7, 6, BORDER);
		assertEquals(BORDER, thumb.getPixel(0, 0));
		assertEquals(src.getPixel(2, 0), thumb.getPixel(2, 2));
		// A thumbnail for preset 4 is null.
		assertNull(filter.getThumbnail(4, 4, src, 7, 6, BORDER));
	}

	@Test
	public void rotateTurnsClockwiseByQuarters() {
		RotateFilter filter = new RotateFilter();
		Bitmap src = source();
		// A clockwise quarter turn changes the 3 x 2 size to 2 x 3, and the new top-left pixel is
		// the old bottom-left one.
		Bitmap quarter = filter.execute(src, 1, 4);
		assertEquals(2, quarter.getWidth());
		assertEquals(3, quarter.getHeight());
		assertEquals(src.getPixel(0, 1), quarter.getPixel(0, 0));
		assertEquals(src.getPixel(0, 0), quarter.getPixel(1, 0));
		assertEquals(src.getPixel(2, 1), filter.execute(src, 2, 4).getPixel(0, 0));
		assertEquals(src.getPixel(2, 0), filter.execute(src, 3, 4).getPixel(0, 0));
		// Preset 4 is a full turn, back to the original orientation.
		assertEquals(src.getPixel(0, 0), filter.execute(src, 4, 4).getPixel(0, 0));
		Bitmap thumb = filter.getThumbnail(1, 4, src, 6, 7, BORDER);
		assertEquals(BORDER, thumb.getPixel(0, 0));
		assertEquals(src.getPixel(0, 1), thumb.getPixel(2, 2));
		// A negative preset gives no thumbnail.
		assertNull(filter.getThumbnail(-1, 4, src, 6, 7, BORDER));
	}
}
