/*
 * Shows a tree of RowExpand entries in a ListView as a flat list in display order, and keeps that
 * list in step as rows are expanded or collapsed. Each row view is built anew from an image, an
 * indent, a tri-state check box, an expand box for artist and album rows that have children, and
 * text. Tapping the expand box inserts or removes rows in coll. Tapping the check box writes the
 * new state down the subtree. Both then redraw through the ListView given to setParentListView. A
 * row's check state is always recomputed from its children, so parent rows are never stored as
 * partly checked.
 */
package jp.taldatia.superloudtrial;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchListAdapter extends BaseAdapter
{
	/**
	 * Width and height passed to every row image; the expand box uses 3 less on each side, so 45
	 * by 45.
	 */
	private final int ALBUM_ART_WH = 48;
	private final int ALBUM_ART_BG_COLOR = Color.argb(0,0,0,0);		// transparent

    public static final int CHECK3_ALL_OFF = 0;
    public static final int CHECK3_SOME_ON = 1;
    public static final int CHECK3_ALL_ON = 2;

	private Context ctx;
	/**
	 * The list passed to the constructor, not a copy, so the caller sees the rows that expand and
	 * collapse insert and remove here.
	 */
	private ArrayList<RowExpand> coll;
	private apImgMng imgMng;
	
	private final int VIEW_TYPE_ID = 0;
	private final int VIEW_TYPE_ARTIST = 1;
	private final int VIEW_TYPE_ALBUM = 2;
	private final int VIEW_TYPE_TITLE = 3;
	
	private int viewType = VIEW_TYPE_ID;
	
	private ListView listview = null;
	private boolean busy = false;
	
	public SearchListAdapter(Context context, ArrayList<RowExpand> aArray, int displayWidth, apImgMng im) {
		this.ctx = context;
		this.coll = aArray;
		this.imgMng = im;
	}

	public void setBusy(boolean mybusy){
		this.busy = mybusy;
	}

	public ListView getParentListView(){
		return listview;
	}
	public void setParentListView(ListView lv){
		listview = lv;
	}
	
	@Override
	public int getCount() {
		return coll.size();
	}
	
	@Override
	public RowExpand getItem(int position) {
		// An out-of-range position gives null instead of throwing.
		if((position >= 0) && (position < coll.size())){
			return coll.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so a row's id changes whenever rows above it are inserted or
		// removed.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;

		switch(viewType){
		case VIEW_TYPE_ID:
			v = getViewID(position, convertView, parent);
			break;
			
		case VIEW_TYPE_ARTIST:
			break;
			
		case VIEW_TYPE_ALBUM:
			break;
			
		case VIEW_TYPE_TITLE:
			break;
		
		default:
			break;
		}
		
		return v;
	}
	
	/**
	 * convertView is never reused; each call builds a new row. Children are added left to right as
	 * image, indent, check box, optional expand box, then text.
	 */
	private View getViewID(int position, View convertView, ViewGroup parent){
		int TextColor = Color.WHITE;
		int ArtistColor = Color.rgb(0, 128, 128);	// Teal
		int AlbumColor = Color.rgb(0,172,0);		// Green
		
		
		RowExpand rw = coll.get(position);
		LinearLayout top = new LinearLayout(ctx);
		top.setOrientation(LinearLayout.HORIZONTAL);
		int level = rw.getLevel();
		
		// Add ImageView
		setImage(top, level, rw);				// Album Art
		// Add Space
		apBitmap.setSpaceLevel(ctx, top, level);	// Space
		
		
		// Checkbox set
		set3CheckBox(top, rw);
		
		switch(rw.getDataFor()){
		case RowExpand.DATA_FOR_ALL:
		case RowExpand.DATA_FOR_ID:
		case RowExpand.DATA_FOR_ARTIST:
		case RowExpand.DATA_FOR_ALBUM:
			{
				switch(rw.getDataFor()){
				case RowExpand.DATA_FOR_ARTIST:
				case RowExpand.DATA_FOR_ALBUM:
					setExpandBox(top, rw);
					break;
				}
				LinearLayout layout = new LinearLayout(ctx);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layout.setLayoutParams(param);
				layout.setPadding(0, 10, 0, 0);		// Space
				
				top.addView(layout);
				
				String s = null;
				boolean sansBold = true;
				switch(rw.getDataFor()){
				case RowExpand.DATA_FOR_ALL:
				case RowExpand.DATA_FOR_ID:
					s = rw.getTitle();
					break;
				case RowExpand.DATA_FOR_ARTIST:
					s = rw.getArtist();
					break;
				case RowExpand.DATA_FOR_ALBUM:
					s = rw.getAlbum();
					break;
				}
				// Text colour and weight follow the row's depth. For example, an album row at
				// level 2 shows its album name in green, not bold, while any level other than 2 or
				// 3 gets white bold text.
				switch(level){
					case 2:
						TextColor = AlbumColor;
						sansBold = false;
						break;
						
					case 3:
						TextColor = ArtistColor;
						sansBold = false;
						break;
						
					case 1:
					default:
						TextColor = Color.WHITE;
						sansBold = true;
						break;
				}
				setText(layout, s, 16f, TextColor, sansBold);
		    	}
			break;
			
		// A title row below the top level gets one 16-size teal bold line. A top-level title row
		// gets two lines: the title at 14 in white bold, then artist and album at 12.
		case RowExpand.DATA_FOR_TITLE:
			{
				float TxtSize = 14;
				float Txt2Size = 12;

				if(level > 1){
					TxtSize = 16;
					LinearLayout layout = new LinearLayout(ctx);
					layout.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					layout.setLayoutParams(param);
					layout.setPadding(0, 10, 0, 0);		// Space

					top.addView(layout);

					setText(layout, rw.getTitle(), TxtSize, ArtistColor, true);
					
				}
				else{
					LinearLayout layout = new LinearLayout(ctx);
					layout.setOrientation(LinearLayout.VERTICAL);
					top.addView(layout);
					
					LinearLayout line1 = new LinearLayout(ctx);
					line1.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					line1.setLayoutParams(param);
					line1.setPadding(5, 0, 3, 0);		// Space

					layout.addView(line1);

					setText(line1, rw.getTitle(), TxtSize, TextColor, true);

					LinearLayout line2 = new LinearLayout(ctx);
					line2.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					line2.setLayoutParams(param2);
					line2.setPadding(5, 0, 2, 0);		// Space

					layout.addView(line2);
					setText(line2, rw.getArtist(), Txt2Size, ArtistColor, false);
					// Three blue spaces separate the artist from the album on the second line.
					setText(line2, "   ", Txt2Size, Color.BLUE, false);
					setText(line2, rw.getAlbum(), Txt2Size, AlbumColor, false);
					
				}
				
			}
			break;
			
		}
		return top;
}
	
	/**
	 * Adds the expand box only when the row has at least one child. The icon shows the current
	 * expand flag, and the row is linked to the box so the click handler can find it from the
	 * view.
	 */
	private void setExpandBox(LinearLayout parent, RowExpand rw){
		ArrayList<RowExpand> children = rw.getChildren();
    	if(children != null){
    		if(children.size() > 0){	    	
		    	boolean exp = rw.getExpand();
		    	ExpandBox ncBox = new ExpandBox(ctx, ALBUM_ART_BG_COLOR, ALBUM_ART_WH-3, ALBUM_ART_WH-3);
				
				ncBox.setLink(rw);
				ncBox.setImageResource(exp? R.drawable.expander_ic_maximized: R.drawable.expander_ic_minimized);
				ncBox.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						ExpandBox cb = (ExpandBox) v;
						RowExpand rw = cb.getLink();
						set3ExpandOnOff(rw);
						listviewRedraw();		//redraw
					}
				});
				parent.addView(ncBox);
    		}
    	}
	}

	/**
	 * Expanding inserts each non-null child directly after the row, in order; a row at index 3
	 * with two children puts them at 4 and 5. Collapsing removes the following rows while their
	 * level is deeper than this row's. With levels [1,2,3,2,1], collapsing index 0 removes indexes
	 * 1 to 3 and stops at the next level-1 row. Removed rows get their expand flag cleared, so
	 * expanding again shows only direct children.
	 */
	private void set3ExpandOnOff(RowExpand rw){
		boolean exp = rw.getExpand();
		exp = !exp;
		rw.setExpand(exp);				// toggle
		int snum = getMyVisibleNum(rw);
		// getMyVisibleNum gives -1 for a row not in coll; then only the flag changes and coll is
		// left as is.
		if((coll == null) || (snum < 0)){
			return;
		}
		if(exp == true){			// expand on
			
			ArrayList<RowExpand> children = rw.getChildren();
			int n = children != null ? children.size(): 0;

			for(int i = 0 ; i < n ; i++){
				RowExpand r = children.get(i);
				if(r != null){
					snum++;
					coll.add(snum, r);
				}
			}

		} else{								// expand off
			int level = rw.getLevel();
			
			int n = coll.size();
			for(int i = snum + 1 ; i < n ; i++){
				RowExpand r = coll.get(i);
				if(r.getLevel() <= level)
					break;
				r.setExpand(false);		// expand off
				// remove shifts later rows down one place, so n and i both drop to look at the
				// same index again.
				coll.remove(i);
				n--;
				i--;
			}
		}
		return;
	}
	
	/**
	 * Matches by identity (==), not equals, and returns the first match, or -1 when the row is
	 * absent or coll is empty.
	 */
	private int getMyVisibleNum(RowExpand rw){
		int snum = -1;
		int n = coll.size();
		if(n > 0){
			for(int i = 0 ; i < n ; i++){
				if(coll.get(i) == rw){
					snum = i;
					break;
				}
			}
		}
		return snum;
	}
	
	/**
	 * The box shows checked for both all-on and some-on. The some-on case is marked only by the
	 * background colour. The listener is attached after setChecked, so setting the initial state
	 * does not fire it.
	 */
	private void set3CheckBox(LinearLayout parent, RowExpand rw){
    	int check3 = get3Check(rw);
    	
    	Check3Box ncBox = new Check3Box(ctx);
    	ncBox.setLink(rw);
    	ncBox.setChecked(check3 != CHECK3_ALL_OFF);
    	if(check3 == CHECK3_SOME_ON){
    		ncBox.setBackgroundColor(envConst.CHECK3_SOME_ON_COLOR);
    	}
    	ncBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		
    		@Override
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			Check3Box cb = (Check3Box) buttonView;
    			RowExpand rw = cb.getLink();
    			
    			// The tapped row and all its descendants are written. Parent states are recomputed
    			// from their children by get3Check on the redraw.
    			SongExpandAdapter.set3CheckedChildren(rw, isChecked);
    			
    			checkedAfterRtn();
    			listviewRedraw();
    		}
    	});
    	 
		parent.addView(ncBox);
	}
	
	public void checkedAfterRtn(){
		;
	}
	
    /**
     * invalidateViews makes the list call getView again for every visible row, so new expand and
     * check states appear. Without a ListView set, the data still changes but nothing redraws.
     */
    private void listviewRedraw(){
    	if(listview != null){
    		listview.invalidateViews();
    	}
    }
    
    /**
     * Recurses to the leaves; a leaf uses its own checked flag. Children states ON and OFF give
     * SOME_ON, and ON and ON give ALL_ON. A child that is SOME_ON makes the parent SOME_ON.
     */
    private int get3Check(RowExpand rw){	// all check:2 some(any) ckeck:1 all uncheck:0
    	ArrayList<RowExpand> children = rw.getChildren();
    	int n = children != null ? children.size(): 0;
    	if(n > 0){
		    	int cnt3 = 0;
		    	int cnt2 = 0;
		    	int cnt1 = 0;
		    	for(int i = 0 ; i < n ; i++){
		    		RowExpand r = children.get(i);
		    		if(r != null){
		    			switch(get3Check(r)){
		    			case CHECK3_ALL_OFF:
				    		cnt1++;
		    				break;
		    				
		    			case CHECK3_ALL_ON:
		    				cnt3++;
		    				break;
		    				
		    			case CHECK3_SOME_ON:
		    				cnt2++;
		    				break;
		    			}
		    		}
		    	}
		    	// n is recounted to include only non-null children. A list holding only nulls
		    	// gives n = 0, which matches cnt3 and so returns ALL_ON.
		    	n = cnt1 + cnt2 + cnt3;
		    	if(cnt3 == n){	// all children on
		    		return CHECK3_ALL_ON;
		    	}
		    	
		    	if(cnt1 == n){	// all children off
		    		return CHECK3_ALL_OFF;
		    	}
		    	
		    	return CHECK3_SOME_ON;
    	}
    	else
    		return rw.getChecked() ? CHECK3_ALL_ON: CHECK3_ALL_OFF;
    }
	
	/**
	 * Appends a wrap-content TextView. Bold gives bold sans-serif; otherwise the default typeface
	 * is kept. The size goes to TextView.setTextSize, which reads it as scaled pixels.
	 */
	private void setText(LinearLayout parent, String str, float txtSize, int color, boolean bold){
		TextView txv = new TextView(ctx);
		txv.setText(str);
		txv.setTextColor(color);
		txv.setTextSize(txtSize);
		if(bold == true){
			txv.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		}
		
    	LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    	parent.addView(txv, param);
	}

	/**
	 * Artist rows always get the artist icon. Other rows use the album art file when its name is
	 * non-empty, or else a fallback icon for album and title rows. ALL and ID rows without art get
	 * no image, so the row starts with the indent.
	 */
	private void setImage(LinearLayout parent, int level, RowExpand rw){
		apImage apimg = null;

	   	if(rw.getDataFor() == RowExpand.DATA_FOR_ARTIST){
	   		apimg = new apImage(ctx, imgMng, R.drawable.artist48, true, 0, ALBUM_ART_WH, ALBUM_ART_WH, ALBUM_ART_BG_COLOR);
	   	}
	   	else{
		   	final String fname = rw.getAlbumArt();
			if(( fname == null ) ||
			   ( fname.equals(""))) {
	    		switch(rw.getDataFor()){
			   	case RowExpand.DATA_FOR_ALBUM:
			   		apimg = new apImage(ctx, imgMng, R.drawable.album48, true, 0, ALBUM_ART_WH, ALBUM_ART_WH, ALBUM_ART_BG_COLOR);
			   		break;
	    		case RowExpand.DATA_FOR_TITLE:
	    			apimg = new apImage(ctx, imgMng, R.drawable.title48, true, 0, ALBUM_ART_WH, ALBUM_ART_WH, ALBUM_ART_BG_COLOR);
	    			break;
	    		}
			}
			else{
				apimg = new apImage(ctx, imgMng, fname, true, 0, ALBUM_ART_WH, ALBUM_ART_WH, ALBUM_ART_BG_COLOR);
			}
	   	}
	   	if(apimg != null){
			parent.addView(apimg);
	   	}
	}
	
}
