/*
 * Shows a settings dialog for the center view: a checkbox turns the feature on or off, one radio
 * group picks one of three view kinds, and a second group picks manual or automatic return. show()
 * builds the widgets from the current envWithGEQ values and keeps the checkbox state in a field.
 * changedUseCenterView greys out every radio button while the checkbox is off. On OK the choices
 * are compared with the stored settings and, if any differ, change() writes them back, saves and
 * sends a broadcast.
 */
package jp.taldatia.superloudtrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public class CenterViewDlg {
	/**
	 * View ids for the two return-action buttons. They lie outside 0–2, the ids used by the
	 * center-view buttons, so the two groups never share an id.
	 */
	private final int LISTVIEW_ACT_MANUAL = 100;
	private final int LISTVIEW_ACT_AUTO = 101;

	private Activity context = null;
	private envWithGEQ envGEQ = null;
	private RadioGroup layoutBox = null;
	private RadioGroup layoutBox2 = null;
	private RadioButton rb1 = null;
	private RadioButton rb2 = null;
	private RadioButton rb3 = null;
	private RadioButton rb4 = null;
	private RadioButton rb5 = null;

	/**
	 * Index into selections of the current setting. It stays 0 when the constructor's cmdNum
	 * matches no entry.
	 */
	private int curnumnum = 0;
	/**
	 * Command numbers for the three view kinds, used directly as radio-button ids; istrs holds the
	 * matching labels at the same indexes.
	 */
	private int [] selections = { 0, 1, 2 };
	private int [] istrs = { R.string.menu_center_slist_str,
				R.string.menu_center_slista_str, R.string.menu_center_art_str };
	/**
	 * Filled from envGEQ in show(), updated by the checkbox listener and read by the OK handler.
	 */
	private boolean useCenterView = false;

	CenterViewDlg(Activity cont, envWithGEQ eGEQ, int cmdNum) {
		super();
		context = cont;
		envGEQ = eGEQ;

		// Finds where cmdNum sits in selections, e.g. cmdNum 2 gives curnumnum 2, while cmdNum 7
		// leaves it at 0.
		for (int i=0;i<selections.length;i++) {
			if (selections[i] == cmdNum) {
				curnumnum = i;
				break;
			}
		}
	}

	public void show() {
		String [] strs = new String[selections.length];
		for (int i=0;i<selections.length;i++) {
			strs[i] = context.getString(istrs[i]);
		}
		// Create the building of this dialog
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setIcon(R.drawable.ic_menu_view2);
		dlg.setTitle(context.getString(R.string.menu_center_view_str));

		ScrollView scroll = new ScrollView(context);
		scroll.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
									LinearLayout.LayoutParams.FILL_PARENT));

		scroll.setBackgroundResource( designCommon.getBgDesign(envConst.MENU_BACKGROUND_COLOR_BLACK) );
		// While creating The building of this scroll view, attach to the dialog 
 		LinearLayout layoutTop = new LinearLayout(context);
		layoutTop.setOrientation(LinearLayout.VERTICAL);
		layoutTop.setGravity(Gravity.LEFT);
		scroll.addView(layoutTop);

		// Use center view or not choice.
		CheckBox ucvBox = new CheckBox(context);
		ucvBox.setText( context.getString(R.string.menu_use_center_view_str) + " (def:Off)" );
		// The stored value is loaded and applied before the listener is attached, so setChecked
		// does not fire changedUseCenterView here.
		useCenterView = envGEQ.getUseCenterView();
		ucvBox.setChecked(useCenterView);
		ucvBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				changedUseCenterView(isChecked);
			}});
		layoutTop.addView(ucvBox);


		// Selection of center view with radio button group
		TextView txt = new TextView(context);
		txt.setText(R.string.menu_center_listview_kind_str);
		txt.setPadding(5, 0, 5, 0);
		layoutTop.addView(txt);

		layoutBox = new RadioGroup(context);
		layoutBox.setOrientation(LinearLayout.VERTICAL);
		layoutBox.setGravity(Gravity.LEFT);
		layoutBox.setPadding(10,5,10,5);
		layoutTop.addView(layoutBox);

		// Each button's id is its command number, so the OK handler can read the chosen kind
		// straight from getCheckedRadioButtonId.
		rb1 = makeOneCenterView(layoutBox, 0);
		rb2 = makeOneCenterView(layoutBox, 1);
		rb3 = makeOneCenterView(layoutBox, 2);

		//ListView return act
		TextView txt1 = new TextView(context);
		txt1.setText(R.string.menu_center_listview_return_act_str);
		txt1.setPadding(5, 0, 5, 0);
		layoutTop.addView(txt1);

		layoutBox2 = new RadioGroup(context);
		layoutBox2.setOrientation(LinearLayout.HORIZONTAL);
		layoutBox2.setGravity(Gravity.LEFT);
		layoutBox2.setPadding(10,5,10,5);
		layoutTop.addView(layoutBox2);

		boolean curListAct = envGEQ.getCenterViewCmdAutoReturn();

		// Exactly one of the two buttons starts checked: manual when curListAct is false, auto
		// when it is true.
		rb4 = makeOneCenterListAct(layoutBox2, R.string.center_list_act_manual_return_str,
			LISTVIEW_ACT_MANUAL, curListAct);
		rb5 = makeOneCenterListAct(layoutBox2, R.string.center_list_act_auto_return_str,
			LISTVIEW_ACT_AUTO, curListAct);


		// Entry dialog
		dlg.setView(scroll);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// on OK, check choices and apply them if changed.
				int checkedId = layoutBox.getCheckedRadioButtonId();
				// Anything other than the manual id counts as auto return, including -1 when no
				// button is checked.
				boolean autoReturn = (layoutBox2.getCheckedRadioButtonId() != LISTVIEW_ACT_MANUAL );
				boolean curListAct = envGEQ.getCenterViewCmdAutoReturn();
				// Settings are written only when the view kind, the return action or the checkbox
				// differs from what envGEQ currently holds.
				if ( (selections[curnumnum] != checkedId) ||
				    (autoReturn != curListAct) ||
				    (useCenterView != envGEQ.getUseCenterView()) ) {
					change(useCenterView, checkedId, autoReturn);
				}
					}});
		dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// on Cancel do nothing.
					}});
		// Setup the cancel handler, so we know if the dialog was canceled.
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// No action here.
					}});

		// Runs after all five buttons exist, so they open disabled when the feature is off.
		changedUseCenterView(useCenterView);

		// Show it.  
		dlg.show();

		return;
	}

	/**
	 * The buttons are null until show() creates them, hence the checks before each setEnabled.
	 */
	private void changedUseCenterView(boolean use)
	{
		useCenterView = use;
		if (rb1 != null) rb1.setEnabled(use);
		if (rb2 != null) rb2.setEnabled(use);
		if (rb3 != null) rb3.setEnabled(use);
		if (rb4 != null) rb4.setEnabled(use);
		if (rb5 != null) rb5.setEnabled(use);

		return;
	}

	private RadioButton makeOneCenterListAct(RadioGroup layoutBox, int strId,
		int setId, boolean curListAct)
	{
		RadioButton rb = new RadioButton(context);
		rb.setText(strId);
		rb.setId(setId);
		// Checked when this button matches the stored flag: with curListAct true, manual gives
		// false != true, so it is off, and auto gives true, so it is on.
		rb.setChecked( (setId == LISTVIEW_ACT_MANUAL) != curListAct );
		layoutBox.addView(rb);
		return rb;
	}

	private RadioButton makeOneCenterView(RadioGroup layoutBox, int setNum)
	{
		RadioButton rb = new RadioButton(context);
		rb.setText(istrs[setNum]);
		rb.setId(selections[setNum]);
		rb.setChecked( curnumnum == setNum );
		layoutBox.addView(rb);
		return rb;
	}


	/**
	 * The switch stores only ids 0–2, so a -1 from an empty group keeps the old view kind. The
	 * checkbox and return flag are still written.
	 */
	private void change(boolean useCenterView, int cmdNum, boolean setListViewAct) {
		envGEQ.setUseCenterView(useCenterView);
		switch (cmdNum) {
		case 0:
		case 1:
		case 2:
			envGEQ.setCenterViewNum(cmdNum);
			break;
		default:
			break;
		}
		envGEQ.setCenterViewCmdAutoReturn(setListViewAct);

		// Everything is saved first, then the broadcast tells listeners that the center-view
		// setting changed, carrying cmdNum as its value.
		envGEQ.saveParameters();

		Setting.SLsendBroadcast(context, "jp.taldatia.superloudtrial.ACTION_SETTING_PARAM",
					envConst.MENU_CENTER_VIEW,
					cmdNum);
		return;
	}
}
