/*
 * Feeds a ListView of song rows. One selected row is drawn with play controls, and the other rows
 * can show an album-art thumbnail. getView picks one of three layouts for each row and reuses a
 * recycled view only when its tag records the same layout. The tag also holds the thumbnail, which
 * is rebuilt only when its file name changes. The selected row's previous, play and next buttons
 * query the player service through playerInterface for position, state and current song, then
 * broadcast a service action. resetColorDesign sets the text colours and posts a redraw through
 * the handler.
 */
package jp.taldatia.superloudtrial;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SongAdapter extends BaseAdapter implements View.OnClickListener {
    private LayoutInflater layoutInflater = null;
    private Context ctx;
    private final int ALBUM_ART_WH = 48;
    private ArrayList<Row> coll;
    private boolean useAlbumArt = false;
    /**
     * Fully transparent, so unselected rows show the list background.
     */
    private int BgColor = Color.argb(0, 0, 0, 0);

    private int TitleColor = Color.WHITE;
    /**
     * An alpha of 64 out of 255 gives the selected row a tint that is roughly a quarter opaque.
     */
    private int SelectColor = Color.argb(64, 204, 204, 255);
    private int ArtistColor = Color.rgb(0, 128, 128);
    private int AlbumColor = Color.rgb(0, 172, 0);
    private int DuraColor = Color.GRAY;
    private int curDesignNum = 0;
    
    /**
     * -1 means no row is selected, so no row shows the control layout until setSelection is
     * called.
     */
    private int SelectNum;
    private boolean busy = false;
    
	private IPlayerService playerInterface = null;
    
    private ListView Lv = null;
    private Handler handler = null;
    
    public SongAdapter(
        Context context, IPlayerService p, Handler h, ListView v, ArrayList<Row> list
        , int displayWidth, apImgMng im, int designNum) {
    	ctx = context;
    	playerInterface = p;
    	
    	handler = h;
    	Lv = v;
        imgMng = im;
        coll = list;
        SelectNum = -1;

        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        resetColorDesign(designNum);
    }

    public void setParentListView(ListView p) {
    	Lv = p;
    }
    
    /**
     * Only the blue, red and black designs set colours; any other value keeps the current colours
     * and triggers no redraw.
     */
    public void resetColorDesign(int designNum) {
    	if (curDesignNum != designNum) {
    		boolean changed = false;
	    	switch (designNum) {
	    	case envConst.MENU_BACKGROUND_COLOR_BLUE:
	    	case envConst.MENU_BACKGROUND_COLOR_RED:
	    		TitleColor = Color.WHITE;
	    		ArtistColor = Color.rgb(0, 172, 172);
	    		AlbumColor = Color.rgb(0, 235, 0);
	    		DuraColor = Color.rgb(172, 172, 172);
	    		changed = true;
	    		break;
	    	case envConst.MENU_BACKGROUND_COLOR_BLACK:
	    		TitleColor = Color.WHITE;
	    		ArtistColor = Color.rgb(0, 128, 128);
	    		AlbumColor = Color.rgb(0, 172, 0);
	    		DuraColor = Color.rgb(136, 136, 136);
	    		changed = true;
	    		break;
	    	default:
	    		break;
	    	}
	    	if (changed) {
	    		if (handler != null) {
			    	// The invalidation is posted through the handler rather than done directly, so
			    	// it runs on that handler's thread after this call returns.
			    	handler.post(new Runnable() {
			    		public void run() {
			    			if (Lv != null)
			    				Lv.invalidateViews();
			    		}
			    	});
	    		}
	    	}
    	}
    }
    
    public int getCount() {
        return (coll != null)? coll.size() : 0; 
    }
    
    /**
     * Out-of-range positions return null instead of throwing.
     */
    public Row getItem(int position) {
        return (position >= 0 && position < coll.size())? coll.get(position) : null; 
    }
    
    public long getItemId(int position) {
        return position;
    }

    /**
     * Per-view tag that records which layout was inflated and which thumbnail view, if any, is
     * attached, so a recycled view can be checked and cleaned up.
     */
    private class saTag {
    	private int layoutID;
    	private apImage apimg;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        Row rw = coll.get(position);
        if (rw!=null) {

            int layoutID;
        	saTag satag = null;
            // The selected row always uses the control layout; other rows use the art or no-art
            // layout depending on useAlbumArt.
            if (position == SelectNum) {
            	layoutID = R.layout.songadapters; 
            } else {
            	if (useAlbumArt)
            		layoutID = R.layout.songadapter;
            	else
            		layoutID = R.layout.songadaptern;
            }
            if (convertView != null) {
            	satag = (saTag)convertView.getTag();
            	// A recycled view with a different layout is discarded. Its thumbnail is cleaned
            	// up and detached first, so the image is released before a fresh view is inflated.
            	if (satag.layoutID != layoutID) {
            		if (satag.apimg != null) {
                        LinearLayout imageTop = convertView.findViewById(R.id.ImageViewTop);
                        if (imageTop != null) {
                    		apBitmap.cleanupView(satag.apimg);
                        	imageTop.removeView(satag.apimg);
                    		satag.apimg = null;
                        }
            			
            		}
            		convertView = null;
            		satag = null;
            	}
            }
            if (convertView == null) {
                // Inflated without a parent, and the tag is set right away so a later recycle can
                // compare layouts.
                convertView = layoutInflater.inflate(layoutID, null);
                if (convertView != null) {
                	satag = new saTag();
                	if (satag != null) {
                    	satag.layoutID = layoutID;
                    	convertView.setTag(satag);
                	}
                }
            }
            
            // The background is reset on every call because a recycled view may still carry the
            // selection tint from another position.
            if (position == SelectNum) {
        		convertView.setBackgroundColor(SelectColor); 
            	
            	initButton(convertView);
            } else {
        		convertView.setBackgroundColor(BgColor); 
        	}
            if (useAlbumArt) {
                LinearLayout imageTop = convertView.findViewById(R.id.ImageViewTop);
                if (imageTop != null) {
                	
                	String fname;
                	
                	// While busy, rows with a positive album ID get no file name and so show the
                	// placeholder image; rows without one still load their art file.
                	if (busy) {
                		if (rw.getArtAlbumID() > 0) {
                    		fname = null;
                		} else {
                        	fname = rw.getArtFileName();
                		}
                	} else {
                    	fname = rw.getArtFileName();
                	}
                	boolean needmake = true;
                	if (satag.apimg != null) {
                		String sfname = satag.apimg.getFileName();
                		// The thumbnail is kept only when its stored file name equals the wanted
                		// one; a null stored name always forces a rebuild.
                		if ((sfname == null) || (! sfname.equals(fname))) {
                    		apBitmap.cleanupView(satag.apimg);
                        	imageTop.removeView(satag.apimg);
                    		satag.apimg = null;
                		} else {
                    		needmake = false;
                		}
                	}
                	if (needmake)
                		satag.apimg = setImage(imageTop, fname);
                }
            }

            TextView tv = convertView.findViewById(R.id.song_title);
            if (tv!=null) {
                tv.setTextColor(TitleColor);
                tv.setText(rw.getTitle());
            }
            TextView tv1 = convertView.findViewById(R.id.song_duration);
            if (tv1!=null) {
                tv1.setTextColor(DuraColor);
                tv1.setText(rw.getDuration());
            }

            TextView tv2 = convertView.findViewById(R.id.song_artist);
            if (tv2!=null) {
                tv2.setTextColor(ArtistColor);
                tv2.setText(rw.getArtist());
            }

            TextView tv3 = convertView.findViewById(R.id.song_album);
            if (tv3!=null) {
                tv3.setTextColor(AlbumColor);
                tv3.setText(rw.getAlbum());
            }

            view = convertView;
        }
        return view;
    }

    /**
     * Read by getView to decide whether a row's album art is loaded.
     */
    public void setBusy(boolean b) {
    	busy = b;
    }
    public void setUseAlbumArt(boolean wantToUse) {
    	useAlbumArt = wantToUse;
    }

    private apImgMng imgMng;
    /**
     * A null or empty file name falls back to the built-in drawable; either image is sized 48 by
     * 48 and added to parent.
     */
    private apImage setImage(LinearLayout parent, String fname) {
    	apImage apimg;
    	
    	if ((fname == null) || fname.equals("")) {
    		apimg = new apImage(ctx, imgMng, 
    				R.drawable.title48, true, 
    				0, ALBUM_ART_WH, ALBUM_ART_WH, BgColor);
    	} else {
    		apimg = new apImage(ctx, imgMng, 
    				fname, true, 
					0, ALBUM_ART_WH, ALBUM_ART_WH, BgColor);
    	}
		if (apimg != null)
			parent.addView(apimg);
		return apimg;
    }
    
    public void setSelection(int selectNum) {
    	SelectNum = selectNum;
    }
    public int getSelection() {
    	return SelectNum;
    }
    
    /**
     * Returns the song ID of the selected row, or -1 when no valid row is selected.
     */
    public int getSelectedIDinSongAdapter() {
		int songId = -1;
		int num = getSelection();
		if (num >= 0 && num < getCount()) {
			Row r = getItem(num);
			if (r != null) {
				songId = r.getID();
			}
		}
    	return songId;
    }
    
    //各ボタンを初期化
    public void initButton(View convertView) {
    	// Shows pause or play according to the service state at the moment the row is drawn.
    	drawPlayButton(convertView);
    	ImageView btn;
        btn = convertView.findViewById(R.id.cont_prev);
        if (btn != null)
        	btn.setOnClickListener(this);
        btn = convertView.findViewById(R.id.cont_play);
        if (btn != null)
        	btn.setOnClickListener(this);
        btn = convertView.findViewById(R.id.cont_next);
        if (btn != null)
        	btn.setOnClickListener(this);
    }

    public void onClick(View v){
        // IDの判定
        switch(v.getId()){
        case R.id.cont_prev:
            SongList.WithEQsendBroadcast(ctx, "jp.taldatia.superloudtrial.ACTION_SERVICE_PREVIOUS", false, -1, 0, false);
        	break;
        case R.id.cont_play:
        {
    		// When playback is stopped on a different song than the selected one, play starts from
    		// 0; otherwise it resumes at the service's current position.
    		int songId = getSelectedIDinSongAdapter();
            int playtime = getCurrentPlayTime();
            boolean playing = nowPlaying();
            if (! playing) {
            	if (getServiceSongID() != songId) {
            		playtime = 0;
            	}
            }
            // The selected song ID is stored in the saved settings before the broadcast is sent.
            Handler h = new Handler();
            envWithGEQ eGEQ = new envWithGEQ(ctx, h);
            eGEQ.getParameters();
            eGEQ.setSongID(songId);
            eGEQ.saveParameters();

            // A playing service is sent STOP; otherwise it is sent PLAY with the selected song and
            // start time.
            SongList.WithEQsendBroadcast(ctx, 
            		(playing?
            		"jp.taldatia.superloudtrial.ACTION_SERVICE_STOP":
            		"jp.taldatia.superloudtrial.ACTION_SERVICE_PLAY")
            		, true, songId, playtime, false);
        	break;
        }
        case R.id.cont_next:
            SongList.WithEQsendBroadcast(ctx, "jp.taldatia.superloudtrial.ACTION_SERVICE_NEXT", false, -1, 0, false);
        	break;
        }
    }
    
    /**
     * Returns 0 when there is no interface, the call throws, or the reported time is negative.
     */
    private int getCurrentPlayTime() {
   	 	int n = 0;
   	 try {
         if (playerInterface != null) {
        	n = (int)playerInterface.getCurrentPlayTime();
         }
   	 } catch (Exception e) {
   	 }
	 if (n < 0) n = 0;
   	 return n;
   }

    private boolean nowPlaying() {
    	 boolean rtn = false;
    	 try {
		     if (playerInterface != null) {
			     rtn = playerInterface.nowPlayingSong();
		     }
    	 } catch (Exception e) {
    		 
    	 }
    	 return rtn;
    }
    /**
     * Returns -1 when no interface is set or the remote call throws.
     */
    private int getServiceSongID() {
        int songID = -1;
   	 try {
   		 if (playerInterface != null) {
        	songID = (int)playerInterface.getCurrentSongID();
   		 }
   	 } catch (Exception e) {
   		 
   	 }
   	 return songID;
    }

    private void drawPlayButton(View convertView) {
        ImageView im1 = convertView.findViewById(R.id.cont_play);
    	int drawn_playbtn_id;
    	if (nowPlaying()) {
            drawn_playbtn_id = R.drawable.cont_pause2;
    	} else {
            drawn_playbtn_id = R.drawable.cont_play2;
    	}
  	 // An OutOfMemoryError while setting the image is swallowed, leaving the previous image in
  	 // place.
  	 try {
        im1.setImageResource(drawn_playbtn_id);
  	 } catch (OutOfMemoryError e) {
  		 
  	 }
    }

}
