/*
 * Draws a fixed text label, optionally inside a rounded grey border, and reports a press to its
 * owning GEQView. The text is drawn at the (x, y) given to the constructor rather than centred,
 * and the width and height passed in become the layout size. On ACTION_DOWN the view's id goes to
 * execPushedCmd; the constructor assigns no id, so the creator must call setId for the parent to
 * tell buttons apart.
 */
package jp.taldatia.superloudtrial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

//****************************************************************
//	サーフェイスボタンクラス GEQsurfaceButton
//****************************************************************
public class GEQsurfaceButton extends View {
	//----------------------------------------------------------
	//	定数
	//----------------------------------------------------------
	private final int SPACE_OFFSET		= 6;
	
	//----------------------------------------------------------
	//	フィールド
	//----------------------------------------------------------
	private final int BORDER_COLOR 		= Color.rgb(60,60,60);
	private GEQView Parent;
	private String Str;
	private int sX;
	private int sY;
	private int strColor;

	private Paint mPaint = new Paint();
	private boolean WithBorder = true;
	
	private RectF borderRect = new RectF();
	
	//----------------------------------------------------------
	//	コンストラクタ(表示位置ではなく、大きさも指定する場合)
	//----------------------------------------------------------
	public GEQsurfaceButton(Context context, GEQView GEQptr, int w, int h, int x, int y, String s, int sColor){
		super(context);

		setLayoutParams(new LinearLayout.LayoutParams(w,h));
		Parent = GEQptr;
		Str = s;
		sX = x;
		sY = y;
		strColor = sColor;
	}
	
	public void drawing() {
		invalidate();
	}

	/**
	 * Returns true for every action so the view keeps receiving the rest of the gesture, but only
	 * the initial press triggers the parent's command; moves and releases just redraw.
	 */
	public boolean onTouchEvent(MotionEvent event) {
	     switch(event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        	Parent.execPushedCmd(getId());
        	    break;
	        default:
	    }
 	    invalidate();
	    return true;
	}

	@Override	
	public void onDraw(Canvas canvas) {
		Paint paint = mPaint;
		int adjustx = 3;
		int adjusty = 3;
		if(WithBorder) {
			// The border hugs the text: measured text width plus SPACE_OFFSET on each side, so
			// text measuring 40 px gives myw 52 and a border from x=3 to x=49; with no text it
			// spans the full view width.
			int myw = (Str!=null)?((int)mPaint.measureText(Str))+SPACE_OFFSET*2:getWidth();
			borderRect.set(adjustx, adjusty, myw-adjustx, getHeight()-2-1);
			paint.setColor(BORDER_COLOR);
		    paint.setStyle(Paint.Style.STROKE);
		    canvas.drawRoundRect(borderRect,adjustx,adjustx,paint);
		}
		paint.setColor(strColor);
		paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		if(Str != null) canvas.drawText(Str, sX, sY, paint);
	}
	
	public void setStrColor(int sColor) {
		strColor = sColor;
		invalidate();
	}
}
