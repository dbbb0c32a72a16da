/*
 * Holds no drawing or touch logic of its own. Each onDraw and onTouchEvent is forwarded to the
 * current childDrawView along with this view, so the child can read w, h and mPaint. setChildDraw
 * can swap the child at runtime and triggers a redraw.
 */
package jp.taldatia.superloudtrial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/*=====================================================================*/
/**
 * View that hands drawing and touch events to a childDrawView.
 */
/*=====================================================================*/
public class myDrawView extends View {
	public Paint mPaint = new Paint();
	/**
	 * w and h are refreshed at the start of each onDraw, so they give the size at the last draw.
	 */
	public int w = 0;			// width
	public int h = 0;			// height
	private childDrawView cDV = null;
	private boolean enable = true;
	public myDrawView(Context context, childDrawView icDV) {
		super(context);
		setEnableFlags(enable);

        setBackgroundColor(Color.argb(128, 64, 64, 64));
        
        cDV = icDV;
	}

	public void setEnableFlags(boolean enableFlag) {
		enable = enableFlag;
		setEnabled(enable);
		setClickable(enable);
		setFocusable(enable);
		setFocusableInTouchMode(enable);
		invalidate();
	}
	
	public void setChildDraw(childDrawView icDV) {
        cDV = icDV;
		invalidate();
	}
	public childDrawView getChildDraw() {
        return cDV;
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
		if (cDV != null) {
			return cDV.childOnTouchEvent(this, event);
		}
		// With no child attached, touches are still consumed.
		return true;
	}
    
	@Override
	public void onDraw(Canvas canvas) {
		w = getWidth();
		h = getHeight();
		if (cDV != null) {
			cDV.childOnDraw(this, canvas);
		}
	}
}
