/*
 * Shows a preferences dialog with one checkbox for the status bar setting held by an envWithGEQ.
 * show() copies the stored value into useStatusBar, and the checkbox edits only that copy. The OK
 * handler writes it back, saves the parameters and sends a settings broadcast, but only when the
 * copy differs from the stored value. Cancel, back and an outside tap leave the stored setting as
 * it was.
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

public class PreferencesDlg {

	private Context scontext = null;
	private envWithGEQ	EnvGEQ;
	/**
	 * Working copy of the setting for the dialog on screen; it is refreshed from EnvGEQ at each
	 * show() and written back only on OK.
	 */
	private boolean useStatusBar = false;
	private CheckBox dlBox = null;

	PreferencesDlg(Context context, envWithGEQ envG) {

		scontext = context;
		EnvGEQ = envG;
	}

	public void show() {
		useStatusBar = EnvGEQ.getUseStatusBar();

		AlertDialog.Builder dlg = new AlertDialog.Builder(scontext);
		dlg.setIcon(R.drawable.preferences48);
		dlg.setTitle(scontext.getString(R.string.menu_preferences_str));

		ScrollView scroll = new ScrollView(scontext);
		scroll.setLayoutParams(
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		scroll.setBackgroundResource(designCommon.getBgDesign(envConst.MENU_BACKGROUND_COLOR_BLACK));
		{
			//-- レイアウトボックス設定
			LinearLayout layoutBox = new LinearLayout(scontext);
			layoutBox.setOrientation(LinearLayout.VERTICAL);
			layoutBox.setGravity(Gravity.LEFT);
			layoutBox.setPadding(10, 5, 10, 5);                             // レイアウトボックスの余白を設定
			scroll.addView(layoutBox);
		
			// Check Box
			dlBox = new CheckBox(scontext);
			dlBox.setText(scontext.getString(R.string.menu_use_statusbar_str) + " (def:On)");
			dlBox.setChecked(useStatusBar);
			dlBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only the working copy changes here, so toggling and then cancelling stores
					// nothing.
					useStatusBar = isChecked;
				}
			});
			layoutBox.addView(dlBox);
		}
		dlg.setView(scroll);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Compared with the stored value rather than the value at open time, so checking
				// and then unchecking before OK writes and broadcasts nothing.
				if(EnvGEQ.getUseStatusBar() != useStatusBar) {
					EnvGEQ.setUseStatusBar(useStatusBar);
					EnvGEQ.saveParameters();
					// The broadcast goes out only when the setting changed, and only after it has
					// been saved.
					Setting.SLsendBroadcast(scontext,
							"jp.taldatia.superloudtrial.ACTION_SETTING_PARAM",
							envConst.SERVICE_PARAMETER, 0);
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
}
