/*
 * List adapter for the preset equalizer chooser: it reads preset names and their value arrays from
 * a geqData, and for each position builds a row showing the name over a small waveView graph of
 * that preset's values. The selected index is set at construction and updated through
 * setSelection; it picks the highlighted row colors and is passed to the graph. Changes show only
 * after the owning list is refreshed.
 */
package jp.taldatia.superloudtrial;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EQmodeAdapter extends BaseAdapter {
	public EQmodeAdapter(Context context,geqData presetData,
			int aSelectNum,double abarMin, double abarMax) {
		super();
		ctx = context;
		coll= presetData.GEQpresetNames;
		values = presetData.GEQpresetValues;
		SelectNum = aSelectNum;
		BarMin = abarMin;
		BarMax = abarMax;
	}

	public int getCount() {
		return coll.length;
	}
	public String getItem(int position) {
		if (position >= 0 && position < coll.length) return coll[position];
		return null;
	}
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Builds a fresh row on every call and does not reuse convertView. The name area and the graph
	 * area are stacked in one FrameLayout, so the name sits top-left and the graph is pushed right
	 * and bottom over the same space.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// The selected row gets a blue-grey background with dark navy text; other rows get a
		// near-black background with white text.
		final int normal_color=Color.rgb(255,255,255),select_color=Color.rgb(0,0,64),
				  selecrow_color  = Color.argb(255,128,128,196),
				  normalrow_color = Color.argb(255, 32, 32, 32);
		int rowColor;
		String name = coll[position];
		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		rowColor=(position==SelectNum) ? selecrow_color : normalrow_color;

		//行選択表示設定
		layout.setBackgroundColor(rowColor);

		//配置オブジェクトの生成
		FrameLayout frameParts = new FrameLayout(ctx);
		if (frameParts != null) {
			frameParts.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			//余白
			frameParts.setPadding(6, 6, 6, 6);

			layout.addView(frameParts);

			// Presetモード名称
			LinearLayout aLinearLayoutTxt = new LinearLayout(ctx);
			aLinearLayoutTxt.setOrientation(LinearLayout.VERTICAL);
			aLinearLayoutTxt.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			aLinearLayoutTxt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			//余白
			aLinearLayoutTxt.setPadding(6, 0, 6, 0);
			frameParts.addView(aLinearLayoutTxt);
			setText(aLinearLayoutTxt, name,20f,(position==SelectNum) ? select_color : normal_color,
				true);

			// Equalizer値による波形設定
			LinearLayout aLinearLayoutEqV = new LinearLayout(ctx);
			aLinearLayoutEqV.setOrientation(LinearLayout.VERTICAL);
			aLinearLayoutEqV.setGravity(Gravity.RIGHT|Gravity.BOTTOM);
			aLinearLayoutEqV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			frameParts.addView(aLinearLayoutEqV);
			waveView wave = new waveView(ctx,BarMin,BarMax);
			// values[position] must hold that preset's value array; BarMin and BarMax from the
			// constructor set the graph's vertical range.
			wave.setValuse(values[position],(position==SelectNum));
			wave.setLayoutParams(new LinearLayout.LayoutParams(150,30));
			aLinearLayoutEqV.addView(wave);
		}

		return layout;
	}
	/**
	 * Adds a wrap-sized TextView to the given parent; bold text uses the sans-serif bold face.
	 */
	private void setText(LinearLayout prntView0,String str,float txtSize,int color,
						 boolean isBold) {
		TextView txv = new TextView(ctx);
		txv.setText(str);
		txv.setTextColor(color);
		txv.setTextSize(txtSize);
		if (isBold) {
			txv.setTypeface(Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD));
		}
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		prntView0.addView(txv,param);
	}
	
	/**
	 * Only stores the index, which getView reads the next time rows are rebuilt, so callers must
	 * invalidate the list afterwards.
	 */
	public void setSelection(int num) {
		SelectNum = num;
	}
	private String[]		coll;
	private double[][]    values;
	private Context ctx;
	private int SelectNum;
	private double BarMin;
	private double BarMax;
}
