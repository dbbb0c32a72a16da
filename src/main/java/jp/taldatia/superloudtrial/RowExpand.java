/*
 * A node in a tree of music entries, carrying a level, a check flag, a checked count and an expand
 * flag. addChild links a node under its parent, deleAllChild tears the subtree down depth first,
 * and includeParents tests ancestry by walking the parent links. Artist and album are fixed at
 * construction, while title, track and album art are fetched lazily. The first such getter call on
 * a node with a non-negative id and an Activity runs one MediaStore query by _ID and then drops
 * the Activity, so no later call queries again.
 */
package jp.taldatia.superloudtrial;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

/*
* Song class
*/
public class RowExpand {
	public static final int DATA_FOR_ALL		= 0;
	public static final int DATA_FOR_ID			= 1;
	public static final int DATA_FOR_ARTIST		= 2;
	public static final int DATA_FOR_ALBUM		= 3;
	public static final int DATA_FOR_TITLE		= 4;
	public static final int DATA_FOR_TRACK		= 5;
	/**
	 * Kinds a node can be tagged with; in this class the value is only stored and returned by
	 * getDataFor.
	 */
	public static final int DATA_FOR_ALBUM_ART	= 6;

	private int					dataFor;
	private boolean				checked;
	private int					checkedCnt;
	private int					id;
	private int					level;
	private String				Title;
	private String				Artist;
	private String				Album;
	private String				AlbumArt;
	private int					Track;
	/**
	 * Non-null only until the first lazy load; its presence, together with id >= 0, is what
	 * triggers the query.
	 */
	private Activity			act;
	private ArrayList<RowExpand>	children;
	/**
	 * Set only by addChild; it is null for a root and for any node never added.
	 */
	private RowExpand				parent;
	private boolean				expand;

	/*
	* Constructor
	*/
	RowExpand(int ID, String sArtist, String sAlbum, Activity activity){

		reset(ID, sArtist, sAlbum, activity, DATA_FOR_ALL);
	}

	/*
	* Constructor
	*/
	RowExpand(int ID, String sArtist, String sAlbum, Activity activity, String str, int df){

		reset(ID, sArtist, sAlbum, activity, df);
		// Set after reset, which nulls Title; a later lazy load replaces it with the MediaStore
		// title when the query finds a non-null one.
		Title = str;
	}

	/*
	* Constructor
	*/
	RowExpand(int ID, String sArtist, String sAlbum, Activity activity, int df){

		reset(ID, sArtist, sAlbum, activity, df);
	}

	/*
	* Constructor
	*/
	RowExpand(int ID, String errMsg){

		// Leaves act null, so the getters return the message as the title and never query.
		dataFor = DATA_FOR_ALL;
		checked = false;
		checkedCnt = 0;
		id = ID;
		level = 0;
		act = null;
		Title = errMsg;
		Artist = "";
		Album = "";
		AlbumArt = "";
		Track = 0;
		children = null;
		expand = false;
	}

	/*
	* Constructor
	*/
	RowExpand() {

		dataFor = DATA_FOR_ALL;
		checked = false;
		checkedCnt = 0;
		// An id of -1 with act null gives an empty node that never queries.
		id = -1;
		level = 0;
		act = null;
		Title = null;
		Artist = null;
		Album = null;
		AlbumArt = null;
		Track = 0;
		children = null;
		expand = false;
	}

	/*
	* reset()
	*/
	public void reset(int ID, String sArtist, String sAlbum, Activity activity, int df) {

		dataFor = df;
		checked = false;
		checkedCnt = 0;
		id = ID;
		level = 0;
		act = activity;
		Title = null;
		Artist = sArtist;
		Album = sAlbum;
		AlbumArt = null;
		Track = 0;
		children = null;
		expand = false;
	}

	/*
	* deleAllChild()
	*/
	public void deleAllChild(){

		if(children != null) {
			if(children.size() > 0) {
				int n;
				RowExpand r;
				// Recurses into each child before clearing the list, so every node below this one
				// loses its children.
				for(n = children.size() - 1; n >= 0; n--) {
					r = children.get(n);
					if( r != null ) {
						r.deleAllChild();
					}
				}
				// When the list held entries, nulling it makes getChildren return null again, as
				// for a node that never had children.
				children.clear();
				children = null;
			}
		}
	}

	public void addChild(RowExpand child){

		if( children == null ) {
			children = new ArrayList<RowExpand>();
		}
		children.add(child);
		// Also sets the back link that getParent and includeParents follow; the child is not taken
		// out of any earlier parent's list.
		child.parent = this;
	}

	public ArrayList<RowExpand> getChildren(){

		return children;
	}

	public void setLevel(int n){

		level = n;
	}

	public int getLevel(){

		return level;
	}

	public void setChecked(boolean chk){

		checked = chk;
	}

	public boolean getChecked(){

		return checked;
	}

	public void setCheckedCnt(int cnt){

		checkedCnt = cnt;
	}

	public int getCheckedCnt(){

		return checkedCnt;
	}

	public void setExpand(boolean exp){

		expand = exp;
	}

	public boolean getExpand(){

		return expand;
	}

	public  int getDataFor() {
		return dataFor;
	}

	public RowExpand getParent() {
		return parent;
	}

	/*
	* getID()
	*/
	public int getID(){

		return id;
	}

	/*
	* getTitle()
	*/
	public String getTitle(){

		if( id >= 0 && act != null ) {
			getRowDatas();
		}

		return Title;
	}

	/*
	* getArtist()
	*/
	public String getArtist(){

		// Returns the constructor value; no query is made here.
		return Artist;
	}

	/*
	* getAlbum()
	*/
	public String getAlbum(){

		return Album;
	}

	/*
	* getAlbumArt()
	*/
	public String getAlbumArt(){

		if( id >= 0 && act != null ) {
			getRowDatas();
		}

		return AlbumArt;
	}

	/*
	* getTrack()
	*/
	public int getTrack(){

		if( id >= 0 && act != null ) {
			getRowDatas();
		}

		return Track;
	}

	/*
	* getRowDatas()
	*/
	private void getRowDatas() {
		Cursor cursor;
		Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = {
			MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.TRACK,
			MediaStore.Audio.Media.ALBUM_ID
		};
		// Selects the single row whose _ID equals this node's id.
		String selection = MediaStore.Audio.Media._ID + " == " + Long.toString(id);

		if(act != null) {
			cursor = act.getContentResolver().query(media, projection, selection, null, null);
		} else {
			cursor = null;
		}
		if( cursor != null ) {
			int AlbumArtID = -1;
			// When no row matches, Title and Track keep their values and AlbumArtID stays -1.
			if( cursor.moveToNext() ) {
				String s1;
				s1 = cursor.getString(0);					// TITLE
				if( s1 != null ) {
					Title = strcpy(s1);
				}
				s1 = cursor.getString(1);					// TRACK
				if( s1 != null ) {
					Track = parseIntFromStr(s1);
				}
				s1 = cursor.getString(2);					// ALBUM_ID
				AlbumArtID = parseIntFromStr(s1);
			}
			// Album art is looked up after the cursor is closed, using the album ID read from the
			// row.
			cursor.close();
			AlbumArt = getAlbumArtName(act, AlbumArtID);
		}

		projection = null;
		// Clearing act stops every getter from querying again, even when the query returned
		// nothing.
		act = null;
	}

	/**
	* getAlbumArtName()
	*/
	public  static String getAlbumArtName(Context act, int AlbumArtID) {

		// Returns null when AlbumArtsClass has no entry for the ID.
		AlbumArtClass ac;
		String AlbumArt = null;

		ac = AlbumArtsClass.getAlbum(act, AlbumArtID);
		if( ac != null ) {
			AlbumArt = ac.AlbumArt;
		}

		return AlbumArt;
	}

	/**
	* includeParents()
	*/
	public boolean includeParents(RowExpand chk) {

		// True when this node is chk's parent or any ancestor above it; false for null and for chk
		// itself, since the walk starts at chk.parent. Example: in A > B > C, A.includeParents(C)
		// checks C.parent, which is B, then B.parent, which is A, and returns true.
		boolean rtn = false;
		if( chk != null ) {
			if( chk.parent == this ) {
				rtn = true;
			} else {
				rtn = includeParents(chk.parent);
			}
		}
		return rtn;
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

		// Same rule as in Row: null or unparseable text gives -1.
		int n = -1;
		if( str != null ) {
			try {
				n = Integer.parseInt(str);
			} catch(Exception e) { }
		}
		return n;
	}
}

/*
* End
*/
