/*
 * Draws a live stereo or mono spectrum as bars or filled polygons, with optional falling "snow"
 * marks, on a transparent SurfaceView layered above other views. A worker thread, created in
 * surfaceCreated and started in surfaceChanged, loops while it is running and the surface is the
 * current one: each pass asks the player service for a fresh frame, then draws it into the shared
 * waves array. Layout (area bounds, segment positions, timing) is rebuilt in calcSize whenever the
 * view size or a pending setting changes. setParam starts sampling, setEnableFlags allows drawing,
 * end stops both, and only the instance holding the static LastHolder draws.
 */
package jp.taldatia.superloudtrial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

// 波形スペアナ表示クラス
public class EQWaveView extends SurfaceView
               implements SurfaceHolder.Callback,
                          Runnable {
	/**
	 * Static, so it is shared by every instance; waveTimerStart stops any run it marks before
	 * starting a new one.
	 */
	private static boolean stanbyTimerProgress = false;	// 現在、タイマー稼働中か
	/**
	 * Static and shared by all instances: only the instance whose own holder equals this one draws
	 * or keeps its thread looping.
	 */
	private static SurfaceHolder LastHolder = null;		// 最後に有効であったホルダー
	/**
	 * Static: while one instance is inside getSamplingBarLR, a call from any other instance
	 * returns false at once.
	 */
	private static volatile boolean gettingSampling = false;	// 波形サンプル取得中か 

	// 定数検討項目
	private final int WAVE_CHANNEL = 2;				// チャンネル数

	private final int WAVE_VAL_MAX = 255;

	private final int WAVE_OFFSET = 1;				// 波形の中心offset分
	private final int BORDER_LINE_WIDTH = 3;			// 枠幅
	
	private final int REAL_SNOW_POINT_MAX = 15;
	/**
	 * Divisor that turns a snow counter times the real frame period into a count of snow points.
	 */
	private final float REAL_SNOW_NEXT_TIME_MSEC = 30f;		// 1つの雪の塊が移動する基準msec
	/**
	 * Not used in drawing; it is only passed on to the player service with each sampling request.
	 */
	private final float REAL_SNOW_DOWN_TIME_SECOND = 2f;		// 1つの雪の塊が落ちる基準second

	// フィールド定数
	private final int wavesTimerScheduleMinMS = 30;			// 描画間隔の最短msec
	private final int barColorLblue = Color.argb(164,64, 64,164);	// Blue
	private final int barColorRblue = Color.argb(164,64, 96,128);	// Blue
	private final int barColorLred = Color.argb(164,164,32,32);	// Red
	private final int barColorRred = Color.argb(164,128,64,64);	// Red
	private final int barColorLblack = Color.argb(164,16,16,16);	// Black
	private final int barColorRblack = Color.argb(164,40,40,40);	// Black
	private final int centerC1 = Color.argb(164,128,128,128);
	private final int snowColor1 = Color.argb(164,192,192,192);	// 雪の色
	private final int backfill1 = Color.argb(164,  0,  0,  0);	// 背景
	private final int waku1 = Color.argb(164, 64, 64, 64);	// 背景waku

	// フィールド変数
	private int barColorL1 = barColorLblue;
	private int barColorR1 = barColorRblue;
	private int oldw = -1;			// 以前と比較用の幅
	private int oldh = -1;			// 以前と比較用の高さ
	/**
	 * Half the bar area's height in pixels, set by calcSize; it is passed to the service as the
	 * value ceiling and it scales the snow spacing.
	 */
	private int waveValueMax = 1;	// 波のMAX値
	private int w = 0;				// 描画領域の幅
	private int h = 0;
	private double bw = 0;
	private double bh = 0;
	private int x1 = 0;
	private int y1 = 0;
	/**
	 * Start as -1 because w and h are still 0; calcSize sets real bounds before anything is drawn.
	 */
	private int x2 = w-1;
	private int y2 = h-1;
	private Rect r = new Rect();
	// 波形情報
	private int waves[] = null;

	/**
	 * Segment boundaries: wpos[s] and wpos[s+1] bound segment s, so there is one more entry than
	 * the maximum segment count.
	 */
	private int wpos[] = new int[envConst.WAVES_CNT_MAX+1];		// 各エリアの割合座標
	private float wposh[] = new float[envConst.WAVES_CNT_MAX];		// 各エリアの割合座標中点(描画バー用)

	// セット情報
	private IPlayerService playerInterface = null;		// bind情報
	// コントロール情報
	private volatile boolean timerStart = false;		// タイマースタートフラグ
	private volatile boolean drawingStart = false;		// 画像表示可能状態

	// 雪の点の間隔
	private float real_snow_distance = 1.0f;
	// 実際の描画間隔msec
	private long real_wavesTimerMS = 100;

	// Paint
	private Paint paint = null;

	/**
	 * Raised by run before each doDraw and lowered by doDraw; run draws only while it is below 2.
	 */
	private int redrawCnt = 0;

	private int drawColorNum = 1;			// 表示濃度(3:非表示)
	
	private int backfill = backfill1;		// 背景
	private int waku = waku1;				// 背景枠
	private int barColorL = barColorL1;		// 左
	private int barColorR = barColorR1;		// 右
	private int snowColors[] = new int[REAL_SNOW_POINT_MAX];	// 雪色配列
	private int centerC = centerC1;				// 中央線

	private SurfaceHolder mHolder;		// android.view.SurfaceHolder
	private Thread mLooper;				// 描画スレッド
	// 各種設定
	private long wavesTimerMS = 100;
	private int wavesDivCnt = 32;

	private boolean wavesViewStereo = true;
	private boolean wavesViewBackground = false;
	private boolean wavesViewWithSnow = true;
	private int wavesViewPosition = 1;		// 表示位置
	/**
	 * Pending values from the setters; they take effect only when doDraw sees them differ and
	 * calcSize succeeds.
	 */
	private int NEWwavesDivCnt = wavesDivCnt;
	private long NEWwavesTimerMS = wavesTimerMS;

	/**
	 * Z-order on top plus a transparent format let the bars overlay the views behind; each frame
	 * is cleared to transparent for the same reason.
	 */
	EQWaveView( Context context )
	{
		super( context );
		setZOrderOnTop( true );
        this.getHolder().setFormat( PixelFormat.TRANSPARENT );
		this.getHolder().addCallback( this );
	}

	//-------------------------------------------------
	// SurfaceView 生成時の処理
	//-------------------------------------------------
	public void surfaceCreated( SurfaceHolder holder ) {
		mHolder = holder;				// このインスタンスのHolderを退避
		LastHolder = mHolder;			// 最後に有効であったSurfaceHolderなので退避

		// Lays out for the current size; actual drawing also needs timerStart and drawingStart, so
		// this call may only compute layout.
		doDraw();	// 初回描画
		// The thread is started later, in surfaceChanged.
		mLooper = new Thread(this);		// 描画スレッド生成(開始はsurfaceChanged)
	}

	//-------------------------------------------------
	// SurfaceView 破棄時の処理
	//-------------------------------------------------
	public void surfaceDestroyed( SurfaceHolder holder ) {
		if(LastHolder==mHolder){	// 破棄されたのが、有効なインスタンスだったら
			LastHolder = null;		// 無しに...
		}
		// Clearing mLooper ends the run loop on its next check.
		mLooper = null;
	}

	//-------------------------------------------------
	// SurfaceView 変更時の処理
	//-------------------------------------------------
	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
		if( mLooper != null ){ 			// 初期設定されていて、有効なものだったら
			if(LastHolder==mHolder ){	// 変更されたのが、有効なインスタンスだったら
				// The thread starts here, after a size is known, and only for the holder that is
				// still LastHolder; a later change for the same surface leaves it running.
				if( mLooper.getState() == Thread.State.NEW ) mLooper.start();		// 描画開始
			}
		}
	}

	//-------------------------------------------------
	// メインスレッド(独立スレッド化)
	//-------------------------------------------------
	public void run()
	{
		// The loop also ends when another instance's surface has become LastHolder.
		while( (mLooper != null) && (LastHolder==mHolder) )		// 状態のある限りループ する
		{
			if(timerStart){
				// The drawing step waits until setEnableFlags(true) has set drawingStart and a
				// valid frame has been fetched.
				if((drawingStart) && (redrawCnt < 2) && getSamplingBarLR() ){		// どちらも有効なものだったら
						if ( redrawCnt <= 0 ){
							redrawCnt = 1;
						}else{
							redrawCnt++;
						}
						doDraw();
					}
					try {
						// Together with the fixed 30 ms sleep below, one pass takes about
						// wavesTimerMS + 30 ms plus the drawing time.
						Thread.sleep( wavesTimerMS );
					}catch(InterruptedException e){}
			}else{	// タイマーストップを伝える
				// While the timer is off, the flags are cleared again on every pass, and the loop
				// keeps polling every 30 ms. A start made by setParam since the check is kept.
				synchronized( this ){
					if( !timerStart ){
						drawingStart = false;
						waveTimerSetStartFlag(false);
						waveTimerStop();	
					}
				}
			}

			try {
				Thread.sleep( wavesTimerScheduleMinMS,0 );	// 最短設定値30mS
			}catch(InterruptedException e){}
		}
		// ここを通るときが、破棄されたとき
	}

	/**
	 * Synchronized with the timer-off branch of run, so a start made here cannot be undone by that
	 * branch mid-check.
	 */
	public synchronized void setParam( IPlayerService Interface, Handler ih )
	{
		playerInterface = Interface;
		redrawCnt = 0;
		waveTimerStart();
	}

	/**
	 * After this, waveTimerStart does nothing until setParam supplies a player interface again.
	 */
	public void end( )
	{
		waveTimerStop();
		playerInterface = null;
	}

	//　描画情報リフレッシュ
	public void setEnableFlags( boolean wantToUse )
	{
		setVisibility( wantToUse ? View.VISIBLE : View.INVISIBLE );

	
		// A later setParam that must first stop a previous run clears drawingStart again, so this
		// has to be called after that restart for drawing to resume.
		if( wantToUse )
		{
			redrawCnt = 0;
			drawingStart = true;
		}
		else
		{
			drawingStart = false;
			redrawCnt = 0;
		}
	
	}

	// 表示色変更設定
	public void setDrawingColor (int drawingColorNum) {
		// Values outside 0..WAVES_DRAWING_COLOR_OFF are ignored; the OFF value is stored with no
		// alpha change, and drawrtn then draws nothing but the clear.
		if ((drawingColorNum < 0) || (drawingColorNum > envConst.WAVES_DRAWING_COLOR_OFF)) return;
		drawColorNum = drawingColorNum;

		switch (drawColorNum) {
			case envConst.WAVES_DRAWING_COLOR_0:
				setColors(96);
				break;
			case envConst.WAVES_DRAWING_COLOR_1:
				setColors(164);
				break;
			case envConst.WAVES_DRAWING_COLOR_2:
				setColors(255);
				break;
		}
	}

	// オリジナル表示色変更設定
	public void setDrawingColor2 (int drawingColorNum) {
		if((drawingColorNum < 0) || (drawingColorNum > envConst.WAVES_DRAWING_COLOR2_BLACK)) return;	// ３色あり...
		switch (drawingColorNum) {
			case envConst.WAVES_DRAWING_COLOR2_BLUE:
				barColorL1 = barColorLblue;
				barColorR1 = barColorRblue;
				break;
			case envConst.WAVES_DRAWING_COLOR2_RED:
				barColorL1 = barColorLred;
				barColorR1 = barColorRred;
				break;
			case envConst.WAVES_DRAWING_COLOR2_BLACK:
				barColorL1 = barColorLblack;
				barColorR1 = barColorRblack;
				break;
		}
		// Re-runs the current density setting so the new base colours get that density's alpha.
		setDrawingColor(drawColorNum);	// Alpfaも再計算させる
	}

	// ALPA色設定
	private void setColors (int alpfa) {
		barColorL = getColorAlpfa( barColorL1, alpfa);
		barColorR = getColorAlpfa( barColorR1, alpfa);
		centerC = getColorAlpfa( centerC1, alpfa);

		backfill = getColorAlpfa( backfill1, alpfa);
		waku = getColorAlpfa( waku1, alpfa);

		for (int i=0; i< REAL_SNOW_POINT_MAX; i++) {
			// Snow points fade linearly: with alpha 164, index 0 gets 164, index 1 gets 14*164/15
			// = 153, index 14 gets 164/15 = 10.
			snowColors[i] = getColorAlpfa(snowColor1, (REAL_SNOW_POINT_MAX - i) * alpfa / REAL_SNOW_POINT_MAX);		
		}
	}

	// ALPA色取得
	private int getColorAlpfa(int scolor, int alpfa) {
		// Keeps the red, green and blue of scolor and replaces only its alpha.
		int r = Color.red(scolor);
		int g = Color.green(scolor);
		int b = Color.blue(scolor);
		return Color.argb(alpfa,r,g,b);
	}
	
	// 表示色読み出し(Menu表示用)
	public int getDrawingColor() {
		return drawColorNum;
	}

	// 表示分割数
	public void setDrawingWavesDivCnt (int DivCnt) {
		NEWwavesDivCnt = DivCnt;
	}

	public int getDrawingDivCnt () {
		return wavesDivCnt;
	}

	//　表示Polygon更新間隔msec
	public void setDrawingTimerMS( long TimerMS ) {
		// The run loop always sleeps an extra 30 ms, so 30 is taken back off: 250 becomes 220 (a
		// 250 ms pass), while 100 becomes 130 then 100 (a 130 ms pass), keeping short periods 30
		// ms longer.
		if ( TimerMS < 200 ) TimerMS += 30;	// 最短幅に余裕をもたせている分を考慮
		if ( TimerMS >= wavesTimerScheduleMinMS ) TimerMS -= wavesTimerScheduleMinMS;
		if( NEWwavesTimerMS != TimerMS ){
			NEWwavesTimerMS = TimerMS;
		}
	}

	// ステレオ表示
	public void setDrawingForStereo (boolean ViewStereo) {
		wavesViewStereo = ViewStereo;
	}

	// 背景表示
	public void setDrawingForBackground (boolean ViewBackground) {
		wavesViewBackground = ViewBackground;
	}

	// 雪表示
	public void setDrawingWithSnow (boolean WithSnow) {
		wavesViewWithSnow = WithSnow;
	}

	public int getDrawingPosition() {	//上下位置取得
		return wavesViewPosition;
	}

	private void doDraw(){
		// A surface that is no longer current only balances redrawCnt.
		if( LastHolder!=mHolder) {
			redrawCnt--;
			return;
		}
		w = getWidth();			// 描画可能な最大幅・高さ取得
		h = getHeight();

		// 　サイズ・描画設定が変更されたときは再計算、失敗ならリターン
		if((oldw != w) || (oldh != h ) || (NEWwavesTimerMS != wavesTimerMS ) || (NEWwavesDivCnt != wavesDivCnt)) {
			// This early return skips the decrement at the end, so redrawCnt stays raised; after
			// two such passes run stops drawing until setParam or setEnableFlags resets it.
			if( !calcSize( NEWwavesDivCnt, NEWwavesTimerMS ) ) {
				return;
			}
		}

		// Re-checks that the layout matches the current size and settings, so nothing is drawn
		// with stale segment positions.
		if( (timerStart) && (drawingStart) && (oldw == w) && (oldh == h) && (NEWwavesTimerMS == wavesTimerMS) && (NEWwavesDivCnt == wavesDivCnt) )
		{
			if( mHolder != null )
			{
				Canvas canvas = mHolder.lockCanvas();
				if( canvas != null )
				{
					drawrtn( this, canvas, waves, wavesDivCnt );
					try{
						// Exceptions on posting are swallowed, so a surface lost mid-frame does
						// not end the drawing thread.
						mHolder.unlockCanvasAndPost( canvas );
					}catch(Exception e){}
				}
			}
		}
		
		redrawCnt--;
	}

	// 雪部分の描画
	private void drawSnow(Canvas canvas, boolean realPolygon,
				int waves[], int wavesDivCnt, int centerY, int plength, int clength){	//波とカウントのオフセットその他

		int c=clength;
		int n=plength;
		float p;
		float y;
		float x;
		int num;	// 点の数

		// Line-style snow uses one fixed colour; point-style snow sets its own colour per point
		// below.
		if (!realPolygon) paint.setColor(snowColors[1]);
		//////////ステレオ//////////////
		if ( wavesViewStereo ){
		/////L/////////////////////////
			for ( int s=0; s < wavesDivCnt; s++) {		
				if( waves[n] != 0 ){	//現在の波の値が0でない場合
					p=waves[n] + 0.5f;
					y=centerY - p;
					if ( realPolygon ){
						x=wposh[s];
						// Each column draws num+1 fading points upward from just above its snow
						// height; with a counter of 2 and a 130 ms period, 2*130/30 = 8.67 gives
						// num 8, so 9 points.
						num=(int)(waves[c] * real_wavesTimerMS / REAL_SNOW_NEXT_TIME_MSEC);
						// Capped at 14 so index j stays inside snowColors.
						if (num >= REAL_SNOW_POINT_MAX) num = REAL_SNOW_POINT_MAX - 1;
						for (int j=0; j <= num; j++) {
							paint.setColor(snowColors[j]);	
							canvas.drawPoint(x, y, paint);								
							y=y - real_snow_distance;
						}										
					}else{
						canvas.drawLine(wpos[s], y, wpos[s+1], y, paint);
					}
				}
				n++;
				c++;
			}
		/////R/////////////////////////
			for ( int s=0; s < wavesDivCnt; s++) {			
				if( waves[n] != 0 ) {	//現在の波の値が0でない場合
					p=waves[n];
					y=centerY + p;
					if ( realPolygon ){
						x=wposh[s];
						num=(int)(waves[c] * real_wavesTimerMS / REAL_SNOW_NEXT_TIME_MSEC);
							if (num >= REAL_SNOW_POINT_MAX) num = REAL_SNOW_POINT_MAX - 1;
							for (int j=0; j <= num; j++) {
								paint.setColor(snowColors[j]);	
								canvas.drawPoint(x, y, paint);								
								y=y + real_snow_distance;
							}										
					}else{
						canvas.drawLine(wpos[s], y, wpos[s+1], y, paint);
					}
				}
				n++;
				c++;
			}		
		////////モノラル///////////////////// 
        }else{
        	float dist;
        	// Mono heights are the L+R sum measured from the bottom, so the point spacing is
        	// doubled to match.
        	dist=real_snow_distance * 2;				//　距離2倍
			int d = n + wavesDivCnt;
			int e = c + wavesDivCnt;

        	for ( int s=0; s < wavesDivCnt; s++) {		
				if( (waves[n] + waves[d]) != 0 ) {	//現在の波の値が0でない場合
					p=waves[n]+waves[d]+0.5f;
					y=centerY - p;
					if ( realPolygon ){
						x=wposh[s];
						// The two channel counters are averaged by the extra division by 2.
						num=(int)((waves[c] + waves[e]) * real_wavesTimerMS / REAL_SNOW_NEXT_TIME_MSEC / 2);
							if (num >= REAL_SNOW_POINT_MAX) num = REAL_SNOW_POINT_MAX - 1;
							for (int j=0; j <= num; j++) {
								paint.setColor(snowColors[j]);	
								canvas.drawPoint(x, y, paint);								
								y=y - dist;
							}										
					}else{
						canvas.drawLine(wpos[s], y, wpos[s+1], y, paint);
					}
				}
				n++;
				d++;
				c++;
				e++;
			}
		}
	}

	// 波部分の描画
	private void drawBars( Canvas canvas, boolean realPolygon,
				int waves[], int wavesDivCnt, int centerY, int plength, int plength2) {	//波のオフセット、バー間の隙間

		// n starts at plength, skipping the two header entries; the L values follow, then the R
		// values.
		int n = plength;
		float y = 0.0f;
		if ( wavesViewStereo ){
		/////L////////////////////////////
			paint.setColor( barColorL );

			if ( realPolygon ) {
				Paint.Style style= paint.getStyle();				// スタイル退避
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				Path path = new Path();

				// The outline runs from the centre line up the left edge, through each segment's
				// midpoint at its height, across to the right edge at the last height and back
				// down, filled as one shape.
				path.moveTo(wpos[0], centerY - 0.5f);				// 左下

				path.lineTo(wpos[0], (centerY - waves[n]));		// 左上

				for (int s = 0; s < wavesDivCnt; s++) {
					y = (centerY - waves[n]);
					path.lineTo(wposh[s],y);	// 上ライン

					n++;
				}
				path.lineTo(wpos[wavesDivCnt], y);					// 右上

				path.lineTo(wpos[wavesDivCnt], (centerY - 0.5f));	//	右下

				path.lineTo(wpos[0], (centerY - 0.5f));			// 左下

				canvas.drawPath(path, paint);	
				paint.setStyle(style);							// スタイル復帰

			} else {
				for ( int s = 0; s < wavesDivCnt; s++)
				{
					if( waves[n] != 0 ) {
						// Bars stop WAVE_OFFSET above the centre so the centre line drawn
						// afterwards stays visible; plength2 leaves the gap between bars.
						r.set( wpos[s], (centerY-waves[n]), (wpos[s+1]-plength2), (centerY-WAVE_OFFSET) );	//　バーを　上に
						canvas.drawRect( r, paint );
					}
					n++;
				}
			}
		//////R/////////////////////////
			paint.setColor( barColorR );

			if ( realPolygon ) {
				Paint.Style style= paint.getStyle();				// スタイル退避
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				Path path = new Path();

				path.moveTo(wpos[0], centerY + 0.5f);				// 左上

				path.lineTo(wpos[0], (centerY + waves[n]));		// 左下

				for (int s = 0; s < wavesDivCnt; s++) {
					y = (centerY + waves[n]);
					path.lineTo(wposh[s],y);	// 下ライン

					n++;
				}
				path.lineTo(wpos[wavesDivCnt], y);					// 右下

				path.lineTo(wpos[wavesDivCnt], (centerY + 0.5f));	//	右上

				path.lineTo(wpos[0], (centerY + 0.5f));			// 左上

				canvas.drawPath(path, paint);	
				paint.setStyle(style);							// スタイル復帰

			} else {
				for ( int s = 0; s < wavesDivCnt; s++) {
					if( waves[n] != 0 )
					{
						r.set( wpos[s], (centerY+WAVE_OFFSET), (wpos[s+1]-plength2), (centerY+waves[n]) ); //バーを　下に
						canvas.drawRect( r, paint );
					}
					n++;
				}
			}
		//////モノラル//////////////////////
		} else {
			// Mono draws each segment at the sum of its L value (n) and its R value (snown) in one
			// colour, upward from the baseline.
			int snown = n + wavesDivCnt;


			paint.setColor( barColorL );
			if ( realPolygon ) {
				Paint.Style style= paint.getStyle();				// スタイル退避
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				Path path = new Path();

				path.moveTo(wpos[0], centerY - 0.5f);				// 左下

				path.lineTo(wpos[0], (centerY - (waves[n]+waves[snown])));		// 左上

				for (int s = 0; s < wavesDivCnt; s++) {
					y = (centerY - (waves[n]+waves[snown]));
					path.lineTo(wposh[s],y);	// 上ライン

					n++;
					snown++;
				}
				path.lineTo(wpos[wavesDivCnt], y);					// 右上

				path.lineTo(wpos[wavesDivCnt], (centerY - 0.5f));	//	右下

				path.lineTo(wpos[0], (centerY - 0.5f));			// 左下

				canvas.drawPath(path, paint);	
				paint.setStyle(style);							// スタイル復帰

			} else {
				int p;
				for ( int s=0; s < wavesDivCnt; s++) {
					if( (waves[n] + waves[snown]) != 0 ) {
						p=(waves[n]+waves[snown]);
						r.set( wpos[s], (centerY-p), (wpos[s+1]-plength2), (centerY-WAVE_OFFSET) );	//　バーを　上に
						canvas.drawRect( r, paint );
					}
					n++;
					snown++;
				}
			}
		}
	}

	// バーの描画メインルーチン
	private void drawrtn( EQWaveView view, Canvas canvas, int waves[], int wavesDivCnt ) {

		if( paint == null )
		{
			paint = new Paint();
		}
		// CLEAR mode wipes the previous frame to full transparency rather than blending over it.
		canvas.drawColor( Color.argb(0,0,0,0), PorterDuff.Mode.CLEAR );	// まず透明で描画消去

		// Needs the two header entries plus L and R values for every segment; otherwise only the
		// cleared frame is posted.
		if( waves != null && waves.length >= ((wavesDivCnt*2)+1+1)){
			// The header counts must add up to at least one value per channel and segment, or the
			// frame is skipped.
			int cnt = waves[0]+waves[1];
			if ( ( cnt >= (wavesDivCnt*2) ) && ( drawColorNum != envConst.WAVES_DRAWING_COLOR_OFF ) ) {	// 概ねのチェックが通らなければ処理スキップ
					int plength = 2;		// 波パラメータ
					int plength2 = 0;		// バー間の隙間
				//-------------------------------------------------------------
				// Backgraund系
				//------------------------------------------------------------
					int y3 = y2;
					if ( wavesViewBackground ){
						paint.setColor( backfill );
						r.set( x1, y1, x2, y3 );
						canvas.drawRect( r, paint );

						paint.setColor( waku );
						float strokeW = paint.getStrokeWidth();
						paint.setStrokeWidth(2);
						canvas.drawLine(x1, y1, x1, y3, paint);
						canvas.drawLine(x1, y3, x2, y3, paint);
						canvas.drawLine(x2, y3, x2, y1, paint);
						canvas.drawLine(x2, y1, x1, y1, paint);

						paint.setStrokeWidth(strokeW);
					}
				//--------------------------------------------------------------
					// 分割数が少ない時はバー間に隙間を空ける
					if ( wavesDivCnt <= 32 ) plength2 = 1;	else plength2 = 0;

					// Stereo uses the middle of the area (y1 = 47, y2 = 552 gives 299), with L
					// above and R below; mono uses the bottom edge.
					int centerY = (wavesViewStereo)?(((y2 + y1) / 2)):(y2 - 1);
					// 雪あり
					boolean snow;
					// Snow needs a second block of 2*wavesDivCnt heights after the bar values, and
					// is drawn only when the setting asks for it.
					if ( (waves.length >= ((wavesDivCnt*4)+1+1)) && (wavesViewWithSnow) )
							snow = true;				// 雪ありの場合
					else	snow = false;

					// パターン選択(128分割以上はポリゴン描画)
					boolean realPolygon;
					// With 128 or more segments, bars become one filled outline and snow becomes
					// point trails.
					if (wavesDivCnt >= 128) realPolygon = true; else realPolygon = false;

					// 波描画
					drawBars(canvas, realPolygon, waves, wavesDivCnt, centerY, plength, plength2);

					// 雪
					if ( snow ) {
							// Snow heights start after the bar block, and snow counters after the
							// snow heights, each block being 2*wavesDivCnt long.
							drawSnow(canvas,realPolygon,waves,wavesDivCnt,centerY, plength+(wavesDivCnt*2),plength+(wavesDivCnt*4));	//　雪の波とカウンターのオフセット
					}

					// 中心線
					paint.setColor( centerC );
					// Drawn last so it lies over both bar halves.
					canvas.drawLine( x1, centerY, x2, centerY, paint );	// 中央線描画
				}
			}	
	}

	private boolean calcSize(int NEWwavesDivCnt, long NEWwavesTimerMS){
		// A zero width or height fails and leaves the previous layout in place, so doDraw retries
		// on its next call.
		if( w > 0 && h > 0 ) {
			x1 = 0;
			y1 = 0;
			x2 = w-1;				
			y2 = h-1;

			// Reserves room for the border, and bh is then capped at the smaller side, at most
			// 505.
			bw = w-2-BORDER_LINE_WIDTH;
			bh = h-2;

			// 幅・高さの小さい方(最大505)を波の高さの上限にする
			int mw;
			if (w<h){
				mw = w;
			} else {
				mw = h;
			}
			if(mw>505){mw=505;}

		if( bh > mw ) {
					bh = mw;
		}

			// 中央寄せのオフセット
			int offx = (int)((w-bw)/2);
			int offy = (int)((h-bh)/2);
			x1 += offx;
			x2 -= offx;
			y1 += offy;
			y2 -= offy;
			// For 1080 by 600: bw 1075, bh 505, offsets 2 and 47, so the area is x 2..1077, y
			// 47..552 and waveValueMax is 252.
			waveValueMax = (int)( (bh)/2 );	// 表示用波MAX値

			// The actual pass period, counting the run loop's fixed 30 ms sleep.
			real_wavesTimerMS = NEWwavesTimerMS + wavesTimerScheduleMinMS;			// 実際の描画間隔MSEC

				float snow_dist_cnt = 66.666664f;
			// For waveValueMax 252 this gives about 3.78 pixels between snow points.
			real_snow_distance = waveValueMax / snow_dist_cnt;	//雪の距離(比率)
			int www = x2 - x1 - (WAVE_OFFSET*2);
			wpos[0] = x1 + WAVE_OFFSET;
			// Boundaries are rounded to whole pixels; for 1073 pixels over 32 segments, wpos[0] is
			// 3, wpos[1] is 37 and wpos[32] is 1076; the segment count must be 1..WAVES_CNT_MAX
			// for these indexes.
			for (int i=1; i <= NEWwavesDivCnt; i++) 
				wpos[i] = wpos[0] + (int)(((float)www * i / NEWwavesDivCnt) + 0.5);

			// Unused boundaries are zeroed, so midpoints past the segment count are meaningless
			// and are never read.
			for( int k=NEWwavesDivCnt+1; k<envConst.WAVES_CNT_MAX+1; k++ ){
				wpos[k] = 0;
			}
			for( int k=0; k < envConst.WAVES_CNT_MAX; k++ ){		// 各エリアの中点
				wposh[k] = ((float)wpos[k] + (float)wpos[k+1]) / 2;
			}
			oldw = w;
			oldh = h;
			// The pending values become current only here, which is what lets doDraw's equality
			// check pass afterwards.
			wavesDivCnt = NEWwavesDivCnt;
			wavesTimerMS = NEWwavesTimerMS;
			return true;
		}
		return false;
	}

	private void waveTimerStart(){
		//　再生インターフェースがあれば、開始フラグを立てる	
		if( stanbyTimerProgress ) waveTimerStop();
		// Without a player interface nothing starts, and timerStart stays as it was.
		if( playerInterface != null) {				// ？とりあえずnullチェック
			waveTimerSetStartFlag( true );			// タイマースタートの準備
			stanbyTimerProgress = true;
		}
	}

	private void waveTimerStop(){
		timerStart = false;
		if( stanbyTimerProgress ) stanbyTimerProgress = false;
		waveTimerSetStartFlag(false);
		timerStart = false;
		drawingStart = false;
		redrawCnt = 0;
		// Dropping the array means drawing cannot resume until a new start fetches another one.
		waves = null;
	}

	private void waveTimerSetStartFlag( boolean start ){
		if( start ){
			timerStart = true;
			// The array is fetched once here; each later frame reads it again after getSamplingBar
			// returns true.
			waveGettingStart();	// 波形取得開始
		}else{
			timerStart = false;
		}
	}

	// 波形サンプルを取得し、描画可能なデータか確認する
	private boolean getSamplingBarLR(){
		boolean rtn = false;
		if ( ! gettingSampling && LastHolder==mHolder ){	//資源の競合を回避する
			gettingSampling = true;

			// ここを通ればとり合えず波型描画は可能状態		
			if( getSamplingBar() && waves != null && waves.length >= (((wavesDivCnt*2)+2)*3) ) {
				int cnt = waves[0]+waves[1];
					if ( cnt >= (wavesDivCnt*2) ) rtn = true;	//本数チェック
			}

			gettingSampling = false;
		}
		return(rtn);
	}

	private boolean getSamplingBar(){
		boolean rtn = false;	// 初期はfalseを返す

		// w and h are re-read in doDraw; if they no longer match the last successful layout, no
		// frame is requested.
		if( (oldw != w) || (oldh != h) )
			rtn = false;
		else
			try
			{
			if( playerInterface != null)
				rtn = playerInterface.getSamplingBar(WAVE_CHANNEL,wavesDivCnt,waveValueMax,real_wavesTimerMS,REAL_SNOW_DOWN_TIME_SECOND);
			}catch(Exception e){}
		return( rtn );
	}

	// 	波形サンプリング実行用
	private void waveGettingStart(){
		try
		{
		// Exceptions from the service are swallowed, leaving waves as it was.
		if( playerInterface != null)
			waves = playerInterface.waveGettingStart();
		}catch(Exception e){}
	}

}
