/*
 * Supplies the rows for a list of artist names. Each row is a fresh vertical layout holding one
 * bold name. The row whose position equals the stored selection index gets the highlight
 * background, and every other row stays transparent. The owning screen changes that index through
 * setSelection and must then redraw the list, because rows read it only when they are built.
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

public class ArtistAdapter extends BaseAdapter {
    /**
     * Stays transparent because neither the constructor nor any setter replaces it; the two colors
     * below are overwritten by constructor arguments.
     */
    private int     BgColor   = Color.argb(0, 0, 0, 0); //背景色（透明）
    private int     SelectColor = Color.argb(128, 204, 204, 255); //選択中の背景色（パープル系）
    private int     TxtColor  = Color.rgb(64, 64, 128); //テキスト色

    private Context                 ctx;        //コンテキスト
    private ArrayList<String>       coll;       //要素
    private int                     SelectNum;  //選択位置

 //コンストラクタ
    public ArtistAdapter( Context context, ArrayList<String> _coll, int _pos, int _txcolor, int _bgcolor ) {
        ctx         = context;
        coll        = _coll;
        SelectNum   = _pos;
        TxtColor    = _txcolor;
        SelectColor = _bgcolor;
    }

 //要素数の割り出し
    public int getCount() {
        return coll.size();
    }
 //リストのp番目のアイテムを返す
    public String getItem( int p ) {
        // Positions outside 0..size-1 yield null instead of throwing.
        if (p >= 0 && p < coll.size()) {
            return coll.get(p);
        }
        return null;
    }
 //リストのp番目のIDを返す
    public long getItemId( int p ) {
        return p;
    }
 //リストのp番目のビューを作成して返す
    public View getView( int p, View cv, ViewGroup pt ) {
        // Builds a new row on every call instead of reusing the recycled view cv, so each row
        // reflects the current selection index.
        LinearLayout LLay = new LinearLayout(ctx);
        LLay.setOrientation( LinearLayout.VERTICAL );
        if (p == SelectNum) {
            LLay.setBackgroundColor(SelectColor);
        } else {
            LLay.setBackgroundColor(BgColor);
        }

        //１行目
            LinearLayout line1 = new LinearLayout(ctx);
            line1.setOrientation( LinearLayout.HORIZONTAL );
            line1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            line1.setPadding(10, 5, 10, 5);
            LLay.addView(line1);
                //アーチスト名
                setText( line1, coll.get(p), 20, TxtColor, true );
        return LLay;
    }

 //テキストを登録
private void setText( LinearLayout LLay, String str, float size, int col, boolean bold ) {
    TextView tv = new TextView( ctx );
    tv.setText( str );
    tv.setTextColor(col);
    tv.setTextSize( size );
    if (bold) {
        tv.setTypeface( Typeface.create( Typeface.SANS_SERIF, Typeface.BOLD ) );
    }

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    LLay.addView(tv,lp);
}
//選択位置を設定
public void setSelection( int p ) {
    // Affects only rows built afterwards, so the caller must invalidate the list views to repaint
    // the highlight.
    SelectNum = p;
}
}
