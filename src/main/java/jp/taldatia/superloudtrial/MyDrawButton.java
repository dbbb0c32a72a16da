/*
 * A custom button that draws its own right- or left-pointing triangle outline and an optional
 * rounded border that turns orange while pressed. onTouchEvent tracks the press in pushed and
 * calls playerCommand.exec with the view id on release, and onDraw paints from the same flag. The
 * constructor sizes the button from w: layout width is w plus SPACE_OFFSET, and the height is w.
 * SHAPE_NONE turns off both drawing and command dispatch.
 */
package jp.taldatia.superloudtrial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

public class MyDrawButton extends CompoundButton {
	/**
	 * Horizontal margin added to the layout width and kept clear at the right edge when drawing.
	 */
	private final int SPACE_OFFSET = 10;
	private final int OFFSET_OFFSET = 8;
	private final int BORDER_COLOR = Color.rgb(60, 60, 60);

	private Paint mPaint = new Paint();
	private playerCommand Command = null;
	private int width = 0;
	private int Shape = 0;
	private int SColor, SbgColor;
	private int SwakuColor;
	private boolean WithBorder;
	private boolean pushed;

	/**
	 * The rectangle and point array are allocated once in the constructor and reused on every
	 * draw.
	 */
	private RectF rOnDraw = null;
	private float pts[] = null;

	public static final int SHAPE_NONE = 0;
	public static final int SHAPE_TRIANGLE_RIGHT = 1;
	public static final int SHAPE_TRIANGLE_LEFT = 2;

	public MyDrawButton(Context context, playerCommand command, int w, 
		int shape, int scolor, int sbgcolor, int swakucolor, boolean withborder) {
		super(context);
		SbgColor = 0;
		SwakuColor = BORDER_COLOR;
		WithBorder = false;
		pushed = false;

		rOnDraw = new RectF();
		pts = new float[12];

		Shape = shape;
		Command = command;
		SColor = scolor;
		SbgColor = sbgcolor;
		SwakuColor = swakucolor;
		WithBorder = withborder;

		// Width is taken before the clamp below, so w=30 gives a 40x30 button and w=0 gives 10
		// wide by 5 high.
		width = w;
		width += SPACE_OFFSET;
		if (w <= 0)
			w = 5;

		setBackgroundColor(SbgColor);

		LinearLayout.LayoutParams pButtonLParams = 
			new LinearLayout.LayoutParams(
				width, 
				w);
		setLayoutParams(pButtonLParams);
	}
	
	public void drawing()
	{
		invalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With SHAPE_NONE the touch is still consumed, since true is always returned, but nothing
		// is tracked or executed.
		if (Shape != SHAPE_NONE) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// オン
				pushed = true;
			}
				break;
			// The command runs only if a DOWN came first with no CANCEL or OUTSIDE in between.
			case MotionEvent.ACTION_UP:
				// オフ
				if (pushed) {
					pushed = false;
					if (Command != null)
						Command.exec( getId() );
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			    pushed = false;
			    break;
			}
			// Redraws after every event so the pressed colours follow the pushed flag.
			invalidate();
		}
		return true;
	}

	@Override
	public void onDraw(Canvas canvas) {
		Paint paint = mPaint;
		// The border is drawn only when requested and the button has a shape; it is filled orange
		// while pressed and then outlined in the border colour.
		if (WithBorder && Shape != SHAPE_NONE) {
			rOnDraw.set(1, 1, getWidth() - SPACE_OFFSET, getHeight() - 1);

			if (pushed) {
				paint.setColor(Color.rgb(255, 128, 0));
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRoundRect(rOnDraw, 3, 3, paint);
			}

			paint.setColor(SwakuColor);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRoundRect(rOnDraw, 3, 3, paint);
		}
		// The triangle is blue while pressed, otherwise the given shape colour.
		int dcol = pushed ? Color.rgb(0, 128, 255) : SColor;
		paint.setColor(dcol);
		switch (Shape) {
		case SHAPE_TRIANGLE_RIGHT:
		case SHAPE_TRIANGLE_LEFT: {
			// Triangle width and height are derived from the view size. For a 40x30 view, x=13 and
			// y=14.
			int x = getWidth() - 16 - SPACE_OFFSET - 1;
			int y = getHeight() - 16;

			if (pts != null) {
				int i = 0;
				
				// Twelve floats make three line segments, apex to base to start. With x=13 and
				// y=14 the right triangle runs (9,8) to (22,15) to (9,22) and back to (9,8).
				if (Shape == SHAPE_TRIANGLE_RIGHT) {
					pts[i++] = 9;
					pts[i++] = 8;
					pts[i++] = pts[0] + x;
					pts[i++] = pts[1] + y / 2;
					pts[i++] = pts[0] + x;
					pts[i++] = pts[1] + y / 2;
					pts[i++] = pts[0];
					pts[i++] = pts[1] + y;
					pts[i++] = pts[0];
					pts[i++] = pts[1] + y;
					pts[i++] = pts[0];
					pts[i++] = pts[1];
				} else {
					// Mirror image: for x=13 it runs from (20,8) to (7,15) to (20,22) and back to
					// (20,8).
					pts[i++] = 7 + x;
					pts[i++] = 8;
					pts[i++] = pts[0] - x;
					pts[i++] = pts[1] + y / 2;
					pts[i++] = pts[0] - x;
					pts[i++] = pts[1] + y / 2;
					pts[i++] = pts[0];
					pts[i++] = pts[1] + y;
					pts[i++] = pts[0];
					pts[i++] = pts[1] + y;
					pts[i++] = pts[0];
					pts[i++] = pts[1];
				}
				paint.setStyle(Paint.Style.FILL);
				canvas.drawLines(pts, paint);
			}
		}
			break;
		}
	}
	
	/**
	 * Returns the layout width, w plus SPACE_OFFSET, not the measured width.
	 */
	public int getViewWidth(){
		return width;
	}
	
}
