package jp.taldatia.superloudtrial;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Drawing and touch handling that a myDrawView hands over. This base draws nothing and consumes
 * every touch, as myDrawView does without a child.
 */
public class childDrawView {
	public boolean childOnTouchEvent(myDrawView view, MotionEvent event) {
		return true;
	}

	public void childOnDraw(myDrawView view, Canvas canvas) {
	}
}
