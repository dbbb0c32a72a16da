/*
 * Builds and shows a theme picker dialog with one radio button per theme and a checkbox for a
 * solid-colour background, both preset from the current theme index and the envWithGEQ settings.
 * OK compares the picked theme and checkbox with their values when the dialog opened and, if
 * either differs, stores both, saves them and passes the theme to Setting.SLsendBroadcast; Cancel
 * and back do nothing. selections and istrs are parallel arrays indexed by the same position.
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

public class designDlg
{

	private Activity context;
	private boolean bgSolid = false;
	private boolean ORGbgSolid = false;
	private int curnumnum = 0;
	private int selections[] =
		{
			envConst.MENU_BACKGROUND_COLOR_BLUE,
			envConst.MENU_BACKGROUND_COLOR_RED,
			envConst.MENU_BACKGROUND_COLOR_BLACK,
		};
	private int istrs[] =
		{
			R.string.menu_bgcolor_blue_str,
			R.string.menu_bgcolor_red_str,
			R.string.menu_bgcolor_black_str,
		};
	private envWithGEQ envGEQ = null;

	/**
	 * cmdNum is the current theme constant; a value not found in selections leaves curnumnum at 0,
	 * so blue is preselected.
	 */
	designDlg(Activity cont,envWithGEQ eGEQ,int cmdNum)
	{
		context = cont;
		envGEQ = eGEQ;

		for(int i = 0;i < selections.length;i++)
		{
			if(selections[i] == cmdNum)
			{
				curnumnum = i;
				break;
			}
		}
	}

	@SuppressWarnings({ "deprecation", "unused" })
	public void show()
	{
		String[] strs = new String[selections.length];
		for(int i = 0;i < selections.length;i++)strs[i] = context.getString(istrs[i]);

		AlertDialog.Builder dlg = new AlertDialog.Builder(context);

		dlg.setIcon(R.drawable.chg_color);
		dlg.setTitle(context.getString(R.string.menu_bgcolor_str));

		ScrollView scroll = new ScrollView(context);
		LinearLayout.LayoutParams slp;
		slp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
		scroll.setLayoutParams(slp);
		// The dialog body always uses the black theme background, whatever theme is active.
		scroll.setBackgroundResource(designCommon.getBgDesign(envConst.MENU_BACKGROUND_COLOR_BLACK));

		LinearLayout layoutDLBox;
		layoutDLBox = new LinearLayout(context);
		layoutDLBox.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(layoutDLBox);

		final RadioGroup layoutBox;
		layoutBox = new RadioGroup(context);
		layoutBox.setOrientation(LinearLayout.VERTICAL);
		layoutBox.setGravity(Gravity.LEFT);
		layoutBox.setPadding(10,5,10,5);
		layoutDLBox.addView(layoutBox);

		makeOneDesign(layoutBox,0);
		makeOneDesign(layoutBox,1);
		makeOneDesign(layoutBox,2);

		LinearLayout bgSolidarea = new LinearLayout(context);
		bgSolidarea.setOrientation(LinearLayout.HORIZONTAL);
		bgSolidarea.setPadding(10,5,10,5);
		layoutDLBox.addView(bgSolidarea);

		// ORGbgSolid keeps the value at open time so OK can tell whether the checkbox was changed.
		ORGbgSolid = bgSolid = envGEQ.getBGsolidColor();
		CheckBox hcfBox = new CheckBox(context);
		hcfBox.setText(R.string.menu_bgcolor_solid_str);
		hcfBox.setChecked(bgSolid);
		hcfBox.setOnCheckedChangeListener(
				new CheckBox.OnCheckedChangeListener()
				{

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{

						bgSolid = isChecked;

					}
				}
		);
		bgSolidarea.addView(hcfBox);


		dlg.setView(scroll);

		dlg.setPositiveButton("OK",new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog,int whichButton)
				{
					// Radio ids are the theme constants themselves, so the checked id is the
					// theme; with nothing checked RadioGroup returns -1, which change then ignores
					// through its switch.
					int n = layoutBox.getCheckedRadioButtonId();
					if(selections[curnumnum] != n || ORGbgSolid != bgSolid)change(n,bgSolid);
				}
			}
		);

		dlg.setNegativeButton("Cancel",new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog,int whichButton)
				{
				}
			}
		);

		dlg.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
					}
				}
		);

		dlg.show();

	}

	private void makeOneDesign(RadioGroup layoutBox,int setNum)
	{

		RadioButton rb;
		rb = new RadioButton(context);
		rb.setText(istrs[setNum]);
		// Using the theme constant as the view id lets OK read the choice straight from
		// getCheckedRadioButtonId.
		rb.setId(selections[setNum]);
		rb.setChecked(curnumnum == setNum);
		layoutBox.addView(rb);

	}

	private void change(int cmdNum,boolean bgSolid)
	{

		// Only the three known themes are stored; any other cmdNum, including -1, changes nothing,
		// even if bgSolid was toggled.
		switch(cmdNum)
		{
		case envConst.MENU_BACKGROUND_COLOR_BLUE:
		case envConst.MENU_BACKGROUND_COLOR_RED:
		case envConst.MENU_BACKGROUND_COLOR_BLACK:
			envGEQ.setBackgroundDesign(cmdNum);
			envGEQ.setBGsolidColor(bgSolid);
			envGEQ.saveParameters();
			Setting.SLsendBroadcast(context,"jp.taldatia.superloudtrial.ACTION_SETTING_PARAM",envConst.MENU_BACKGROUND_COLOR,cmdNum);
			break;
		}

	}

}
