/*
 * Shows a two-choice radio dialog that turns shuffle play on or off. The choice is applied only
 * when OK is pressed and the checked option differs from the one preselected. The constructor maps
 * the current flag to a radio index, and show builds one button for each entry of the parallel
 * selections and istrs arrays. The OK handler passes the chosen flag to change, which updates and
 * saves the shared envWithGEQ settings and then broadcasts the new value.
 */
package jp.taldatia.superloudtrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

public class ShuffleDlg {
	private Activity context;
	/**
	 * Index into selections of the option checked when the dialog opens, and the baseline the OK
	 * handler compares against.
	 */
	private int curnumnum=0;
	/**
	 * Parallel to istrs: index 0 means shuffle on, index 1 means shuffle off.
	 */
	private boolean[] selections = {
			true, false
	};
	private int[] istrs = {
			R.string.menu_play_shuffle_on_str, 
			R.string.menu_play_shuffle_off_str
	};
	private envWithGEQ envGEQ = null;
	private Handler handler = null;
	
	ShuffleDlg(Activity cont, 
			Handler hdl, envWithGEQ eGEQ, boolean flag) {
		context = cont;
		handler = hdl;
		envGEQ = eGEQ;

		 // Maps the flag to its index: false matches selections[1], so curnumnum becomes 1 and the
		 // "off" button starts checked.
		 for (int i = 0; i < selections.length; i++) {
			 if (selections[i] == flag) {
				 curnumnum=i;
				 break;
			 }
		 }
	}
	
	public void show() {
		String[] strs = new String[selections.length];
		 for (int i = 0; i < selections.length; i++)
			 strs[i] = context.getString(istrs[i]);

		 AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		 dlg.setIcon(R.drawable.ic_shuffle2);
		 dlg.setTitle(context.getString(R.string.menu_play_shuffle_str));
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

		 // Each button's view ID is its index, so the checked ID read in the OK handler can index
		 // selections directly.
		 makeOneShuffle(layoutBox, 0);
		 makeOneShuffle(layoutBox, 1);
       
		 dlg.setView(scroll);

        
        //設定で「OK」ボタンが選択されたら、設定を保存して終了する
        dlg.setPositiveButton("OK",
                new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog,
                                        int whichButton){
                        	
							int n = layoutBox.getCheckedRadioButtonId();

							// Pressing OK without changing the choice does nothing, so the
							// settings are neither saved nor broadcast.
							if (curnumnum != n)
								change(selections[n]);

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

	private void makeOneShuffle(RadioGroup layoutBox, int setNum) {

		RadioButton rb = new RadioButton(context);
		rb.setText(istrs[setNum]);
		rb.setId(setNum);
		
		rb.setChecked((curnumnum == setNum));
		
		layoutBox.addView(rb);
	}
	
	/**
	 * Applies the flag locally first, then broadcasts it as 1 or 0 under the shuffle option ID.
	 */
	private void change(boolean flag) {
		cmdPlayShuffle(flag);
		Setting.SLsendBroadcast(context, "jp.taldatia.superloudtrial.ACTION_SETTING_PARAM", R.id.opt_shuffle, (flag ? 1 : 0));
	}

	
	private void cmdPlayShuffle(boolean shuffle) {
		// Only switching shuffle on reorders the songs; switching it off just stores and saves the
		// flag.
		if (shuffle) {
			songOrder songorder = new songOrder();
			songorder.execOrderShuffle(context, handler);
		}
		envGEQ.setPlayShuffle(shuffle);
		envGEQ.saveParameters();
	}

}
