package jp.taldatia.superloudtrial;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * What apWservice keeps for one widget kind: the song last drawn (id, title, artist, album), the
 * play state last drawn and the album art cache, plus the static helpers the widgets use.
 */
public class apWidget {
	private int albumArtW;
	private int albumArtH;
	private apImgMng imgMng = null;
	private int albumNumOld = -1;
	private int songID = -1;
	private boolean playing = false;
	private String title = null;
	private String artist = null;
	private int albumNum = -1;

	/**
	 * The album art size in pixels (0 by 0 for a layout without art).
	 */
	public apWidget(int albumArtW, int albumArtH) {
		this.albumArtW = albumArtW;
		this.albumArtH = albumArtH;
	}

	public void deleteImgMng() {
		if (imgMng != null) {
			imgMng.delAll();
			imgMng = null;
		}
		albumNumOld = -1;
	}

	public int getSongID() {
		return songID;
	}

	public boolean getPlaying() {
		return playing;
	}

	public void setPlaying(boolean p) {
		playing = p;
	}

	/**
	 * Looks the song up and keeps its id, title, artist and album. When no row matches, the title
	 * and artist stay as they were and the album becomes -1.
	 */
	public String getSongName(Context ctx, int songId) {
		Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = {
			MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.ALBUM_ID
		};
		String selection = MediaStore.Audio.Media._ID + " == ?";
		albumNum = -1;
		Cursor cursor = ctx.getContentResolver().query(media, projection, selection, new String[] { Integer.toString(songId) }, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				artist = Row.strcpy(cursor.getString(0));
				title = Row.strcpy(cursor.getString(1));
				albumNum = RowExpand.parseIntFromStr(cursor.getString(2));
			}
			cursor.close();
		}
		songID = songId;
		return title;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public int getAlbumNum() {
		return albumNum;
	}

	/**
	 * The lock screen's lookup, on this kind's own cache and art size.
	 */
	public apBitmap getAlbumArtBitmap(Context ctx, int albumNum, int mngfor) {
		if (imgMng == null) {
			imgMng = new apImgMng();
		}
		apBitmap bmp = ScreenLockEnabled.getAlbumArtBitmap(ctx, imgMng, albumNumOld, albumNum, mngfor, albumArtW, albumArtH);
		albumNumOld = albumNum;
		return bmp;
	}

	/**
	 * A click on a widget: sent to mainWidget45 only, the one button receiver for every kind, so a
	 * tap acts once. The request code is the widget id, so each widget keeps its own intents.
	 */
	public static PendingIntent getBroadcastSub(Context ctx, String action, int widgetId) {
		Intent i = new Intent(action);
		i.setClass(ctx, mainWidget45.class);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return PendingIntent.getBroadcast(ctx, widgetId, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Redraws the widgets of a kind (apWservice.WIDGET_*) with the song and play state it last
	 * had.
	 */
	public static void startWidgetService(Context ctx, int widgetKind) {
		ctx.startService(getWidgetServiceIntent(ctx, widgetKind));
	}

	public static void startWidgetService(Context ctx, int widgetKind, int songId, boolean playing) {
		Intent i = getWidgetServiceIntent(ctx, widgetKind);
		i.putExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_USE", true);
		i.putExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_ID", songId);
		i.putExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_PLAYING", playing);
		ctx.startService(i);
	}

	private static Intent getWidgetServiceIntent(Context ctx, int widgetKind) {
		Intent i = new Intent(envConst.ACTION_SERVICE_UPDATE_WIDGET);
		i.setClass(ctx, apWservice.class);
		i.putExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_WIDGET_KIND", widgetKind);
		return i;
	}

	public static Intent getPlayerServiceIntent(Context ctx) {
		return new Intent(ctx, PlayerService.class);
	}

	public static void StartPlayerService(Context ctx) {
		ctx.startService(getPlayerServiceIntent(ctx));
	}

	public static void stopPlayerService(Context ctx) {
		ctx.stopService(getPlayerServiceIntent(ctx));
	}

	/**
	 * Widgets of every kind placed on the home screen.
	 */
	public static int getViewWidgetTotalCnt(Context ctx) {
		return apWservice.getAppWidgetIdsCnt45(ctx) + apWservice.getAppWidgetIdsCnt42a(ctx) + apWservice.getAppWidgetIdsCnt42(ctx);
	}
}
