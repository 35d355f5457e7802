// Stand-in for the jingling image filter library: one filter = a colour matrix, optionally with smoothing and a vignette.
package cn.jingling.lib.filters;

import android.content.Context;
import android.graphics.Bitmap;

public class OneKeyFilter {
	/** Rows for red, green and blue: {r, g, b, offset} each. */
	private final float[] m;
	private final boolean smooth;
	private final float vignette;

	OneKeyFilter(float[] m, boolean smooth, float vignette) {
		this.m = m;
		this.smooth = smooth;
		this.vignette = vignette;
	}

	/** Changes the bitmap in place (a copy when it is immutable) and returns it. */
	public Bitmap apply(Context context, Bitmap bitmap) {
		Bitmap b = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
		int w = b.getWidth(), h = b.getHeight();
		int[] px = new int[w * h];
		b.getPixels(px, 0, w, 0, 0, w, h);
		if (smooth)
			px = blur(px, w, h);
		float cx = w / 2f, cy = h / 2f, far = cx * cx + cy * cy;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * w + x, c = px[i];
				int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, bl = c & 0xff;
				float k = far > 0 ? 1 - vignette * ((x - cx) * (x - cx) + (y - cy) * (y - cy)) / far : 1;
				px[i] = (c & 0xff000000) | clamp(k * (m[0] * r + m[1] * g + m[2] * bl + m[3])) << 16
						| clamp(k * (m[4] * r + m[5] * g + m[6] * bl + m[7])) << 8
						| clamp(k * (m[8] * r + m[9] * g + m[10] * bl + m[11]));
			}
		}
		b.setPixels(px, 0, w, 0, 0, w, h);
		return b;
	}

	private static int clamp(float v) {
		return v < 0 ? 0 : v > 255 ? 255 : (int) v;
	}

	/** 3x3 box blur, per channel. */
	private static int[] blur(int[] px, int w, int h) {
		int[] out = new int[px.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int r = 0, g = 0, b = 0, n = 0;
				for (int yy = Math.max(0, y - 1); yy <= Math.min(h - 1, y + 1); yy++) {
					for (int xx = Math.max(0, x - 1); xx <= Math.min(w - 1, x + 1); xx++, n++) {
						int c = px[yy * w + xx];
						r += (c >> 16) & 0xff;
						g += (c >> 8) & 0xff;
						b += c & 0xff;
					}
				}
				out[y * w + x] = (px[y * w + x] & 0xff000000) | (r / n) << 16 | (g / n) << 8 | b / n;
			}
		}
		return out;
	}
}
