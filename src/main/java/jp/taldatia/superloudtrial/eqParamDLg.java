/*
 * Loads the stored EQ settings into the e* working fields, shows a main dialog built from them,
 * and writes them back only when its OK is pressed. Each "label: [Button]" row opens a changeSub
 * sub-dialog, whose OK writes one working field and relabels that row's button. The radio group
 * and checkboxes change their fields directly. The main OK runs finish, which reloads the stored
 * values, compares them with the working fields, saves all eight and passes them to the player and
 * to listening screens. paramsCommand must run before any sub-dialog opens, because it creates the
 * buttons the sub-dialogs relabel.
 */
package jp.taldatia.superloudtrial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * EQ mode and sound-parameter dialog. It copies the values from envWithGEQ into fields, lets the
 * user edit them through sub-dialogs and checkboxes, and on OK saves them and applies them to the
 * engine through the service.
 */
public class eqParamDLg {
	/**
	 * Selects which sub-dialog changeSub builds and which working field its OK writes; any value
	 * other than the first three takes the algorithm branch.
	 */
	private static final int SUB_MODE = 0;
	private static final int SUB_CHACHE = 1;
	private static final int SUB_LIMITER = 2;
	private static final int SUB_ALGORYTHEM = 3;

	private Context scontext;
	private envWithGEQ EnvGEQ;
	/**
	 * Working copies of the settings, shared by the main dialog, every listener and finish;
	 * nothing reaches envWithGEQ until finish.
	 */
	private int emode;
	private int euseAudioChache;
	private int edynamicLimiter;
	private boolean enoiseCanceler;
	private boolean elowcutFilter;
	private boolean ehighcutFilter;
	private boolean ealgorythem;
	private boolean euseSilenceDetection;
	/**
	 * Kept so a sub-dialog's OK can relabel the row it came from; chacheButton is assigned only
	 * when the audio cache row is built.
	 */
	private SubButton modeButton;
	private SubButton chacheButton;
	private SubButton limiterButton;
	private SubButton algorythemButton;

	eqParamDLg(Context context, envWithGEQ mEnvGEQ) {
		scontext = context;
		EnvGEQ = mEnvGEQ;
	}

	/**
	 * Returns 0 when EQ mode 0 (beauty) must not be used: a slow CPU, by the rule envWithGEQ uses
	 * for its defaults, with the noise canceler on. Otherwise it returns the label for mode 0, the
	 * second label on a slow CPU.
	 */
	public int selectableEQmodeBeauty(boolean noiseCanceler) {
		// A CPU counts as slow only when both tests hold: speed 528 with architecture 6 is slow,
		// but speed 1000 with architecture 6 or speed 528 with architecture 7 is not.
		if (!(EnvGEQ.getCPUspeed() <= 600 && EnvGEQ.getCPUarchitecture() < 7)) {
			return R.string.menu_eq_mode_beauty_str;
		}
		return noiseCanceler ? 0 : R.string.menu_eq_mode_beauty2_str;
	}

	//メイン:DLG表示
	public void paramsCommand(final IPlayerService playerInterface, final boolean useBroadcast) {
		// Reloads the stored parameters first so the dialog starts from the saved values.
		EnvGEQ.getParameters();
		// Copied before modeRepair and before any label is built, so the mode button shows the
		// mode after repair.
		emode = EnvGEQ.getEQmode();
		euseAudioChache = EnvGEQ.getUseAudioChache();
		edynamicLimiter = EnvGEQ.getEqDynamicLimiter();
		enoiseCanceler = EnvGEQ.getNoiseCanceler();
		elowcutFilter = EnvGEQ.getEqLowCutFilter();
		ehighcutFilter = EnvGEQ.getEqHighCutFilter();
		ealgorythem = EnvGEQ.getEqAlgorythem();
		euseSilenceDetection = EnvGEQ.getUseSilenceDetection();
		modeRepair();

		AlertDialog.Builder dlg = new AlertDialog.Builder(scontext);
		dlg.setIcon(R.drawable.equalizer_mode);
		dlg.setTitle(scontext.getString(R.string.menu_eq_mode_str));
		ScrollView scroll = new ScrollView(scontext);
		scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		scroll.setBackgroundResource(designCommon.getBgDesign(envConst.MENU_BACKGROUND_COLOR_BLACK));
		LinearLayout layoutBox = new LinearLayout(scontext);
		layoutBox.setOrientation(LinearLayout.VERTICAL);
		layoutBox.setGravity(Gravity.LEFT);
		layoutBox.setPadding(10, 5, 10, 5);
		scroll.addView(layoutBox);

		// modeButton is assigned here, before the noise canceler listener exists, because that
		// listener writes its text.
		modeButton = makeRow(layoutBox, R.string.menu_eq_mode_str, SUB_MODE, modeStr(emode));

		// ノイズキャンセラー
		TextView ncLabel = new TextView(scontext);
		ncLabel.setText(scontext.getString(R.string.menu_noise_canceler_str) + " (def:" + (envConst.noiseCancelerUse ? "On" : "Off") + ")");
		layoutBox.addView(ncLabel);
		RadioGroup ncBox = new RadioGroup(scontext);
		ncBox.setOrientation(LinearLayout.HORIZONTAL);
		ncBox.setGravity(Gravity.LEFT);
		ncBox.setPadding(10, 5, 10, 5);
		layoutBox.addView(ncBox);
		// The radio ids 1 and 0 double as on and off, so the listener reads the new state from
		// checkedId alone.
		makeOneRadio(ncBox, 1, R.string.menu_noise_canceler_on_str, enoiseCanceler ? 1 : 0, true);
		makeOneRadio(ncBox, 0, R.string.menu_noise_canceler_off_str, enoiseCanceler ? 1 : 0, true);
		ncBox.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Turning the canceler off does not bring mode 0 back, because modeRepair only
				// ever raises the mode.
				enoiseCanceler = (checkedId == 1);
				// Turning the canceler on may make mode 0 unusable on this CPU.
				modeRepair();
				modeButton.setText(modeStr(emode));
			}
		});

		// Without this row euseAudioChache keeps its loaded value, so finish writes back the
		// stored value unchanged.
		if (EnvGEQ.getUseAudioChacheUse()) {
			chacheButton = makeRow(layoutBox, R.string.menu_use_audio_chache_str, SUB_CHACHE, chacheStr(euseAudioChache));
		}
		limiterButton = makeRow(layoutBox, R.string.menu_eq_dynamic_limiter_str, SUB_LIMITER, limiterStr(edynamicLimiter));

		CheckBox lowcutBox = new CheckBox(scontext);
		// The "(def:...)" suffix comes from envWithGEQ's default getter, not from the current
		// value.
		lowcutBox.setText(scontext.getString(R.string.menu_eq_low_cut_filter_str) + " (def:" + (EnvGEQ.getEqLowCutFilterDefault() ? "On" : "Off") + ")");
		lowcutBox.setChecked(elowcutFilter);
		lowcutBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The checkbox listeners only update the working copy. Nothing is saved until OK.
				elowcutFilter = isChecked;
			}
		});
		layoutBox.addView(lowcutBox);

		CheckBox highcutBox = new CheckBox(scontext);
		highcutBox.setText(scontext.getString(R.string.menu_eq_high_cut_filter_str) + " (def:" + (EnvGEQ.getEqHighCutFilterDefault() ? "On" : "Off") + ")");
		highcutBox.setChecked(ehighcutFilter);
		highcutBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ehighcutFilter = isChecked;
			}
		});
		layoutBox.addView(highcutBox);

		algorythemButton = makeRow(layoutBox, R.string.menu_eq_algorythem_str, SUB_ALGORYTHEM, algorythemStr(ealgorythem));

		CheckBox silenceBox = new CheckBox(scontext);
		// The default shown for silence detection is fixed text, not read from envWithGEQ.
		silenceBox.setText(scontext.getString(R.string.menu_eq_silent_detection_str) + " (def:On)");
		silenceBox.setChecked(euseSilenceDetection);
		silenceBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				euseSilenceDetection = isChecked;
			}
		});
		layoutBox.addView(silenceBox);

		dlg.setView(scroll);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Only this OK button persists anything; Cancel drops every edit.
				finish(playerInterface, useBroadcast);
			}
		});
		dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		dlg.show();
	}

	/**
	 * Raises mode 0 to 1 when mode 0 is not selectable, as SuperLoudTrial does at start-up.
	 */
	private void modeRepair() {
		// Example: on a slow CPU with the canceler on, mode 0 becomes EQmodeStandard. With the
		// canceler off or on a fast CPU, the mode is left as it is.
		if (emode <= 0 && selectableEQmodeBeauty(enoiseCanceler) == 0) {
			emode = envConst.EQmodeStandard;
		}
	}

	/**
	 * "label: [Button]" row; a touch on the button opens the sub-dialog named by sub.
	 */
	private SubButton makeRow(LinearLayout layoutBox, int labelStr, int sub, int buttonStr) {
		// Each row is a horizontal line inside the vertical box: a text label followed by a
		// SubButton.
		LinearLayout row = new LinearLayout(scontext);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.LEFT);
		layoutBox.addView(row);
		TextView label = new TextView(scontext);
		label.setText(scontext.getString(labelStr) + ": ");
		row.addView(label);
		SubButton button = new SubButton(scontext, sub);
		button.setText(buttonStr);
		row.addView(button);
		return button;
	}

	/**
	 * Remembers which sub-dialog it opens, so one button class serves every row.
	 */
	private class SubButton extends Button {
		private int sub;
		public SubButton(Context context, int isub) {
			super(context);
			sub = isub;
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The sub-dialog opens on the press, not on the release.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				changeSub(sub);
			}
			// Passed on so the button still shows its pressed state; returning true consumes every
			// touch, so no click listener is needed.
			super.onTouchEvent(event);
			return true;
		}
	}

	/**
	 * The radio id is the setting value, so OK reads the value back from the checked id.
	 */
	private void makeOneRadio(RadioGroup layoutBox, int id, int str, int cur, boolean enabled) {
		// A button checked before it is added is recorded by RadioGroup as its checked id, so an
		// untouched group still reports the current value on OK.
		RadioButton rb = new RadioButton(scontext);
		rb.setText(str);
		rb.setId(id);
		rb.setChecked(cur == id);
		// A disabled radio stays visible but cannot be chosen; the mode sub-dialog uses this for
		// an unselectable beauty mode.
		rb.setEnabled(enabled);
		layoutBox.addView(rb);
	}

	/**
	 * A plain text line between radios; RadioGroup tracks only its RadioButtons, so these lines do
	 * not affect the checked id.
	 */
	private void makeOneComment(RadioGroup layoutBox, int commentStr) {
		TextView comment = new TextView(scontext);
		comment.setText(commentStr);
		layoutBox.addView(comment);
	}

	//  各項目のDLG表示: edits only the working copy and the button text
	private void changeSub(final int sub) {
		// A new dialog is built on every touch, from the working values at that moment.
		AlertDialog.Builder dlg = new AlertDialog.Builder(scontext);
		dlg.setIcon(R.drawable.equalizer_mode);
		ScrollView scroll = new ScrollView(scontext);
		scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		final RadioGroup layoutBox = new RadioGroup(scontext);
		layoutBox.setOrientation(LinearLayout.VERTICAL);
		layoutBox.setGravity(Gravity.LEFT);
		layoutBox.setPadding(10, 5, 10, 5);
		scroll.addView(layoutBox);
		// First child of the group, filled in by each branch with that setting's default.
		TextView defLabel = new TextView(scontext);
		layoutBox.addView(defLabel);
		if (sub == SUB_MODE) {
			dlg.setTitle(scontext.getString(R.string.menu_eq_mode_str));
			defLabel.setText("default: " + scontext.getString(modeStr(envConst.EQmodeDefault)));
			int beauty = selectableEQmodeBeauty(enoiseCanceler);
			// When beauty is not selectable, the radio keeps the normal beauty label but is
			// disabled. Because modeRepair has already raised emode, it is never the checked one.
			makeOneRadio(layoutBox, envConst.EQmodeSharp, (beauty != 0) ? beauty : R.string.menu_eq_mode_beauty_str, emode, beauty != 0);
			makeOneComment(layoutBox, R.string.menu_eq_mode_beauty_exp_str);
			makeOneRadio(layoutBox, envConst.EQmodeStandard, R.string.menu_eq_mode_better_str, emode, true);
			makeOneComment(layoutBox, R.string.menu_eq_mode_better_exp_str);
			makeOneRadio(layoutBox, envConst.EQmodeFast, R.string.menu_eq_mode_fast_str, emode, true);
			makeOneComment(layoutBox, R.string.menu_eq_mode_fast_exp_str);
		} else if (sub == SUB_CHACHE) {
			dlg.setTitle(scontext.getString(R.string.menu_use_audio_chache_str));
			// The default label uses envWithGEQ's default getter, while the checked radio follows
			// the working copy.
			defLabel.setText("default: " + scontext.getString(chacheStr(EnvGEQ.getUseAudioChacheDefault())));
			makeOneRadio(layoutBox, envConst.USE_AUDIO_CHACHE_NO, R.string.menu_use_audio_chache_no_str, euseAudioChache, true);
			makeOneComment(layoutBox, R.string.menu_eq_uac_no_exp_str);
			makeOneRadio(layoutBox, envConst.USE_AUDIO_CHACHE_FOR_SPEED, R.string.menu_use_audio_chache_for_speed_str, euseAudioChache, true);
			makeOneComment(layoutBox, R.string.menu_eq_uac_speed_exp_str);
			makeOneRadio(layoutBox, envConst.USE_AUDIO_CHACHE_FOR_LOWUSE_CPU, R.string.menu_use_audio_chache_for_low_cpu_str, euseAudioChache, true);
			makeOneComment(layoutBox, R.string.menu_eq_uac_cpu_exp_str);
		} else if (sub == SUB_LIMITER) {
			dlg.setTitle(scontext.getString(R.string.menu_eq_dynamic_limiter_str));
			defLabel.setText("default: " + scontext.getString(limiterStr(EnvGEQ.getEqDynamicLimiterDefault())));
			makeOneRadio(layoutBox, envConst.EQ_DYNAMIC_LIMITER_POWERFUL, R.string.menu_eq_dynamic_limiter_powerful_str, edynamicLimiter, true);
			makeOneRadio(layoutBox, envConst.EQ_DYNAMIC_LIMITER_MIDDLE, R.string.menu_eq_dynamic_limiter_middle_str, edynamicLimiter, true);
			makeOneRadio(layoutBox, envConst.EQ_DYNAMIC_LIMITER_NORMAL, R.string.menu_eq_dynamic_limiter_normal_str, edynamicLimiter, true);
			makeOneRadio(layoutBox, envConst.EQ_DYNAMIC_LIMITER_NO_USE, R.string.menu_eq_dynamic_limiter_no_use_str, edynamicLimiter, true);
		} else {
			dlg.setTitle(scontext.getString(R.string.menu_eq_algorythem_str));
			defLabel.setText("default: " + scontext.getString(algorythemStr(EnvGEQ.getEqAlgorythemDefault())));
			// The boolean is mapped to a radio id: true checks the DB radio and false checks CFO.
			makeOneRadio(layoutBox, envConst.EQ_ALGORYTHEM_CFO, R.string.menu_eq_algorythem_list_cfo_str, ealgorythem ? envConst.EQ_ALGORYTHEM_DB : envConst.EQ_ALGORYTHEM_CFO, true);
			makeOneRadio(layoutBox, envConst.EQ_ALGORYTHEM_DB, R.string.menu_eq_algorythem_list_db_str, ealgorythem ? envConst.EQ_ALGORYTHEM_DB : envConst.EQ_ALGORYTHEM_CFO, true);
		}
		dlg.setView(scroll);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The checked id is the new value; with nothing checked (-1) the value is kept.
				int n = layoutBox.getCheckedRadioButtonId();
				if (n < 0) return;
				if (sub == SUB_MODE) {
					// The mode is taken as chosen; modeRepair is not run here, because the only
					// radio that would need it is disabled.
					emode = n;
					modeButton.setText(modeStr(emode));
				} else if (sub == SUB_CHACHE) {
					euseAudioChache = n;
					chacheButton.setText(chacheStr(euseAudioChache));
				} else if (sub == SUB_LIMITER) {
					edynamicLimiter = n;
					limiterButton.setText(limiterStr(edynamicLimiter));
				} else {
					// Any id other than the DB radio's id stores false (CFO).
					ealgorythem = (n == envConst.EQ_ALGORYTHEM_DB);
					algorythemButton.setText(algorythemStr(ealgorythem));
				}
			}
		});
		dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		dlg.show();
	}

	/**
	 * The label helpers return string resource ids; unknown values get the first label.
	 */
	private int modeStr(int mode) {
		// Checked in order, so a mode that matches neither Standard nor Fast, such as 0, gets the
		// beauty label.
		if (mode == envConst.EQmodeStandard) return R.string.menu_eq_mode_better_str;
		if (mode == envConst.EQmodeFast) return R.string.menu_eq_mode_fast_str;
		return R.string.menu_eq_mode_beauty_str;
	}

	private int chacheStr(int n) {
		// The cache, limiter and algorithm labels follow the same pattern: known values first,
		// then the fallback label.
		if (n == envConst.USE_AUDIO_CHACHE_FOR_SPEED) return R.string.menu_use_audio_chache_for_speed_str;
		if (n == envConst.USE_AUDIO_CHACHE_FOR_LOWUSE_CPU) return R.string.menu_use_audio_chache_for_low_cpu_str;
		return R.string.menu_use_audio_chache_no_str;
	}

	private int limiterStr(int n) {
		if (n == envConst.EQ_DYNAMIC_LIMITER_NORMAL) return R.string.menu_eq_dynamic_limiter_normal_str;
		if (n == envConst.EQ_DYNAMIC_LIMITER_MIDDLE) return R.string.menu_eq_dynamic_limiter_middle_str;
		if (n == envConst.EQ_DYNAMIC_LIMITER_POWERFUL) return R.string.menu_eq_dynamic_limiter_powerful_str;
		return R.string.menu_eq_dynamic_limiter_no_use_str;
	}

	private int algorythemStr(boolean algorythem) {
		return algorythem ? R.string.menu_eq_algorythem_tag_db_str : R.string.menu_eq_algorythem_tag_cfo_str;
	}

	//設定終了
	private void finish(IPlayerService playerInterface, boolean useBroadcast) {
		// Reloaded so that only this dialog's settings are written over what is stored.
		EnvGEQ.getParameters();
		// These are compared with the values stored now, not with those read when the dialog
		// opened, so "changed" means different from what is stored.
		boolean modeChanged = (EnvGEQ.getEQmode() != emode) || (EnvGEQ.getUseAudioChache() != euseAudioChache);
		boolean changed = modeChanged
			|| (EnvGEQ.getNoiseCanceler() != enoiseCanceler)
			|| (EnvGEQ.getEqDynamicLimiter() != edynamicLimiter)
			|| (EnvGEQ.getEqLowCutFilter() != elowcutFilter)
			|| (EnvGEQ.getEqHighCutFilter() != ehighcutFilter)
			|| (EnvGEQ.getEqAlgorythem() != ealgorythem)
			|| (EnvGEQ.getUseSilenceDetection() != euseSilenceDetection);
		// All eight values are written even when unchanged, which keeps the stored record equal to
		// the working copy.
		EnvGEQ.setEQmode(emode);
		EnvGEQ.setUseAudioChache(euseAudioChache);
		EnvGEQ.setNoiseCanceler(enoiseCanceler);
		EnvGEQ.setEqDynamicLimiter(edynamicLimiter);
		EnvGEQ.setEqLowCutFilter(elowcutFilter);
		EnvGEQ.setEqHighCutFilter(ehighcutFilter);
		EnvGEQ.setEqAlgorythem(ealgorythem);
		EnvGEQ.setUseSilenceDetection(euseSilenceDetection);
		// Parameters are saved before the broadcast, so receivers that reload settings see them.
		EnvGEQ.saveParameters();

		// The service re-applies only mode and audio cache on the eq_mode broadcast, so the other
		// settings go to the engine here. Nothing is sent without a bound player, and player
		// errors are swallowed.
		if (playerInterface != null) {
			// All calls share one try block, so an exception from any of them skips the calls
			// after it.
			try {
				playerInterface.setNoiseCanceler(enoiseCanceler);
				playerInterface.eqSetDynamicLimiter(edynamicLimiter);
				playerInterface.eqSetLowHighCutFilter(elowcutFilter, ehighcutFilter);
				playerInterface.eqSetAlgorythem(ealgorythem);
				playerInterface.eqSetUseSilenceDetection(euseSilenceDetection);
				// With useBroadcast, mode and cache are left to the service's reaction to the
				// eq_mode broadcast. Without it, they go straight to the player here.
				if (!useBroadcast) {
					playerInterface.setEqualizerMode(emode);
					playerInterface.setUseAudioChache(euseAudioChache);
				}
			} catch (Exception e) {
			}
		}
		// The eq_mode broadcast makes the service stop and restart the song, so it goes out only
		// when mode or audio cache changed; any other change only asks screens to reload
		// (CHANGED_PARAMETER).
		if (modeChanged && useBroadcast) {
			// Example: a mode change with useBroadcast false skips this branch; changed is then
			// true, so only CHANGED_PARAMETER is sent.
			Setting.SLsendBroadcast(scontext, "jp.taldatia.superloudtrial.ACTION_SETTING_PARAM", R.id.eq_mode, emode);
		} else if (changed) {
			Setting.SLsendBroadcast(scontext, "jp.taldatia.superloudtrial.ACTION_SETTING_PARAM", envConst.CHANGED_PARAMETER, 0);
		}
	}
}
