/*
 * Draws one line of white bold text, with an optional grey drop shadow, at the largest font size
 * that fits a box. The view takes its parent's size once at construction and attaches itself to
 * that parent. On each draw it passes its stored text to the static drawMyText with right
 * alignment. drawMyText chooses across or rotated layout from the box shape, gets the size from
 * calcTextSize, then places the baseline; any canvas and paint can use it directly.
 */
package jp.taldatia.superloudtrial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/********************************************************************
*
* MyTextView.java
*
********************************************************************/

public class MyTextView extends View
{

	/**
	 * Alignment codes for drawMyText; in the rotated layout left, center and right are measured
	 * along the box height.
	 */
	public static final int POSITION_LEFT = 0;
	public static final int POSITION_CENTER = 1;
	public static final int POSITION_RIGHT = 2;

	private Paint	mPaint = new Paint();

	private boolean	useShadow = false;
	private String	text = null;
	private int		width = 0;
	private int		height = 0;

	/**
	 * The size is read from the parent at this moment and never updated, so the parent needs its
	 * final size before this view is built; a parent not yet laid out reports zero.
	 */
	public MyTextView(Context context, FrameLayout parent, boolean shadow)
	{
		super(context);

		useShadow = shadow;

		width = parent.getWidth();
		height = parent.getHeight();

		setLayoutParams(new LinearLayout.LayoutParams(width, height));

		parent.addView(this);

		invalidate();
	}

	/********************************************************************/
	// setText
	// [入力] text			(String)		テキスト
	// [出力]				無し
	//
	// 表示するテキストを設定する
	/********************************************************************/
	public void setText(String txt)
	{
		// Null or empty text draws nothing.
		text = txt;

		invalidate();
	}

	/********************************************************************/
	// drawing
	// [入力]				無し
	// [出力]				無し
	/********************************************************************/
	public void drawing()
	{
		invalidate();
	}

	/********************************************************************/
	// onDraw
	// [入力] canvas		(Canvas)		キャンバス
	// [出力]				無し
	/********************************************************************/
	public void onDraw(Canvas canvas)
	{
		drawMyText(canvas, mPaint, text, 0, 0, width, height, true, useShadow, POSITION_RIGHT);
	}

	/********************************************************************/
	// drawMytext
	// [入力] canvas		(Canvas)		キャンバス
	// [入力] paint			(Paint)			ペイント
	// [入力] txt			(String)		表示文字列
	// [入力] x				(Int)			座標X
	// [入力] y				(Int)			座標Y
	// [入力] width			(Int)			描画幅
	// [入力] height		(Int)			描画高さ
	// [入力] usebold		(boolean)		boldを使う場合true
	// [入力] shadow		(boolean)		影を付ける場合true
	// [入力] position		(int)			表示位置(POSITION_LEFT/CENTER/RIGHT)
	// [出力]				無し
	/********************************************************************/
	public static void drawMyText(Canvas canvas, Paint paint, String txt, int x, int y, int width, int height, boolean usebold, boolean useShadow, int position)
	{
		int			dx = x;
		int			dy = y;
		Point		p;
		boolean		horizontal;

		// A box at least as wide as it is tall draws text across; a taller box rotates the canvas
		// 90 degrees so the text runs down the screen.
		horizontal = (width >= height);

		if( (txt != null) && (txt.length() > 0) )
		{
			if( usebold == true )
			{
				paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			}

			if( horizontal == true )
			{
				p = calcTextSize(paint, txt, width, height);
				if( p != null )
				{
					paint.setTextSize(p.y);

					// Centres the font-size band in the box height, then lifts the baseline by the
					// descent; for y 0, height 30 and size 24 the baseline is 3 + 24 = 27 minus
					// the descent.
					dy += (((height - p.y) / 2) + p.y);
					dy -= paint.descent();

					if( position == POSITION_RIGHT )
					{
						// Right alignment puts the end of the text at the box edge; with a shadow
						// it moves one pixel left so the shadow copy drawn one pixel right also
						// ends at the edge.
						dx += width - p.x;
						if( useShadow == true )
						{
							dx -= 1;
						}
					}
					else if( position == POSITION_CENTER )
					{
						dx += (width - p.x) / 2;
					}

					if( useShadow == true )
					{
						paint.setColor(Color.rgb(128, 128, 128));
						canvas.drawText(txt, dx+1, dy+1, paint);
					}
					paint.setColor(Color.rgb(255, 255, 255));
					canvas.drawText(txt, dx, dy, paint);
				}
			}
			else
			{
				// Here the text length is bounded by the box height and the font size by its
				// width, the reverse of the horizontal case.
				p = calcTextSize(paint, txt, height, width);
				if( p != null )
				{
					paint.setTextSize(p.y);

					canvas.rotate(90, 0, 0);

					// After rotating about the origin, rotated x runs down the screen and rotated
					// y runs to the left, so y becomes the start along the text and the negated x
					// becomes the baseline column before the descent is applied.
					dx = y;
					dy = -x;
					dy -= paint.descent();

					if( position == POSITION_LEFT )
					{
						dx += 0;
					}
					else if( position == POSITION_CENTER )
					{
						dx += (height - p.x) / 2;
					}
					else if( position == POSITION_RIGHT )
					{
						dx += height - p.x;
						if( useShadow == true )
						{
							dx -= 1;
						}
					}

					if( useShadow == true )
					{
						paint.setColor(Color.rgb(128, 128, 128));
						canvas.drawText(txt, dx+1, dy+1, paint);
					}
					paint.setColor(Color.rgb(255, 255, 255));
					canvas.drawText(txt, dx, dy, paint);

					// 回転を元に戻す
					canvas.rotate(-90, 0, 0);
				}
			}
		}
	}

	/********************************************************************/
	// calcTextSize
	// [入力] paint			(Paint)			ペイント
	// [入力] txt			(String)		テキスト
	// [入力] maxwidth		(int)			幅(pix)
	// [入力] maxheight		(int)			高さ(pix)
	// [出力] Point			(Point)			計算値(最大文字サイズ y ＝size ,x=スペース幅)
	/********************************************************************/
	private static Point calcTextSize(Paint paint, String txt, int width, int height)
	{
		// Tries sizes from height down to 1 and returns the first whose measured width fits, with
		// x the width and y the size; for width 100 and height 30, a measure of 120 at size 30
		// moves on to 29, and so on. If even size 1 does not fit, the point holds size 1 and its
		// width; a height below 1 gives a zero point. Null comes back only for null or empty text.
		Point p;

		if( (txt != null) && (txt.length() > 0) )
		{
			p = new Point();

			if( p != null )
			{
				for( ; height >= 1; height-- )
				{
					paint.setTextSize(height);

					p.x = (int)paint.measureText(txt);
					p.y = height;
					if( p.x <= width )
					{
						return p;
					}
				}
				
			}
		}
		else
		{
			p = null;
		}
		return p;

	}
}
