/*
 * Shows a dialog with three checkboxes for the headset plug-in, headset plug-out and
 * default-player-for-controller options. show loads the current values from envWithGEQ, and the
 * checkbox listeners copy each change into the matching field. Only OK writes the fields back,
 * saves them and broadcasts ACTION_SETTING_PARAM with CHANGED_PARAMETER so open screens reload
 * their parameters. Cancel and dismissing the dialog leave the stored values unchanged.
 */
package jp.taldatia.superloudtrial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class HeadsetDlg {
	/**
	 * Working copies of the three options; show overwrites these initial values every time it
	 * runs.
	 */
	private boolean usePlugIn = false;
	private boolean usePlugOut = true;
	private boolean useDefalt = true;
	private CheckBox dlBox = null;
	private CheckBox sdBox = null;
	private CheckBox dpBox = null;
	private Context scontext;
	private envWithGEQ EnvGEQ = null;
	
	HeadsetDlg(Context context, envWithGEQ envGEQ){
		scontext = context;
		EnvGEQ = envGEQ;
	}

	public void show()
	{	
		usePlugIn = EnvGEQ.getUseHeadsetPlugIn();
		usePlugOut = EnvGEQ.getUseHeadsetPlugOut();
		useDefalt = EnvGEQ.getDefaultPlayerForController();
		
		final AlertDialog.Builder dlg = new AlertDialog.Builder(scontext);
		dlg.setIcon(R.drawable.ic_dialog_headsetopt);
		dlg.setTitle(scontext.getString(R.string.menu_headset_opt_str));
		
		ScrollView scroll = new ScrollView(scontext);
		scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
															 LinearLayout.LayoutParams.FILL_PARENT));
		scroll.setBackgroundResource(designCommon.getBgDesign(envConst.MENU_BACKGROUND_COLOR_BLACK));
		LinearLayout layoutBox = new LinearLayout(scontext);
		layoutBox.setOrientation(LinearLayout.VERTICAL);
		layoutBox.setGravity(Gravity.LEFT);
		layoutBox.setPadding(10, 5, 10, 5);
		scroll.addView(layoutBox);

		dlBox = new CheckBox(scontext);
		dlBox.setText(scontext.getString(R.string.menu_headset_opt_plugin_str) + " (def:Off)");
		dlBox.setChecked(usePlugIn);
		dlBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
				usePlugIn = isChecked;
			}
		});
		layoutBox.addView(dlBox);
		
		sdBox = new CheckBox(scontext);
		sdBox.setText(scontext.getString(R.string.menu_headset_opt_plugout_str) + " (def:On)");
		sdBox.setChecked(usePlugOut);
		sdBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
				usePlugOut = isChecked;
			}
		});
		layoutBox.addView(sdBox);
		
		dpBox = new CheckBox(scontext);
		dpBox.setText(scontext.getString(R.string.menu_headset_opt_default_str) + " (def:On)");
		dpBox.setChecked(useDefalt);
		dpBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
				useDefalt = isChecked;
			}
		});
		layoutBox.addView(dpBox);
		dlg.setView(scroll);

		// Stores all three values together and saves them before notifying other screens;
		// GEqualizer answers CHANGED_PARAMETER by reloading envGEQ.
		dlg.setPositiveButton("OK", new AlertDialog.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){
				EnvGEQ.setUseHeadsetPlugIn(usePlugIn);
	        	EnvGEQ.setUseHeadsetPlugOut(usePlugOut);
	        	EnvGEQ.setDefaultPlayerForController(useDefalt);
	       		EnvGEQ.saveParameters();
	   			Setting.SLsendBroadcast(scontext, "jp.taldatia.superloudtrial.ACTION_SETTING_PARAM",
										envConst.CHANGED_PARAMETER, 0);
			}
		});
		// Cancel discards the edits, and the fields are reloaded on the next show, so unsaved
		// changes never reach storage.
		dlg.setNegativeButton("Cancel", new AlertDialog.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){
			}
		});
		dlg.setOnCancelListener(new AlertDialog.OnCancelListener(){
			public void onCancel(DialogInterface dialog){
			}
		});
		dlg.show();
	
	}

}
