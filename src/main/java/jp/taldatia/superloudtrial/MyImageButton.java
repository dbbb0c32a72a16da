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
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/********************************************************************
*
* MyImageButton.java
*
********************************************************************/

public class MyImageButton extends CompoundButton
{

	/**
	 * Horizontal inset in pixels on each side, shared by the border rectangle and the stretched
	 * image.
	 */
	private final int		SPACE_OFFSET	= 5;

	private final int		BORDER_COLOR	= Color.rgb(60, 60, 60);

	private final int		BG_COLOR		= Color.argb(255, 90, 90, 90);

	private Paint			mPaint			= new Paint();
	private playerCommand	Command			= null;
	private int				ImgID			= 0;
	private int				width			= 0;

	private int				strWakuColor	= BORDER_COLOR;
	private int				strBgColor		= BG_COLOR;

	private boolean			WithBorder		= false;
	private boolean			pushed			= false;

	private RectF	rOnDraw = null;

	private Rect			src = new Rect();
	private Rect			dst	= new Rect();

	/********************************************************************/
	// イメージボタン
	// [入力] context			(Context)		コンテキスト
	// [入力] command			(playerCommand)	コマンド実行クラス
	// [入力] xoffset			(int)			表示オフセット
	// [入力] hmax				(int)			全体高さ
	// [入力] imageID			(int)			イメージID
	// [入力] sColor			(int)			文字の色
	// [入力] sBgColor			(int)			ボタン背景の色
	// [入力] sWakuColor		(int)			枠の色
	// [入力] withBorder		(boolean)		枠を付ける場合true
	/********************************************************************/
	public MyImageButton(Context context, playerCommand command, int xoffset, int hmax, int imageID, int sColor, int sBgColor, int sWakuColor, boolean withBorder)
	{
		// Both constructors fill every field through sMyImageButton, so defaults come from the
		// BG_COLOR and BORDER_COLOR fields.
		super(context);
		sMyImageButton(context, command, xoffset, hmax, imageID, sColor, sBgColor, sWakuColor, withBorder);
	}

	/********************************************************************/
	// イメージボタン
	// [入力] context			(Context)		コンテキスト
	// [入力] command			(playerCommand)	コマンド実行クラス
	// [入力] xoffset			(int)			表示オフセット
	// [入力] hmax				(int)			全体高さ
	// [入力] imageID			(int)			イメージID
	// [入力] sColor			(int)			文字の色
	// [入力] withBorder		(boolean)		枠を付ける場合true
	/********************************************************************/
	public MyImageButton(Context context, playerCommand command, int xoffset, int hmax, int imageID, int sColor, boolean withBorder)
	{
		super(context);
		sMyImageButton(context, command, xoffset, hmax, imageID, sColor, BG_COLOR, BORDER_COLOR, withBorder);
	}

	/********************************************************************/
	// コンストラクタ
	// [入力] context			(Context)		コンテキスト
	// [入力] command			(playerCommand)	コマンド実行クラス
	// [入力] xoffset			(int)			表示オフセット
	// [入力] hmax				(int)			全体高さ
	// [入力] imageID			(int)			イメージID
	// [入力] sColor			(int)			文字の色
	// [入力] sBgColor			(int)			ボタン背景の色
	// [入力] sWakuColor		(int)			枠の色
	// [入力] withBorder		(boolean)		枠を付ける場合true
	// [出力]					関数値			無し
	/********************************************************************/
	public void sMyImageButton(Context context, playerCommand command, int xoffset, int hmax, int imageID, int sColor, int sBgColor, int sWakuColor, boolean withBorder)
	{
		rOnDraw = new RectF();

		ImgID = imageID;
		strWakuColor = sWakuColor;
		strBgColor = sBgColor;
		Command = command;
		WithBorder = withBorder;

		// The button is 15 pixels wider than it is tall; for example, hmax 40 gives a 55 by 40
		// button.
		width = 15 + hmax;

		setBackgroundColor(strBgColor);

		// These are LinearLayout parameters, so the button is sized for a LinearLayout parent.
		setLayoutParams(new LinearLayout.LayoutParams(width, hmax));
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
			case MotionEvent.ACTION_DOWN:
				pushed = true;
				break;

			case MotionEvent.ACTION_UP:
				// The command fires only on an UP that follows a DOWN seen by this view, and it
				// receives this view's id.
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
			// OUTSIDE and CANCEL clear the pressed state without firing the command.
			case MotionEvent.ACTION_CANCEL:
				pushed = false;
				break;
		}
		
		// Redraw after every event so the orange pressed fill follows the pushed flag.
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
		int				w;
		int				h;
		int				ww;
		int				hh;
		Paint			paint = mPaint;
		Bitmap			img;

		// Without a border, nothing is drawn here, not even the image, so only the background
		// colour shows.
		if( WithBorder == true )
		{
			// The rectangle is inset SPACE_OFFSET on each side and 1 pixel top and bottom; for
			// example, 55 by 40 gives (5, 1, 50, 39).
			rOnDraw.set(SPACE_OFFSET, 1, getWidth()-SPACE_OFFSET, getHeight()-1);

			if( pushed == true )
			{
				paint.setColor(Color.rgb(255, 128, 0));
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRoundRect(rOnDraw, 3, 3, paint);
			}

			// The bitmap is decoded again on every draw and recycled below, so no reference to it
			// may outlive this call.
			img = BitmapFactory.decodeResource(getResources(), ImgID);

			if( (img != null) )
			{
				w = img.getWidth();
				h = img.getHeight();
				if( (w > 0) && (h > 0) )
				{
					src.left = 0;
					src.top = 0;
					src.right = w;
					src.bottom = h;
	
					// The image is stretched to the whole inner area, ignoring its aspect ratio;
					// for example, 55 by 40 gives 45 by 39 starting at x 5.
					ww = getWidth() - SPACE_OFFSET * 2;
					hh = getHeight() - 1;
	
					dst.left = SPACE_OFFSET;
					dst.top = 0;
					dst.right = dst.left + ww;
					dst.bottom = dst.top + hh;
	
					canvas.drawBitmap(img, src, dst, null);
				}
				img.recycle();
			}

			// The one Paint is shared, so colour and style must be set again before the outline.
			paint.setColor(strWakuColor);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRoundRect(rOnDraw, 3, 3, paint);
		}
	}

	/********************************************************************/
	// getViewWidth
	// [入力]				無し
	// [出力] int			(int)			ボタンの幅
	/********************************************************************/
	public int	getViewWidth()
	{
		// Returns the width given to the layout parameters, not the measured width.
		return width;
	}
}
