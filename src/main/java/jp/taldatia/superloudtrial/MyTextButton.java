package jp.taldatia.superloudtrial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/********************************************************************
*
* MyTextButton.java
*
********************************************************************/

public class MyTextButton extends CompoundButton
{

	private final int		SPACE_OFFSET	= 5;

	/**
	 * Extra indent of the second line, also added to its measured width.
	 */
	private final int		LINE2_OFFSET	= 10;

	private final int		BORDER_COLOR	= Color.rgb(60, 60, 60);

	private final int		BG_COLOR		= Color.argb(255, 90, 90, 90);

	private Paint			mPaint			= new Paint();
	private playerCommand	Command			= null;
	private int				width			= 0;
	private int				LineCnt			= 0;
	private String			Str1			= null;
	private String			Str2			= null;
	private int				Xoffset			= 0;
	private int				Y1				= 0;

	private int				strColor		= 0;
	private int				strWakuColor	= BORDER_COLOR;
	private int				strBgColor		= BG_COLOR;

	private boolean			WithBorder		= false;
	private boolean			pushed			= false;

	private RectF	rOnDraw = null;

	/********************************************************************/
	// テキストボタン(枠無し)
	// [入力] context			(Context)		コンテキスト
	// [入力] command			(playerCommand)	コマンド実行クラス
	// [入力] xoffset			(int)			表示オフセット
	// [入力] hmax				(int)			全体高さ
	// [入力] lineCnt			(int)			表示行数(0,1,2)
	// [入力] str1				(String)		第1行文字列
	// [入力] str2				(String)		第2行文字列
	// [入力] sColor			(int)			文字の色
	/********************************************************************/
	public MyTextButton(Context context, playerCommand command, int xoffset, int hmax, int lineCnt, String str1, String str2, int sColor)
	{
		super(context);
		sMyTextButton(context, command, xoffset, hmax, lineCnt, str1, str2, sColor, BG_COLOR, BORDER_COLOR, false);
	}

	/********************************************************************/
	// テキストボタン
	// [入力] context			(Contexxt)		コンテキスト
	// [入力] command			(playerComman)	コマンド実行クラス
	// [入力] xoffset			(int)			表示オフセット
	// [入力] hmax				(int)			全体高さ
	// [入力] lineCnt			(int)			表示行数(0,1,2)
	// [入力] str1				(String)		第1行文字列
	// [入力] str2				(String)		第2行文字列
	// [入力] sColor			(int)			文字の色
	// [入力] sBgColor			(int)			ボタン背景の色
	// [入力] sWakuColor		(int)			枠の色
	// [入力] withBorder		(boolean)		枠を付ける場合true
	/********************************************************************/
	public MyTextButton(Context context, playerCommand command, int xoffset, int hmax, int lineCnt, String str1, String str2, int sColor, int sBgColor, int sWakuColor, boolean withBorder)
	{
		super(context);
		sMyTextButton(context, command, xoffset, hmax, lineCnt, str1, str2, sColor, sBgColor, sWakuColor, withBorder);
	}

	/********************************************************************/
	// テキストボタン
	// [入力] context			(Contexxt)		コンテキスト
	// [入力] command			(playerComman)	コマンド実行クラス
	// [入力] xoffset			(int)			表示オフセット
	// [入力] hmax				(int)			全体高さ
	// [入力] lineCnt			(int)			表示行数(0,1,2)
	// [入力] str1				(String)		第1行文字列
	// [入力] str2				(String)		第2行文字列
	// [入力] sColor			(int)			文字の色
	// [入力] withBorder		(boolean)		枠を付ける場合true
	/********************************************************************/
	public MyTextButton(Context context, playerCommand command, int xoffset, int hmax, int lineCnt, String str1, String str2, int sColor, boolean withBorder)
	{
		super(context);
		sMyTextButton(context, command, xoffset, hmax, lineCnt, str1, str2, sColor, BG_COLOR, BORDER_COLOR, withBorder);
	}

	/********************************************************************/
	// コンストラクタ
	// [入力] context			(Contexxt)		コンテキスト
	// [入力] command			(playerComman)	コマンド実行クラス
	// [入力] xoffset			(int)			表示オフセット
	// [入力] hmax				(int)			全体高さ
	// [入力] lineCnt			(int)			表示行数(0,1,2)
	// [入力] str1				(String)		第1行文字列
	// [入力] str2				(String)		第2行文字列
	// [入力] sColor			(int)			文字の色
	// [入力] sBgColor			(int)			ボタン背景の色
	// [入力] sWakuColor		(int)			枠の色
	// [入力] withBorder		(boolean)		枠を付ける場合true
	// [出力]					関数値			無し
	/********************************************************************/
	public void sMyTextButton(Context context, playerCommand command, int xoffset, int hmax, int lineCnt, String str1, String str2, int sColor, int sBgColor, int sWakuColor, boolean withBorder)
	{
		int		w;
		int		w1;
		int		w2;
		int		h;

		rOnDraw = new RectF();

		// A null or empty first line draws nothing, and a missing second line caps the count at 1;
		// any count above 1 behaves as 2.
		if( str1 == null || str1.length() <= 0 )
		{
			lineCnt = 0;
		}
		else if( str2 == null || str2.length() <= 0 )
		{
			if( lineCnt > 1 )
			{
				lineCnt = 1;
			}
		}

		if( lineCnt > 0 )
		{
			// The width is measured with the paint as it is now, before onDraw switches it to
			// bold.
			w1 = (int)mPaint.measureText(str1);
		}
		else
		{
			w1 = 0;
		}
		if( lineCnt > 1 )
		{
			w2 = (int)mPaint.measureText(str2) + LINE2_OFFSET;
		}
		else
		{
			w2 = 0;
		}
		w = xoffset * 2 + SPACE_OFFSET;
		if( w1 <= w2 )
		{
			w += w2;
		}
		else
		{
			w += w1;
		}

		// One line's height; two lines take 2h+1.
		h = (int)(mPaint.descent() - mPaint.ascent());
		if( lineCnt > 1 )
		{
			h += 1 + h;
		}

		strColor = sColor;
		strWakuColor = sWakuColor;
		strBgColor = sBgColor;

		setBackgroundColor(strBgColor);
		// The view height is always hmax, and the text block is centred inside it rather than
		// sizing it.
		setLayoutParams(new LinearLayout.LayoutParams(w, hmax));

		Command = command;
		Xoffset = xoffset;
		LineCnt = lineCnt;
		Str1 = str1;
		if( lineCnt > 1 )
		{
			// Y1 is the first baseline: the top of the centred block minus ascent, which is
			// negative. For example, with ascent -9, descent 3 and hmax 40, two lines give
			// (40-25)/2+9 = 16, and one line gives (40-12)/2+9 = 23.
			Y1 = (hmax - h) / 2 - (int)mPaint.ascent();
		}
		else
		{
			Y1 = (hmax - (int)(mPaint.descent() - mPaint.ascent())) / 2 - (int)mPaint.ascent();
		}

		Str2 = str2;

		WithBorder = withBorder;

		// Kept so getViewWidth reports the same width given to the layout parameters.
		width = w;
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
	// onTouchEvant
	// [入力] event			(MotionEvent)	タッチイベント
	// [出力]				(boolean)		常にtrue
	/********************************************************************/
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean	rtn = true;

		switch( event.getAction() )
		{
			// Same press handling as MyImageButton: fire on UP after DOWN, and clear on OUTSIDE or
			// CANCEL.
			case MotionEvent.ACTION_DOWN:
				pushed = true;
				break;

			case MotionEvent.ACTION_UP:
				if( pushed == true )
				{
					pushed = false;
					if( Command != null )
					{
						Command.exec(getId());
					}
				}
				break;
				
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_CANCEL:
				pushed = false;
				break;
		}
		
		invalidate();
		return rtn;
	}

	/********************************************************************/
	// onDraw
	// [入力] canvas		(Canvas)		キャンバス
	// [出力]				無し
	/********************************************************************/
	public void onDraw(Canvas canvas)
	{
		Paint	paint = mPaint;

		if( WithBorder == true )
		{
			// The left edge sits at 1 while the right edge is inset by SPACE_OFFSET, so the border
			// is not symmetric.
			rOnDraw.set(1, 1, getWidth()-SPACE_OFFSET, getHeight()-1);

			if( pushed == true )
			{
				paint.setColor(Color.rgb(255, 128, 0));
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRoundRect(rOnDraw, 3, 3, paint);
			}

			paint.setColor(strWakuColor);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRoundRect(rOnDraw, 3, 3, paint);
			paint.setStyle(Paint.Style.FILL);
		}

		// While pressed, the text is always blue, whatever strColor is.
		paint.setColor((pushed == true ? Color.rgb(0, 128, 255) : strColor));

		paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

		if( LineCnt > 0 )
		{
			canvas.drawText(Str1, Xoffset, Y1, paint);
		}
		if( LineCnt > 1 )
		{
			// The second baseline is a fixed 13 pixels below Y1, not derived from the measured
			// line height.
			canvas.drawText(Str2, Xoffset + LINE2_OFFSET, Y1 + 13, paint);
		}
	}

	/********************************************************************/
	// setStrColor
	// [入力] color			(int)			色コード
	// [出力]				無し
	/********************************************************************/
	public void setStrColor(int color)
	{
		strColor = color;

		// Redraw so the new colour shows at once.
		invalidate();
	}

	/********************************************************************/
	// getViewWidth
	// [入力]				無し
	// [出力] int			(int)			ボタンの幅
	/********************************************************************/
	public int	getViewWidth()
	{
		return width;
	}
}
