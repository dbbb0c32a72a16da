/*
 * Runs the graphic equalizer screen. It binds to PlayerService, builds a master volume dial, a
 * left/right balance dial and the equalizer bars, and turns user input into player, audio-stream
 * and stored-setting changes. onCreate sets up the views and sets inited last. onServiceConnected
 * waits for that flag, then a worker thread waits for the bar area to get a height and posts
 * createBars to the UI thread. envGEQ holds the stored parameters that every part reads, and
 * playerInterface stays null until the service connects. Settings changed on other screens arrive
 * as broadcasts and are applied in setSettingParam.
 */
package jp.taldatia.superloudtrial;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class GEqualizer extends Activity
						implements 
						View.OnClickListener,
						ServiceConnection
{

	/**
	 * Preset names and values; setSettingParam replaces this with a newly loaded geqData when
	 * another screen reports a preset change.
	 */
	public geqData presetData = null;
	/**
	 * Name of the current preset, kept in step with the on-screen label by eqPresetDraw.
	 */
	public String eqName = null;
	
	/**
	 * Ten band bars plus the boost bar use the eleven ids GEQ_BAR_FIRST..GEQ_BAR_LAST (530..540),
	 * which is why createBars divides the area by GEQ_BAR_CNT + 1.
	 */
	public static final int GEQ_BAR_CNT = 10;
	public static final int GEQ_BAR_FIRST = 530;
	public static final int GEQ_BAR_BOOST = 530;
	public static final int GEQ_BAR_EQ1 = 531;
	public static final int GEQ_BAR_LAST = 540;
	
	private envWithGEQ envGEQ = null;
	/**
	 * Icon menu view captured by the inflater factory so a later design change can restyle it.
	 */
	private ViewGroup vg = null;
	/**
	 * Menu items recorded by setMenuOne so a background design change can restyle them.
	 */
	private ArrayList<MenuItem> menus = null;
	private ChangeListReceiver clr;
	private VolumeView volumeView = null;
	private VolumeView centerView = null;
	private GEQView GEQparts = null;
	private IPlayerService playerInterface = null;
	private Activity act = null;
	private MyTextView presetNameView = null;
	
	private Handler handler = null;
	/**
	 * Set only at the end of onCreate; onServiceConnected polls it before building the bars.
	 */
	private boolean inited = false;
	/**
	 * Records whether bindService succeeded, so onDestroy unbinds only a binding that exists.
	 */
	private boolean serviceBound = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		handler = new Handler();
		envGEQ = new envWithGEQ(this, handler);

		menus = null;
		vg = null;

		act = this;
		
		eqName = envGEQ.getEqName();
		
		presetData = new geqData(false);

		Intent intent = new Intent(this, PlayerService.class);
		if(intent != null){
			serviceBound = bindService(intent, this, Context.BIND_AUTO_CREATE);
		}
		
		// The factory must be in place before the menu is inflated so the icon menu picks up the
		// background design.
		ensureInflaterFactory();
		
		// requestWindowFeature has to come before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gequalizer);

		designCommon.backgroundDesignCmdExec(this, envGEQ.getBackgroundDesign(), handler);
		
		createVolumesView();
		setEtcView();

		clr = new ChangeListReceiver();
	    IntentFilter filter = new IntentFilter("jp.taldatia.superloudtrial.ACTION_ALL_FINISHED");
	    filter.addAction("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM");
	    this.registerReceiver(clr, filter);
	    
		inited = true;
	}

	public void onServiceConnected(android.content.ComponentName name, android.os.IBinder service) {
		playerInterface = IPlayerService.Stub.asInterface(service);
		// Checks inited up to 20 times, sleeping 50 ms before each check, about one second in all;
		// if onCreate has not finished by then, the bars are never built. The sleep runs on the
		// thread that delivers this callback.
		for(int i = 0;i < 20;i ++){
			try{
				Thread.sleep(50, 0);
			}catch(InterruptedException e){}
			if(inited){
				createBarsThread();
				break;
			}
		}
	}
	
	// waits until the bar area has been laid out, then builds the bars on the UI thread
	private void createBarsThread(){
		
		Thread thr = new Thread(new Runnable() {
			 public void run() {
                LinearLayout parent = getGEQtop();
                	
            	// The loop also ends when onDestroy has cleared handler, so a thread still waiting
            	// for layout stops without building anything.
            	while(parent != null && handler != null){
                        
                	if(parent.getHeight() <= 0){
                		try{
                        	Thread.sleep(10, 0);
                		}catch(InterruptedException e){}
                		continue;
                    }
                	if(handler != null){
                		handler.post(new Runnable(){
                			public void run(){
        	                	createBars();
                			}
                		});
                	}
               		break; 
            	}
			}
		});
		thr.start();
	}

	public void onServiceDisconnected(android.content.ComponentName name) {
		playerInterface = null;
	}
	
	public void onDestroy()
	{
        super.onDestroy();
		
      	designCommon.cleanupDesignCmdExec(this);
				
		if(clr != null){
	        this.unregisterReceiver(clr);
	   		clr = null;
		}
		
	    if(serviceBound){
	    	this.unbindService(this);
	   		playerInterface = null;
	    	serviceBound = false;
	    }
	    // Releases the slider through recycle and drops the bar view so neither outlives the
	    // activity.
	    if(GEQparts != null){
	    	if(GEQparts.slider != null){
	    		GEQparts.slider.recycle();
	    		GEQparts.slider = null;
	    	}
	    	GEQparts = null;
	    }
	    
		handler = null;

		menus = null;
		vg = null;

		act = this;
	}
	
	private void createBars()
	{
		int bw, bh;
		LinearLayout parent = getGEQtop();
		if(parent != null){
			int pw, ph;
			pw = parent.getWidth();
			ph = parent.getHeight();
			// A taller-than-wide area stacks the eleven bars top to bottom. For example, 480x800
			// gives bw 480 and bh 800 / 11 = 72, while 800x480 gives bw 72 and bh 480.
			boolean horizontal = (pw < ph);
			if(horizontal){
				bw = pw;
				bh = ph / (GEQ_BAR_CNT + 1);
			}else{
				bw = pw / (GEQ_BAR_CNT + 1);
				bh = ph;
			}
			GEQparts = new GEQView(act, parent,
					   bw, bh,
					   GEQ_BAR_FIRST, GEQ_BAR_LAST,
					   envConst.minDecibel, envConst.maxDecibel, envGEQ.getHzs(), envGEQ);
		}
		
		FrameLayout presetNameTop = findViewById(R.id.eq_preset_nameTop);
		if(presetNameTop != null){
			presetNameView = new MyTextView(act, presetNameTop, false);
		}
		
		// Shows the stored preset's name and pushes its values into the new bars, so they start at
		// the saved curve.
		int position = presetData.getNumFromPresetEQ(eqName);
		eqPresetDraw(position, true);
	}
	
	private LinearLayout getGEQtop()
	{
		return findViewById(R.id.eq_graphic_top);
	}

    // UI
	private void setEtcView(){
		Button btn = findViewById(R.id.eq_mode);
		if(btn != null){
			btn.setOnClickListener(this);
		}
		btn = findViewById(R.id.eq_preset);
		if(btn != null){
			btn.setOnClickListener(this);
		}
		btn = findViewById(R.id.eq_command);
		if(btn != null){
			btn.setOnClickListener(this);
		}
	}

    private void createVolumesView()
	{
		AudioManager maudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		FrameLayout volume_top = findViewById(R.id.master_volumeTop);
		if(volume_top != null){
			changedVolume vc = new volumeChanged();
			if(vc != null){
		        volumeView = new VolumeView(this, volume_top, 
		        					-45.0, 225.0,
		        					maudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0.0, 
		        					maudioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 
		        					envGEQ, vc);
			}
		}
		FrameLayout volume_cent_top = findViewById(R.id.center_volumeTop);
		if(volume_cent_top != null){
			float lpw = (float)envGEQ.getVolumeLeft();
			float rpw = (float)envGEQ.getVolumeRight();
			// playerInterface may still be null this early. Any exception leaves both channels at
			// the stored balance.
			try{
				double[] subVol = playerInterface.getVolume();
				if(subVol != null){
					lpw = (float)subVol[0];
					rpw = (float)subVol[1];
				}
				subVol = null;
			}catch(Exception e){}
			changedVolume vc = new centerChanged();
			if(vc != null){
				double valueCur = getCenterValue(lpw, rpw);
		        centerView = new VolumeView(this, volume_cent_top, 
		        				-45.0, 225.0,
		        				1.0, -1.0, valueCur,
		        				envGEQ, vc);
			}
		}

	}
	
	/**
	 * Scales the louder channel to 1 and returns right minus left, a value in -1..1 for
	 * non-negative inputs. Left 1.0 and right 0.5 give -0.5; left 0.4 and right 0.8 become 0.5 and
	 * 1.0 and give 0.5; equal channels give 0.
	 */
	public double getCenterValue(double lpw, double rpw)
	{
		
		if(lpw > rpw){
			rpw *= (1.0 / lpw);
			lpw = 1.0;
		}else if(lpw < rpw){
			lpw *= (1.0 / rpw);
			rpw = 1.0;
		}
		return(rpw - lpw);
	}

	public class volumeChanged extends changedVolume {
		
		public void changed(double valueCur, envWithGEQ env)
		{
			AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			// Rounds the dial value to the nearest stream step, so 7.6 becomes 8; flags 0 means
			// the system volume panel is not shown.
			mgr.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(0.5 + valueCur), 0);
		}
	}
	
	public class centerChanged extends changedVolume {
		public void changed(double valueCur, envWithGEQ env)
		{
			// Inverse of getCenterValue: one channel stays at 1 and the other is lowered by the
			// dial amount.
			float lpw = 1.0f;
			float rpw = 1.0f;
			if(valueCur < 0){ // to the R
				rpw += valueCur;
			}else if(valueCur > 0){ // to the L
				lpw -= valueCur;
			}
			// Rounds each channel to one decimal. A dial value of -0.37 gives right 0.63, stored
			// as 0.6, and left 1.0.
			lpw = (int)(lpw * 10 + 0.5) / 10.0F;
			rpw = (int)(rpw * 10 + 0.5) / 10.0F;
			// A null or failing service is ignored, but the balance is still stored below.
			try{
				playerInterface.setVolume(lpw, rpw);
			}catch(Exception e){}

			env.setVolumeLR(lpw, rpw);
			env.saveParameters();
			
			// Recomputes the dial value from the rounded channels. For the -0.37 example this is
			// about -0.4, so the dial snaps to the stored balance.
			double settedValue = getCenterValue(lpw, rpw);
			if(settedValue != valueCur){
				centerView.setValue(settedValue, true);
			}
		}
	}
	
    // MENU
	public void onClick(View ti)
	{
		execCmd(ti.getId());
	}

	public void execCmd(int id)
	{
		// Serves both button ids and options-menu ids; an unknown id does nothing.
		switch(id) {
		case R.id.eq_mode:
			{
				new eqParamDLg(this, envGEQ).paramsCommand(playerInterface, true);
			}
			break;
		case R.id.eq_preset:
			{
				presetSelectCommand(eqName);
			}
			break;
		case R.id.eq_command:
			{
				geqBarCommand MenuCmd = new geqBarCommand(this,
														  handler, envGEQ,
														  GEQparts,
														  presetData, 
														  playerInterface);
				MenuCmd.execCommand();
			}
			break;
		// MENU_PLAYER must match the id used in onCreateOptionsMenu and onOptionsItemSelected.
		case envConst.MENU_PLAYER:
			ezStartActivity(SuperLoudTrial.class);
			break;
		case R.id.settingTop:
			ezStartActivity(Setting.class);
			break;
		}
	}
	
	private void ezStartActivity(Class<?> cl){
		Intent it;
		if(cl != null){
			it = new Intent(this, cl);
	    	if(it != null){
	    		// REORDER_TO_FRONT brings an existing instance of the activity forward instead of
	    		// stacking a new one.
	    		it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    		startActivity(it);
	    	}
	    }
	}
	private void presetSelectCommand(String name)
	{

		// dlg Create
		EQmodeSelectDLg dlg = new EQmodeSelectDLg(this, presetData, envGEQ, playerInterface);
		dlg.show(name);

	}

	// volume keys: refresh the volume view
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = super.onKeyUp(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			setVolumeViewBG();
		}
		return ret;
	}
	
	public void setVolumeViewBG(){
		if(volumeView != null){
			AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			if(volumeView != null && mgr != null){
				volumeView.setValue(mgr.getStreamVolume(AudioManager.STREAM_MUSIC), true);
			}
		}
	}
	
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Refreshes the master dial on every focus change, which picks up volume changes made
		// while another window had focus.
		setVolumeViewBG();
	}
	
	// options menu
	
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		int param = envGEQ.getBackgroundDesign();
        
        setMenuOne(menu, envConst.MENU_PLAYER, R.string.menu_player_str, param);
        
        setMenuOne(menu, R.id.settingTop, R.string.menu_settings_str, param);

        return(true);
	}

    /**
     * Adds one item with an icon for the current design and records it in menus so setSettingParam
     * can restyle it.
     */
    private MenuItem setMenuOne(Menu menu, int cmd_id, int resourceID, int param)
	{
        MenuItem item;
		item = menu.add(0, cmd_id, 0, resourceID);
		item.setIcon(designCommon.getMenuDesign(param, cmd_id));
    	if(menus == null){
    		menus = new ArrayList<MenuItem>();
    	}
    	if(menus != null){
    		menus.add(item);
    	}
		return item;
	}

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        final int id = item.getItemId();
        // Only the two items added in onCreateOptionsMenu go through execCmd; any other item falls
        // back to the framework.
        switch(id) {
        case R.id.settingTop:
		case envConst.MENU_PLAYER:
			execCmd(id);
			break;
        default:
			ret = super.onOptionsItemSelected(item);
			break;
    	}
		return(ret);
	}
	
    // settings changed elsewhere
	private void setSettingParam(int id, int param, int param2)
	{
		switch(id){
		// Reloads stored parameters, then restyles the activity, the captured menu view, the menu
		// items and the slider buttons with the new design.
		case envConst.MENU_BACKGROUND_COLOR:
		{
			envGEQ.getParameters();
			designCommon.changeActivityDesign(this, param, handler, vg, menus);
			if(GEQparts != null) GEQparts.resetSliderBtnColor(param);
		}
		break;
		// CHANGED_EQ_MODE_POS reloads the presets and selects the preset at position param. A
		// non-zero param2 also pushes that preset's values into the bars.
		case envConst.CHANGED_EQ_MODE_POS:
			{
				envGEQ.getParameters();
				presetData = new geqData(false);
				eqPresetDraw(param, param2 != 0);
			}
			break;
		// These ids only reload the stored parameters into envGEQ.
		case envConst.MENU_CENTER_VIEW:
		case envConst.SERVICE_PARAMETER:
		case envConst.CHANGED_PARAMETER:
		case R.id.eq_mode:
		case R.id.opt_shuffle:
		case R.id.opt_auto:
		case R.id.sleep_timer:
		case R.id.analyzerTop:
		{
			envGEQ.getParameters();
		}
		break;
		}
	}
	private void eqPresetDraw(int position, boolean geqValueSet)
	{
		// A position outside the preset table changes nothing; with geqValueSet false, only the
		// name label is updated.
		if(position >= 0 && position < presetData.GEQpresetNames.length){
			eqName = presetData.getStrFromPresetEQ(position);

			if(presetNameView != null){
				presetNameView.setText(eqName);
			}
			
			if(GEQparts != null && geqValueSet){
				// The bars get the preset curve together with the current boost that geqBarCommand
				// computes.
				double boost = geqBarCommand.getBoostValueForGEQView(envGEQ, playerInterface);
				GEQparts.geqBarsSetValues(presetData.GEQpresetValues[position],
										boost);
			}
		}
	}
	
	/**
	 * Reads the current band values and boost from the bars and hands them, with the preset name,
	 * to geqBarCommand.setNewEQvalues; does nothing before the bars exist.
	 */
	public void changedCurBars(boolean OnChanged)
	{
		if(GEQparts != null){
			double newEQvalues[] = GEQparts.geqBarsGetValues();
			double newBoostValue = GEQparts.geqBarsGetBoostValues();
			
			geqBarCommand.setNewEQvalues(newEQvalues, newBoostValue, eqName,
										   envGEQ, playerInterface,
										   act,
										   presetData, handler, 
										   OnChanged);
		}
	}

    private void ensureInflaterFactory()
	{
    	LayoutInflater inflater =
    		(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	LayoutInflater.Factory orgFactory = inflater.getFactory();

    	// Installs a factory only when none is set, since an inflater accepts a single factory.
    	if (orgFactory == null) {
    		LayoutInflater.Factory factory = new LayoutInflater.Factory() {	
    			public View onCreateView(String name, Context context, AttributeSet attrs)
    			{
    				// Intercepts only the icon menu view: it is built by reflection, kept in vg
    				// and given the background design.
    				if (name.equals("com.android.internal.view.menu.IconMenuView")) {
    					try {
    						ClassLoader cl = getClassLoader();
    						Class<?> clazz = cl.loadClass("com.android.internal.view.menu.IconMenuView");
    						Class<?> params[] = new Class[2];
    						params[0] = Context.class;
    						params[1] = AttributeSet.class;
    						Constructor<?> ct = clazz.getConstructor(params);
    						Object obj = ct.newInstance(context, attrs);

    						vg = (ViewGroup)obj;
    	    				designCommon.setMenuBgDesign(vg, envGEQ.getBackgroundDesign());
    						return vg;
    					} catch (ClassNotFoundException e) {
    						e.printStackTrace();
    					} catch (SecurityException e) {
    						e.printStackTrace();
    					} catch (NoSuchMethodException e) {
    						e.printStackTrace();
    					} catch (IllegalArgumentException e) {
    						e.printStackTrace();
    					} catch (InstantiationException e) {
    						e.printStackTrace();
    					} catch (IllegalAccessException e) {
    						e.printStackTrace();
    					} catch (InvocationTargetException e) {
    						e.printStackTrace();
    					}
    				}
    				// Reached for every other view name and after any reflection failure, so
    				// normal inflation applies and the menu keeps its default look.
    				return null;
    			}
    		};
   			inflater.setFactory(factory);
    	}
	}
    
    // --------------
    private class ChangeListReceiver extends BroadcastReceiver{
    	public void onReceive(Context cont, Intent intent){

    		String action = intent.getAction();
    		// ACTION_SETTING_PARAM carries an id and two parameters; param2 defaults to 0, so a
    		// preset change sent without it only updates the name label.
    		if("jp.taldatia.superloudtrial.ACTION_ALL_FINISHED".equals(action)){
    			finish(); 
    		}else if("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM".equals(action)){
				int id     = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_ID", -1);
				int param  = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_PARAM", -1);
				int param2 = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_PARAM2", 0);
    			setSettingParam(id, param, param2);
    		}
    	}
    }

}
