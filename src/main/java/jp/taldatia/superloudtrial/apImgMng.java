package jp.taldatia.superloudtrial;

import java.util.HashMap;

/**
 * Bitmap cache shared by the image views of one screen. Each user keeps its bitmaps in its own
 * numbered group (mngfor: 0 list icons, 1 player art, 2 4.5 widget and lock screen, 3 4.2a widget,
 * 4 BigArt cells), keyed by file name or resource id. A bitmap handed out is the one held here.
 * Clearing drops the references only and recycles nothing, because a view may still show one.
 */
public class apImgMng {
	private HashMap<Integer, HashMap<Object, apBitmap>> groups = new HashMap<Integer, HashMap<Object, apBitmap>>();

	public apImgMng() {
	}

	public synchronized apBitmap getImg(String fileName, int mngfor) {
		return get(fileName, mngfor);
	}

	public synchronized apBitmap getImg(int resId, int mngfor) {
		return get(Integer.valueOf(resId), mngfor);
	}

	/**
	 * Refuses (false) a bitmap without a usable image or a key already held; the caller then
	 * keeps it.
	 */
	public synchronized boolean addBitmap(apBitmap bmp, int mngfor, String fileName) {
		return add(bmp, mngfor, fileName);
	}

	public synchronized boolean addBitmap(apBitmap bmp, int mngfor, int resId) {
		return add(bmp, mngfor, Integer.valueOf(resId));
	}

	public synchronized void delMngfor(int mngfor) {
		groups.remove(mngfor);
	}

	public synchronized void delAll() {
		groups.clear();
	}

	private apBitmap get(Object key, int mngfor) {
		HashMap<Object, apBitmap> g = groups.get(mngfor);
		return g != null ? g.get(key) : null;
	}

	private boolean add(apBitmap bmp, int mngfor, Object key) {
		if (key == null || bmp == null || bmp.img == null || bmp.img.isRecycled()) {
			return false;
		}
		HashMap<Object, apBitmap> g = groups.get(mngfor);
		if (g == null) {
			g = new HashMap<Object, apBitmap>();
			groups.put(mngfor, g);
		}
		if (g.containsKey(key)) {
			return false;
		}
		g.put(key, bmp);
		return true;
	}
}
