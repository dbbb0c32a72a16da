/*
 * Shows a dialog with one checkbox for the lock-screen setting kept in envWithGEQ. show reads the
 * current value into useLockScreen, the checkbox updates only that field, and OK copies it back,
 * saves the parameters and broadcasts a parameter-changed notice. Cancel, or dismissing the
 * dialog, discards the edit.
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

public class LockScreenDlg {
	private Context 			scontext;
	private envWithGEQ			EnvGEQ;

	/**
	 * Working copy of the setting; it is reloaded from EnvGEQ on each show, so edits from a
	 * cancelled dialog never carry over.
	 */
	private boolean				useLockScreen;

	private CheckBox			dlBox;

	LockScreenDlg(Context context, envWithGEQ envgeq) {
		scontext = context;
		EnvGEQ = envgeq;
		useLockScreen = false;
		dlBox = null;
	}

	public void show() {

		useLockScreen = EnvGEQ.getUseLockScreen();

		AlertDialog.Builder dlg = new AlertDialog.Builder(scontext);

		// アイコンの指定
		dlg.setIcon(R.drawable.ic_dialog_lock_screen);

		// ダイアログタイトル
		dlg.setTitle( scontext.getString(R.string.menu_lock_screen_str));

	    // The checkbox sits in a scrolling vertical layout with the black menu background.
	    ScrollView scroll = new ScrollView(scontext);
	    scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	    scroll.setBackgroundResource(designCommon.getBgDesign(envConst.MENU_BACKGROUND_COLOR_BLACK));

	    LinearLayout	layoutBox;
	    layoutBox = new LinearLayout(scontext);
	    layoutBox.setOrientation(LinearLayout.VERTICAL);
	    layoutBox.setGravity(Gravity.LEFT);
	    layoutBox.setPadding(10, 5, 10, 5);
	    scroll.addView(layoutBox);

	    dlBox = new CheckBox(scontext);
	    dlBox.setText( scontext.getString(R.string.menu_lock_screen_str) + " (def:Off)");
	    dlBox.setChecked(useLockScreen);
	    dlBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    		// Changes only the local copy; nothing is stored until OK.
	    		useLockScreen = isChecked;
	    	}
	    });

        layoutBox.addView(dlBox);

        // レイアウトをセット
        dlg.setView( scroll );

		// ＯＫボタン準備
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			// ボタンクリックリスナー
			public void onClick(DialogInterface dialog, int whichButton) {
				// Stores the value, then persists it, then broadcasts, so receivers of the
				// broadcast see the saved value.
				EnvGEQ.setUseLockScreen(useLockScreen);

				EnvGEQ.saveParameters();

				// settingコンテンツ復旧BroadCast
				Setting.SLsendBroadcast(scontext, "jp.taldatia.superloudtrial.ACTION_SETTING_PARAM", envConst.CHANGED_PARAMETER, 0);
			}
		});

		// Ｃａｎｃｅｌボタン準備
	    dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    	// Empty handler, so Cancel only closes the dialog.
	    	public void onClick(DialogInterface dialog, int whichButton) {
	    		; // ボタンクリックリスナー
	    	}
	    });

	    dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    	public void onCancel(DialogInterface dialog) {
	    		; // キャンセルリスナー
	    	}
	    });

	    dlg.show();
	}
}
