/*
 * Builds and manages a row of GEQvbarView sliders: one Boost bar, then one bar per frequency, with
 * consecutive IDs from abarIDMin to abarIDMax. It tracks which bar has the selection highlight and
 * converts between bar positions and value arrays. It also debounces slider changes: changedBar
 * restarts a 50 ms timer whose task calls stopedBar. stopedBar cancels the timer and, on a
 * background thread, asks the GEqualizer activity to apply the current bars.
 */
package jp.taldatia.superloudtrial;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class GEQView {
	public GEQView(Activity context,LinearLayout prntView,int w,int h,
					int abarIDMin,int abarIDMax,
					double AminDecibel,double AmaxDecibel,
					long[] Ahzs,envWithGEQ e) {
		contx = context;
		hzs = Ahzs;
		minDecibel = AminDecibel;
		maxDecibel = AmaxDecibel;
		focusBarID=abarIDMin;
		SbarIDMin= abarIDMin;
		SbarIDMax= abarIDMax;
		envGEQ=e;

		changedBarTimerStop();
		
		addGEQbars(prntView,w,h,abarIDMin,abarIDMax);
		geqBarsSetFocusable(true);
	}
	@Override
	protected void finalize() throws Throwable {
		changedBarTimerStop();
		envGEQ = null;
		try {
			super.finalize();
		}catch (Exception ex) {
			
		}
		return;
	}
	/**
	 * Re-applies the focus ID after changing the flags; since the ID is unchanged, only the
	 * focused bar's highlight is set.
	 */
	private void geqBarsSetFocusable(boolean focusable) {
		
		if (geqBars != null) {
			int sBarId = focusBarID;
			for (int i = 0; i < geqBars.size(); i++) {
				geqBars.get(i).setEnableFlags(focusable);
			}
			setFocusBarID(sBarId);
		}
	}
	public void stopedBar(boolean useBroadcast) {
		final boolean UseBroadcast=useBroadcast;
		changedBarTimerStop();
		new Thread(){
			public void run(){
				// compareAndSet lets only one changedCurBars run at a time; a call arriving while
				// one runs is dropped, not queued. contx must be a GEqualizer.
				if ((geqBars != null) && stopedBarStatus.compareAndSet(false, true)) {
					GEqualizer act = (GEqualizer)contx;
					act.changedCurBars(UseBroadcast);
					stopedBarStatus.set(false);
				}
			}
		}.start();
	}
	/**
	 * Each call restarts the 50 ms wait, so the bars are applied once movement pauses.
	 */
	public void changedBar() {
		if ((geqBars != null) && (envGEQ != null)) {
			if (envGEQ.getUseAudioChache() == 0) {
				changedBarTimerStart(50);
			}
		}
	}
	private synchronized boolean changedBarTimerStart(int ms) {
		if (changedBarTimerProgress != null)  {
			changedBarTimerStop();
		}
		if (ms > 0) {
			changedBarTimerStatus = true;
			final int TimerMS=ms;
			changedBarTimerProgress = new Timer(true);
			if ( changedBarTimerProgress != null ) {
				// Scheduled as repeating, but the first run calls stopedBar, which cancels this
				// timer, so it fires once.
				changedBarTimerProgress.schedule(new TimerTask() {
					public void run() {
						stopedBar(false);
					}
				},TimerMS,TimerMS);
			}else {
				changedBarTimerStatus = false;
			}
		}
		return changedBarTimerStatus;
	}
	private synchronized void changedBarTimerStop() {
		if (changedBarTimerProgress != null) {
			changedBarTimerProgress.cancel();
			changedBarTimerProgress = null;
		}
		changedBarTimerStatus = false;
	}
	/**
	 * Frees and clears the shared slider bitmap, then invalidates every bar so it redraws.
	 */
	public void resetSliderBtnColor(int designNum) {
		if (slider != null) {
			slider.recycle();
			slider = null;
		}
		if (geqBars != null) {
			for (int i=0; i < geqBars.size(); i++) {
				geqBars.get(i).invalidate();
			}
		}
	}

	/**
	 * Bar 0 takes boost and bar i takes vals[i-1]; with 11 bars, vals must hold at least 10
	 * values.
	 */
	public void geqBarsSetValues(double[] vals,double boost) {
		if (geqBars != null) {
			int sCnt = 1;
			geqBars.get(0).setValue(boost);
			for (int i=sCnt; i < geqBars.size(); i++) {
				geqBars.get(i).setValue(vals[i-sCnt]);
			}
			setFocusBarID(focusBarID);
		}
	}
	public double[] geqBarsGetValues() {
		double[] values = null;
		int sCnt;
		if (geqBars != null) {
			sCnt = 1;
			// The result is one shorter than the bar list because it leaves out the Boost bar.
			values = new double[geqBars.size() - sCnt];
			for (int i=sCnt; i < geqBars.size(); i++) {
				values[i-sCnt] = geqBars.get(i).getValue();
			}
		}
		return values;
	}
	public double geqBarsGetBoostValues() {
		double value = 0;
		if (geqBars != null) {
			value = geqBars.get(0).getValue();
		}
		return value;
	}
	private void addGEQbars(LinearLayout prntView,int w,int h,int abarIDMin,int abarIDMax) {
		int curID,i;
		String lblText;
		curID= abarIDMin;
		// Boost
		GEQvbarView sb =
			new GEQvbarView(contx,this,curID,minDecibel,maxDecibel,0.0,"Boost",w,h);
		prntView.addView(sb);
		geqBars.add(sb);
		curID++;
		// Bar i uses hzs[i - abarIDMin - 1], so hzs needs abarIDMax - abarIDMin entries. Labels
		// use integer division: 1000 gives "1K", 1500 gives "1K", 250 gives "250".
		for(i=curID; i <= abarIDMax; i++) {
			// Hzラベル
			if (hzs[i-curID] >= 1000) {
				lblText = String.valueOf(hzs[i-curID]/1000)+"K";
			}else {
				lblText = String.valueOf(hzs[i-curID]);
			}
			GEQvbarView sb1 =
				new GEQvbarView(contx,this,i,minDecibel,maxDecibel,0.0, lblText,w,h);
			prntView.addView(sb1);
			geqBars.add(sb1);
		}
	}
	//範囲【 abarIDMin -- abarIDMax 】のみ有効
	public void execPushedCmd(int buttonID) {
		if ((buttonID >= SbarIDMin) && (buttonID <= SbarIDMax)) {
			setFocusBarID(buttonID);
		}
	}
	public int getFocusBarID() {
		return focusBarID;
	}
	/**
	 * Bars are found by view ID in the activity; IDs outside SbarIDMin..SbarIDMax are stored but
	 * highlight nothing.
	 */
	private void setFocusBarID(int fBarID) {
		int oldFocusId = focusBarID;
		focusBarID = fBarID;
		if ((oldFocusId != focusBarID) && (oldFocusId >= SbarIDMin) && (oldFocusId <= SbarIDMax) ) { 
			GEQvbarView bar = contx.findViewById(oldFocusId);
			if (bar != null) {
				bar.setSelectFlag(false); //行選択表示終了				
			}
		}
		if ((focusBarID >= SbarIDMin) && (focusBarID <= SbarIDMax) ) { 
			GEQvbarView bar = contx.findViewById(focusBarID);
			if (bar != null) {
				bar.setSelectFlag(true); //行選択表示開始
			}
		}
	}

	public List<GEQvbarView> geqBars = new ArrayList<GEQvbarView>();
	public boolean horizontalVar = false;
	public Bitmap slider = null;
	public envWithGEQ envGEQ = null;
	private Activity contx;
	private long[] hzs;
	private double minDecibel,maxDecibel;
	private int focusBarID = -1; 			//フォーカス位置の保持
	public int SbarIDMin,SbarIDMax;
	private final AtomicBoolean stopedBarStatus = new AtomicBoolean(false);
	private boolean changedBarTimerStatus = false;
	private Timer changedBarTimerProgress = null;

}
