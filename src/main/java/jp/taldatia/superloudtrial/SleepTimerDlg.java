/*
 * Offers sleep-timer durations in minutes as radio buttons and, on OK, asks the player service to
 * start a timer for the chosen duration. show preselects the entry that matches the minutes passed
 * to the constructor and labels each entry as hours and minutes. The OK handler passes the checked
 * button's ID to change, which broadcasts the setting only if the service reports that the timer
 * started.
 */
package jp.taldatia.superloudtrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

public class SleepTimerDlg {
	private Activity context;
	private int curnumnum=0;
	private int curminute=0;
	/**
	 * Offered durations in minutes; each one is also the view ID of its radio button.
	 */
	private int[] selections = {
			10, 20, 30, 40, 50, 60, 90, 120, 150, 180, 210, 240, 270, 300, 330, 360, 390, 420
	};
	private IPlayerService playerInterface = null;
	
	SleepTimerDlg(Activity cont, 
			IPlayerService pInterface, int minutes) {
		context = cont;
		playerInterface = pInterface;
		curminute = minutes;
	}
	
	public void show() {
		// If the current minutes match no entry, curnumnum keeps its earlier value, initially 0,
		// so the 10-minute entry starts checked.
		for (int i = 0; i < selections.length; i++) {
			if (selections[i] == curminute) {
				curnumnum=i;
				break;
			}
		}

		String[] strs = new String[selections.length];
		for (int i = 0; i < selections.length; i++) {
			int n = selections[i];
			// Splits minutes into hours and the remainder: 90 gives "After 1:30" and 420 gives
			// "After 7:00".
			int h = n / 60;
			int m = n % 60;
			strs[i] = "After " + String.format("%01d:%02d", h, m);
		}

		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setIcon(R.drawable.ic_dialog_time);
		dlg.setTitle(context.getString(R.string.menu_sleeptimer_str));
		ScrollView scroll = new ScrollView(context);
		scroll.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.FILL_PARENT));
		scroll.setBackgroundResource(designCommon.getBgDesign(envConst.MENU_BACKGROUND_COLOR_BLACK));
		
		final RadioGroup layoutBox = new RadioGroup(context);

		// LinearLayout なので、縦に整列するようにする
		layoutBox.setOrientation(LinearLayout.VERTICAL);
		layoutBox.setGravity(Gravity.LEFT);
		layoutBox.setPadding(10, 5, 10, 5);

		scroll.addView(layoutBox);

		for (int i = 0; i < selections.length; i++) {
			makeOneSleepTimer(layoutBox, i, strs);
		}
		
		dlg.setView(scroll);

		//設定で「OK」ボタンが選択されたら、設定を保存して終了する
		dlg.setPositiveButton("OK",
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,
							int whichButton){

						// ボタンIDは分数そのもの
						int n = layoutBox.getCheckedRadioButtonId();
                        change(n); 
					}
				});

		//キャンセルを押された場合は何もしないでリターン
		dlg.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
			}
		});

		//「キャンセル」イベントでもリターン
		dlg.setOnCancelListener(
				new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog){
					}
				}
		);
		dlg.show();
	}

	private void makeOneSleepTimer(RadioGroup layoutBox, int setNum, String[] strs) {

		RadioButton rb = new RadioButton(context);
		rb.setText(strs[setNum]);
		rb.setId(selections[setNum]);

		// The checked state comes from the array index, while the ID is the minute value.
		rb.setChecked((curnumnum == setNum));

		layoutBox.addView(rb);
	}
	
	/**
	 * The broadcast is sent only after a successful start, so a failed call or a missing service
	 * leaves the broadcast setting unsent.
	 */
	private void change(int minute) {
		if (SleepTimerStart(minute)) {
			Setting.SLsendBroadcast(context, "jp.taldatia.superloudtrial.ACTION_SETTING_PARAM", R.id.sleep_timer, minute);
		}
	}

	
    /**
     * Returns false when there is no service interface or the remote call throws; otherwise
     * returns the service's own result.
     */
    private boolean SleepTimerStart(int minute) {
	    boolean check = false;
		 if (playerInterface != null) {
			 try {
				 check = (playerInterface.SleepTimerStart(minute));
			 } catch (Exception e) {
			 }
		 }
		 return check;
	}

}
