/*
 * Handles the equalizer preset menu and applies equalizer changes to the player service.
 * execCommand opens a list dialog whose choices lead to save-as, rename or delete dialogs; their
 * OK handlers change presetData, save user presets through PresetSaveAll, and resetSpinner stores
 * the chosen preset in envGEQ and broadcasts its index. The static setNewEQvalues applies new band
 * values and a boost given in view units, stopping and later restarting playback when needed. The
 * service helpers wrap IPlayerService calls, swallow their exceptions and return a fallback value.
 */
package jp.taldatia.superloudtrial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.EditText;

import java.util.Timer;

public class geqBarCommand {
	// special dialog
	private int GEQ_DIALOG_SAVE_AS = 0;
	private int GEQ_DIALOG_RENAME = 1;
	private int GEQ_DIALOG_DELETE = 2;
	private int GEQ_DIALOG_CANCEL = 3;
	/**
	 * Non-null while the menu dialog is open; execCommand does nothing then, which keeps a second
	 * menu from stacking. Cleared on cancel and after any item click.
	 */
	private AlertDialog.Builder dlg = null;
	private Timer timer2        = null;
	private boolean timer2lock  = false;
	/**
	 * Preset name the open save-as, rename or delete dialog acts on; each command overwrites it
	 * and the OK handlers read it at click time.
	 */
	private String srcName = null;
	// instance
	private String eqName = null;
	/**
	 * Fixed at construction from the starting eqName; when true the menu offers only save-as and
	 * cancel, and it is not recomputed after a rename or save-as changes eqName.
	 */
	private boolean isSystem = false;
	/**
	 * Input field of the latest save-as or rename dialog; makeInputTextView replaces it each time
	 * and the OK handlers read its text when clicked.
	 */
	private EditText edtInput = null;
	private envWithGEQ envGEQ = null;
	private Handler handler   = null;
	private Context context   = null;
	private GEQView GEQparts  = null;
	private geqData presetData = null;
	private IPlayerService playerInterface = null;
	private boolean GEarm7 = false;

	geqBarCommand(Context context1, Handler handler1,
	               envWithGEQ env1,
				   GEQView parts1,
				   geqData data1,
				   IPlayerService if1)
	{
		context = context1;
		handler = handler1;
		envGEQ = env1;
		GEQparts = parts1;
		presetData = data1;
		playerInterface = if1;
		// Starts as the saved current preset name; PresetRename, PresetSaveAs and PresetDelete
		// change it before resetSpinner stores it.
		eqName = envGEQ.getEqName();
		// True when envGEQ reports a CPU architecture of 7 or higher.
		GEarm7 = (envGEQ.getCPUarchitecture()>=7);
		isSystem = presetData.isSystemFromPresetEQ(eqName);
	}

//----------------------------------------------------------------------------
//	static module
//----------------------------------------------------------------------------
	public static void setNewEQvalues(double[] pval,   // new values
			   double newbst,   // new boost
		       String newName,  // new presetName
			   envWithGEQ envGEQ,
			   IPlayerService playerInterface,
	               Context context1,
				   geqData presetData,
				   Handler handler1,
				   boolean newBarsMode)   // set geqBars !
	{
		// newbst arrives in view units, the scale of getBoostValueForGEQView, so it is compared
		// with orgbst in those units and converted to a service boost only before it is stored.
		// Nothing is written, pushed or broadcast when both the band values and the boost are
		// unchanged.
		long dividcnt = envGEQ.getDivideCnt();
		double[] orgval = envGEQ.getValues();
		double orgbst = getBoostValueForGEQView(envGEQ, playerInterface);
		boolean arm7bothEQnewOld = false;
		boolean audioOut = nowPlayingSongInService(playerInterface);
		int    tsongID = 0;
		int    tCurTimeint = 0;
		boolean restartMusic = false;

		boolean samedata = EQmodeSelectDLg.sameEQnewOld(pval, orgval);
		boolean sameboost = (newbst==orgbst);

		arm7bothEQnewOld = EQmodeSelectDLg.isBothEQnewOld(envGEQ, pval, orgval);

		// restart playback when EQ data changed while playing with audio cache
		if (arm7bothEQnewOld==false && samedata==false && audioOut
				&& envGEQ!=null && envGEQ.getUseAudioChache()!=0) {
			// Playback is stopped and resumed only when the bands differ, isBothEQnewOld is false,
			// a song is playing and the audio cache setting is non-zero; a boost change alone
			// never restarts it.
			restartMusic = true;
		}

		if (restartMusic) {
			// Song ID and position are taken before stopping so playMusicSongID2 can resume at the
			// same point.
			tsongID = getCurrentSongID(playerInterface);
			tCurTimeint = getCurrentPlayTime(playerInterface);
			stopMusicSong(playerInterface, context1);
		}

		if (sameboost==false || samedata==false)
		{
			newbst = getBoostValueFromGEQView(newbst, playerInterface);
			// Index sent in the broadcast; it is replaced below when a new preset is created.
			int position = presetData.getNumFromPresetEQForce(newName);
			// Changed values are never written into a system preset: a new preset holding pval is
			// created under a name from getNewPresetEQName and becomes the current one.
			if (samedata==false && presetData.isSystemFromPresetEQ(newName))
			{
				newName = presetData.getNewPresetEQName();
				position=presetData.addPresetEQ(newName, pval);
			}

			envGEQ.getParameters();

			envGEQ.setEqBoost(newbst);
		    envGEQ.setEQvalues(pval);
		    envGEQ.setEQname(newName);
		    envGEQ.saveParameters();

		    presetData.changePresetValues(newName, pval);
		    PresetSaveAll2(context1, handler1, presetData);

			// Only what changed is pushed to the service: band values through setEqualizerParam,
			// boost through eqSetBoost.
			if (samedata==false)
			{
			    setEqualizerParam(dividcnt, pval, context1, playerInterface, envGEQ);
			}

			if (sameboost==false)
			{
			    eqSetBoost(newbst, playerInterface);
			}

			// send geqBars broadcast !
			Setting.SLsendBroadcast2 (context1, "jp.taldatia.superloudtrial.ACTION_SETTING_PARAM",
				                      envConst.CHANGED_EQ_MODE_POS,
				                      position, (newBarsMode) ? 1: 0);
		}

		if (restartMusic) {
			// Resumes the saved song at the saved time once the new values are in place.
			playMusicSongID2(tsongID, tCurTimeint, false, envGEQ, context1);
		}
	}

	/**
	 * Maps a view value to a service boost: 0 gives the default, -12 the maximum and +12 the
	 * minimum, linear on each side. With default 1.0, min 0.5 and max 2.0, -6 gives
	 * 1.0+1.0*(-6)/(-12)=1.5 and 6 gives 1.0-0.5*6/12=0.75. If eqGetBoostDefault throws, all three
	 * bounds stay 0 and the result is 0.0.
	 */
	public static double getBoostValueFromGEQView(double value, IPlayerService playerInterface)
	{
		double eqbstDef = 0.0;
		double eqbstMin = 0.0;
		double eqbstMax = 0.0;

		try {
			eqbstDef = playerInterface.eqGetBoostDefault();
			eqbstMin = playerInterface.eqGetBoostAreaMin();
			eqbstMax = playerInterface.eqGetBoostAreaMax();
		} catch (Exception e) {
			;;
		}

		if (value<=0.0) {
			value = eqbstDef + (eqbstMax-eqbstDef)*value/(-12.d);
		} else {
			value = eqbstDef - (eqbstDef-eqbstMin)*value/12.d;
		}
		return(value);
	}

	/**
	 * Inverse of getBoostValueFromGEQView. The result is cut to one decimal by truncating toward
	 * zero after adding 0.1 away from zero. With default 1.0 and min 0.5, a boost of 0.75 gives
	 * 6.0, then 60.1, then 60, then 6.0; a boost giving -6.0 gives -60.1, then -60, then -6.0.
	 */
	public static double getBoostValueForGEQView(envWithGEQ envGEQ, IPlayerService playerInterface) {
		double eqbstDef = 0;
		double eqbstMin = 0;
		double eqbstMax = 0;
		double value = envGEQ.getEqBoost();

		try {
			eqbstDef = playerInterface.eqGetBoostDefault();
			eqbstMin = playerInterface.eqGetBoostAreaMin();
			eqbstMax = playerInterface.eqGetBoostAreaMax();
		} catch (Exception e) {
			;;
		}

		// Boosts at or above the default map to 0 down to -12 and those below it to positive
		// values, mirroring getBoostValueFromGEQView; with default 1.0 and max 2.0, a boost of 2.0
		// gives -12.
		if (value>=eqbstDef) {
			value = (value-eqbstDef)*(-12.d)/(eqbstMax-eqbstDef);
		} else {
			value = (eqbstDef-value)*12.d/(eqbstDef-eqbstMin);
		}
		int    intVal = (int)(value*10.d+((value<0.d) ? -0.1 : 0.1));

		return(intVal/10.d);
	}

//----------------------------------------------------------------------------
//	command
//----------------------------------------------------------------------------
	public void execCommand() {
		// Builds and shows the preset menu only when none is open.
		if (dlg == null) {
			dlg = new AlertDialog.Builder(context);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dlg = null;
				}
			});
			dlg.setTitle(getString(R.string.menu_eq_dialog_title_str));
			String[] items = null;
			// A user preset gets four choices; a system preset gets only save-as and cancel, with
			// rename and delete set to 2 and 3, indices its two-item list never produces, so those
			// branches cannot fire.
			if (isSystem == false) {
				items = new String[] {
					getString(R.string.menu_eq_dialog_save_as_str),
					getString(R.string.menu_eq_dialog_rename_str),
					getString(R.string.menu_eq_dialog_delete_str),
					getString(R.string.menu_eq_dialog_cancel_str)
				};
				GEQ_DIALOG_SAVE_AS = 0;
				GEQ_DIALOG_RENAME = 1;
				GEQ_DIALOG_DELETE = 2;
				GEQ_DIALOG_CANCEL = 3;
			} else {
				items = new String[] {
					getString(R.string.menu_eq_dialog_save_as_str),
					getString(R.string.menu_eq_dialog_cancel_str)
				};
				GEQ_DIALOG_SAVE_AS = 0;
				GEQ_DIALOG_CANCEL  = 1;
				GEQ_DIALOG_RENAME  = 2; // dummy
				GEQ_DIALOG_DELETE  = 3; // dummy
			}
			dlg.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancel matches no branch and only clears dlg, as every click does.
					if (whichButton == GEQ_DIALOG_SAVE_AS) {
						saveasCommand(eqName);
					} else if (whichButton == GEQ_DIALOG_RENAME) {
						renameCommand(eqName);
					} else if (whichButton == GEQ_DIALOG_DELETE) {
						deleteCommand(eqName);
					}
					dlg = null;
				}
			});
			dlg.show();
		}
	}

	/**
	 * Creates a fresh single-line field filled with orgname and fully selected on focus, so typing
	 * replaces the old name.
	 */
	private void makeInputTextView(String orgname)
	{
		// setup Input Text Field
		edtInput = new EditText(context); // edit text
		edtInput.setText(orgname);
		edtInput.setSingleLine();
		edtInput.setSelectAllOnFocus(true);
	}

	/**
	 * Asks for a new name prefilled with orgname; OK passes the typed text to PresetSaveAs, Cancel
	 * does nothing.
	 */
	private void saveasCommand(final String orgname) {
		// timer2lock is true only while the dialog is built; show does not wait for the user, so
		// it is false again before any button is pressed.
		timer2lock = true;
		srcName = orgname;
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setTitle(getString(R.string.menu_eq_dialog_save_as_str));
		dlg.setMessage(getString(R.string.menu_eq_dialog_input_name_str));
		makeInputTextView(srcName);
		dlg.setView(edtInput);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				PresetSaveAs(srcName, edtInput.getText().toString());
			}
		});
		dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				;;
			}
		});
		dlg.show();
		timer2lock = false;
	}

	/**
	 * Same flow as saveasCommand, with the source name in the message and OK going to
	 * PresetRename.
	 */
	private void renameCommand(final String orgname) {
		timer2lock = true;
		srcName = orgname;
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setTitle(getString(R.string.menu_eq_dialog_rename_str));
		dlg.setMessage((new StringBuilder(getString(R.string.menu_eq_dialog_rename_src_str))).append(": ").append(srcName).toString());
		makeInputTextView(srcName);
		dlg.setView(edtInput);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				PresetRename(srcName, edtInput.getText().toString());
			}
		});
		dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				;;
			}
		});
		dlg.show();
		timer2lock = false;
	}

	/**
	 * Asks to confirm deleting orgname; no text field is used.
	 */
	private void deleteCommand(final String orgname) {
		timer2lock = true;
		srcName = orgname;
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setTitle(getString(R.string.menu_eq_dialog_delete_str));
		dlg.setMessage((new StringBuilder(getString(R.string.menu_eq_dialog_inq_name_str))).append(" ").append(srcName).toString());
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// The old values are read before PresetDelete, because its resetSpinner call
				// overwrites the values stored in envGEQ.
				double[] orgval = envGEQ.getValues();
				boolean  audioOut = nowPlayingSongInService(playerInterface);

				PresetDelete(srcName);

	 			long dividcnt = envGEQ.getDivideCnt();
	 			// The new values are the ones shown by the bars in GEQparts.
	 			double[] pval = GEQparts.geqBarsGetValues();

	 			boolean stopAndPlay=false;
	 			int    tsongID = 0;
	 			int    tCurTimeint = 0;
	            boolean samedata = EQmodeSelectDLg.sameEQnewOld(pval, orgval);
	            boolean arm7bothEQnewOld = EQmodeSelectDLg.isBothEQnewOld(envGEQ, pval, orgval);

	            // Unlike setNewEQvalues, the audio cache setting is not checked here.
	            if (arm7bothEQnewOld==false && samedata==false && audioOut)
	    			stopAndPlay=true;

	    		if (stopAndPlay) {
	    			tsongID = getCurrentSongID(playerInterface);
	    			tCurTimeint = getCurrentPlayTime(playerInterface);
	    			stopMusicSong(playerInterface, context);
	    		}
	        	if (samedata==false)
	 			{
	            	// PresetDelete already pushed the newly selected preset's values; this pushes
	            	// the bar values again, between stop and restart when a song is playing.
	            	setEqualizerParam(dividcnt, pval, context, playerInterface, envGEQ);
	 			}

	        	if (stopAndPlay) {
	    			playMusicSongID2(tsongID, tCurTimeint, false, envGEQ, context);
	    		}
			}
		});
		dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				;;
			}
		});
		dlg.show();
		timer2lock = false;
	}

//----------------------------------------------------------------------------
//	EQ special routines
//----------------------------------------------------------------------------
	private void PresetRename(String srcName, String dstName)
	{
		// Allowed only when the source exists and the new name is free and non-empty; every
		// refusal, including renamePresetEQ returning false, shows the same error. The index is
		// unchanged, so resetSpinner gets srcNo.
		int srcNo = presetData.getNumFromPresetEQForce(srcName);
		int dstNo = presetData.getNumFromPresetEQForce(dstName);

		if ((srcNo>=0) && dstNo<0 && dstName.length()>0) {
			if (presetData.renamePresetEQ(srcNo, dstName)) {
	            eqName = dstName;
				PresetSaveAll();
				resetSpinner(srcNo);
			} else {
				errorDialog(getString(R.string.menu_eq_dialog_already_exist_str));
			}
		} else {
			errorDialog(getString(R.string.menu_eq_dialog_already_exist_str));
		}
	}

	private void PresetDelete(String srcName)
	{
		// Unknown names and a failed deletePresetEQ are ignored without a message.
		int srcNo = presetData.getNumFromPresetEQForce(srcName);
		if (srcNo >= 0) {
			if (presetData.deletePresetEQ(srcNo)) {
				PresetSaveAll();
				// Deleting the last entry moves the selection back one: with 5 presets, deleting
				// index 4 leaves 4 and srcNo becomes 3; otherwise the next preset slides into
				// srcNo.
				if (srcNo >= presetData.GEQpresetNames.length) {
					srcNo = presetData.GEQpresetNames.length - 1;
				}
	            eqName = presetData.getStrFromPresetEQ(srcNo);
				// The newly selected preset's values go to the service right away.
				setEqualizerParam(envGEQ.getDivideCnt(),
				                  presetData.GEQpresetValues[srcNo],
						          context, playerInterface, envGEQ);
				resetSpinner(srcNo);
			}
		}
	}

	private void PresetSaveAll()
	{
        PresetSaveAll2(context, handler, presetData);
	}

	/**
	 * Static form so setNewEQvalues can save without an instance; the instance form passes its own
	 * fields.
	 */
	private static void PresetSaveAll2(Context context, Handler handler, geqData data)
	{
		data.saveUserPresetData(context, handler);
	}

	private void PresetSaveAs(String srcName, String dstName)
	{
		// Copies the stored values of the source preset, not the bars on screen, under dstName and
		// makes the copy current. Same name checks and error as PresetRename.
		int srcNo = presetData.getNumFromPresetEQForce(srcName);
		int dstNo = presetData.getNumFromPresetEQForce(dstName);

		if ((srcNo >= 0) && (dstNo < 0) && dstName.length()>0) {
			dstNo = presetData.addPresetEQ(dstName, presetData.GEQpresetValues[srcNo]);
			eqName = dstName;
			PresetSaveAll();
			resetSpinner(dstNo);
		} else {
			errorDialog(getString(R.string.menu_eq_dialog_already_exist_str));
		}
	}

	/**
	 * Makes the preset at listno current: stores its values with eqName, then sends CHANGED_EQ_MODE_POS with
	 * index listno and flag 1.
	 */
	private void resetSpinner(int listno)
	{
		envGEQ.setEQvalues(presetData.GEQpresetValues[listno]);
		envGEQ.setEQname(eqName);
	    envGEQ.saveParameters();
		Setting.SLsendBroadcast2 (context,
		                          "jp.taldatia.superloudtrial.ACTION_SETTING_PARAM",
		                          envConst.CHANGED_EQ_MODE_POS,
		                          listno, 1);
	}

//----------------------------------------------------------------------------
//	service routines
//----------------------------------------------------------------------------
	private static boolean nowPlayingSongInService(IPlayerService playerInterface)
	{
		// Each service helper below checks for a null interface, swallows exceptions and returns a
		// fallback: false here.
		boolean rtn = false;
		if (playerInterface!=null) {
			try {
				rtn = playerInterface.nowPlayingSong();
			} catch (Exception e) {;;}
		}
		return(rtn);
	}

	private static int getCurrentSongID(IPlayerService playerInterface)
	{
		// -1 when the song is unknown.
		int rtn = -1;
		if (playerInterface!=null) {
			try {
				rtn = (int)playerInterface.getCurrentSongID();
			} catch (Exception e) {;;}
		}
		return(rtn);
	}

	private static int getCurrentPlayTime(IPlayerService playerInterface)
	{
		int rtn = 0;
		if (playerInterface!=null) {
			try {
				rtn = (int)playerInterface.getCurrentPlayTime();
			} catch (Exception e) {;;}
		}
		// Negative or missing times become 0 so playback resumes from the start.
		if (rtn<0) {
			rtn = 0;
		}
		return(rtn);
	}

	private static boolean playMusicSongID2(int index, int curtime, boolean sync,
	                                        envWithGEQ envGEQ, Context context)
	{
		// The song ID is saved before the play broadcast; the result is always true.
		envGEQ.setSongID(index);
		envGEQ.saveParameters();

		// send playBack broadcast !
		SuperLoudTrial.WithEQsendBroadcast(context,
				"jp.taldatia.superloudtrial.ACTION_SERVICE_PLAY", true, index, curtime, sync);
		return true;
	}

	private static void stopMusicSong(IPlayerService playerInterface, Context context)
	{
		if (playerInterface!=null) {
			try {
				playerInterface.stopSongCur();
			} catch (Exception e) {
				;;
			}
		}
	}

	private static void setEqualizerParam(long   divideCnt,
		                                  double[] orgval,
			                              Context context1,
			                              IPlayerService playerInterface,
								          envWithGEQ envGEQ)
 {
		// Sends the decibel range, band count and frequencies from envGEQ with the given values.
		if (playerInterface!=null) {
			try {
				playerInterface.setEqualizerParam(
						envGEQ.getMinDecibel(), envGEQ.getMaxDecibel(),
						divideCnt, envGEQ.getHzs(), orgval);
			} catch (Exception e) {
				;;
			}
		}
	}

	private static void eqSetBoost(double value, IPlayerService playerInterface) {
		try {
			playerInterface.eqSetBoost(value);
		} catch (Exception e) {
			;;
		}
	}

	/**
	 * Shows a message with a single OK button that only closes it.
	 */
	private void errorDialog(String errstr) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setTitle(getString(R.string.menu_eq_dialog_error_str));
		dlg.setMessage(errstr);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				;;
			}
		});
		dlg.show();
	}

	private String getString(int id /* strings id */)
	{
		return(context.getString(id));
	}
}
