/*
 * Builds one settings screen row per settingRow: a horizontal layout with a 30 by 30 icon, a
 * 10-unit gap and a white label of size 20.
 */
package jp.taldatia.superloudtrial;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/*
 * 設定画面のアダプター
 */

public class settingAdapter extends BaseAdapter {
	private ArrayList<settingRow> coll;
	private Context ctx;
	public settingAdapter(Context context,ArrayList<settingRow> list) {
		ctx = context;
		coll = list;
	}
	public int getCount() {
		return coll.size();
	}
	/**
	 * Returns null for a position outside the list instead of throwing.
	 */
	public settingRow getItem(int position) {
		settingRow rtn = null;
		if (position >= 0 && position < coll.size()) {
			rtn = coll.get(position);
		}
		return rtn ;
	}
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Builds a fresh row on each call and ignores convertView; getView uses coll.get, so an
	 * out-of-range position throws here.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		settingRow rw = coll.get(position);
		LinearLayout top = new LinearLayout(ctx);
		top.setOrientation(LinearLayout.HORIZONTAL);
		top.setPadding(5, 5, 5, 5);

		// アイコン
		setIcon(top,rw.getIcon(),30,30);
		
		// 間隔
		apBitmap.setSpace(ctx,top,10);
		// ラベル
		setText(top,rw.getLabel(), 20,Color.WHITE,false);
		return top;
	}
	
	// アイコンの設定
	private void setIcon(LinearLayout parent,int icon,int w,int h) {
		ImageView iv = new ImageView(ctx);
		iv.setImageResource(icon);
		LinearLayout.LayoutParams param;
	    iv.setScaleType(ImageView.ScaleType.FIT_XY); //アイコンのサイズを引き伸ばして合わせる
		// Uses a fixed size only when both sides are positive, otherwise wrap content; FIT_XY
		// stretches the icon to that box.
		if (w > 0 && h > 0) {
			param = new LinearLayout.LayoutParams(w,h);
		} else {
			param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		parent.addView(iv,param);
	}
	// テキストの設定
	private void setText(LinearLayout parent,int str,float txtSize,int color,boolean bold) {
		TextView txv = new TextView(ctx);
		txv.setText(str);
		txv.setTextColor(color);
		txv.setTextSize(txtSize);
		if (bold) {
			txv.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		}
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		parent.addView(txv,param);
	}
}
