/*
 * Holds one song row from a MediaStore audio cursor shared through CursorMng and reads its fields
 * lazily. The first getter call that finds curNum non-negative moves the cursor to that position,
 * copies every column and then sets curNum to -1, so a row is read from the cursor at most once.
 * Each row that loads decrements the manager's use count, and the cursor is closed once that count
 * drops to zero or below. The album art name is looked up separately, once, on the first
 * getArtFileName call after loading. The static helpers parse numbers and format durations for
 * display.
 */
package jp.taldatia.superloudtrial;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;

/*
* Song class
*/
public class Row {

	public CursorMng curm;
	private int curNum;
	private int		id;
	private String	Title;
	private String	Artist;
	private String	Album;
	private int		Track;
	private String	FileName;
	private String	ArtFileName;
	private String	Duration;
	private int		ArtAlbumID;
	private Activity	ArtAct;
	private boolean		withPlayer;

	/*
	* Constructor
	*/
	Row(CursorMng c, int n, int ID, Activity activity, boolean wp) {

		// Fields start empty, and nothing is read from the cursor until a getter is called.
		reset(c, n, ID, activity, wp);
	}

	/*
	* Constructor
	*/
	Row(int ID, String errMsg){

		// Placeholder row: curNum -1 keeps every getter away from any cursor, so the message is
		// returned as the title.
		curm = null;
		curNum = -1;
		id = ID;
		Title = errMsg;
		Artist = "";
		Album = "";
		Track = 0;
		FileName = "";
		ArtFileName = "";
		Duration = "";
		ArtAct = null;
		ArtAlbumID = -1;
		withPlayer = false;
	}

	/*
	* reset()
	*/
	public void reset(CursorMng c, int n, int ID, Activity activity, boolean wp) {

		curm = c;
		curNum = n;
		id = ID;
		// Null until loaded; a column that is null in the cursor leaves its field null, so getters
		// can return null.
		Title = null;
		Artist = null;
		Album = null;
		Track = 0;
		FileName = null;
		ArtFileName = null;
		Duration = null;
		ArtAct = activity;
		ArtAlbumID = -1;
		withPlayer = wp;
	}

	/*
	* getID()
	*/
	public int getID() {
		return id;
	}

	/*
	* getTitle()
	*/
	public String getTitle() {

		if( curNum >= 0 ) {
			getRowDatas();
		}

		return Title;
	}

	/*
	* getArtist()
	*/
	public String getArtist() {

		if( curNum >= 0 ) {
			getRowDatas();
		}

		return Artist;
	}

	/*
	* getAlbum()
	*/
	public String getAlbum() {

		if( curNum >= 0 ) {
			getRowDatas();
		}

		return Album;
	}

	/*
	* getTrack()
	*/
	public int getTrack() {

		if( curNum >= 0 ) {
			getRowDatas();
		}

		return Track;
	}

	/*
	* getDuration()
	*/
	public String getDuration() {

		if( curNum >= 0 ) {
			getRowDatas();
		}

		return Duration;
	}

	/*
	* getFileName()
	*/
	public String getFileName() {

		if( curNum >= 0 ) {
			getRowDatas();
		}

		return FileName;
	}

	/*
	* getArtFileName()
	*/
	public String getArtFileName() {

		if( curNum >= 0 ) {
			getRowDatas();
		}

		// Resolves the art name only when the cursor gave an album ID above zero. Clearing
		// ArtAlbumID and ArtAct afterwards makes later calls return the stored name without a new
		// lookup, and makes getArtAlbumID return -1.
		if((ArtAlbumID > 0)&&(ArtAct != null)) {
			ArtFileName = RowExpand.getAlbumArtName(ArtAct, ArtAlbumID);
			ArtAlbumID = -1;
			ArtAct = null;
		}

		return ArtFileName;
	}

	/*
	* getArtAlbumID()
	*/
	public int getArtAlbumID() {

		return ArtAlbumID;
	}

	public boolean getWithPlayer() {
		return withPlayer;
	}

	/*
	* getProjection()
	*/
	public static String[] getProjection() {

		// Column order here fixes the indexes read in getRowDatas: 0 is _ID, 1 is DATA, and so on
		// through 7 for ALBUM_ID.
		String[] projection = {	MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.DURATION,
			MediaStore.Audio.Media.TRACK,
			MediaStore.Audio.Media.ALBUM_ID};
		return projection;
	}

	/*
	* getRowDatas()
	*/
	private void getRowDatas() {

		if( curm != null && curm.cursor != null ) {
			if( curNum >= 0 ) {
				Cursor cursor = curm.cursor;
				// If the position is out of range, nothing is copied and the use count is
				// untouched, yet curNum is still cleared below, so the row is not retried.
				if(cursor.moveToPosition(curNum)) {
					String s1;
					s1 = cursor.getString(1);					// DATA
					if( s1 != null ) {
						FileName = strcpy(s1);
					}
					s1 = cursor.getString(2);					// ARTIST
					if( s1 != null ) {
						Artist = strcpy(s1);
					}
					s1 = cursor.getString(3);					// TITLE
					if( s1 != null ) {
						Title = strcpy(s1);
					}
					s1 = cursor.getString(4);					// ALBUM
					if( s1 != null ) {
						Album = strcpy(s1);
					}
					s1 = cursor.getString(5);					// DURATION
					if( s1 != null ) {
						// DURATION is taken as milliseconds and shown as whole seconds: "185000"
						// gives 185 and "   03:05". An unparseable value gives -1, which divides
						// to 0 and shows "   00:00".
						Duration = getTimeString(parseIntFromStr(s1) / 1000);
					}
					s1 = cursor.getString(6);					// TRACK
					if( s1 != null ) {
						Track = parseIntFromStr(s1);
					}
					s1 = cursor.getString(7);					// ALBUM_ID
					// Stored even when null or unparseable, which gives -1 and so skips the art
					// lookup.
					ArtAlbumID = parseIntFromStr(s1);

					// Each row that loads uses up one count, so the shared cursor stays open until
					// the counted rows have loaded.
					curm.useCnt--;
					if( curm.useCnt <= 0 ) {
						curm.close();
					}
				}
			}
		}
		curNum = -1;
	}

	/**
	* strcpy()
	*/
	public static String strcpy(String str) {

		String n = "";
		if( str != null ) n = str;
		return n;
	}

	/**
	* parseIntFromStr()
	*/
	public static int parseIntFromStr(String str) {

		// Returns -1 for null or for any text Integer.parseInt rejects, so a failure cannot be
		// told apart from a real "-1".
		int n = -1;
		if( str != null ) {
			try {
				n = Integer.parseInt(str);
			} catch(Exception e) { }
		}
		return n;
	}

	/**
	* getTimeString()
	*/
	public static String getTimeString(int seconds) {
		String wstr = "";

		// Negative input counts as zero, so -1 prints as "   00:00".
		if( seconds < 0 ) {
			seconds = 0;
		}
		// Example: 3725 gives s=5; seconds then becomes 62, so m=2 and h=1, and the result is "
		// 01:02:05". For 125 the result is "   02:05", padded with three spaces because there are
		// no hours.
		int s = seconds % 60;
		int m = (seconds /= 60) % 60;
		int h = seconds / 60;
		if( h > 0 ) {
			if( h < 10 ) wstr += " ";
			wstr += String.format("%02d:", h);
		} else {
			wstr += "   ";
		}
		wstr += String.format("%02d:%02d", m, s);
		return wstr;
	}

	/**
	* getTimeStringWithoutSpace()
	*/
	public static String getTimeStringWithoutSpace(int seconds) {
		String wstr = "";

		if( seconds < 0 ) {
			seconds = 0;
		}
		// Same split as getTimeString but without padding: 3725 gives "01:02:05" and 125 gives
		// "02:05".
		int s = seconds % 60;
		int m = (seconds /= 60) % 60;
		int h = seconds / 60;
		if( h > 0 ) {
			wstr += String.format("%02d:", h);
		}
		wstr += String.format("%02d:%02d", m, s);
		return wstr;
	}
}
