/*
 * Supplies the rows for a single-choice list of names, with one index highlighted. Each row is
 * built as a vertical LinearLayout holding a padded horizontal layout with one bold sans-serif
 * text view. The highlighted index is set at construction and changed through setSelection. Rows
 * read it only when the list view rebuilds them, so the caller must notify the adapter after a
 * change. The list is held by reference, so its owner's changes show up in getCount and in later
 * rows.
 */
package jp.taldatia.superloudtrial;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/********************************************************************
*
* PlayListSelectAdapter.java
*
********************************************************************/

public class PlayListSelectAdapter extends BaseAdapter {

	/**
	 * Defaults: a fully transparent background, which the five-argument constructor keeps, plus a
	 * translucent highlight and a text colour that both constructors replace.
	 */
	private int BgColor = Color.argb(0, 0, 0, 0);
	private int SelectColor = Color.argb(128, 204, 204, 255);
	private int TxtColor = Color.rgb(64, 64, 128);

	private Context					ctx;
	private ArrayList<String>		coll;
	/**
	 * Row index drawn in SelectColor; a value outside the list highlights nothing.
	 */
	private int						SelectNum;

	//コンストラクタ
	public PlayListSelectAdapter(Context _context, ArrayList<String> collection, int selectnum, int txtcolor, int selectcolor) {
		super();
		ctx = _context;
		coll = collection;
		SelectNum = selectnum;
		TxtColor = txtcolor;
		SelectColor = selectcolor;
	}

	public PlayListSelectAdapter(Context _context, ArrayList<String> collection, int selectnum, int txtcolor, int bgcolor, int selectcolor) {
		super();
		ctx = _context;
		coll = collection;
		SelectNum = selectnum;
		TxtColor = txtcolor;
		BgColor = bgcolor;
		SelectColor = selectcolor;
	}

/********************************************************************/
// getCount
// [入力]				無し
// [出力] int			(int)			アイテム数
/********************************************************************/
	public int getCount() {
		return coll.size();
	}

/********************************************************************/
// getItem
// [入力] position		(int)			セル位置
// [出力] String		(String)		名称
/********************************************************************/
	public String getItem(int position) {
		// Positions out of range give null instead of throwing.
		return (position >= 0 && position < coll.size()) ? coll.get(position) : null;
	}

/********************************************************************/
// getItemId
// [入力] position		(int)			セル位置
// [出力] long			(long)			セル位置
/********************************************************************/
	public long getItemId(int position) {
		return position;
	}

/********************************************************************/
// getView
// [入力] position		(int)			セル位置
// [入力] convertView	(View)
// [入力] parent		(ViewGroup)		親
// [出力] View			(View)			セルの表示
/********************************************************************/
	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is not reused; every call builds a new row.
		LinearLayout retview = new LinearLayout(ctx);
		retview.setOrientation(LinearLayout.VERTICAL);

		if( position == SelectNum )
		{
			retview.setBackgroundColor(SelectColor);
		}
		else
		{
			retview.setBackgroundColor(BgColor);
		}

		LinearLayout item1 = new LinearLayout(ctx);
		item1.setOrientation(LinearLayout.HORIZONTAL);
		item1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		item1.setPadding(10, 5, 10, 5);
		retview.addView(item1);
		// The size 20 goes through TextView.setTextSize, which reads it as scaled pixels.
		setText(item1, coll.get(position), 20, TxtColor, true);
		return retview; //return LinearLayout
	}

/********************************************************************/
// setText
// [入力] linearLayout	(LinearLayout)	レイアウト
// [入力] str			(String)		テキスト
// [入力] txtSize		(float)			文字サイズ
// [入力] color			(int)			色
// [入力] bold			(boolean)		bold
// [出力]				無し
/********************************************************************/
	private void setText(LinearLayout linearLayout, String str, float txtSize, int color, boolean bold) {
		TextView txv = new TextView(ctx);
		txv.setText(str);
		txv.setTextColor(color);
		txv.setTextSize(txtSize);
		if( bold == true )
		{
			txv.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayout.addView(txv, params);
	}

/********************************************************************/
// setSelection
// [入力] selectnum		(int)			選択番号
// [出力]				無し
/********************************************************************/
	public void setSelection(int selectnum)
	{

		// Only stores the index; rows already on screen keep their colour until the adapter is
		// notified.
		SelectNum = selectnum;
	}

}
