/*
 * Shows a playback screen over the lock screen with the current song's title, artist and album
 * art, a play/stop toggle, and previous and next buttons. The buttons only send action broadcasts.
 * The activity learns the song and play state from broadcasts it receives, and it asks for the
 * current song right after registering its receiver in onCreate. showSong reloads text and art
 * only when the song ID changes, and it swaps the play icon only when the play state changes.
 * getAlbumArtBitmap is a static helper that decodes art through an apImgMng cache and falls back
 * to a default drawable.
 */
package jp.taldatia.superloudtrial;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class ScreenLockEnabled extends Activity implements View.OnClickListener{

	// Album Art Size
	private static final int ALBUM_ART_W_45	= 294;
	/**
	 * Passed as w and h to getAlbumArtBitmap for the album art button.
	 */
	private static final int ALBUM_ART_H_45	= 243;

	/**
	 * ID of the song on screen, -1 before the first one; showSong skips the query when the same ID
	 * comes again.
	 */
	private int			songID = -1;
	private ChangeListReceiver clr = null;
	/**
	 * Play state last reported by the service; it decides whether the play button sends play or
	 * stop, and which icon the button shows.
	 */
	private boolean		curPlaying = false;
	private apImgMng	imgMng = null;
	/**
	 * Album number from the previous setAlbumArt call, passed on so the cache group is purged only
	 * when the album changes.
	 */
	private int albumNumOld = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lock);
		// Lets the window appear on top of the keyguard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		//-- Set callbak routin to ThisLock button
		Button btnRelease = findViewById(R.id.tolock);
		btnRelease.setOnClickListener(this);

		ImageButton ib = findViewById(R.id.previous_button_45);
		ib.setOnClickListener(this);
		ImageButton ib1 = findViewById(R.id.play_button_45);
		ib1.setOnClickListener(this);
		ImageButton ib2 = findViewById(R.id.next_button_45);
		ib2.setOnClickListener(this);
		// With songID -1 and curPlaying false this changes nothing on screen; the real song
		// arrives by broadcast.
		showSong(songID, curPlaying);

		//--  register broadcast receivers
		clr = new ChangeListReceiver();
		IntentFilter intentFilter = new IntentFilter("jp.taldatia.superloudtrial.ACTION_SERVICE_CHANGED_SID");
		intentFilter.addAction("jp.taldatia.superloudtrial.ACTION_SERVICE_CURSONG_INFO_BC");
		intentFilter.addAction("jp.taldatia.superloudtrial.ACTION_ALL_FINISHED");
		// Registered before the request below is sent, so the reply carrying the current song is
		// not missed.
		registerReceiver(clr, intentFilter);

		//-- Send broadcast to get current played song
		execCmdMusicSong(this, "jp.taldatia.superloudtrial.ACTION_SERVICE_CURSONG_INFO_REQUEST");
	}

	@Override
	public void onDestroy() {

		if(clr!=null) {
			unregisterReceiver(clr);
			clr = null;
		}
		// Releases the bitmaps held for the album art; imgMng is null when no art was ever set.
		if(imgMng != null) {
			imgMng.delAll();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		switch(v.getId()){
			case R.id.previous_button_45:
				previousMusicSong(this);
				break;
			case R.id.play_button_45:
				// The toggle follows the last reported state, and the icon changes only when the
				// service reports back.
				if(!curPlaying) {
					startMusicSong(this);
				} else {
					stopMusicSong(this);
				}
				break;
			case R.id.next_button_45:
				nextMusicSong(this);
				break;
			case R.id.tolock:
				finish();
				break;
		}
	}

	/**
	* execCmdMusicSong()
	*/
	private void execCmdMusicSong(Context context, String command) {

		if (context == null) {
			return;
		}
		// The action string alone addresses the receivers; no data URI or extras are sent.
		Intent i = new Intent(command, null);
		if (i != null) {
			context.sendBroadcast(i);
		}
	}

	/**
	* stopMusicSong()
	*/
	private void stopMusicSong(Context context) {

		execCmdMusicSong(context, "jp.taldatia.superloudtrial.ACTION_SERVICE_STOP");
	}

	/**
	* startMusicSong()
	*/
	private void startMusicSong(Context context) {

		execCmdMusicSong(context, "jp.taldatia.superloudtrial.ACTION_SERVICE_PLAY");
	}

	/**
	* nextMusicSong()
	*/
	private void nextMusicSong(Context context) {

		execCmdMusicSong(context, "jp.taldatia.superloudtrial.ACTION_SERVICE_NEXT");
	}

	/**
	* previousMusicSong()
	*/
	private void previousMusicSong(Context context) {

		execCmdMusicSong(context, "jp.taldatia.superloudtrial.ACTION_SERVICE_PREVIOUS");
	}

	/**
	* showSong()
	*/
	private void showSong(int id, boolean servicePlaying) {
		String title = null;
		String artist = null;
		int albumNum = -1;

		// A negative ID skips the song lookup, but the play state below is still applied.
		if(id >= 0) {
			if(id != songID) {
				// Get song information
				Cursor cursor;
				Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				String[] projection = {
					MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.ALBUM_ID
				};
				String selection = MediaStore.Audio.Media._ID + " == " + Long.toString(id);

				cursor = getContentResolver().query(media, projection, selection, null, null);
				if( cursor != null ) {
					if(cursor.moveToNext()) {
						artist = Row.strcpy(cursor.getString(0));
						title = Row.strcpy(cursor.getString(1));
						albumNum = RowExpand.parseIntFromStr(cursor.getString(2));
					}
					cursor.close();
				}
				projection = null;

				TextView tv = findViewById(R.id.music_title_45);
				if( tv != null ) {
					// A missing row leaves title and artist null, so the old text stays. The album
					// art is still replaced, by the default image, because albumNum stays -1.
					if( title != null ) {
						tv.setText(title);
					}
				}
				tv = findViewById(R.id.music_artist_45);
				if( tv != null ) {
					if( artist != null ) {
						tv.setText(artist);
					}
				}
				ImageButton iv = findViewById(R.id.albumart_45);
				if( iv != null ) {
					setAlbumArt(iv, albumNum);
				}

				// Set even when the query found nothing, so the same ID is not queried again.
				songID = id;
			}
		}

		if(curPlaying != servicePlaying) {
			ImageButton iv = findViewById(R.id.play_button_45);
			if( iv != null ) {
				// curPlaying changes only when the button is found, so a missing view leaves the
				// update to the next call.
				curPlaying = servicePlaying;
				iv.setImageResource(
						curPlaying?R.drawable.widget_btn3_422:R.drawable.widget_btn1_422);
			}
		}
	}

	private void setAlbumArt(ImageButton iv , int albumNum) {
		if(imgMng == null) {
			imgMng = new apImgMng();
		}
		// Group 2 in the manager holds this screen's art.
		apBitmap bmp = getAlbumArtBitmap(this, imgMng, albumNumOld, albumNum, 2, ALBUM_ART_W_45, ALBUM_ART_H_45);
		albumNumOld = albumNum;
		if(bmp != null) {
			if(bmp.img != null) {
				iv.setImageBitmap(bmp.img);
			}
		}
	}


	/**
	 * Shared with apWidget: each caller keeps its own imgMng and the album number of its previous
	 * call; w by h is the decode size.
	 */
	public static apBitmap getAlbumArtBitmap(Context ctx, apImgMng imgMng, int albumNumOld, int albumNum, int mngfor, int w, int h) {

		apBitmap img = null;
		String	albumart = null;
		boolean	found = false;
		int		albumArtW = w;
		int		albumArtH = h;

		// A manager made here lives only for this call, so nothing it caches is kept afterwards.
		if(imgMng == null) {
			imgMng = new apImgMng();
		}

		if(imgMng != null) {
			// The cache purge for this group runs only when the album number differs from the
			// previous call; the name is looked up every time, so the same album finds its held
			// art again.
			if(albumNumOld != albumNum) {
				if(albumNum > 0) {
					imgMng.delMngfor(mngfor);
				}
			}
			if(albumNum > 0) {
				albumart = RowExpand.getAlbumArtName(ctx, albumNum);
			}

			// Example: with albumNum 0, or with a null or empty name, the code goes straight to
			// the default drawable.
			if((albumart != null)&&(!albumart.equals(""))) {
				img = imgMng.getImg(albumart, mngfor);
				if(img == null) {
					// Resize mode comes from the stored settings.
					int albumArtresize = getAlbumArtResize(ctx);
					img = new apBitmap(
							ctx, albumart, albumArtW, albumArtH, albumArtresize);
				} else {
					found = true;
				}
			}

			if(img == null) {
				img = imgMng.getImg(R.drawable.album, mngfor);
				if(img == null) {
					// When the default image is not cached, the group is purged first, so it holds
					// only the image about to be added.
					imgMng.delMngfor(mngfor);
					img = new apBitmap(ctx, R.drawable.album, albumArtW, albumArtH,
							ctx.getResources(), envConst.ALBUM_ART_RESIZE_JUST_NARROW);
				} else {
					found = true;
				}
			}

			if(img != null) {
				// Only newly decoded images are added; images found in the cache already belong to
				// the manager.
				if(!found) {
					boolean added = false;
					if((albumart != null)&&(!albumart.equals(""))) {
						added = imgMng.addBitmap(img, mngfor, albumart);
					} else {
						added = imgMng.addBitmap(img, mngfor, R.drawable.album);
					}
					// If the manager refuses the image, its bitmap is recycled, the group is
					// purged and null is returned, so callers must handle null.
					if(!added) {
						if(img.img != null) {
							img.img.recycle();
						}
						img = null;
						imgMng.delMngfor(mngfor);
					}
				}
			}
		}
		return img;
	}

	/**
	* getAlbumArtResize()
	*/
	private static int getAlbumArtResize(Context ctx){
		int wresize = envConst.ALBUM_ART_RESIZE_JUST_WIDE;

		envWithGEQ envGEQ = new envWithGEQ(ctx, envWithGEQ.AlbumArtResizeNum);
		if( envGEQ != null ) {
			wresize = envGEQ.getAlbumArtResize();
			// A stored 0 is read as unset and replaced by ALBUM_ART_RESIZE_JUST_WIDE.
			if(wresize == 0) {
				wresize = envConst.ALBUM_ART_RESIZE_JUST_WIDE;
			}
		}
		return wresize;
	}

	/**
	* ChangeListReceiver()
	*
	*/
	private class ChangeListReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context cont, Intent intent){
			String action = intent.getAction();

			if("jp.taldatia.superloudtrial.ACTION_ALL_FINISHED".equals(action)) {
				finish();
			} else if( action.equals("jp.taldatia.superloudtrial.ACTION_SERVICE_CHANGED_SID") ) {
				// A missing ID gives -1, which updates only the play state.
				int newid = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_CHANGED_SID_ID", -1);
				boolean nowPlaying = intent.getBooleanExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_CHANGED_SID_PLAYING", false);
				showSong(newid, nowPlaying);
			} else if( action.equals("jp.taldatia.superloudtrial.ACTION_SERVICE_CURSONG_INFO_BC") ) {
				int newid = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_ID", -1);
				boolean nowPlaying = intent.getBooleanExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_PLAYING", false);
				// Current-song replies without a valid ID are ignored entirely, play state
				// included.
				if( newid >= 0 ) {
					showSong(newid, nowPlaying);
				}
			}
		}
	}

	
}
