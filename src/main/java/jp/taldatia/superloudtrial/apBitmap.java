package jp.taldatia.superloudtrial;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A picture decoded from a file or a resource and sized for a w by h pixel box by the resize mode
 * (envConst.ALBUM_ART_RESIZE_*): none keeps the natural size, cut to the box around the centre;
 * fit (just narrow) scales the whole picture into the box; fill (just wide) scales it to cover
 * the box and cuts the overflow around the centre. Any other mode is fit. A w or h of 0 or less
 * keeps the natural size. img stays null when nothing could be decoded.
 */
public class apBitmap {
	/**
	 * Indent per tree level past the first, in pixels.
	 */
	private static final int SPACE_LEVEL_W = 20;

	public Bitmap img = null;

	public apBitmap(Context ctx, String fileName, int w, int h, int resize) {
		if (fileName == null || fileName.equals("")) {
			return;
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, opt);
		setSampleSize(opt, w, h, resize);
		opt.inJustDecodeBounds = false;
		try {
			img = sized(BitmapFactory.decodeFile(fileName, opt), w, h, resize);
		} catch (OutOfMemoryError e) {
			img = null;
		}
	}

	public apBitmap(Context ctx, int resId, int w, int h, Resources res, int resize) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, opt);
		setSampleSize(opt, w, h, resize);
		opt.inJustDecodeBounds = false;
		try {
			img = sized(BitmapFactory.decodeResource(res, resId, opt), w, h, resize);
		} catch (OutOfMemoryError e) {
			img = null;
		}
	}

	// Decodes at the largest power-of-two reduction that still leaves enough pixels for the scale.
	private static void setSampleSize(BitmapFactory.Options opt, int w, int h, int resize) {
		if (w > 0 && h > 0 && opt.outWidth > 0 && opt.outHeight > 0 && resize != envConst.ALBUM_ART_RESIZE_NONE) {
			float s = scale(opt.outWidth, opt.outHeight, w, h, resize);
			opt.inSampleSize = 1;
			while (opt.inSampleSize * 2 * s <= 1) {
				opt.inSampleSize *= 2;
			}
		}
	}

	private static float scale(int sw, int sh, int w, int h, int resize) {
		float sx = (float)w / sw;
		float sy = (float)h / sh;
		return resize == envConst.ALBUM_ART_RESIZE_JUST_WIDE ? Math.max(sx, sy) : Math.min(sx, sy);
	}

	// The source is recycled once a sized copy replaces it.
	private static Bitmap sized(Bitmap src, int w, int h, int resize) {
		if (src == null || w <= 0 || h <= 0) {
			return src;
		}
		Bitmap b = src;
		int dw = src.getWidth();
		int dh = src.getHeight();
		if (resize != envConst.ALBUM_ART_RESIZE_NONE) {
			float s = scale(dw, dh, w, h, resize);
			dw = Math.max(1, Math.round(dw * s));
			dh = Math.max(1, Math.round(dh * s));
			if (dw != src.getWidth() || dh != src.getHeight()) {
				b = Bitmap.createScaledBitmap(src, dw, dh, true);
			}
		}
		if (dw > w || dh > h) {
			Bitmap c = Bitmap.createBitmap(b, (dw - Math.min(dw, w)) / 2, (dh - Math.min(dh, h)) / 2, Math.min(dw, w), Math.min(dh, h));
			if (b != src && b != c) {
				b.recycle();
			}
			b = c;
		}
		if (b != src) {
			src.recycle();
		}
		return b;
	}

	/**
	 * Releases the picture of an apImage, or of every apImage inside a view group. The views stay
	 * where they are.
	 */
	public static void cleanupView(View v) {
		if (v instanceof apImage) {
			((apImage)v).cleanup();
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup)v;
			for (int i = 0; i < g.getChildCount(); i++) {
				cleanupView(g.getChildAt(i));
			}
		}
	}

	/**
	 * Adds an empty size by size box.
	 */
	public static void setSpace(Context ctx, LinearLayout parent, int size) {
		addSpace(ctx, parent, size, size);
	}

	/**
	 * Indents a tree row: nothing for levels 0 and 1, SPACE_LEVEL_W more for each deeper level.
	 */
	public static void setSpaceLevel(Context ctx, LinearLayout parent, int level) {
		if (level > 1) {
			addSpace(ctx, parent, (level - 1) * SPACE_LEVEL_W, 1);
		}
	}

	private static void addSpace(Context ctx, LinearLayout parent, int w, int h) {
		View v = new View(ctx);
		v.setLayoutParams(new LinearLayout.LayoutParams(w, h));
		parent.addView(v);
	}
}
