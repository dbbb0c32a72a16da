/*
 * Backs a ListView with a flat list of RowExpand rows that acts as a collapsible tree. Each row's
 * level sets its image, indent and text style. Expanding a row splices its children into the list
 * right after it, and collapsing removes the deeper rows that follow it. getView builds a new
 * layout for each row, made of an optional image, level padding, a three-state checkbox, an
 * expander for artist and album rows with children, and text. Click handlers edit coll or the
 * check flags and then call invalidateViews on the ListView given through setParentListView.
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

public class SongExpandAdapter  extends BaseAdapter {

	/**
	 * Width and height passed to every row image built in setImage.
	 */
	private final int ALBUM_ART_WH = 48;
	/**
	 * Fully transparent background passed to the row images and to the expander box.
	 */
	private final int ALBUM_ART_BG_COLOR = Color.argb(0, 0, 0, 0);

	// ArrayList データタイプ
	private final int VIEW_TYPE_ID = 0;
	private final int VIEW_TYPE_ARTIST = 1;
	private final int VIEW_TYPE_ALBUM = 2;
	private final int VIEW_TYPE_TITLE = 3;

	/**
	 * Results of get3Check: no leaf checked, a mix, or every leaf checked; the checkbox shows as
	 * checked for any result other than CHECK3_ALL_OFF.
	 */
	public static final int CHECK3_ALL_OFF = 0;
    public static final int CHECK3_SOME_ON = 1;
    public static final int CHECK3_ALL_ON  = 2;

	// インスタンス
	private Context ctx;
	/**
	 * getView only builds a row while this is VIEW_TYPE_ID and returns null for any other value;
	 * nothing in this class assigns it after this line.
	 */
	private int viewType = VIEW_TYPE_ID;
	/**
	 * The visible rows in display order; expand and collapse edit this list in place, and it is
	 * the same list object the constructor received.
	 */
	private ArrayList<RowExpand> coll;
	private apImgMng imgMng;
	/**
	 * Click handlers redraw through this; while it is null, rows still change but the list is not
	 * refreshed.
	 */
	private ListView listview = null;
    private boolean busy = false;

	public SongExpandAdapter(Context context, ArrayList<RowExpand> list, int displayWidth, apImgMng im) {
		super();
		ctx = context;
		coll = list;
		imgMng = im;
	}

	/**
	 * List View インスタンスの取得
	 * @return
	 */
	public ListView getParentListView() {
	    return listview;
	}

	/**
	 * List View インスタンスの設定
	 * @param lv ListViewインスタンス
	 */
	public void setParentListView(ListView lv) {
	    listview = lv;
	}

    /**
     * ビジー状態の設定
     * @param b ビジー状態のときtrue
     */
    public void setBusy(boolean b) {
        busy = b;
    }


	/**
	 * データ数を返す
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return coll.size(); // データ数を返す
	}

	/**
	 * 指定された ID（position）のデータを返す
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public RowExpand getItem(int position) {
		// Out-of-range positions return null instead of throwing.
		if( position >= 0 && position < coll.size()) {
			return coll.get(position); // position番目のデータを返す
		} else {
			return null; // positionが有効値ではない
		}
	}

	/**
	 * 指定された ID（position）のIDを返す
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// IDs are positions, so they shift whenever expanding or collapsing inserts or removes
		// rows.
		return position; // position番目のIDを返す
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		switch (viewType) {
		case VIEW_TYPE_ID:
			view = getViewID(position, convertView, parent);
			break;
		default:
			break;
		}
		return view;
	}
    /**
	 * viewの作成
	 *
	 * @param position
	 * @param convertView
	 * @param parent
	 * @return
	 */
	private View getViewID(int position, View convertView, ViewGroup parent) {

        // convertView is never reused as the row; it is passed to apBitmap.cleanupView, and a
        // fresh layout is built below.
        if (convertView != null) {
            apBitmap.cleanupView(convertView);
        }

	    View view = null;
        int titleColor = Color.WHITE;
        int ArtistColor = Color.rgb(0x00, 0x80, 0x80);
        int AlbumColor = Color.rgb(0x00, 0xAC, 0x00);

        // A null list, a bad position or a null row all give a blank padded row, so every position
        // still has a view.
        if( null == coll || position < 0 || position >= coll.size() ) {
			view = makeNullBox();
		} else {
			RowExpand rw = coll.get(position);
			if( rw == null ) {
				view = makeNullBox();
			} else {
                LinearLayout hlayout = new LinearLayout(ctx);
                view = hlayout;
                hlayout.setOrientation(LinearLayout.HORIZONTAL);

                // Level picks the image (none at 0), the indent and the title color below.
                int level = rw.getLevel();

                // 左側にimage を追加
                setImage(hlayout, level, rw);

                // Level による空白詰め
                apBitmap.setSpaceLevel(ctx, hlayout, level);

                // チェックボックス
                set3CheckBox(hlayout, rw);

				boolean setTitle = false;
				// Artist, album, ID and all-data rows fall through to one path that shows a single
				// text line; title rows take their own path, and any other value adds no text.
				switch ( rw.getDataFor() ) {
				case RowExpand.DATA_FOR_ALL:
				case RowExpand.DATA_FOR_ID:
				case RowExpand.DATA_FOR_ARTIST:
					// アーチスト
				case RowExpand.DATA_FOR_ALBUM:
					// アルバム

					switch ( rw.getDataFor() ) {
					// Only artist and album rows get an expander, and setExpandBox adds it only
					// when they have children.
					case RowExpand.DATA_FOR_ARTIST:
						// アーチスト
					case RowExpand.DATA_FOR_ALBUM:
						// アルバム
						setExpandBox(hlayout, rw);
						break;
					default:
						break;
					}

					{
						// タイトル
						LinearLayout linear = new LinearLayout(ctx);
						linear.setOrientation(LinearLayout.HORIZONTAL);
						linear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						linear.setPadding(0, 10, 0, 0);
						hlayout.addView(linear);

	                    setTitle = true;

	                    String title = null;
						switch ( rw.getDataFor() ) {
						case RowExpand.DATA_FOR_ALL:
						case RowExpand.DATA_FOR_ID:
							title = rw.getTitle();
							break;
						case RowExpand.DATA_FOR_ARTIST:
							// アーチスト
							title = rw.getArtist();
							break;
						case RowExpand.DATA_FOR_ALBUM:
							// アルバム
							title = rw.getAlbum();
							break;
						default:
							break;
						}

						// Text is bold by default; level 2 rows use AlbumColor and level 3 rows
						// use ArtistColor, both in plain weight, so an album row at level 2 shows
						// its album name in plain AlbumColor.
						boolean bold = setTitle;
						switch ( level ) {
						case 2:
		                    titleColor = AlbumColor;
		                    bold = false;
							break;
						case 3:
		                    titleColor = ArtistColor;
		                    bold = false;
							break;
						default:
							break;
						}

						setText(linear, title, 16, titleColor, bold);
					}
					break;

				case RowExpand.DATA_FOR_TITLE:
					{
						// Nested title rows (level above 1) show only the title, bold in
						// ArtistColor; top-level title rows get two lines, the title above and the
						// artist and album below.
						if( level > 1 ) {
							// タイトル
							LinearLayout linear = new LinearLayout(ctx);
							linear.setOrientation(LinearLayout.HORIZONTAL);
							linear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
							linear.setPadding(0, 10, 0, 0);
							hlayout.addView(linear);

		                    setText(linear, rw.getTitle(), 16, ArtistColor, true);
						} else {

		                    // 縦配置のリニアレイアウトを作成
		                    LinearLayout vlayout = new LinearLayout(ctx);
		                    vlayout.setOrientation(LinearLayout.VERTICAL);
		                    hlayout.addView(vlayout);
							{
			                    // タイトル
								LinearLayout linear = new LinearLayout(ctx);
								linear.setOrientation(LinearLayout.HORIZONTAL);
								linear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			                    linear.setPadding(5, 0, 3, 0);
								vlayout.addView(linear);

			                    setText(linear, rw.getTitle(), 14, titleColor, true);
							}
							{
								// アーチスト
								LinearLayout linear = new LinearLayout(ctx);
								linear.setOrientation(LinearLayout.HORIZONTAL);
								linear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			                    linear.setPadding(5, 0, 2, 0);
			                    vlayout.addView(linear);

								setText(linear, rw.getArtist(), 12, ArtistColor, false);
								// Spacer between artist and album; setText skips a null or empty
								// artist or album, leaving only the spacer and the other text.
								setText(linear, "   ", 12, Color.BLUE, false);
								setText(linear, rw.getAlbum(), 12, AlbumColor, false);
							}
		                }
					}
					break;
				}
			}
		}
		return view;
	}

	/**
	 * Expand Box の表示処理
	 * 基点となるパネルの左部分に表示
	 * @param parent 親
	 * @param rw 基点となるパネル
	 */
	private void setExpandBox(LinearLayout parent, RowExpand rw) {
		ArrayList<RowExpand>rwArray = rw.getChildren();
		// Rows without children get no expander, so leaves cannot be toggled.
		if( rwArray != null && rwArray.size() > 0 ) {
			boolean expand = rw.getExpand();

			ExpandBox ncBox = new ExpandBox(ctx, ALBUM_ART_BG_COLOR, 45, 45);
			// The click handler reads the row back from the box through this link.
			ncBox.setLink(rw);
			if( expand ) {
				ncBox.setImageResource(R.drawable.expander_ic_maximized);
			} else {
				ncBox.setImageResource(R.drawable.expander_ic_minimized);
			}
			ncBox.setOnClickListener(new View.OnClickListener()  {
		        public void onClick(View v) {
		        	ExpandBox cb = (ExpandBox)v;
		        	RowExpand rw = cb.getLink();
					// The list is edited first and redrawn after, so getView sees the new coll.
					set3ExpandOnOff(rw);
		             listviewRedraw();
		         }
		     });
			parent.addView(ncBox);
		}
	}

	/**
	 * OnOffを設定
	 * @param rw RowExpande
	 */
	private void set3ExpandOnOff(RowExpand rw) {
		// The flag is flipped before the row is looked up, so it changes even when the row is not
		// in coll.
		boolean exp = rw.getExpand();
		if( exp ) {
			exp = false;
		} else {
			exp = true;
		}
		rw.setExpand(exp);

		// Found by reference identity, not equals; -1 stops any list change.
		int snum = getMyVisibleNum(rw);
		if( coll == null || snum < 0 ) {
			return;
		}

		ArrayList<RowExpand>rwArray = null;

		// Children go directly after the parent, in order; a parent at index 3 with two children
		// puts them at 4 and 5, and null children are skipped.
		if( exp ) {
			// Exp Onの場合
			rwArray = rw.getChildren();

			int n = 0;
			if (rwArray != null) {
				n = rwArray.size();
			}
			for( int i = 0; i < n; i++ ) {
				RowExpand r = rwArray.get(i);
				if( r != null ) {
					snum++;
					coll.add(snum, r);
				}

			}
		} else {
			// Exp Off の場合
			int level = rw.getLevel();
			// Every following row with a deeper level is removed and its expand flag is cleared,
			// which also covers grandchildren. For a parent at level 1 and index 2, followed by
			// rows of level 2, 3, 2 and 1, the three deeper rows go and the loop stops at the
			// level 1 row.
			int pos = snum + 1;

			// Removal always happens at pos because later rows shift up, and n counts down with
			// each removal so pos < n follows the shrinking size.
			for( int n = coll.size(); pos<n; n-- ) {
				RowExpand r = coll.get(pos);
				if( r.getLevel() <= level ) {
					break;	// 親と同じ level 以下で終了
				}
				r.setExpand(false);
				coll.remove(pos);
			}
		}
	}

	/**
	 * 表示じのポジション取得
	 * @param rw RowExpand
	 * @return -1 の場合は未検出
	 */
	private int getMyVisibleNum(RowExpand rw) {
		// Stays -1 for an empty list or for a row that is not present.
		int snum = -1;
		int n = coll.size();
		if( n > 0 ) {
			for( int i = 0; i < n; i++ ) {
				if( coll.get(i) == rw ) {
					snum = i;
					break;
				}
			}
		}
		return snum;
	}

	/**
	 * Checkbox処理
	 * @param parent 親
	 * @param rw 基点となるパネル
	 */
	private void set3CheckBox(LinearLayout parent, RowExpand rw) {
		int check3 = get3Check(rw);
		Check3Box ncBox = new Check3Box(ctx);
		ncBox.setLink(rw);
		// State is set before the listener is attached, so building the view does not fire
		// onCheckedChanged.
		ncBox.setChecked(check3 != CHECK3_ALL_OFF);
		// A mixed state still shows as checked and is marked only by the background color.
		if( check3 == CHECK3_SOME_ON ) {
			ncBox.setBackgroundColor(envConst.CHECK3_SOME_ON_COLOR);
		}

		ncBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		         	Check3Box cb2 = (Check3Box)buttonView;
	        		RowExpand rw2 = cb2.getLink();
	        		// Writes the flag to this row and every descendant; parents are not written,
	        		// because their shown state comes from get3Check on redraw.
	        		set3CheckedChildren(rw2, isChecked);
		             listviewRedraw();
		         }
		     });
		parent.addView(ncBox);
	}

	/**
	 * ListView再表示
	 */
    private void listviewRedraw() {
    	if( listview != null ) {
    		listview.invalidateViews();
    	}
	}

	/**
	 * 3Stage CheckBoxのチェック状態を子供まで設定
	 * @param rw RowExpand
	 * @param isChecked チェック状態
	 */
	static void set3CheckedChildren(RowExpand rw, boolean isChecked) {
		ArrayList<RowExpand> rwArray = rw.getChildren();
		rw.setChecked(isChecked);

		int n = 0;
		if (rwArray != null) {
			n = rwArray.size();
		}

		for( int i = 0; i < n; i++ ) {
			RowExpand r = rwArray.get(i);
			set3CheckedChildren(r, isChecked);
		}
	}

	/**
	 * Check状況の検出
	 * @param rw
	 * @return
	 *
	 * 0：未Check
	 * 1：一部Check
	 * 2：全部Check
	 */
	public int get3Check(RowExpand rw) {

		// rw の下にあるすべての子供のCHECK状況を調査する
		ArrayList<RowExpand> rwArray = rw.getChildren();

		int n = 0;
		if (rwArray != null) {
			n = rwArray.size();
		}

		// A parent's state comes from its children's states, recursively down to the leaves.
		// Children in ALL_ON and ALL_OFF give cnt3 1, cnt1 1 and cnt 2, so SOME_ON; a single
		// SOME_ON child also gives SOME_ON.
		if(n > 0) {
			int cnt1 = 0;
			int cnt2 = 0;
			int cnt3 = 0;
			for( int i = 0; i < n; i++ ) {
				RowExpand r = rwArray.get(i);
				// Null children are not counted; if every child is null, cnt is 0 and the first
				// test returns CHECK3_ALL_ON.
				if( r != null ) {
					switch( get3Check(r) ) {
					case CHECK3_ALL_OFF:
						cnt1++;
						break;
					case CHECK3_SOME_ON:
						cnt2++;
						break;
					case CHECK3_ALL_ON:
						cnt3++;
						break;
					}
				}
			}
			int cnt = cnt1+cnt2+cnt3;
			if(cnt3 == cnt) return CHECK3_ALL_ON;
			else if( cnt1 == cnt ) return CHECK3_ALL_OFF;
			else return CHECK3_SOME_ON;

		} else {
			// A leaf, or a row with an empty child list, uses its own checked flag; a row with
			// children ignores its own flag.
			int check3 = CHECK3_ALL_OFF;

			if( rw.getChecked() ) {
				check3 = CHECK3_ALL_ON;
			} else {
				check3 = CHECK3_ALL_OFF;
			}
			return check3;
		}
	}


	/**
	 * テキストの表示処理
	 * @param parent 親
	 * @param str テキスト
	 * @param txtSize サイズ
	 * @param color 色
	 * @param bold ボールドの設定
	 */
	private void setText(LinearLayout parent, String str, float txtSize, int color, boolean bold) {
		// Null or empty text adds no view at all.
		if ((str == null) || str.equals("")) {
			// 何もしない
		} else {
			TextView txv = new TextView(ctx);
			txv.setText(str);
			txv.setTextColor(color);
			txv.setTextSize(txtSize);
			if ( bold ) {
				txv.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
			}
	        LinearLayout.LayoutParams param =
	                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			parent.addView(txv, param);
		}
	}

	/**
	 * 画像の表示処理
	 * @param parent 親
	 * @param level レベル
	 * @param rw RowExpand
	 */
	private void setImage(LinearLayout parent, int level, RowExpand rw) {

		// Level 0 rows get no image.
		if( level > 0 ) {
			// 画像サイズ
			int width = ALBUM_ART_WH;
			int height = ALBUM_ART_WH;

			apImage apimg = null;
			// Artist rows always use the artist drawable. Other rows use their album art path when
			// one is set, or else a placeholder for album and title rows; any other kind gets no
			// image.
			if( rw.getDataFor() == RowExpand.DATA_FOR_ARTIST ) {
				// アーチスト
				apimg = new apImage(ctx, imgMng, R.drawable.artist48, true, 0, width, height, ALBUM_ART_BG_COLOR );
			} else {
				String fname = rw.getAlbumArt();
				if ( (fname == null) || fname.equals("")) {
					switch ( rw.getDataFor() ) {
					case RowExpand.DATA_FOR_ALBUM:
						// アルバム
						apimg = new apImage(ctx, imgMng, R.drawable.album48, true, 0, width, height, ALBUM_ART_BG_COLOR );
						break;
					case RowExpand.DATA_FOR_TITLE:
						// タイトル
						apimg = new apImage(ctx, imgMng, R.drawable.title48, true, 0, width, height, ALBUM_ART_BG_COLOR );
						break;
					default:
						break;
					}
				} else {
					// パスが記録されている場合には、カバーア－ト表示を変更
					apimg = new apImage(ctx, imgMng, fname, true, 0, width, height, ALBUM_ART_BG_COLOR );
				}
			}
			if( apimg != null ) {
				parent.addView(apimg);
			}
		}
	}

	/**
	 * Placeholder row with only spacing, for positions that have no data.
	 */
	private View makeNullBox() {
	    LinearLayout top = new LinearLayout(ctx);
        if (top != null) {
            top.setOrientation(LinearLayout.HORIZONTAL);
            top.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            apBitmap.setSpace(ctx, top, 20);
        }
        return top;
	}
}
