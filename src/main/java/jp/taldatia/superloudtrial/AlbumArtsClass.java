/*
 * Keeps a static list of AlbumArtClass entries sorted by album id, mapping each id to its
 * album-art path from the media store. The first getAlbum loads every album's art column into the
 * list; later lookups binary-search it, and an id that is not found is queried alone and inserted
 * at its sorted position. getAlbumDataNum returns the index when found, -1 for a negative id, and
 * otherwise -(insertion point + 2), which callers turn back with -an - 2. clean drops the list so
 * the next getAlbum reloads it.
 */
package jp.taldatia.superloudtrial;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

class AlbumArtsClass {
	
	/**
	 * Shared cache that is null until the first getAlbum and again after clean.
	 */
	private static ArrayList<AlbumArtClass> arts = null;
	private static final int ERROR_INPUT_DATA  = -1;
	
	// AlbumArtsクラスのクリーナー
	public static void clean() {
		if (arts != null) {
			arts.clear();
			arts = null;
		}
	}
	
	// idAlbumからAlbumArtを持った、AlbumArtClassを取得
	public static AlbumArtClass getAlbum(Context act, int AlbumArtId) {
		AlbumArtClass ac = null;
		
		if (arts == null) {
			arts = initArts(act);
		}
		int an = getAlbumDataNum(arts, AlbumArtId);
		if (an >= 0) {
			ac = arts.get(an);
		}
		else if(an != ERROR_INPUT_DATA) {
			// Decodes the insertion point; for example, -4 becomes 2.
			an = (an * -1) - 2;
			if (arts==null) {
				arts = new ArrayList<AlbumArtClass>();
			}
			// The fetched name may be null when the album has no art; the entry is cached anyway,
			// so that id is not queried again.
			ac = setAlbumData(an, arts, AlbumArtId, getAlbumArtName(act, AlbumArtId));
		}
		return ac;
	}
	
	// AlbumArtsクラスの書き込み
	private static AlbumArtClass setAlbumData(int an, ArrayList<AlbumArtClass> arts, int AlbumArtId, String AlbumArtName) {
		AlbumArtClass ac = null;
		if (arts!=null) {
			ac = new AlbumArtClass(AlbumArtId);
			if (ac != null) {
				ac.AlbumArt = AlbumArtName;
				ac.checkedName = true;
				arts.add(an, ac);
			}
		}
		return ac;
	}
	
	// AlbumArtsクラスで、指定されたAlbumArtIdのデータの位置を算出
	private static int getAlbumDataNum(ArrayList<AlbumArtClass> arts, int AlbumArtId) {
		int an = ERROR_INPUT_DATA;      // -1: error / >=0 : located / <=-2 : not found
		
		if (AlbumArtId >= 0) {
			int n = arts!=null?arts.size():0;  // 件数 num
			int s = 0;              // 始点 start
	    	int b = n-1;            // 終点 bottom
	    	while( s<=b ) {         // start <= bottom
	    		int m = (s+b)/2;    // m = middle
	    		AlbumArtClass ac = arts.get(m);
	    		if (ac==null) {
	    			// 有効でないデータ
	    			return an;
	    		}
	    		if (ac.idAlbum == AlbumArtId) {
	    			an = m;
	    			break;
	    		}
	    		if (ac.idAlbum < AlbumArtId) {
	    			s = m+1;        // start
	    		}
	    		else {
	    			b = m-1;        // bottom
	    		}
	    	}
			// Example: ids [3, 8, 12] searched for 10 end with s = 2, giving -(2+2) = -4; an empty
			// list gives -2, which inserts at 0.
			if( an == ERROR_INPUT_DATA ) {
				an = s; an = (an+2)*-1;
			}
		}
		return an;
	}
	
	// AlbumArtsクラスの初期化
	private static ArrayList<AlbumArtClass> initArts(Context act) {
		ArrayList<AlbumArtClass> aarts = new ArrayList<AlbumArtClass>();
		ArrayList<AlbumArtClass> rtn = null;
		if (aarts != null) {

			Uri mAlbumArtUri = android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
			String[] projection = { MediaStore.Audio.AlbumColumns.ALBUM_ART, MediaStore.Audio.Media._ID };

			Cursor cursor = null;
			if (act!=null) {
				cursor = act.getContentResolver().query(mAlbumArtUri, projection, null, null, null);
			}
			if (cursor!=null) {
				// Rows whose id is already in the list are skipped, so the first row per id wins;
				// ids that yield -1 are skipped too.
				while(cursor!=null && cursor.moveToNext()) {
					String AlbumArt = RowExpand.strcpy(cursor.getString(0));
					int AlbumArtId = RowExpand.parseIntFromStr(cursor.getString(1));							
					int an = getAlbumDataNum(aarts, AlbumArtId);
					if (an < 0) {
						if (an == ERROR_INPUT_DATA) {
							// 何もしない
						}
						else {
							an = (an * -1) - 2;	// 挿入位置に戻す
							setAlbumData(an, aarts, AlbumArtId, AlbumArt);
						}
					}
				}
				cursor.close();
			}
			rtn = aarts;
			aarts = null;
		}
		return rtn;
	}
	
    private static String getAlbumArtName(Context act, int albumArtID) {
        String mUriAlbumArt = null;
        String AlbumArt = null;
        
        // Ids of 0 or less return null without a query.
        if (albumArtID>0) {
            Uri mAlbumArtUri;
            Cursor cursor;
            String AlbumArtID = Integer.toString(albumArtID);
            
            if(AlbumArtID != null && AlbumArtID.equals("")==false) {
                String[] projection = {MediaStore.Audio.Albums.ALBUM_ART};
                // The id is appended as a decimal number to a selection on _ID.
                String selection = MediaStore.Audio.Media._ID + " == " + AlbumArtID;
                mAlbumArtUri = android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
                cursor = null;
                if (act!=null) {
                	cursor = act.getContentResolver().query(mAlbumArtUri, projection, selection, null, null);
                }
                if(cursor!=null) {
                    if(cursor.moveToNext()) {    // 先頭の1件だけ使う
                        String ss = cursor.getString(0);
                        if (ss!=null){
							mUriAlbumArt = RowExpand.strcpy(ss);
                            AlbumArt = mUriAlbumArt;
                        }
                    }
                    cursor.close();
                }
            }
        }
        return AlbumArt;
    }
}
