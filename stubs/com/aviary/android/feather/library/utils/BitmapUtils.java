/*
 * Stand-in for the image editor SDK's bitmap helpers (Aviary's library.utils): flips, quarter
 * turns, colour matrices and framed thumbnails, done pixel by pixel on copies.
 */
package com.aviary.android.feather.library.utils;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class BitmapUtils {
	private static final int THUMB_BORDER = 2;

	public enum FLIP_MODE { None, Horizontal, Vertical, HorizontalVertical }

	public enum ROTATION { ROTATE_NULL, ROTATE_90, ROTATE_180, ROTATE_270 }

	public static Bitmap flip(Bitmap src, FLIP_MODE mode) {
		return transform(src, isHorizontal(mode), isVertical(mode), 0);
	}

	public static Bitmap createThumbnail(Bitmap source, int width, int height, ColorMatrixColorFilter filter, int borderColor) {
		ColorMatrix matrix = new ColorMatrix();
		filter.getColorMatrix(matrix);
		return thumbnail(source, width, height, false, false, 0, matrix.getArray(), borderColor);
	}

	public static Bitmap createThumbnail(Bitmap source, int width, int height, FLIP_MODE mode, int borderColor) {
		return thumbnail(source, width, height, isHorizontal(mode), isVertical(mode), 0, null, borderColor);
	}

	public static Bitmap createThumbnail(Bitmap source, int width, int height, ROTATION rotation, int borderColor) {
		return thumbnail(source, width, height, false, false, rotation.ordinal(), null, borderColor);
	}

	private static boolean isHorizontal(FLIP_MODE mode) {
		return mode == FLIP_MODE.Horizontal || mode == FLIP_MODE.HorizontalVertical;
	}

	private static boolean isVertical(FLIP_MODE mode) {
		return mode == FLIP_MODE.Vertical || mode == FLIP_MODE.HorizontalVertical;
	}

	/**
	 * A copy of src flipped as asked, then turned clockwise by quarterTurns quarters.
	 */
	public static Bitmap transform(Bitmap src, boolean horizontal, boolean vertical, int quarterTurns) {
		int w = src.getWidth();
		int h = src.getHeight();
		int turns = ((quarterTurns % 4) + 4) % 4;
		int dw = turns % 2 == 0 ? w : h;
		int dh = turns % 2 == 0 ? h : w;
		int[] in = new int[w * h];
		int[] out = new int[w * h];
		src.getPixels(in, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int tx = horizontal ? w - 1 - x : x;
				int ty = vertical ? h - 1 - y : y;
				int tw = w;
				int th = h;
				for (int i = 0; i < turns; i++) {
					int nx = th - 1 - ty;
					ty = tx;
					tx = nx;
					int t = tw;
					tw = th;
					th = t;
				}
				out[ty * dw + tx] = in[y * w + x];
			}
		}
		Bitmap dest = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
		dest.setPixels(out, 0, dw, 0, 0, dw, dh);
		return dest;
	}

	/**
	 * A copy of src with the 4x5 colour matrix m applied to every pixel.
	 */
	public static Bitmap applyColorMatrix(Bitmap src, float[] m) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] px = new int[w * h];
		src.getPixels(px, 0, w, 0, 0, w, h);
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			float[] in = { (c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff, (c >>> 24) };
			int[] o = new int[4];
			for (int r = 0; r < 4; r++) {
				float v = m[r * 5] * in[0] + m[r * 5 + 1] * in[1] + m[r * 5 + 2] * in[2] + m[r * 5 + 3] * in[3] + m[r * 5 + 4];
				o[r] = Math.max(0, Math.min(255, Math.round(v)));
			}
			px[i] = (o[3] << 24) | (o[0] << 16) | (o[1] << 8) | o[2];
		}
		Bitmap dest = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		dest.setPixels(px, 0, w, 0, 0, w, h);
		return dest;
	}

	/**
	 * The source, flipped, turned and coloured, fitted into width x height inside a frame of
	 * borderColor.
	 */
	private static Bitmap thumbnail(Bitmap source, int width, int height, boolean horizontal, boolean vertical, int turns, float[] matrix, int borderColor) {
		int sw = source.getWidth();
		int sh = source.getHeight();
		boolean swap = turns % 2 == 1;
		int tw = swap ? sh : sw;
		int th = swap ? sw : sh;
		int innerW = Math.max(1, width - 2 * THUMB_BORDER);
		int innerH = Math.max(1, height - 2 * THUMB_BORDER);
		float scale = Math.min((float) innerW / tw, (float) innerH / th);
		int fw = Math.max(1, Math.round(tw * scale));
		int fh = Math.max(1, Math.round(th * scale));
		int pw = swap ? fh : fw;
		int ph = swap ? fw : fh;
		int[] in = new int[sw * sh];
		source.getPixels(in, 0, sw, 0, 0, sw, sh);
		int[] scaled = new int[pw * ph];
		for (int y = 0; y < ph; y++)
			for (int x = 0; x < pw; x++)
				scaled[y * pw + x] = in[(y * sh / ph) * sw + x * sw / pw];
		Bitmap fitted = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
		fitted.setPixels(scaled, 0, pw, 0, 0, pw, ph);
		fitted = transform(fitted, horizontal, vertical, turns);
		if (matrix != null)
			fitted = applyColorMatrix(fitted, matrix);
		int[] out = new int[width * height];
		java.util.Arrays.fill(out, borderColor);
		int[] inner = new int[fw * fh];
		fitted.getPixels(inner, 0, fw, 0, 0, fw, fh);
		int left = (width - fw) / 2;
		int top = (height - fh) / 2;
		for (int y = 0; y < fh; y++)
			System.arraycopy(inner, y * fw, out, (top + y) * width + left, fw);
		Bitmap dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		dest.setPixels(out, 0, width, 0, 0, width, height);
		return dest;
	}
}
