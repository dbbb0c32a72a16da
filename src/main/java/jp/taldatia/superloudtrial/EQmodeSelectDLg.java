/*
 * Shows a single-choice dialog of equalizer presets and applies the chosen one to the saved
 * settings and the player service. Picking a row applies it at once through change, OK keeps it,
 * and Cancel or dismissal reapplies the preset that was active when the dialog opened. change
 * stores the new name and values in envWithGEQ, broadcasts the new position, and pushes the values
 * to the service. It stops and restarts playback when the curve switches between flat and non-flat
 * while a song plays. Service calls swallow exceptions and fall back to defaults.
 */
package jp.taldatia.superloudtrial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class EQmodeSelectDLg {
	public static final boolean eq_use_sharpe_normal=false;
	public static final boolean eq_use_Broadcast=false;
	/**
	 * The decibel range and the current preset name are read once here from envWithGEQ; the preset
	 * list comes from a new geqData(false).
	 */
	EQmodeSelectDLg(Context cont, geqData ipresetData,
			envWithGEQ eg,IPlayerService ifc) {
		context=cont;
		presetData = ipresetData;
		envGEQ=eg;
		playerInterface=ifc;
		presetData = new geqData(false);
		BarMin = envGEQ.getMinDecibel();
		BarMax = envGEQ.getMaxDecibel();
		minDecibel = envGEQ.getMinDecibel();
		maxDecibel = envGEQ.getMaxDecibel();
		eqName=envGEQ.getEqName();
	}
	
	/**
	 * The builder is created only while dlg is null, and each button and cancel handler resets dlg
	 * so the next call rebuilds the dialog. listName must not be null; if it matches no preset
	 * name, row 0 is preselected.
	 */
	public void show(String listName) {
		if (dlg == null) {
			String[] ss = presetData.GEQpresetNames;
			curnumnum = 0;
			int cnt = ss.length;
			for (int i=0; i < cnt; i++) {
				if (listName.compareTo(ss[i]) == 0) {
					curnumnum = i;
					break;
				}
			}
			oldnumnum=curnumnum;

			eqModeAdap = new EQmodeAdapter(context,presetData,curnumnum,BarMin,BarMax);
			dlg = new AlertDialog.Builder(context);
			dlg.setTitle("Preset Equalizer");
			dlg.setCancelable(true);
			dlg.setSingleChoiceItems(
					eqModeAdap,
					curnumnum,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int indexSelected)
						{
							// Selecting a row previews it immediately, and the adapter is
							// refreshed so the highlight moves.
							curnumnum = indexSelected;
							eqModeAdap.setSelection(curnumnum);
							eqModeAdap.notifyDataSetInvalidated();
							change(curnumnum);
						}
					} );
			dlg.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							change(curnumnum);
							dlg = null; //毎回呼び出しでも動作するように
						}
					});
			dlg.setNegativeButton(
					"Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							change(oldnumnum);
							dlg = null; //毎回呼び出しでも動作するように
						}
					} );
			
			//キャンセル処理の設定
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					change(oldnumnum);
					dlg = null; //毎回呼び出しでも動作するように
				}
			});
			dlg.show();
		}
	}
	/**
	 * Negative positions are ignored, and nothing happens when the preset name is unchanged.
	 * Example: the old preset is all zeros, the new one is nonzero and a song is playing. Then
	 * bothNonZero is false, same is false and playing is true, so playback stops before the values
	 * are saved and restarts after. Switching between two nonzero presets applies the values live
	 * without stopping.
	 */
	private void change(int position) {
		boolean isChange,sameVsl;
		if (position >= 0) {
			final int ckOldEQmodePos = presetData.getNumFromPresetEQ(eqName);
			double[] values,oldvals;
			long divCnt;
			
			divCnt = envGEQ.getDivideCnt();
			// Only the first divCnt values of the preset are copied, so each preset row needs at
			// least divCnt entries.
			values = new double[(int) divCnt];
			isChange = nowPlayingSongInService();
			String tEqName = presetData.getStrFromPresetEQ(position);
			
			if (!eqName.equals(tEqName)){
				//PresetEQ名変更処理
				boolean isEQnewOld;
				int tsongID = 0;
				int tCurTimeint = 0;
				
				eqName = tEqName;
				for (int i=0; i < divCnt; i++) {
					values[i] = presetData.GEQpresetValues[position][i];
				}
				//変更前のEqualizer値設定を取得
				oldvals = presetData.GEQpresetValues[ckOldEQmodePos];
				
				//新・旧イコライザ共に0以外の設定か
				isEQnewOld = isBothEQnewOld(envGEQ, values, oldvals);

				//変更前後が同じEQ設定の場合は変更しない
				sameVsl = sameEQnewOld(values,oldvals);

				//再生中にEQ値が変わる場合は停止して再生し直す
				isEQnewOld = ((!isEQnewOld) && (!sameVsl) && isChange);
				if (isEQnewOld) {
					//変更前の再生位置と曲IDを保存
					tsongID = getCurrentSongID();
					tCurTimeint = getCurrentPlayTime();
					//停止
					stopMusicSong();
				}

				//値設定
				envGEQ.getParameters();
				envGEQ.setEQname(eqName);
				envGEQ.setEQvalues(values);
				envGEQ.saveParameters();

				Setting.SLsendBroadcast2(context,
					"jp.taldatia.superloudtrial.ACTION_SETTING_PARAM",
					envConst.CHANGED_EQ_MODE_POS,
					position,1);

				if (!sameVsl) {
					setEqualizerParam(divCnt,values);
				}
				if (isEQnewOld){
					int songID,startTimeint;
					//停止前と同じ曲なら再生位置を戻し、違う曲なら再生
					songID=getCurrentSongID();
					startTimeint=getCurrentPlayTime();
					// If the service still reports the saved song, only its position is restored;
					// otherwise the saved song is played again from the time now reported.
					if (songID == tsongID) {
						resetPosMusicSongID(tsongID,tCurTimeint);
					} else {
						playMusicSongID2(tsongID,startTimeint,false);
					}
				}
			}
		}
	}
	public static boolean isBothEQnewOld(envWithGEQ envGEQ,double[] newVals, double[] oldVals) {
		//新・旧イコライザ設定共に0以外の設定か
		return (! (EQvalAll0(newVals) || EQvalAll0(oldVals)) );
	}
	/**
	 * Null arrays count as length zero, so two nulls, or null and empty, compare equal; otherwise
	 * equal lengths and equal elements are required.
	 */
	public static boolean sameEQnewOld(double[] newVals, double[] oldVals) {
		boolean rtn = false;
		int newcnt = (newVals != null) ? newVals.length: 0,
			oldcnt = (oldVals != null) ? oldVals.length: 0;
		if (newcnt == oldcnt) {
			rtn = true;
			for (int i=0; i < newcnt; i++) {
				if (newVals[i] != oldVals[i]) {
					rtn = false;
					break;
				}
			}
		}
		return rtn;
	}
	/**
	 * True for null or empty arrays and when every value is exactly zero.
	 */
	public static boolean EQvalAll0(double[] values) {
		boolean rtn = true;
		
		int cnt = (values!=null) ? values.length: 0;
		for (int i=0; i < cnt; i++) {
			if (values[i] != 0) {
				rtn = false;
				break;
			}
		}
		return rtn;
	}
	private void setEqualizerParam(long divCnt,double[] values) {
		//イコライザ　音量設定
		try {
			if (playerInterface != null) 
				playerInterface.setEqualizerParam(minDecibel,maxDecibel,divCnt,envGEQ.getHzs(),values);
		}catch (Exception ex) {
			
		}
	}
	private boolean nowPlayingSongInService() {
		boolean rtn = false;
		try {
			if (playerInterface != null) rtn = playerInterface.nowPlayingSong();
		}catch (Exception ex) {
		}
		
		return rtn;
	}
	/**
	 * Returns -1 when there is no service or the call throws.
	 */
	private int getCurrentSongID() {
		int songID=-1;
		try {
			if (playerInterface != null) songID = (int) playerInterface.getCurrentSongID();
		}catch (Exception ex) {
		}
		return songID;
	}
	/**
	 * Returns 0 when there is no service, the call throws, or the reported time is negative.
	 */
	private int getCurrentPlayTime() {
		int tCurTimeint=0;
		try {
			if (playerInterface != null) tCurTimeint = (int) playerInterface.getCurrentPlayTime();
		}catch (Exception ex) {
		}
		if (tCurTimeint < 0) tCurTimeint=0;
		return tCurTimeint;
	}
	/**
	 * Saves the song ID to the settings, then asks the service by broadcast to play it from
	 * timePos.
	 */
	private boolean playMusicSongID2(int songId,int timePos,boolean forPrev) {
		envGEQ.setSongID(songId);
		envGEQ.saveParameters();
		
		SuperLoudTrial.WithEQsendBroadcast(context,
			"jp.taldatia.superloudtrial.ACTION_SERVICE_PLAY", true,songId,timePos,forPrev);
		return true;
	}
	private void stopMusicSong() {
		try {
			if (playerInterface != null) playerInterface.stopSongCur();
		}catch (Exception ex) {
		}
	}
	private boolean resetPosMusicSongID(int songID,int timePos) {
		SuperLoudTrial.WithEQsendBroadcast(context,
			"jp.taldatia.superloudtrial.ACTION_SERVICE_RESET_POS", true,songID,timePos,false);
		return true;
	}
	private Context 			context 	 = null;
	private geqData				presetData	 = null;
	private EQmodeAdapter 		eqModeAdap	 = null;
	private int					oldnumnum	 = 0;
	private int					curnumnum	 = 0;
	private AlertDialog.Builder	dlg			 = null;
	private double						minDecibel   = -12;
	private double						maxDecibel   = 12;
	private envWithGEQ			envGEQ		 = null;
	private IPlayerService		playerInterface = null;
	private double BarMin;
	private double BarMax;
	private String eqName;
}
