/*
 * Custom button that draws a rounded frame, an inset background image and a bold white label, and
 * reports presses by calling a playerCommand with its own view ID. Both constructors end in
 * EQmodeView2, which fixes the size as LinearLayout parameters and computes the label origin from
 * the height. setText replaces the label and redraws.
 */
package jp.taldatia.superloudtrial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

public class EQmodeView extends CompoundButton {
	public EQmodeView(Context context,int w,int h,
		String str,playerCommand pcmd) {
		super(context);
		EQmodeView2(context,w,h,str,pcmd,
			R.drawable.eq_preset_back,BG_COLOR,WAKU_COLOR);
	}

	public EQmodeView(Context context,int w,int h,
			String str,playerCommand pcmd,
			int backRes,int bgColor,int wakuColor) {
		super(context);
		EQmodeView2(context,w,h,str,pcmd,backRes,bgColor,wakuColor);
	}
	private void EQmodeView2(Context context,int w,int h,
			String str,playerCommand pcmd,
			int backRes,int bgColor,int wakuColor) {
		BackRes=backRes;
		X1 = TEXT_AREA_OFFSET + 5;
		// Places the label baseline near the vertical middle: for h = 40, Y1 = 14 + 2 + (40 - 20)
		// / 2 = 26, and X1 = 8.
		Y1 = TEXT_SIZE + 2 + ((h - (TEXT_AREA_OFFSET * 2 + TEXT_SIZE)) / 2);
		Str = str;
		Command = pcmd;
		WakuColor = wakuColor;
		BgColor = bgColor;
		setBackgroundColor(BgColor);
		setLayoutParams(new LinearLayout.LayoutParams(w,h));
	}

	public void setText(String str) {
		Str = str;
		invalidate();
	}

	/******************************************************************
	 * タッチ処理
	 * 
	 * @param event
	 * @return true
	 ******************************************************************/
	public boolean onTouchEvent(MotionEvent event) {
		// Command runs on ACTION_DOWN only; returning true for every event keeps the rest of the
		// gesture directed at this view.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Command.exec(getId());
			break;
		}
		invalidate();
		return true;
	}

	/******************************************************************
	 * 描画
	 * 
	 * @param canvas
	 ******************************************************************/
	@SuppressLint("DrawAllocation")
	public void onDraw(Canvas canvas) {
		// 外枠線描画
		Paint paint = mPaint;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(WakuColor);
		// The frame color fills the whole rounded rect, and the image then covers all but a
		// 3-pixel border, so only that edge shows the frame.
		rf.set(0, 0, getWidth(), getHeight());
		canvas.drawRoundRect(rf, 5,5, paint);
		// 背景色画像描画
		dst.left = TEXT_AREA_OFFSET;
		dst.top =  TEXT_AREA_OFFSET;
		dst.right = getWidth() - dst.left;
		dst.bottom = getHeight() - dst.top;
		src.left = 0;
		src.top = 0;
		// src is the same size as dst and starts at the bitmap's top-left, so the image is drawn
		// unscaled from its corner.
		src.right = dst.right - dst.left;
		src.bottom = dst.bottom - dst.top;
		// The resource is decoded on every draw and recycled right after drawing.
		Bitmap img = BitmapFactory.decodeResource(getResources(),BackRes);
		canvas.drawBitmap(img, src, dst, null);
		img.recycle();
		// 文字列描画
		if (Str != null) {
			paint.setColor(Color.rgb(255, 255, 255));
			paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			paint.setTextSize(18);
			canvas.drawText(Str, X1, Y1, paint);
		}
	}
	/**
	 * TEXT_SIZE feeds only the Y1 calculation; the label itself is painted at size 18.
	 */
	private 	int 		TEXT_AREA_OFFSET 	= 3;
	private		int			TEXT_SIZE 			= 14;
	private		int			WAKU_COLOR 			= Color.argb(255, 64, 64, 64); 
	private		int			BG_COLOR 			= Color.argb(255, 90, 90, 90);
	private		Paint 		mPaint 				= new Paint();
	private		int 		X1 					= 0;
	private		int 		Y1 					= 0;

	private		int			BackRes				= R.drawable.eq_preset_back;
	private		playerCommand 	Command 			= null;
	private		String		Str 				= null;
	private 	int			WakuColor			= WAKU_COLOR;
	private 	int			BgColor				= BG_COLOR;
	// Rect変数の節約（オブジェクトは can't generate during onDraw() エラー回避の為onDrawで生成しない）
	private		RectF 		rf 					= new RectF();
	private		Rect		src 				= new Rect();
	private		Rect		dst 				= new Rect();
}
