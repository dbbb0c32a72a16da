/*
 * Adapts a list of AlbumClass entries for a ListView in two modes: a plain list with one album per
 * row (thumbnail plus artist and album text), or a big-art grid where each ListView row holds
 * several fixed-size cover cells. recalc derives the column count and per-cell margin from the
 * list view's width, and getCount, getView and getListY all use that count to map album indexes to
 * rows. getView reuses a recycled row only when its saTag or saTag2 snapshot still matches the
 * current mode, selection, busy flag and texts; otherwise it releases the old images and rebuilds.
 * Clicking a cover sets the selection and invalidates the list so affected rows fail that check
 * and redraw.
 */
package jp.taldatia.superloudtrial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class AlbumAdapter extends BaseAdapter {
    
    // Album Artサイズ
    private final int ALBUM_ART_SCROLLBAR_WIDTH = 5;
	private final int ALBUM_ART_WH = 48;
	private final int ALBUM_ART_BG_COLOR = Color.argb(0, 0, 0, 0);
	private final int ALBUM_ART_BIG_WH = 105;
	private final int SwakuWidth = 5;

	/**
	 * Columns per row in big-art mode, set by recalc; it is 1 in list mode, so rows and albums
	 * match one to one.
	 */
	private int ALBUM_ART_BIG_x_cnt = 1;
	/**
	 * Leftover row width handed to each big-art cell: it is added to the cell width and split as
	 * padding around the cover.
	 */
	private int ALBUM_ART_BIG_x_LRmergin = 0;
	/**
	 * Its width drives recalc, and it is invalidated after a cover click; when null, recalc keeps
	 * its defaults.
	 */
	private ListView Lv = null;

	// 選択行色など
	private int BgColor = Color.argb(0, 0, 0, 0);
	private int SelectColor = Color.argb(128, 204, 204, 255);
	private int ArtistColor = Color.rgb(64, 128, 64);
	private int AlbumColor = Color.rgb(64, 64, 128);
	private int BigStrColor = Color.rgb(255, 255, 255);
	private int txtBgColor = Color.argb(128, 64, 64, 64);
	private int SwakuColor = Color.argb(128, 204, 0, 0);
	private int SelectBigStrColor = Color.rgb(255, 64, 64);
	private int SelectBigColor = Color.argb(64, 204, 204, 255);

    private Context ctx;
    private ArrayList<AlbumClass> coll;
    /**
     * Index into coll of the selected album in both modes; big-art cells compare their album index
     * against it, not the row position.
     */
    private int SelectNum;
    private boolean curBigArt = false;
	/**
	 * While true, setImage skips the media-store lookup and uses a placeholder; rows record this
	 * flag so they rebuild once it changes.
	 */
	private boolean busy = false;
	private apImgMng imgMng;

	
    public AlbumAdapter(
    	Context context, 
    	ListView lv,
    	ArrayList<AlbumClass> list, 
    	int selectNum, 
    	apImgMng im,
    	int artistColor,
    	int albumColor,
    	int selectColor,
    	boolean BigArt){
        ctx=context;
        Lv = lv;
        coll=list;
		SelectNum = selectNum;
		imgMng = im;
		ArtistColor = artistColor;
		AlbumColor = albumColor;
		SelectColor = selectColor;
		curBigArt = BigArt;
		// If lv is null or not yet measured, recalc keeps the defaults: one column in list mode,
		// three columns with no margin in big-art mode.
		recalc(Lv);
    }
    
	public void setParentListView(ListView p) {
		Lv = p;
		// getCount depends on the column count, so the number of rows may differ after this.
		recalc(Lv);
	}
	
    //The number of items in the list.
    @Override
    public int getCount() {
    	int rtn = 0;
    	int csize = coll!=null?coll.size():0;
    	// Example in big-art mode: 10 albums and 3 columns give (10+3-1)/3 = 4 rows, the last
    	// holding one album.
    	if (csize > 0) {
    		if (curBigArt) {
    			rtn = (csize + ALBUM_ART_BIG_x_cnt - 1)/ALBUM_ART_BIG_x_cnt;
    		}
			else {
				rtn = csize;
			}
    	}
        return rtn;
    }
    
    // position番目のアルバム（範囲外ならnull）
    @Override
    public AlbumClass getItem(int position) {
    	AlbumClass a = null;
    	int csize = coll!=null?coll.size():0;
    	// The position is treated as an album index; out-of-range positions return null rather
    	// than throwing.
    	if (position>=0 && position<csize) {
    		a = coll.get(position);
    	}
        return a;
    }
    
    //use the array index as a unique id.
    @Override
    public long getItemId(int position) {
        return position;
    }

    // BigArtモードの時の、アイテムの数を算出（横）
    private void recalc(View v) {
    	ALBUM_ART_BIG_x_cnt = 1;
    	ALBUM_ART_BIG_x_LRmergin = 0;
    	if (curBigArt) {
			if (v!=null) {
				// Width is 0 before the view is measured; the count then stays 1 here and is
				// raised to 3 below.
				int w = v.getWidth();
				if (w > 0) {
			    	w -= ALBUM_ART_SCROLLBAR_WIDTH;	// スクロールバー分を差し引く
					// Example: width 330 leaves 325 after the scrollbar, giving 325/105 = 3
					// columns, 325-315 = 10 spare pixels and a margin of 10/3 = 3 per cell.
					ALBUM_ART_BIG_x_cnt = w / ALBUM_ART_BIG_WH;
					w -= ALBUM_ART_BIG_x_cnt * ALBUM_ART_BIG_WH;
					if (ALBUM_ART_BIG_x_cnt > 0) {
						ALBUM_ART_BIG_x_LRmergin = w / ALBUM_ART_BIG_x_cnt;
					}
				}
			}
    		// Big-art mode always ends with at least three columns; the margin computed above is
    		// kept unchanged when the count is raised.
    		if( ALBUM_ART_BIG_x_cnt<3 ) {
    			ALBUM_ART_BIG_x_cnt=3;
    		}
    	}
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View rtn = convertView;
        saTag st = null;
        saTag2 st2 = null;

        // BigArt状態の時のレイアウト再計算
        if (curBigArt) {
			// A count of 1 or less does not fit big-art mode and a count above 1 does not fit list
			// mode; either mismatch triggers a recalc from the parent's width.
			if (ALBUM_ART_BIG_x_cnt<=1) {
				recalc(parent);
			}
        }
        else {
			if (ALBUM_ART_BIG_x_cnt>1) {
				recalc(parent);
			}
        }
        
        // 再利用できるViewかどうかを Tag で判定
        if (convertView != null) {
        	// Rows built here carry a saTag whose curBigArt tells which layout the recycled view
        	// has, so a mode change forces a rebuild.
        	st = (saTag)convertView.getTag();
        	if (st.curBigArt!=curBigArt) {
        		convertView = null;
        	}
        	else if(st.curBigArt==false){
            	// A list-mode row is reused only if its selection state, busy flag, artist and
            	// album all match what is now at this position.
            	AlbumClass a = coll.get(position);
            	if (!
            		(st.selected == (position==SelectNum) && 
            		 st.busy == busy &&
            		  sameStr(st.Artist, a.Artist) && 
            		  sameStr(st.Album, a.Album))
            		){
            		convertView = null;
            	}
        	}
        	else {
        		// BigArtでは行内の各アルバムのtagを比較する
        		LinearLayout layout = (LinearLayout) convertView;
        		// Each cell's saTag2 is compared with the album at s+i; a recycled row whose cell
        		// count differs from this row's albums is rebuilt.
        		int cnt = layout.getChildCount();
        		int myNum = position;
        		int acnt = coll.size();
        		int x_cnt = ALBUM_ART_BIG_x_cnt;
				if( x_cnt<1 ) {
					x_cnt=1;
				}
        		// s..e is this row's album range, clamped to the last album.
        		int s = myNum * x_cnt;
        		int e = s + x_cnt - 1;
        		if( e>=acnt ) {
        			e = acnt-1;
        		}
        		if( cnt == e-s+1) {
        			int i=0;
        			s = myNum * x_cnt;
	        		for (i=0; i<cnt; i++) {
	        			AlbumClass a = coll.get(s);
	        			st2 = (saTag2)layout.getChildAt(i).getTag();
	                	if (st2 != null) {
		                	if ( st2.busy != busy ||
		               			 st2.selected != (st2.myNum == SelectNum) ||
		               			 !sameStr(st2.Artist, a.Artist) || 
		               			 !sameStr(st2.Album, a.Album)
		               			) {
		               			convertView = null;
		            			break;
		               		}
	                	}
	                	else {
	                		convertView = null;
	            			break;
	                	}
	        			s++;
	        		}
        		}
        		else {
        			convertView = null;
        		}
        	}
        	// The recycled view passed every check; rtn still holds it.
        	if (convertView!=null) {
        		return rtn;
        	}
        	
        	// 作り直す前に古い画像を解放（モードが同じ時のみ）
        	if (st.curBigArt==curBigArt) {
	        	if (st.curBigArt==false) {
	    			apBitmap.cleanupView(st.apimg);
	    		}
	    		else {
	    			// rtn still refers to the recycled view, since only convertView was set to
	    			// null.
	    			LinearLayout l = (LinearLayout) rtn;
	        		int cnt = l.getChildCount();
	        		int i;
	        		for (i=0; i<cnt; i++) {
	        			st2 = (saTag2)l.getChildAt(i).getTag();
	                	if (st2 != null) {
	                		apBitmap.cleanupView(st2.apimg);
	                	}
	        		}
	    		}
        	}
        }

        // Each rebuilt row is a new horizontal LinearLayout with a fresh saTag; in big-art mode
        // that tag records only the mode, and per-album state goes into each cell's saTag2.
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        st = new saTag();
        if (st != null) {
        	st.curBigArt = curBigArt;
        	if (!curBigArt) {
	        	AlbumClass a = coll.get(position);
	        	st.Artist = a.Artist;
	        	st.Album = a.Album;
	        	st.busy = busy;
	        	st.selected = (position==SelectNum);
        	}
        	layout.setTag(st);
        }
        
        if (curBigArt) {
            LinearLayout.LayoutParams param;
            int i=0;
            int myNum = position;
			int acnt = coll.size();
			// Example: row 3 with 3 columns and 10 albums gives s = 9 and e = 11, clamped to 9, so
			// the row has a single cell.
			int s = myNum * ALBUM_ART_BIG_x_cnt;
			int e = s + ALBUM_ART_BIG_x_cnt - 1;
			if( e>=acnt ) {
				e = acnt-1;
			}
			for (i=s; i<=e; i++) {
            	AlbumClass a = coll.get(i);
		        FrameLayout flayout = new FrameLayout(ctx);
		        // Cells are 105 pixels high and 105 plus the margin wide; the overlay, border and
		        // text views below use the same size so they cover the whole cell.
		        param = new LinearLayout.LayoutParams(
	        			ALBUM_ART_BIG_WH + ALBUM_ART_BIG_x_LRmergin, 
						ALBUM_ART_BIG_WH);
				flayout.setLayoutParams(param);
		        layout.addView(flayout);
		        st2 = new saTag2();
	        	if (st2 != null) {
	        		st2.myNum = i;
	        		st2.selected = i==SelectNum;
	        		st2.busy = busy;
		        	st2.Artist = a.Artist;
		        	st2.Album = a.Album;
		        	flayout.setTag(st2);
	        	}
		        // Kind 4 at 105 pixels; setImage picks the larger placeholder for this kind.
		        apImage ai = setImage(a, ALBUM_ART_BG_COLOR, 4, ALBUM_ART_BIG_WH);
            	if (ai!=null) {
		        	st2.apimg = ai;
		        	// The album index, not the row, is stored on the image so the click handler
		        	// can select that album.
		        	ai.setMyID(i);
		        	ai.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							apImage ai = (apImage)v;
							int n = ai.getMyID();
							// Only SelectNum changes here; the redraw works because visible cells'
							// saTag2 flags no longer match the new selection, so getView rebuilds
							// those rows.
							setSelection(n);
							if (Lv!=null) {
               				Lv.invalidateViews();	// これが再描画を促す。
							}
						}
		        	});
		        	// With a margin the cover is wrapped in padding that centers it in the wider
		        	// cell.
		        	if (ALBUM_ART_BIG_x_LRmergin > 0) {
		        		View bai = getBigArtImageView(ai);
		        		if (bai!=null) {
		        			flayout.addView(bai);
		        		}
		        	}
		        	else {
		        		flayout.addView(ai);
		        	}
		        	// When getUseResource is true the text is always centered over the cover at
		        	// sizes 13 and 14; otherwise only the selected cell does this, and other cells
		        	// get small size-10 captions on a dark strip at the bottom.
		        	if (ai.getUseResource()) {
		        		int strCol = BigStrColor;
		        		if (i==SelectNum) {
				        	// Selection marking stacks a translucent txtBgColor view and then a
				        	// borderView in the FrameLayout, beneath the text added after them.
				        	View vv = new View(ctx);
				        	vv.setLayoutParams(new LinearLayout.LayoutParams(ALBUM_ART_BIG_WH + ALBUM_ART_BIG_x_LRmergin, ALBUM_ART_BIG_WH));
		        			vv.setBackgroundColor(txtBgColor);
		        	        flayout.addView(vv);
		        	        
		        	        borderView bv = new borderView(ctx, ALBUM_ART_BIG_WH + ALBUM_ART_BIG_x_LRmergin, ALBUM_ART_BIG_WH);
		        	        flayout.addView(bv);
		        			
		        			strCol = SelectBigStrColor;
		        		}
		        		LinearLayout row1 = new LinearLayout(ctx);
				        row1.setOrientation(LinearLayout.VERTICAL);
						row1.setLayoutParams(new LinearLayout.LayoutParams(ALBUM_ART_BIG_WH + ALBUM_ART_BIG_x_LRmergin, ALBUM_ART_BIG_WH));
						row1.setPadding(3, 3, 3, 3);
				        flayout.addView(row1);
				        
				        row1.setGravity(Gravity.CENTER);
				        setTextForBigArt(row1, a.Artist, 13, strCol, false, false);
						setTextForBigArt(row1, a.Album, 14, strCol, true, false);
		        	}
		        	else {
		        		if (i==SelectNum) {
				        	View vv = new View(ctx);
				        	vv.setLayoutParams(new LinearLayout.LayoutParams(ALBUM_ART_BIG_WH + ALBUM_ART_BIG_x_LRmergin, ALBUM_ART_BIG_WH));
		        			vv.setBackgroundColor(txtBgColor);
		        	        flayout.addView(vv);
		        	        
		        	        borderView bv = new borderView(ctx, ALBUM_ART_BIG_WH + ALBUM_ART_BIG_x_LRmergin, ALBUM_ART_BIG_WH);
		        	        flayout.addView(bv);		        			
		        		}
		        		LinearLayout row1 = new LinearLayout(ctx);
				        row1.setOrientation(LinearLayout.VERTICAL);
						row1.setLayoutParams(new LinearLayout.LayoutParams(ALBUM_ART_BIG_WH + ALBUM_ART_BIG_x_LRmergin, ALBUM_ART_BIG_WH));
						row1.setPadding(3, 3, 3, 3);
				        flayout.addView(row1);
				        if (i==SelectNum) {
					        row1.setGravity(Gravity.CENTER);
					        setTextForBigArt(row1, a.Artist, 13, SelectBigStrColor, false, false);
							setTextForBigArt(row1, a.Album, 14, SelectBigStrColor, true, false);
		        		}
		        		else {
		        			row1.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		        			setTextForBigArt(row1, a.Artist, 10, BigStrColor, false, true);
		        			setTextForBigArt(row1, a.Album, 10, BigStrColor, false, true);
		        		}
		        	}
				}
            }
			// Big-art rows return here; the list-mode layout follows.
			return layout;
        }
        
		AlbumClass a = coll.get(position);
		
		// 背景色設定（選択時だけ色を変えよう）
		if (position==SelectNum) {
			layout.setBackgroundColor(SelectColor);
		}
		else {
			layout.setBackgroundColor(BgColor);
		}

		// アルバムアート
        st.apimg = setImage(a, ALBUM_ART_BG_COLOR, 0, ALBUM_ART_WH);
        if (st.apimg!=null) {
        	layout.addView(st.apimg);
        }
        
    	// アーティスト、アルバム
		{
			LinearLayout row1 = new LinearLayout(ctx);
	        row1.setOrientation(LinearLayout.VERTICAL);
			row1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			row1.setPadding(10, 3, 10, 3);
	        layout.addView(row1);
			// Artist and album are single-line with wrap-content width, beside the thumbnail.
			setText(row1, a.Artist, 12, ArtistColor, false, true);
			setText(row1, a.Album, 14, AlbumColor, true, true);
		}
        
        rtn = layout;
        return rtn;
    }

	public View getBigArtImageView(apImage ai) {
		View rtn = null;
		// Without a margin the image is returned unwrapped.
		if (ai!=null && ALBUM_ART_BIG_x_LRmergin>0) {
			LinearLayout row1 = new LinearLayout(ctx);
	        row1.setOrientation(LinearLayout.HORIZONTAL);
			row1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			rtn = row1;
			if (row1!=null) {
				// Odd margins put the extra pixel on the right; for example, margin 3 gives
				// padding 1 on the left and 2 on the right.
				row1.setPadding(ALBUM_ART_BIG_x_LRmergin/2, 0, (ALBUM_ART_BIG_x_LRmergin+1)/2, 0);
				row1.addView(ai);
			}
		}
		else {
			rtn = ai;
		}
		return rtn;
	}
	
	// 厳しい処理をする apImage のセット
	private apImage setImage(AlbumClass a, int bgColor, int imgKind, int imgWH) {
   		apImage apimg = null;
		// An idAlbum above 0 means the art path is not resolved yet: it is resolved once through
		// RowExpand and then cleared to 0 so later calls skip the query. While busy the query is
		// deferred and the placeholder below is used.
		if (a.idAlbum > 0) {
			if (busy==false) {
	   			a.AlbumArt = RowExpand.getAlbumArtName(ctx, a.idAlbum);
	   			a.idAlbum = 0;
			}
   		}
   		if (a.AlbumArt != null && a.AlbumArt.equals("")==false) {
   			apimg = new apImage(ctx, imgMng, a.AlbumArt, true, imgKind, imgWH, imgWH, bgColor);
   		}
		// The placeholder is album100gray2 for kind 4 and album48 otherwise.
		if (apimg==null) {
			int i = imgKind==4?R.drawable.album100gray2:R.drawable.album48;
			apimg = new apImage(ctx, imgMng, i, true, imgKind, imgWH, imgWH, bgColor);
		}
		return apimg;
	}
	
	private TextView setTextForBigArt(LinearLayout parent, String str, float txtSize, int txtColor, boolean bold, boolean bgColor ){
		// The view is built with single-line, wrap-content params and then switched to multi-line
		// so long names wrap inside the cell.
		TextView tx = setText(parent, str, txtSize, txtColor, bold, true);
		tx.setSingleLine(false);
		if (bgColor) {
			tx.setBackgroundColor(txtBgColor);
		}
		return tx;
	}

	private TextView setText(LinearLayout parent, String str, float txtSize, int color, boolean bold, boolean singleLine){
		TextView txv = new TextView(ctx);
		txv.setText(str);
		txv.setTextColor(color);
		txv.setTextSize(txtSize);
		txv.setSingleLine(singleLine);
		if(bold) {
			txv.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		}
		LinearLayout.LayoutParams param;
		// Multi-line text takes the parent's full width.
		if (singleLine) {
			param = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		else {
			param = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		parent.addView(txv, param);
		return txv;
	}
	
	// 選択設定
    public void setSelection(int selectNum) {
    	// Nothing is redrawn here; the cover click handler calls invalidateViews after this.
    	SelectNum = selectNum;
    }
    
    public int getSelection() {
    	return SelectNum;
    }

   	public void setBigArt(boolean BigArt) {
    	if (curBigArt != BigArt) {
    		// The count is reset before recalc: in list mode it stays 1, and in big-art mode it is
    		// recomputed from Lv.
    		curBigArt = BigArt;
			ALBUM_ART_BIG_x_cnt = 1;
    		recalc(Lv);
    	}
    }
    
    // アイテム番号をリストの行番号に変換
    public int getListY(int itemnum) {
    	int listY = itemnum;
    	if (ALBUM_ART_BIG_x_cnt>0) {
    		// Example: album 7 with 3 columns is on row 2; in list mode the count is 1, so the
    		// index is unchanged.
    		listY = itemnum / ALBUM_ART_BIG_x_cnt;
    	}
    	return listY;
    }

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	private boolean sameStr(String a, String b) {
		boolean rtn = false;
		// Both null, or the same reference, counts as equal; exactly one null does not.
		if (a==b) {
			rtn = true;
		}
		else if (a!=null && b!=null) {
			rtn = a.equals(b);
		}
		return rtn;
	}

	/**
	 * Selection marker for big-art cells, sized like the cell it covers.
	 */
	class borderView extends View {
		private Paint paint = new Paint();
        private int www = 0;
        private int hhh = 0;
        
		borderView(Context context, int w, int h) {
			super(context);
			this.setLayoutParams(
					new LinearLayout.LayoutParams(w, h));
	        www = w;
			hhh = h;
		};
		
		public void onDraw(Canvas canvas) {
			// Fills the area inset 5 pixels with SelectBigColor, then strokes a 5-pixel frame in
			// SwakuColor whose stroke is centered 2 pixels in from each edge.
			paint.setColor(SelectBigColor);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(
				5,
				5,
				www-5,
				hhh-5,
    			paint
      			);
			
			paint.setColor(SwakuColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(5.0f);
			canvas.drawRect(
	            	2,
	            	2,
	            	www-2,
	            	hhh-2,
	    			paint
	      			);
			paint.setStrokeWidth(0);
		};
	}
	
    
    /**
     * Row tag: a snapshot of what a row was built with, compared in getView to decide reuse; in
     * big-art mode only curBigArt is set.
     */
    private class saTag {
    	private apImage apimg;
    	private String Artist=null;
    	private String Album=null;
    	private boolean selected=false;
    	private boolean busy=false;
    	private boolean curBigArt=false;
    }
    
    /**
     * Per-cell tag in big-art rows; myNum is the album index the cell shows.
     */
    private class saTag2 {
    	private apImage apimg;
    	private String Artist=null;
    	private String Album=null;
    	private long myNum=0;
    	private boolean selected=false;
    	private boolean busy=false;
    }
}
