/*
 * Implements one slider of the graphic equalizer, horizontal or vertical depending on whether its
 * requested width is smaller than its height. The value BarPos lies in [BarMin, BarMax], and
 * setValue and touch input snap it to whole steps counted from BarMin. A press notifies the parent
 * through execPushedCmd, each value-changing move calls changedBar, and a release, cancel or
 * outside event ends the gesture through endBarAct, which calls stopedBar. onDraw draws ticks, +/-
 * marks, a groove, the knob bitmap cached on the parent and the band label, and stores the view
 * size in w and h, which calcPos reads, so touch mapping relies on a prior draw. Views with an id
 * of zero or less draw nothing and map every touch to 0.
 */
package jp.taldatia.superloudtrial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class GEQvbarView extends View {
	//----------------------------------------------------------
	//	定数
	//----------------------------------------------------------
	private final int HZ_TEXT_X_OFFSET			= 4;
	private final int HZ_TEXT_SIZE				= 10;			// スライダー下のHz文字列フォントサイズ
	private final int SLIDE_MIZO_OFFSET			= 20;
	private final float SLIDE_BTN_W_MAG			= 0.343653f;	// スライドボタンW (バーの長さに対して)倍率
	private final float SLIDE_BTN_H_MAG			= 0.378378f;	// スライドボタンの縦横比
	private final float SLIDE_MIZO_W_MAG		= 0.136986f;	// スライドミゾW (バーの幅に対して)倍率
	private final float SLIDE_LINE_0_W			= 0.753424f;	// スライドゼロ線W (バーの幅に対して)倍率(0番目)
	private final float SLIDE_LINE_2_W			= 0.643835f;	// スライド線W (バーの幅に対して)倍率(偶数線)
	private final float SLIDE_LINE_1_W			= 0.534246f;	// スライド線W (バーの幅に対して)倍率(奇数線)
	private final float SLIDE_LINE_0_WEIGHT		= 3;			// スライドゼロ線の線幅
	
	private final int SLIDER_MEMORI_COLOR		= Color.argb(128,128,128,128);
	private final int SLIDER_PLUS_MINUS_COLOR	= Color.argb(128,255,255,255);
	private final int SLIDER_MIZO_COLOR			= Color.argb(200,0,0,0);
	private final int SLIDER_MIZO_SELECT_COLOR1	= Color.argb(200,230,230,0);
	private final int SLIDER_MIZO_SELECT_COLOR2	= Color.argb(200,0,255,0);
	private final int SLIDER_MIZO_SELECT_COLOR3	= Color.argb(200,0,230,230);
	private final int SLIDER_MIZO_MAWARI_COLOR	= Color.argb(160,128,128,128);

	//----------------------------------------------------------
	//	フィールド
	//----------------------------------------------------------
	public GEQView Parent;
	public String HZ;
	public double BarMin;
	public double BarMax;
	/**
	 * Current slider value, clamped to [BarMin, BarMax] by setValue and calcPos.
	 */
	private double BarPos;
	/**
	 * Last value acted on during the gesture; moves that leave it unchanged skip the redraw and
	 * the changedBar call.
	 */
	private double oldBarPos;
	/**
	 * Value when the finger went down, put back if the gesture is cancelled or leaves the view.
	 */
	private double downBarPos;
	private Paint mPaint = new Paint();
	/**
	 * View size cached by onDraw and reused by calcPos; both stay 0 until the first draw.
	 */
	private int w = 0;
	private int h = 0;
	/**
	 * True between ACTION_DOWN and the end of the gesture; touch events other than a press are
	 * ignored while false.
	 */
	private boolean downed = false;
	private boolean selected = false;
	private boolean verticalBar = false;
	/**
	 * Distance from the touch point to the knob centre captured at touch-down, added to later
	 * touch coordinates so a grabbed knob does not jump under the finger.
	 */
	private double offsetX = 0;
	private double offsetY = 0;
	
	/**
	 * Reused on each draw for the knob bitmap's source and destination rectangles, avoiding
	 * allocation in onDraw.
	 */
	Rect src = new Rect();
	Rect dst = new Rect();	
	
	//----------------------------------------------------------
	//	コンストラクタ
	//----------------------------------------------------------
	public GEQvbarView(Context context, 
			GEQView GEQptr, 
			int ID, 
			double amin, 
			double amax, 
			double apos,
			String str,
			int w, int h){
		super(context);

		selected = false;
		downed = false;
		Parent = GEQptr;
		HZ = str;
		BarMin = amin;
		BarMax = amax;
		BarPos = apos;
		setId(ID);
		setEnableFlags(true);
		setLayoutParams(new LinearLayout.LayoutParams(w,h));
		// Orientation comes from the requested layout size, not the measured size, and is fixed
		// for the view's life.
		verticalBar = w < h;
	}
	
	public double getValue() {
		return BarPos; 
	}
	
	public void setValue(double val) {
		double rawdata = val;
		// 整数に丸める
		rawdata = rawdata - BarMin;
		// Rounds half up relative to BarMin before clamping: with BarMin -12, 3.4 becomes 15.4,
		// then 15, then 3; 3.6 gives 16 and so 4.
		double s = (int)(0.5 + rawdata);
		rawdata = s + BarMin;
		if (rawdata < BarMin) rawdata = BarMin;
		else if (rawdata > BarMax) rawdata = BarMax;
		
		BarPos = rawdata;
		invalidate();
	}
	
	/**
	 * Turns enabled, click and focus handling on or off together.
	 */
	public void setEnableFlags(boolean fx) {
		setEnabled(fx);
		setClickable(fx);
		setFocusable(fx);
		setFocusableInTouchMode(fx);
		invalidate();
	}

	public void drawing() {
		invalidate();
	}
	
	public boolean getSelectFlag() {
		return selected;
	}
	
	public void setSelectFlag(boolean sel) {
		selected = sel;
		invalidate();
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
		if (!selected) requestFocus();

		int act = event.getAction(); 
		// Drops moves and releases that arrive without a preceding press, including those after a
		// release or cancel has ended the gesture.
		if(!downed && act!=MotionEvent.ACTION_DOWN) return true;
		
        switch(act) {
        case MotionEvent.ACTION_DOWN:
        	offsetX = offsetY = 0;
        	oldBarPos = BarPos;
        	downBarPos = BarPos;
        	downed = true;
        	// Falls through so the press itself is mapped by calcPos with downPlace true,
        	// capturing the grab offset or jumping to the touched step.
        	Parent.execPushedCmd(getId());
        	// no break !!
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_MOVE:
    		if(act==MotionEvent.ACTION_UP) downed = false;
    		BarPos = calcPos(getId(), event.getX(), event.getY(), (act==MotionEvent.ACTION_DOWN));
    		// Only a change of the snapped value is acted on; a move that stays on the same step
    		// returns early without redrawing or notifying the parent.
    		if(BarPos!=oldBarPos) {
    			oldBarPos = BarPos;
    		} else if(act==MotionEvent.ACTION_MOVE) {
    			return true;
    		}
           break;
        case MotionEvent.ACTION_OUTSIDE:
        case MotionEvent.ACTION_CANCEL:
        	// Abort: restore the value from touch-down, then end the gesture as a release would,
        	// without a changedBar call.
        	BarPos = downBarPos;
        	invalidate();
        	endBarAct();
        	break;
        default:
       }
 	   invalidate();
 	   
 	   // Release ends the gesture and reports stopedBar; moves report changedBar. A press reports
 	   // neither here, having already called execPushedCmd.
 	   if(act==MotionEvent.ACTION_UP) {
 		   endBarAct();
 	   } else if(act==MotionEvent.ACTION_MOVE) {
 		   Parent.changedBar();
       }
	    return true;
    }
    /**
     * Shared ending for release, cancel and outside: clears the drag state, deselects the bar and
     * tells the parent the bar stopped.
     */
    private void endBarAct() {
		   downed = false;
		   setSelectFlag(false);
		   Parent.stopedBar(true);
    }
    
    /**
     * Converts a touch point to a snapped value using the same track as onDraw: the knob centre
     * runs between points half a knob length inside each end, with a 14 px strip kept for the
     * label at the bottom (vertical) or left (horizontal).
     */
    private double calcPos(int ID, float x, float y, boolean downPlace) {
    	double ret = 0;
    	
		if(downPlace) {
			// On the press, if the touch lands within three quarters of a knob length of the
			// current knob centre, the difference is kept as offset so the value stays put;
			// otherwise the offset stays 0 and the knob jumps to the touch.
			if(verticalBar) {
				// 1:スライドボタン中心位置を求める
				int y1 = 0;
				int y2 = h - 1;
				y2 -= 14;
				double slideW = h * SLIDE_BTN_W_MAG;
				double ty1 = y1 + slideW / 2.0;	// 上余白の中心
				double ty2 = y2 - slideW / 2.0;	// 下余白の中心
				// Negative, because the maximum sits at the top: BarMax maps to ty1 and BarMin to
				// ty2.
				double sh = ty1 - ty2;
				double sy = ((BarPos - BarMin) * sh / (BarMax - BarMin)) + ty2;
				// 2:Y位置が範囲内に収まっていたら
				if (y >= (sy - slideW * 3 / 4.0) && y <= (sy + slideW * 3 / 4.0)) {
					//オフセット
					offsetY = sy - y;
				}
			} else {
				// 1:スライドボタン中心位置を求める
				int x1 = 14;
				int x2 = w - 1;
				double slideW = w * SLIDE_BTN_W_MAG;
				double tx1 = x1 + slideW / 2.0;	// 左余白の中心
				double tx2 = x2 - slideW / 2.0;	// 右余白の中心
				double sw = tx2 - tx1;
				double sx = ((BarPos - BarMin) * sw / (BarMax - BarMin)) + tx1;
				// 2:X位置が範囲内に収まっていたら
				if (x >= (sx - slideW * 3 / 4.0) && x <= (sx + slideW * 3 / 4.0)) {
					//オフセット
					offsetX = sx - x;
				}
			}
		}
		
		x += offsetX;
		y += offsetY;
		//X,Y座標から該当するゲインを求める
    	if(0<ID) {
    		// Example, vertical with h=200 and range -12..12: knob length about 68.7, ty1 about
    		// 34.4, ty2 about 150.6, so y=92.5 gives (92.5-150.6)*24/(-116.3)-12, which is 0.
    		if(verticalBar) {
				int y1 = 0;
				int y2 = h - 1;
				y2 -= 14;
				float slideW = h * SLIDE_BTN_W_MAG;
				float ty1 = y1 + slideW / 2;	// 上余白の中心
				float ty2 = y2 - slideW / 2;	// 下余白の中心
				float sh = (ty1 - ty2);
				ret = ((y - ty2) * (BarMax - BarMin) / sh) + BarMin;
			} else {
				int x1 = 14;
				int x2 = w - 1;
				float slideW = w * SLIDE_BTN_W_MAG;
				float tx1 = x1 + slideW / 2;	// 左余白の中心
				float tx2 = x2 - slideW / 2;	// 右余白の中心
				float sw = (tx2 - tx1);
				ret = ((x - tx1) * (BarMax - BarMin) / sw) + BarMin;
			}
			// 整数に丸める
			ret -= BarMin;
			// Same half-up snapping as setValue, then clamped so touches beyond either end give
			// BarMin or BarMax.
			ret = (int)(0.5 + ret);
			ret += BarMin;
			if (ret > BarMax) ret = BarMax;
			else if (ret < BarMin) ret = BarMin;
		}
		return ret;
    }
    
	@Override	
	public void onDraw(Canvas canvas) {
		Paint paint = mPaint;
		w = getWidth();
		h = getHeight();
		
		int x1 = 0;
		int y1 = 0;
		int x2 = w - 1;
		int y2 = h - 1;
		if(0<getId()) {
			if(verticalBar) {
				y2 -= 14;
				float slideW = h * SLIDE_BTN_W_MAG;
				float ty1 = y1 + slideW / 2;	// 上余白の中心
				float ty2 = y2 - slideW / 2;	// 下余白の中心
				float ss = paint.getStrokeWidth();
				float sc = (x1 + x2) / 2;
				float sw;
				//**********************************************                                                                                                                                             
				//        0   : SLIDE_LINE_0_W
				//        偶数 : SLIDE_LINE_2_W
				//        奇数 : SLIDE_LINE_1_W
				//**********************************************                                                                                                                                             
				paint.setColor(SLIDER_MEMORI_COLOR);
				// One tick per integer step; the zero line and both end lines are longest and 3 px
				// thick, even steps medium and odd steps shortest, e.g. with w=40 about 30.1, 25.8
				// and 21.4 px long. The previous stroke width is restored after each thick line.
				for (int i=(int)BarMin; i<=(int)BarMax; i++) {
					double st = (((ty1 - ty2) * (i - BarMin)) / (BarMax - BarMin)) + ty2;
					if (i==0 || i==(int)BarMin || i==(int)BarMax) {
						sw = w * SLIDE_LINE_0_W;
						paint.setStrokeWidth(SLIDE_LINE_0_WEIGHT);
					} else if (i % 2 == 0) {
						sw = w * SLIDE_LINE_2_W;
					} else {
						sw = w * SLIDE_LINE_1_W;
					}
					sw = sw / 2;
					canvas.drawLine(sc-sw,(float)st,sc+sw,(float)st, paint);
					if (i==0 || i==(int)BarMin || i==(int)BarMax) {
						paint.setStrokeWidth(ss);
					}
				}

				// Minus mark below the bottom of the track and plus mark above its top, sized by
				// the groove width.
				drawPlusMinus(canvas, paint, sc-w*SLIDE_LINE_0_W/2, ty1, sc+w*SLIDE_LINE_0_W/2, ty2, w*SLIDE_MIZO_W_MAG);
								
				// The groove runs SLIDE_MIZO_OFFSET px inside the track ends and is drawn with an
				// outline 2 px wider than its fill.
				int y0 = SLIDE_MIZO_OFFSET;
				y1 = y2 - SLIDE_MIZO_OFFSET;
				sw = w * SLIDE_MIZO_W_MAG;
				drawSlideMizo(canvas, paint, sc, y0, sc, y1, sw, 
								SLIDER_MIZO_COLOR, sw+2, 
								SLIDER_MIZO_MAWARI_COLOR);
				
				// Only the boost bar gets a translucent backdrop, painted over the ticks and groove but
				// under the knob.
				if(getId()==GEqualizer.GEQ_BAR_BOOST) drawBoosterShadow(canvas, paint, w, h);

				int imageId = 0;
				// The knob bitmap is decoded once and kept on the parent, so every bar sharing
				// that parent uses the size computed by whichever bar draws first. Its length is
				// h*SLIDE_BTN_W_MAG and its thickness that times SLIDE_BTN_H_MAG, so h=200 gives
				// 69 by 26 px; the original is recycled only when a scaled copy was made.
				if(Parent.slider==null) {
				    imageId = designCommon.getSliderBtnDesign(Parent.envGEQ.getBackgroundDesign(),!verticalBar);
				    Parent.slider = BitmapFactory.decodeResource(getResources(), imageId);
				    src.right = Parent.slider.getWidth();
			    	src.bottom = Parent.slider.getHeight();
			    	int slh = (int)(0.5+(h*SLIDE_BTN_W_MAG));
			    	int slw = (int)(0.5+(slh*SLIDE_BTN_H_MAG));
			    	if(slw!=src.right || slh!=src.bottom) {
				    	Bitmap resized = Bitmap.createScaledBitmap(Parent.slider, slw, slh, true);
				    	if(resized!=null) {
				    		Parent.slider.recycle();
				    		Parent.slider = resized;
				    	}
			    	}
				}
				if(Parent.slider!=null) {
					int slw = Parent.slider.getWidth();
					int slh = Parent.slider.getHeight();
					src.left = 0;
					src.top = 0;
					src.right = slw;
					src.bottom = slh;
					
					// Knob centre uses the same mapping as calcPos, so the drawn knob and touch
					// positions agree.
					double st = (((ty1 - ty2) * (BarPos - BarMin)) / (BarMax - BarMin)) + ty2;
					
					dst.left = (int)(sc-slw/2);
					dst.top = (int)(st-slh/2);
					dst.right = dst.left+slw;
					dst.bottom = dst.top+slh;
					canvas.drawBitmap(Parent.slider, src, dst, null);
				}
				// Band label goes in the strip below the track that the 14 px reservation left
				// free.
				MyTextView.drawMyText(canvas, paint, HZ, 2, h - HZ_TEXT_X_OFFSET - HZ_TEXT_SIZE, w - 2, HZ_TEXT_SIZE, false, false,1);
			} else {
				// Horizontal layout mirrors the vertical one along x, with the 14 px label strip
				// on the left and values increasing to the right.
				x1 += 14;
				float slideW = w * SLIDE_BTN_W_MAG;
				float tx1 = x1 + slideW / 2;	// 左余白の中心
				float tx2 = x2 - slideW / 2;	// 右余白の中心
				float ss = paint.getStrokeWidth();
				float sc = (y1 + y2) / 2;
				float sh;
				//**********************************************                                                                                                                                             
				//        0   : SLIDE_LINE_0_W
				//        偶数 : SLIDE_LINE_2_W
				//        奇数 : SLIDE_LINE_1_W
				//**********************************************                                                                                                                                             
				paint.setColor(SLIDER_MEMORI_COLOR);
				for (int i=(int)BarMin; i<=(int)BarMax; i++) {
					double st = tx1 + (((tx2 - tx1) * (i - BarMin)) / (BarMax - BarMin));
					if (i==0 || i==(int)BarMin || i==(int)BarMax) {
						sh = h * SLIDE_LINE_0_W;
						paint.setStrokeWidth(SLIDE_LINE_0_WEIGHT);
					} else if (i % 2 == 0) {
						sh = h * SLIDE_LINE_2_W;
					} else {
						sh = h * SLIDE_LINE_1_W;
					}
					sh = sh / 2;
					canvas.drawLine((float)st,sc-sh,(float)st,sc+sh, paint);
					if (i==0 || i==(int)BarMin || i==(int)BarMax) {
						paint.setStrokeWidth(ss);
					}
				}

				drawPlusMinus(canvas, paint, tx1, sc-h*SLIDE_LINE_0_W/2, tx2, sc+h*SLIDE_LINE_0_W/2, h*SLIDE_MIZO_W_MAG);
								
				int x0 = x1 + SLIDE_MIZO_OFFSET;
				x1 = x2 - SLIDE_MIZO_OFFSET;
				sh = h * SLIDE_MIZO_W_MAG;
				drawSlideMizo(canvas, paint, x0, sc, x1, sc, sh, 
								SLIDER_MIZO_COLOR, sh+2, 
								SLIDER_MIZO_MAWARI_COLOR);

				if(getId()==GEqualizer.GEQ_BAR_BOOST) drawBoosterShadow(canvas, paint, w, h);

				int imageId = 0;
				if(Parent.slider==null) {
				    imageId = designCommon.getSliderBtnDesign(Parent.envGEQ.getBackgroundDesign(),!verticalBar);
				    Parent.slider = BitmapFactory.decodeResource(getResources(), imageId);
				    src.right = Parent.slider.getWidth();
			    	src.bottom = Parent.slider.getHeight();
			    	int slw = (int)(0.5+(w*SLIDE_BTN_W_MAG));
			    	int slh = (int)(0.5+(slw*SLIDE_BTN_H_MAG));
			    	if(slw!=src.right || slh!=src.bottom) {
				    	Bitmap resized = Bitmap.createScaledBitmap(Parent.slider, slw, slh, true);
				    	if(resized!=null) {
				    		Parent.slider.recycle();
				    		Parent.slider = resized;
				    	}
			    	}
				}
				if(Parent.slider!=null) {
					int slw = Parent.slider.getWidth();
					int slh = Parent.slider.getHeight();
					src.left = 0;
					src.top = 0;
					src.right = slw;
					src.bottom = slh;
					
					double st = tx1 + (((tx2 - tx1) * (BarPos - BarMin)) / (BarMax - BarMin));
					dst.left = (int)(st-slw/2);
					dst.top = (int)(sc-slh/2);
					dst.right = dst.left+slw;
					dst.bottom = dst.top+slh;
					canvas.drawBitmap(Parent.slider, src, dst, null);
				}
				MyTextView.drawMyText(canvas, paint, HZ, HZ_TEXT_X_OFFSET, 2, HZ_TEXT_SIZE, h - 2, false, false,1);
			}
    	}
	}

	/**
	 * Translucent dark fill with a grey rounded outline around the whole view; leaves the paint in
	 * STROKE style.
	 */
	private void drawBoosterShadow(Canvas canvas, Paint paint, float w, float h) {
		paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(128,0,0,0));
        RectF rect = new RectF(1, 2, w-2, h-2);
        canvas.drawRoundRect(rect, 5, 5, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(128,128,128,128));
        rect = new RectF(1, 1, w-1, h-1);
        canvas.drawRoundRect(rect, 5, 5, paint);
	}
	
	/**
	 * Draws the groove as a round-capped line: first the wider outline, only when lwidth2 exceeds
	 * lwidth1, then the fill. While the bar is pressed and selected, the fill colour shows the
	 * sign of BarPos, with separate colours for zero, negative and positive. The caller's stroke
	 * width is restored.
	 */
	private void drawSlideMizo(Canvas canvas, Paint paint, float x1, float y1, float x2, float y2, float lwidth1, int color1, float lwidth2, int color2) {
		float oldw = paint.getStrokeWidth();
		paint.setStrokeCap(Paint.Cap.ROUND);
		if(lwidth1<lwidth2) {
			paint.setColor(color2);
			paint.setStrokeWidth(lwidth2);
			canvas.drawLine(x1, y1, x2, y2, paint);
		}
		if (downed && selected) {
			if (BarPos == 0) color1 = SLIDER_MIZO_SELECT_COLOR2;
			else if (BarPos < 0) color1 = SLIDER_MIZO_SELECT_COLOR1;
			else color1 = SLIDER_MIZO_SELECT_COLOR3;
		}
		paint.setColor(color1);
		paint.setStrokeWidth(lwidth1);
		canvas.drawLine(x1, y1, x2, y2, paint);

		paint.setStrokeWidth(oldw);
	}
	
	/**
	 * Draws a single hairline stroke just beyond the low end of the track and a cross just beyond
	 * the high end, each 4 px outside the given bounds.
	 */
	private void drawPlusMinus(Canvas canvas, Paint paint, float x1, float y1, float x2, float y2, float mizoWidth) {
		// +/- 目盛り
		float oldw = paint.getStrokeWidth();
		paint.setColor(SLIDER_PLUS_MINUS_COLOR);
		paint.setStrokeWidth(0);
		if(verticalBar) {
			canvas.drawLine(x1,y2+4,x1+mizoWidth,y2+4,paint);
			float my = mizoWidth/2;
			canvas.drawLine(x1,y1-4-my,x1+mizoWidth,y1-4-my,paint);
			canvas.drawLine(x1+my,y1-4,x1+my,y1-4-mizoWidth,paint);
		} else {
			canvas.drawLine(x1-4,y1,x1-4,y1+mizoWidth,paint);
			float mx = mizoWidth/2;
			canvas.drawLine(x2+4+mx,y1,x2+4+mx,y1+mizoWidth,paint);
			canvas.drawLine(x2+4,y1+mizoWidth/2,x2+4+mizoWidth,y1+mizoWidth/2,paint);
		}
		paint.setStrokeWidth(oldw);
	}
}
