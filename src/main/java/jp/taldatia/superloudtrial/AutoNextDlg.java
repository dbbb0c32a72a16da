/*
 * Shows a radio-button dialog for choosing what happens after a song ends: play all, play one, or
 * do nothing. Two parallel arrays tie each option's command number to its label. Each radio button
 * takes its command number as its view id, so the checked id is the command itself. On OK, a
 * choice that differs from the current one is stored in the settings, saved and broadcast as a
 * setting change.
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

 //自動次アクション
public class AutoNextDlg {
    /**
     * Index into selections and istrs of the current setting; it stays 0 when the constructor's
     * number is not found, so the first option is checked.
     */
    private int         curnumnum   = 0; //現在選択中ナンバ
    /**
     * Must stay in the same order as istrs, because index i in both arrays describes one option.
     */
    private int[]       selections  = {
        envConst.RES_AUTO_ALL_NUM,
        envConst.RES_AUTO_ONE_NUM,
        envConst.RES_AUTO_OFF_NUM
    }; //選択ナンバ
    private int[]       istrs       = {
        R.string.menu_play_auto_all_str,
        R.string.menu_play_auto_one_str,
        R.string.menu_play_auto_off_str,
    };
    private Activity    context     = null;

    private envWithGEQ  envGEQ    = null;

        //コンストラクタ
        AutoNextDlg( Activity cont, envWithGEQ eGEQ, int cmdNum ) {
            context  = cont;
            envGEQ   = eGEQ;
            // Example: a cmdNum equal to RES_AUTO_OFF_NUM sets curnumnum to 2.
            for (int i=0; i<selections.length; i++) {
                if (selections[i] == cmdNum) {
                    curnumnum = i;
                    break;
                }
            }
        }

        //ダイアログ
        public void show() {
         //ダイアログ要素作成
            String[] strs = new String[selections.length];
            for (int i=0; i<selections.length; i++) {
                strs[i] = context.getString(istrs[i]);
            }

            AlertDialog.Builder dlg = new AlertDialog.Builder(context);
            dlg.setIcon(R.drawable.set_play_auto);
            dlg.setTitle(context.getString( R.string.menu_play_auto_str ));
            ScrollView sv = new ScrollView(context);
            sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            sv.setBackgroundResource(designCommon.getBgDesign(envConst.MENU_BACKGROUND_COLOR_BLACK));
                         
            final RadioGroup layoutBox = new RadioGroup(context);
            layoutBox.setOrientation(RadioGroup.VERTICAL);
            layoutBox.setGravity(Gravity.LEFT);
            layoutBox.setPadding(10, 5, 10, 5);
            sv.addView (layoutBox);

            //メニュー指定値
          //全曲連続再生
            makeOneAutoNext( layoutBox, 0 );
          //一曲のみ再生
            makeOneAutoNext( layoutBox, 1 );
          //アクション無し
            makeOneAutoNext( layoutBox, 2 );

            dlg.setView(sv);

         //OK時のルーチン
            dlg.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int whichButton ) {
                    // The checked id is a command number because makeOneAutoNext gave each button
                    // its selections value as id; with nothing checked, the group reports -1.
                    final int n = layoutBox.getCheckedRadioButtonId();
                    // Choosing the option that is already active changes nothing.
                    if (selections[curnumnum] != n) {
                        change( n );
                    }
                }
            });

         //キャンセル時
            dlg.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int whichButton ) {
                }
            });

         //ダイアログが勝手に消された時
            dlg.setOnCancelListener( new DialogInterface.OnCancelListener() {
                public void onCancel( DialogInterface dialog ) {
                 //なにもしない
                }
            } );
            dlg.show();
        }

   //設定一つ分作成
        private void makeOneAutoNext( RadioGroup layoutBox, int setNum ) {
            RadioButton rb = new RadioButton(context);
            rb.setText(istrs[setNum]);
            // The command number used as id is what the OK handler reads back.
            rb.setId(selections[setNum]);
            rb.setChecked(curnumnum == setNum);
            layoutBox.addView(rb);
        }

        //変更実行
        private void change( int cmdNum ) {
            // Only the three known numbers are acted on; any other value changes nothing.
            switch (cmdNum) {
                case envConst.RES_AUTO_ALL_NUM:  //全曲連続再生
                case envConst.RES_AUTO_ONE_NUM:  //一曲のみ再生
                case envConst.RES_AUTO_OFF_NUM:   //アクション無し
                    envGEQ.setPlayAllSongs( cmdNum ); //選んだものを設定
                    envGEQ.saveParameters();        //環境を保存
                    // Sent under the setting action that ArtistList's receiver also listens for,
                    // so open screens can apply the new choice.
                    Setting.SLsendBroadcast(context, "jp.taldatia.superloudtrial.ACTION_SETTING_PARAM", R.id.opt_auto, cmdNum); //新コマンドを送る
                    break;
            }
        }
}
