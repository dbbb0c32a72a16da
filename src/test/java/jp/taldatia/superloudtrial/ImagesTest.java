package jp.taldatia.superloudtrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the album-art pictures: apBitmap's resize modes, apImgMng's groups, the shared art lookup. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * A 200x100 picture: green with a red left quarter, a blue right quarter and a yellow top band
	 * (rows 0-19).
	 */
	String picture() throws Exception {
		Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint p = new Paint();
		c.drawColor(Color.GREEN);
		p.setColor(Color.RED);
		c.drawRect(0, 0, 50, 100, p);
		p.setColor(Color.BLUE);
		c.drawRect(150, 0, 200, 100, p);
		p.setColor(Color.YELLOW);
		c.drawRect(50, 0, 150, 20, p);
		File f = new File(app.getCacheDir(), "pic.png");
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f.getPath();
	}

	static void size(Bitmap b, int w, int h) {
		assertEquals(w, b.getWidth());
		assertEquals(h, b.getHeight());
	}

	@Test
	public void resizeModes() throws Exception {
		String f = picture();
		// none: natural size, cut to a 100x40 box around the centre (columns 50-149, rows 30-69)
		Bitmap none = new apBitmap(app, f, 100, 40, envConst.ALBUM_ART_RESIZE_NONE).img;
		size(none, 100, 40);
		assertEquals(Color.GREEN, none.getPixel(2, 20));
		assertEquals(Color.GREEN, none.getPixel(97, 20));
		assertEquals(Color.GREEN, none.getPixel(50, 1));
		// fit: the whole picture inside the box (halved and more: 80x40)
		Bitmap fit = new apBitmap(app, f, 100, 40, envConst.ALBUM_ART_RESIZE_JUST_NARROW).img;
		size(fit, 80, 40);
		assertEquals(Color.RED, fit.getPixel(1, 20));
		assertEquals(Color.BLUE, fit.getPixel(78, 20));
		// fill: covers the box (halved: 100x50), five rows cut at top and bottom
		Bitmap fill = new apBitmap(app, f, 100, 40, envConst.ALBUM_ART_RESIZE_JUST_WIDE).img;
		size(fill, 100, 40);
		assertEquals(Color.RED, fill.getPixel(2, 20));
		assertEquals(Color.BLUE, fill.getPixel(97, 20));
		assertEquals(Color.YELLOW, fill.getPixel(50, 1));
		assertEquals(Color.GREEN, fill.getPixel(50, 30));
		// any other mode is fit; a box of 0 keeps the natural size; a smaller box shrinks
		size(new apBitmap(app, f, 100, 40, 7).img, 80, 40);
		size(new apBitmap(app, f, 0, 0, envConst.ALBUM_ART_RESIZE_JUST_WIDE).img, 200, 100);
		size(new apBitmap(app, f, 50, 50, envConst.ALBUM_ART_RESIZE_JUST_WIDE).img, 50, 50);
		// nothing to decode leaves img null, without throwing
		assertNull(new apBitmap(app, f + ".missing", 100, 100, 1).img);
		assertNull(new apBitmap(app, (String) null, 100, 100, 1).img);
		// the resource form (album.png is 120x100)
		size(new apBitmap(app, R.drawable.album, 60, 60, app.getResources(), 1).img, 60, 50);
	}

	@Test
	public void cacheGroups() throws Exception {
		String f = picture();
		apImgMng m = new apImgMng();
		apBitmap icon = new apBitmap(app, f, 48, 48, 1);
		apBitmap art = new apBitmap(app, f, 100, 100, 1);
		apBitmap res = new apBitmap(app, R.drawable.album, 100, 100, app.getResources(), 1);
		// the same key in two groups, and a resource key beside a file key in one group
		assertTrue(m.addBitmap(icon, 0, f));
		assertTrue(m.addBitmap(art, 1, f));
		assertTrue(m.addBitmap(res, 1, R.drawable.album));
		assertSame(icon, m.getImg(f, 0));
		assertSame(art, m.getImg(f, 1));
		assertSame(res, m.getImg(R.drawable.album, 1));
		assertNull(m.getImg(R.drawable.album, 0));
		// refused: a key already held, nothing decoded, a recycled picture
		assertFalse(m.addBitmap(new apBitmap(app, f, 100, 100, 1), 1, f));
		assertSame(art, m.getImg(f, 1));
		assertFalse(m.addBitmap(new apBitmap(app, f + ".missing", 100, 100, 1), 2, "x"));
		apBitmap gone = new apBitmap(app, f, 10, 10, 1);
		gone.img.recycle();
		assertFalse(m.addBitmap(gone, 2, "y"));
		// one group is cleared, the others stay; nothing is recycled (a view may still show it)
		m.delMngfor(1);
		assertNull(m.getImg(f, 1));
		assertNull(m.getImg(R.drawable.album, 1));
		assertSame(icon, m.getImg(f, 0));
		assertFalse(art.img.isRecycled());
		m.delAll();
		assertNull(m.getImg(f, 0));
		assertFalse(icon.img.isRecycled());
	}

	int albumOf(int songId) {
		Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.ALBUM_ID }, MediaStore.Audio.Media._ID + " = ?", new String[] { "" + songId }, null);
		c.moveToFirst();
		int a = c.getInt(0);
		c.close();
		return a;
	}

	/**
	 * The lock screen's and widgets' lookup: the album's art sized by the saved mode (unset means
	 * fill), the same album asked again gives the held art (not the default), an album without art
	 * the default picture fitted.
	 */
	@Test
	public void albumArtLookup() {
		int first = albumOf(1);
		int square = albumOf(4);
		apImgMng m = new apImgMng();
		apBitmap a = ScreenLockEnabled.getAlbumArtBitmap(app, m, -1, first, 2, 294, 243);
		size(a.img, 294, 243);
		assertSame(a, ScreenLockEnabled.getAlbumArtBitmap(app, m, first, first, 2, 294, 243));
		apBitmap d = ScreenLockEnabled.getAlbumArtBitmap(app, m, first, square, 2, 294, 243);
		size(d.img, 292, 243);
		assertSame(d, ScreenLockEnabled.getAlbumArtBitmap(app, m, square, square, 2, 294, 243));
		assertSame(d, ScreenLockEnabled.getAlbumArtBitmap(app, m, square, -1, 2, 294, 243));
		// the saved mode: fit
		app.getSharedPreferences("SuperLoudTrial", 0).edit().putInt("AlbumArtResize2", envConst.ALBUM_ART_RESIZE_JUST_NARROW).commit();
		apBitmap fit = ScreenLockEnabled.getAlbumArtBitmap(app, m, square, first, 2, 294, 243);
		assertNotSame(a, fit);
		size(fit.img, 243, 243);
	}
}
