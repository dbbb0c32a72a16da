/*
 * Plots a double array as a framed line graph: setValuse stores the array and selection flag, and
 * onDraw reads them, spacing samples evenly across the width and snapping each to a whole step of
 * the BarMin to BarMax range.
 */
package jp.taldatia.superloudtrial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class waveView extends View {
	private Paint mPaint = new Paint();

	private int w = 0;
	private int h = 0;

	private double[] value = null;
	private double BarMin;
	private double BarMax;

	private boolean selected = false;

	public waveView(Context context, double iBarMin, double iBarMax) {
		super(context);
		BarMin = iBarMin;
		BarMax = iBarMax;
	}

	/**
	 * Keeps the array reference, not a copy, and does not itself trigger a redraw.
	 */
	public void setValuse(double[] ivalue, boolean iselected) {
		this.value = ivalue;
		selected = iselected;
	}

	public void onDraw(Canvas canvas) {
		Paint paint = mPaint;

		w = this.getWidth();
		h = this.getHeight();

		if (value == null) {
			return;
		}

		int FORECOLOR, BACKCOLOR;
		if (selected) {
			FORECOLOR = Color.argb(128, 196, 196, 196);
			BACKCOLOR = Color.argb(128, 255, 255, 0);
		} else {
			FORECOLOR = Color.argb(128, 128, 128, 128);
			BACKCOLOR = Color.argb(128, 128, 196, 196);
		}
		int XRES = w;
		int YRES = h;

		double fx0 = 3;
		double fy0 = 3;
		double fx1 = XRES - 3;
		double fy1 = YRES - 3;

		int ax0 = 0;
		int ay0 = 0;
		int ax1 = XRES - 0;
		int ay1 = YRES - 0;

		int n;
		if (value != null) {
			n = value.length;
		} else {
			n = 0;
		}

		// Step count; the range is truncated, so 0 to 10.7 gives 10.
		int kugiri = (int) (BarMax - BarMin);

		int xp0;
		int yp0;
		int xp1;
		int yp1;

		int r = 1;

		// Border
		{
			paint.setColor(FORECOLOR);
			xp0 = ax0 + r;
			yp0 = ay0 + r;
			xp1 = ax1 - r;
			yp1 = ay1 - r;
			canvas.drawLine(xp0, yp0, xp1, yp0, paint);
			canvas.drawLine(xp1, yp0, xp1, yp1, paint);
			canvas.drawLine(xp1, yp1, xp0, yp1, paint);
			canvas.drawLine(xp0, yp1, xp0, yp0, paint);
		}

		// Wave (an empty array draws the border only)
		if (n > 0) {
			// Samples spread evenly over the 3-pixel inset: n = 5 and width 100 put sample 2 at
			// 94*2/4+3 = 50.
			xp0 = (int) ((fx1 - fx0) * (0) / (n - 1) + fx0);
			// Value quantized to whole steps between BarMin and BarMax
			int level = (int) ((value[0] - BarMin) / (BarMax - BarMin) * kugiri);
			// Y grows downward; height 100, range 0 to 10 and value 0.57 give level 5, so y =
			// 97-94*5/10 = 50.
			yp0 = (int) (fy1 - (fy1 - fy0) * level / kugiri);

			paint.setColor(BACKCOLOR);

			for (int i = 1; i < n; i++) {
				xp1 = (int) ((fx1 - fx0) * i / (n - 1) + fx0);
				level = (int) ((value[i] - BarMin) / (BarMax - BarMin) * kugiri);
				yp1 = (int) (fy1 - (fy1 - fy0) * level / kugiri);

				// Joins each point to the previous one, then carries it forward as the next start.
				canvas.drawLine(xp0, yp0, xp1, yp1, paint);
				xp0 = xp1;
				yp0 = yp1;
			}
		}
	}
}
