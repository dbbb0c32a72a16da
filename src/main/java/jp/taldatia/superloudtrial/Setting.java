/*
 * Activity that lists settings commands, each row carrying an id that execCmd turns into a dialog,
 * an activity launch or a broadcast. It binds PlayerService in onCreate; playerInterface stays
 * null until onServiceConnected, and the sleep-timer helpers return defaults until then. A
 * receiver registered in onCreate closes the activity on ACTION_ALL_FINISHED. On
 * ACTION_SETTING_PARAM it reloads stored parameters, or changes the design. onDestroy undoes the
 * design setup, the receiver registration and the binding.
 */
package jp.taldatia.superloudtrial;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class Setting extends Activity
implements View.OnClickListener, ServiceConnection{

	private final int MENU_PLAYLIST_INFO = 211;
	private final int MENU_PLAYLIST_INFO_COLOR = 212;
	private final int MENU_PLAYLIST_INFO_SIZE = 213;
	private final int MENU_SONGINFO = 218;
	private final int MENU_SONGINFO_COLOR = 219;
	private final int MENU_SONGINFO_SIZE = 220;
	private final int MENU_GRAPHIC_EQ = R.id.eq_wave;

	private ListView listView = null;
	private settingAdapter settingAdap = null;

	private envWithGEQ envGEQ = null;
	private IPlayerService playerInterface = null;
	/**
	 * Set true only at the end of onCreate; onServiceConnected polls it.
	 */
	private boolean inited = false;
	private boolean serviceBound = false;
	private Handler handler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler();
		envGEQ = new envWithGEQ(this);
		Intent intent = new Intent(this, PlayerService.class);
		if(intent != null){
			serviceBound = bindService(intent, this, Context.BIND_AUTO_CREATE);
		}
		// The framework rejects window features requested after content has been set, so this must
		// come before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);		// ActionBarを取り除く。

		setContentView(R.layout.setting);
		designCommon.backgroundDesignCmdExec(this, envGEQ.getBackgroundDesign(), handler);

		LinearLayout parent = findViewById(R.id.listview);
		listView = new ListView(this);
		if(listView != null){
			// A transparent cache colour hint lets the background design show through the list
			// while it scrolls.
			listView.setCacheColorHint(Color.argb(0, 0, 0, 0));
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
			parent.addView(listView, param);

			ArrayList<settingRow> datas = this.setDatas();
			settingAdap = new settingAdapter(this, datas);
			if(settingAdap != null){
				listView.setAdapter(settingAdap);
				listView.setSmoothScrollbarEnabled(true);
			}

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// Passes R.id.listview in place of the adapter's row id so that the check in
					// onItemSelectRtn accepts the click.
					onItemSelectRtn(parent, view, position, R.id.listview);
				}

			});
		}


		// The receiver lives from here until onDestroy unregisters it. It also receives this
		// activity's own broadcasts, such as the one sent from the sleep timer case.
		clr = new ChangeListReceiver();
		IntentFilter f = new IntentFilter("jp.taldatia.superloudtrial.ACTION_ALL_FINISHED");
		f.addAction("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM");
		this.registerReceiver(clr, f);

    	inited = true;

	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		playerInterface = IPlayerService.Stub.asInterface(service);

		// Polls at most 20 times, 50 ms apart, so it waits about one second for onCreate to finish
		// before giving up.
		for(int i = 0 ; i < 20 ; i++){		// wait until inited is true
				try {
					Thread.sleep(50, 0);
				} catch (InterruptedException e) {
					;
				}
			if(inited == true)
				break;
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		playerInterface = null;
	}

	/**
	 * Acts only for the list's own id and a row the adapter returns, then runs that row's command
	 * id.
	 */
	private void onItemSelectRtn(AdapterView<?> parent, View view, int position, long id){
		if(id == R.id.listview){
			if(position >= 0){
				settingRow r = settingAdap.getItem(position);
				if(r != null){
					int ID = r.getID();
					execCmd(ID);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		designCommon.cleanupDesignCmdExec(this);
		if(clr != null){
			this.unregisterReceiver(clr);
			clr = null;
		}
		if(serviceBound){
			unbindService(this);
			playerInterface = null;
			serviceBound = false;
		}
		handler = null;
	}

	/**
	 * The order of the addData calls is the display order. Each row's first argument is the
	 * command id that execCmd switches on.
	 */
	public ArrayList<settingRow> setDatas(){
		ArrayList<settingRow> datas = new ArrayList<settingRow>();
		if(datas != null){
			addData(datas, envConst.MENU_HELP, R.drawable.ic_menu_help, R.string.menu_help_str);
			addData(datas, R.id.buy_now_btn, R.drawable.ic_menu_playstore, R.string.information_buy_now_str);
			addData(datas, R.id.sleep_timer, R.drawable.set_sleep_timer, R.string.menu_sleeptimer_str);
			addData(datas, R.id.opt_auto, R.drawable.set_play_auto, R.string.menu_play_auto_str);
			addData(datas, R.id.opt_shuffle, R.drawable.ic_shuffle2, R.string.menu_play_shuffle_str);
			addData(datas, R.id.eq_wave, R.drawable.equalizer, R.string.menu_eq_geq_str);
			addData(datas, R.id.eq_mode, R.drawable.equalizer_mode, R.string.menu_eq_mode_str);
			addData(datas, R.id.analyzerTop, R.drawable.analyzer, R.string.menu_eq_bar_str);
			addData(datas, envConst.MENU_HEADSET_PLUG_INOUT, R.drawable.ic_dialog_headsetopt, R.string.menu_headset_opt_str);
			addData(datas, envConst.MENU_LOCK_SCREEN, R.drawable.ic_dialog_lock_screen, R.string.menu_lock_screen_str);
			addData(datas, envConst.MENU_CENTER_VIEW, R.drawable.ic_menu_view2, R.string.menu_center_view_str);
			addData(datas, envConst.MENU_ALBUMART_RESIZE, R.drawable.cd_art, R.string.menu_albumart_resize_str);
			addData(datas, envConst.MENU_BACKGROUND_COLOR, R.drawable.chg_color, R.string.menu_bgcolor_str);
			addData(datas, envConst.OTHER_PARAMETER, R.drawable.preferences48, R.string.menu_preferences_str);
			addData(datas, envConst.MENU_SD_SCAN, R.drawable.sdcard48, R.string.menu_sd_scan_str);
			addData(datas, envConst.MENU_EXIT, R.drawable.ic_menu_exit, R.string.menu_exit_str);
		}
		return datas;
	}

	public void addData(ArrayList<settingRow> datas, int ID, int iconRes, int stringRes){
		settingRow d = new settingRow(ID, iconRes, stringRes);
		if(d != null){
			datas.add(d);
		}
	}

	/**
	 * Ids from R.id and envConst share one switch, so as case labels they must be distinct
	 * constants; an id with no case does nothing.
	 */
	public void execCmd(int id){
		switch(id){
		case envConst.MENU_HELP:							// help
			ezStartActivity(Information.class);
			break;

		case R.id.buy_now_btn:				// Register
			startInfo.ezStartAndroidMarket(this);
			break;

		case envConst.MENU_EXIT:							// exit
			// Other activities listening for this action can close. This activity's own receiver
			// would also call finish, but finish is called directly here as well.
			SLsendBroadcast(this, "jp.taldatia.superloudtrial.ACTION_ALL_FINISHED");
			this.finish();				// Setting終了
			break;

		////////////////// From Menu /////////////////////////
		case R.id.sleep_timer:
			// Status and remaining time are read before anything changes. If the timer is idle,
			// the dialog opens with the last time; if it is running, it is stopped. The broadcast
			// with param 0 makes this activity's receiver reload its parameters.
			boolean check = SleepTimerGetStatus();		// check : true while the sleep timer is running
			int sleeptime = SleepTimerGetTimes();
			SLsendBroadcast(this, "jp.taldatia.superloudtrial.ACTION_SETTING_PARAM", id, 0);
			if(check == false){				// not running
				SleepTimerDlg sleeptimer = new SleepTimerDlg(this, playerInterface, sleeptime);
				if(sleeptimer != null){
					sleeptimer.show();
				}
			}
			else{
				SleepTimerStop();
			}
			break;

		case R.id.opt_shuffle:
			// Reloads the stored parameters first so the dialog opens with the current shuffle
			// value.
			envGEQ.getParameters();
			ShuffleDlg shuffle = new ShuffleDlg(this, handler, envGEQ, envGEQ.getPlayShuffle());
			if(shuffle != null){
				shuffle.show();
			}
			break;

		case R.id.opt_auto:
			envGEQ.getParameters();
			AutoNextDlg autoNext = new AutoNextDlg(this, envGEQ, envGEQ.getPlayAllSongs());
			if(autoNext != null){
				autoNext.show();
			}
			break;

		case envConst.MENU_SD_SCAN:							// SD scan
			mediaScanDlg mediaScan_ = new mediaScanDlg(this);
			if(mediaScan_ != null){
				mediaScan_.show();
			}
			break;

		case envConst.MENU_HEADSET_PLUG_INOUT:							// headset option
			HeadsetDlg headset = new HeadsetDlg(this, envGEQ);
			if(headset != null){
				headset.show();
			}
			break;

		case envConst.OTHER_PARAMETER:							// preferences
			PreferencesDlg preferences = new PreferencesDlg(this, envGEQ);
			if(preferences != null){
				preferences.show();
			}
			break;

		case envConst.MENU_LOCK_SCREEN:							// lock screen
			LockScreenDlg lockscreen = new LockScreenDlg(this, envGEQ);
			if(lockscreen != null){
				lockscreen.show();
			}
			break;

		case envConst.MENU_CENTER_VIEW:							// center view
			CenterViewDlg cdlg = new CenterViewDlg(this, envGEQ, envGEQ.getCenterViewNum());
			if(cdlg != null){
				cdlg.show();
			}
			break;

		case envConst.MENU_ALBUMART_RESIZE:							// album art resize
			albumartDLg ddlg = new albumartDLg();
			if(ddlg != null){
				ddlg.albumartResize(this, envGEQ);
			}
			break;

		case envConst.MENU_BACKGROUND_COLOR:							// design change
			designDlg designdlg = new designDlg(this, envGEQ, envGEQ.getBackgroundDesign());
			if(designdlg != null){
				designdlg.show();
			}
			break;

		case R.id.eq_mode:
			eqParamDLg eqParamdlg = new eqParamDLg(this, envGEQ);
			if(eqParamdlg != null){
				// Hands over playerInterface, which is still null if the service has not connected
				// yet.
				eqParamdlg.paramsCommand(playerInterface, true);
			}
			break;

		case R.id.eq_wave:
			ezStartActivity(GEqualizer.class);
			break;

		case R.id.analyzerTop:
			analyzerDLg dlg = new analyzerDLg(this, envGEQ);
			if(dlg != null){
				dlg.show();
			}
			break;

		}

	}

	@Override
	public void onClick(View v) {
		// Views wired to this listener run the same commands as list rows, keyed by their view id.
		int id = v.getId();
		execCmd(id);
	}


	/**
	 * Sends the bare action without extras, as used for ACTION_ALL_FINISHED.
	 */
	private void SLsendBroadcast(Context context, String act){
		if(context == null)
			return;

		Intent i = new Intent(act, null);
		if(i != null){
			context.sendBroadcast(i);
		}
	}

	/**
	 * Puts the command id and parameter under the extra keys that ChangeListReceiver reads. The
	 * receiver falls back to -1 when a key is missing.
	 */
	public static void SLsendBroadcast(Context context, String act, int cmdId, int param){
		if(context == null)
			return;

		Intent i = new Intent(act, null);
		if(i != null){
			i.putExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_ID", cmdId);
			i.putExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_PARAM", param);
			context.sendBroadcast(i);
		}
	}

	/**
	 * Adds a third value under PARAM2; ChangeListReceiver in this class reads only ID and PARAM.
	 */
	public static void SLsendBroadcast2(Context context, String act, int cmdId, int param, int param2){
		if(context == null)
			return;

		Intent i = new Intent(act, null);
		if(i != null){
			i.putExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_ID", cmdId);
			i.putExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_PARAM", param);
			i.putExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_PARAM2", param2);
			context.sendBroadcast(i);
		}
	}

	/**
	 * Each sleep-timer helper skips the call when the service is not connected and swallows any
	 * remote exception. The getters then return false or 0.
	 */
	private void SleepTimerStop(){
		if(playerInterface != null){
			try {
				playerInterface.SleepTimerStop();
			} catch (Exception e) {
				;
			}
		}
	}

	private int SleepTimerGetTimes(){
		int check = 0;
		if(playerInterface != null){
			try {
				check = playerInterface.SleepTimerGetTimes();
			} catch (Exception e) {
				;
			}
		}
		return check;
	}

	private boolean SleepTimerGetStatus(){
		boolean check = false;
		if(playerInterface != null){
			try {
				check = playerInterface.SleepTimerGetStatus();
			} catch (Exception e) {
				;
			}
		}
		return check;
	}

	/**
	 * Reloads envGEQ for the listed ids. A background colour change also applies param as the new
	 * design of this activity. Other ids, including the receiver's default of -1, are ignored.
	 */
	private void setSettingParam(int cmdId, int param){

		switch(cmdId){
		case R.id.sleep_timer:
		case R.id.opt_shuffle:
		case R.id.opt_auto:
		case R.id.eq_mode:
		case envConst.SERVICE_PARAMETER:
		case envConst.CHANGED_PARAMETER:
			envGEQ.getParameters();
			break;

		case envConst.MENU_BACKGROUND_COLOR:							// design change
			envGEQ.getParameters();
			designCommon.changeActivityDesign(this, param, handler, null, null);
			break;

		default:;
			break;
		}
	}

	private void ezStartActivity(Class<?> c){
		if((c != null) && (this != null)){
			Intent it = new Intent(this, c);
			if(it != null){
				// bring an already running instance to the front instead of starting a duplicate
				it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(it);
			}
		}
	}

	private ChangeListReceiver clr = null;

	/**
	 * Inner class, so finish and setSettingParam act on the enclosing Setting instance.
	 */
	private class ChangeListReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("jp.taldatia.superloudtrial.ACTION_ALL_FINISHED".equals(action)){
				finish();
			} else if("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM".equals(action)){
				int cmdId = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_ID", -1);
				int param = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_PARAM", -1);
				setSettingParam(cmdId, param);
			}
		}
	}

}
