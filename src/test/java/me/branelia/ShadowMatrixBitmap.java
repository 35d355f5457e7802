/*
 * Replaces Bitmap.createBitmap with a source, region and matrix. The inherited shadow makes the
 * result at the right size. The source region is then copied into a java.awt image and drawn
 * through an AffineTransform built from the same matrix. The drawn pixels are written back into
 * the result.
 */
package me.branelia;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * Host fix for Robolectric's legacy graphics: a bitmap made from another through a scale or rotate
 * matrix gets the right size but no pixels; this draws the source through the matrix into it.
 */
@Implements(value = Bitmap.class, isInAndroidSdk = false)
public class ShadowMatrixBitmap extends ShadowLegacyBitmap {
	@Implementation
	protected static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height, Matrix matrix, boolean filter) {
		Bitmap out = ShadowLegacyBitmap.createBitmap(src, x, y, width, height, matrix, filter);
		// The result is the source itself, or there is no matrix or only an identity matrix, so
		// the inherited result needs no drawing.
		if (out == src || matrix == null || matrix.isIdentity()) {
			return out;
		}
		BufferedImage in = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		int[] px = new int[width * height];
		src.getPixels(px, 0, width, x, y, width, height);
		in.setRGB(0, 0, width, height, px, 0, width);
		float[] v = new float[9];
		matrix.getValues(v);
		RectF bounds = new RectF(0, 0, width, height);
		// mapRect gives the bounds of the region after the transform. For example, a 90° rotation
		// of a 12×8 region maps it to x from -8 to 0, so translating by -left moves it back into
		// the 8-wide output.
		matrix.mapRect(bounds);
		BufferedImage drawn = new BufferedImage(out.getWidth(), out.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = drawn.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, filter ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
				: RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g.translate(-bounds.left, -bounds.top);
		// Matrix values are row-major [scaleX, skewX, transX; skewY, scaleY, transY], while
		// AffineTransform takes m00, m10, m01, m11, m02, m12, which gives this order.
		g.transform(new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X], v[Matrix.MSCALE_Y],
				v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]));
		g.drawImage(in, 0, 0, null);
		g.dispose();
		out.setPixels(drawn.getRGB(0, 0, out.getWidth(), out.getHeight(), null, 0, out.getWidth()), 0, out.getWidth(), 0, 0,
				out.getWidth(), out.getHeight());
		return out;
	}
}
