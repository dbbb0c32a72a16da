package jp.taldatia.superloudtrial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

/**
 * Album-art resize dialog (none / fit / fill). OK saves a changed choice and sends
 * ACTION_ALBUM_ART_RESIZE, which the player screen applies to its art view.
 */
public class albumartDLg {
	/**
	 * selections and istrs are parallel arrays; each value is also its radio button's id.
	 */
	private int[] selections = {
		envConst.ALBUM_ART_RESIZE_NONE,
		envConst.ALBUM_ART_RESIZE_JUST_NARROW,
		envConst.ALBUM_ART_RESIZE_JUST_WIDE,
	};
	private int[] istrs = {
		R.string.menu_albumart_resize_none_str,
		R.string.menu_albumart_resize_just_narrow_str,
		R.string.menu_albumart_resize_just_wide_str,
	};

	public albumartDLg() {
	}

	public void albumartResize(final Context context, final envWithGEQ envGEQ) {
		// Starts from the saved value, not from what the calling screen holds.
		envGEQ.getParameters();
		final int cur = envGEQ.getAlbumArtResize();
		// If the saved value matches no selection, the first row is checked.
		int curnum = 0;
		for (int i = 0; i < selections.length; i++) {
			if (selections[i] == cur) curnum = i;
		}

		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setIcon(R.drawable.cd_art);
		dlg.setTitle(context.getString(R.string.menu_albumart_resize_str));
		ScrollView sv = new ScrollView(context);
		sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		sv.setBackgroundResource(designCommon.getBgDesign(envConst.MENU_BACKGROUND_COLOR_BLACK));
		final RadioGroup layoutBox = new RadioGroup(context);
		layoutBox.setOrientation(RadioGroup.VERTICAL);
		layoutBox.setGravity(Gravity.LEFT);
		layoutBox.setPadding(10, 5, 10, 5);
		sv.addView(layoutBox);
		for (int i = 0; i < selections.length; i++) {
			RadioButton rb = new RadioButton(context);
			rb.setText(istrs[i]);
			rb.setId(selections[i]);
			rb.setChecked(curnum == i);
			layoutBox.addView(rb);
		}
		dlg.setView(sv);

		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				int n = layoutBox.getCheckedRadioButtonId();
				// Saves only a valid choice that differs from the saved one, then tells the
				// player screen; 703 makes open screens re-read the saved parameters.
				if (n >= envConst.ALBUM_ART_RESIZE_NONE && n <= envConst.ALBUM_ART_RESIZE_JUST_WIDE && n != cur) {
					envGEQ.getParameters();
					envGEQ.setAlbumArtResize(n);
					envGEQ.saveParameters();
					Intent i = new Intent(envConst.ACTION_ALBUM_ART_RESIZE, null);
					i.putExtra(envConst.ACTION_ALBUM_ART_RESIZE, n);
					context.sendBroadcast(i);
					Setting.SLsendBroadcast(context, "jp.taldatia.superloudtrial.ACTION_SETTING_PARAM", envConst.CHANGED_PARAMETER, 0);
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
