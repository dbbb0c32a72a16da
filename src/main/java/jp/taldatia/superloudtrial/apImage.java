package jp.taldatia.superloudtrial;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Album-art or icon view. The picture comes from the file name, or from the resource when there
 * is no file name or the file cannot be decoded, sized by apBitmap (the file by the resize mode,
 * the resource always fit) and drawn centred. With useMng it is taken from, and kept in, group
 * mngfor of the apImgMng. The sized constructors fix a w by h box and decode at once;
 * apImage(Context) takes the size its layout gives it and decodes when first drawn at that size.
 */
public class apImage extends View {
	private apImgMng imgMng = null;
	private String fileName = null;
	private int resId = 0;
	private boolean useMng = false;
	private int mngfor = -1;
	/**
	 * 0 by 0 means the view's own size.
	 */
	private int w = 0;
	private int h = 0;
	private int resize = envConst.ALBUM_ART_RESIZE_JUST_NARROW;
	private int myID = 0;
	private apBitmap bmp = null;
	private boolean loaded = false;
	private boolean fromResource = false;
	/**
	 * Size of the last decode, to tell when the view's size has changed.
	 */
	private int loadW = 0;
	private int loadH = 0;

	public apImage(Context ctx) {
		super(ctx);
	}

	public apImage(Context ctx, apImgMng mng, String fileName, boolean useMng, int mngfor, int w, int h, int bgColor) {
		this(ctx, mng, useMng, mngfor, w, h, bgColor);
		this.fileName = fileName;
		load(w, h);
	}

	public apImage(Context ctx, apImgMng mng, int resId, boolean useMng, int mngfor, int w, int h, int bgColor) {
		this(ctx, mng, useMng, mngfor, w, h, bgColor);
		this.resId = resId;
		load(w, h);
	}

	private apImage(Context ctx, apImgMng mng, boolean useMng, int mngfor, int w, int h, int bgColor) {
		super(ctx);
		imgMng = mng;
		this.useMng = useMng;
		this.mngfor = mngfor;
		this.w = w;
		this.h = h;
		setBackgroundColor(bgColor);
		setLayoutParams(new LinearLayout.LayoutParams(w, h));
	}

	public void setImgMng(apImgMng mng) {
		imgMng = mng;
	}

	/**
	 * A new mode purges the group, whose pictures were sized for the old one.
	 */
	public void setResize(int resize) {
		if (this.resize != resize) {
			this.resize = resize;
			purge();
			cleanup();
			invalidate();
		}
	}

	/**
	 * Sets the picture used when there is no file name.
	 */
	public void setResource(int resId, boolean useMng, int mngfor) {
		this.resId = resId;
		this.useMng = useMng;
		this.mngfor = mngfor;
		cleanup();
		invalidate();
	}

	/**
	 * Sets the picture to show; null goes back to the resource.
	 */
	public void setFileName(String fileName, boolean useMng, int mngfor) {
		this.fileName = fileName;
		this.useMng = useMng;
		this.mngfor = mngfor;
		cleanup();
		invalidate();
	}

	/**
	 * null for a resource image.
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * True when the picture shown is the resource.
	 */
	public boolean getUseResource() {
		return fromResource;
	}

	public void setMyID(int id) {
		myID = id;
	}

	public int getMyID() {
		return myID;
	}

	/**
	 * Lets go of the picture (apImgMng keeps its own); it is decoded again if the view is drawn.
	 */
	void cleanup() {
		bmp = null;
		loaded = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int lw = w > 0 ? w : getWidth();
		int lh = h > 0 ? h : getHeight();
		if (lw > 0 && lh > 0 && (!loaded || lw != loadW || lh != loadH)) {
			if (loadW != 0 && (lw != loadW || lh != loadH)) {
				purge();
			}
			load(lw, lh);
		}
		if (bmp != null && bmp.img != null) {
			canvas.drawBitmap(bmp.img, (getWidth() - bmp.img.getWidth()) / 2, (getHeight() - bmp.img.getHeight()) / 2, null);
		}
	}

	private void purge() {
		if (useMng && imgMng != null && mngfor >= 0) {
			imgMng.delMngfor(mngfor);
		}
	}

	private void load(int lw, int lh) {
		boolean mng = useMng && imgMng != null;
		bmp = null;
		fromResource = false;
		if (fileName != null && !fileName.equals("")) {
			bmp = mng ? imgMng.getImg(fileName, mngfor) : null;
			if (bmp == null) {
				bmp = new apBitmap(getContext(), fileName, lw, lh, resize);
				if (mng) {
					imgMng.addBitmap(bmp, mngfor, fileName);
				}
			}
		}
		if ((bmp == null || bmp.img == null) && resId != 0) {
			fromResource = true;
			bmp = mng ? imgMng.getImg(resId, mngfor) : null;
			if (bmp == null) {
				bmp = new apBitmap(getContext(), resId, lw, lh, getResources(), envConst.ALBUM_ART_RESIZE_JUST_NARROW);
				if (mng) {
					imgMng.addBitmap(bmp, mngfor, resId);
				}
			}
		}
		loaded = true;
		loadW = lw;
		loadH = lh;
	}
}
