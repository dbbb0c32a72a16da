/*
 * Runs the main player screen. It starts and binds a background player service, builds the song
 * list from the media store, filters it by the saved playback order, and shows the current song,
 * times, volume dials, equalizer preset and analyzer. onCreate reads stored settings and builds
 * the views. onStart binds the service on a worker thread, and onServiceConnected waits for
 * onCreate to finish before threadForSetPlayList loads the list once the player engine reports
 * started. The service then pushes song-info broadcasts, which ChangeListReceiver turns into
 * pending flags and one posted redraw. Taps and menu items go through execCommand, which mostly
 * sends command broadcasts or opens other screens. Worker threads share fields such as handler,
 * coll and songAdap with the main thread, and a null handler tells their loops and posts to stop.
 */
package jp.taldatia.superloudtrial;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the click listener for every control wired below and as the connection object for
 * binding the player service, so onServiceConnected and onServiceDisconnected update
 * playerInterface.
 */
public class SuperLoudTrial extends Activity implements OnClickListener,ServiceConnection {
    /**
     * Stored settings, created first in onCreate because nearly every later step reads or saves
     * through it.
     */
    private envWithGEQ envGEQ = null;
    private int eqMode;
	/**
	 * Auto-play mode; setParamCurNum picks the all, one or off icon by comparing it with
	 * RES_AUTO_ALL_NUM and RES_AUTO_ONE_NUM.
	 */
	private int playAllSongs = envConst.RES_AUTO_ALL_NUM;
	private boolean playShuffle = false;
	private boolean noiseCanceler = true;
    /**
     * When equal to USE_AUDIO_CHACHE_NO, getCurSongInfo makes the secondary seek-bar progress
     * follow the play position; otherwise it follows the load position sent by the service.
     */
    private int UseAudioChache = envConst.USE_AUDIO_CHACHE_NO;
    /**
     * Media store id of the current song, -1 when there is none, for example when external storage
     * is not mounted.
     */
    private int songID = -1;
    private TextView TitleTxt = null;
    private TextView ArtistTxt = null;
    private TextView AlbumTxt = null;
    private int CurTitleColor;
    private int CurArtistColor;
    private int CurAlbumColor;
    private int TitleTxtSize;
    private int ArtistTxtSize;
    private int AlbumTxtSize;
    /**
     * If this equals WAVES_DRAWING_COLOR_OFF, setSamplingBarUse keeps the analyzer disabled
     * whatever the play state.
     */
    private int eqBarViewColor;
    private int eqBarViewColor2;
    private long eqBarTimerMS;
    private int eqBarDivCnt;
    private boolean eqBarViewStereo;
    private boolean eqBarViewBackground;
    private boolean eqBarViewWithSnow;

    /**
     * Delay for the center command bar to return after the finger lifts from the list.
     * stanbyTimerStart multiplies it by 1000, so 2 gives a 2000 ms timer.
     */
    private final int CENTER_LIST_VIEW_STANBY_TIMER_SECOND = 2;
	private final int PLAYER_PLAY_BAR = R.id.time_bar;
    private final int PLAYER_PLAY_LIST = R.id.playbacklistviewTop;
    private final int PLAYER_CURRENT_TIME = R.id.time_now;
    private final int PLAYER_DURATION_TIME = R.id.time_duration;
    private final int PLAYER_CURRENT_TITLE = R.id.music_title;
    private final int PLAYER_CURRENT_ARTIST = R.id.music_artist;
    private final int PLAYER_CURRENT_ALBUM = R.id.music_album;
	/**
	 * Plain command id handled by execCommand, which opens InfoQuality; execFirstAfterUpdate uses
	 * it after a version change.
	 */
	private final int MENU_HELP_QUALITY = 64;
    private final int ALBUM_ART_VIEW = R.id.albumartviewTop;
    private final int MENU_CENTER_CMD_LEFT = R.id.center_left;
    private final int MENU_CENTER_CMD_RIGHT = R.id.center_right;
    private final int MENU_CENTER_CMD_RETURN = R.id.return_btn;
	private final int PLAYER_BTN_START_PAUSE = R.id.cont_play;
	private final int PLAYER_BTN_PREV = R.id.cont_prev;
	private final int PLAYER_BTN_NEXT = R.id.cont_next;
	private final int PLAYER_DRAWABLE_START = R.drawable.cont_play2;
	private final int PLAYER_DRAWABLE_PAUSE = R.drawable.cont_pause2;
	private final int CUR_EQ_PARENT = R.id.eq_wave;
	
	/**
	 * Whether a song was playing when playback was stopped for a list rebuild, so playbackListSort
	 * can restart it at the service's position afterwards.
	 */
	private boolean pblsNeedStarting;
	/**
	 * Drawable now on the play/pause button, 0 before the first draw. execCommand reads it as the
	 * play state, so a tap pauses when it shows the pause drawable and plays when it shows the
	 * start drawable.
	 */
	private int drawn_playbtn_id = 0;
	/**
	 * Position in ms where playback was last started or sought; resetPlaybackPos skips a seek to
	 * this same position.
	 */
	private int startTimeint = 0;
	/**
	 * Current play position in ms, CurTimeMax is the song length in ms used for clamping, and
	 * Cur2Timeint is the secondary position shown on the seek bar.
	 */
	private int CurTimeint = 0;
	private int CurTimeMax = 0;
	private int Cur2Timeint = 0;
	private TextView CurTimeTxt = null;
	private TextView DurTimeTxt = null;
	private SeekBar songProgress = null;
    /**
     * True while the user drags the seek bar; getCurSongInfo then posts no updates, so the thumb
     * does not jump back under the finger.
     */
    private boolean songProgressTouch = false;
	/**
	 * Binder proxy to the player service, null before onServiceConnected and after disconnect or
	 * exit; each remote call below is wrapped in a try block.
	 */
	private IPlayerService playerInterface = null;
	/**
	 * Set only after onServiceThread has seen onCreate finish; onStart skips binding while it is
	 * true.
	 */
	private boolean isConnected_ = false;
	private String eqName;
	/**
	 * Main-thread handler. It is set to null on destroy, exit, expiry and activation shutdown, and
	 * worker loops and posts check it to stop.
	 */
	private Handler handler = null;
	private ChangeListReceiver clr = null;

    /**
     * Center view choice in the range 0 to 2: 2 shows album art, 1 shows the song list with album
     * art, and 0 shows the list without it.
     */
    private int centerViewNum = 0;
    private LinearLayout centerCmdView = null;
    private LinearLayout centerCmd2View = null;
    private EQListView songListView = null;
    private SongAdapter songAdap = null;
    /**
     * Rows of the current list. Rows from one query share a CursorMng that crumCloseByColl closes.
     */
    private ArrayList< Row > coll = null;
	/**
	 * When true, setPlayList reuses coll instead of querying the media store again;
	 * playbackListSort sets it and ChangeListExec clears it.
	 */
	private boolean NoMakeCollList = false;
	private geqData presetData = null;
	/**
	 * True when the reported CPU architecture is 7 or higher. When false, playback is stopped
	 * before a list rebuild or edit screen and restarted afterwards.
	 */
	private boolean GEarm7 = false;
    private EQWaveView eqwave = null;
    private FrameLayout waveFrame = null;
    private apImage songArtView = null;
    
    private LinearLayout contl_player_top = null;
    private LinearLayout statusTop = null;
    private waveView curEQview = null;
    private TextView curEQtxtv = null;
    
    private VolumeView volumeView = null;
    private VolumeView centerView = null;

	private boolean corectlyStarted = false;
	private boolean ThisIsForDebug = false;    
	private boolean paidUse = true;
	private boolean prisetEqualizerTestUse = true;
	private boolean AutoPlayUse = true;
    private boolean thisHasFastCPU = true;

	/**
	 * Volatile because the service thread writes it and the list-loading thread polls it; onStop
	 * clears it so a pending load waits for the next bind.
	 */
	private volatile boolean onStarted = false;
	/**
	 * Counts threadForSetPlayList calls since the last onStop; onServiceThread starts the loader
	 * only while it is 0, so repeated connects do not load twice.
	 */
	private volatile int startThreadCnt = 0;
	private progressDLg startWaitDlg = null;
	private audioForms forms = null;
	private boolean inited = false;
    private apImgMng imgMng = null;
    private ViewGroup vg = null;
    private ArrayList< MenuItem > menus = null;
    /**
     * Reentry counter for setPlayList: only the caller that raises it to 1 builds the list, and
     * endSetPlayList or an explicit reset brings it back to 0.
     */
    private int usingThreadForSetPlayList = 0;
    /**
     * Height of the status area saved before a list touch collapses it to 0; centerCmdReturnRtn
     * restores it, and 0 means nothing was saved.
     */
    private int prevHeight = 0;
    /**
     * Row last tapped in the list, -1 when none; VLlastPositionRtn scrolls back to it if it moved
     * off screen.
     */
    private int songListSelectNum = -1;
    private int stanbyTimerSecond = 0;
    private Timer stanbyTimerProgress=null;
    /**
     * List position remembered across the status-area resize so VLlastPositionRtn can scroll back
     * to it; -1 means no scroll is pending.
     */
    private int stanbyLVlastPos = 0;
    private Button sPlaybacklistList = null;
    private progressDLg progress = null;
    private ArrayList< Row > pblsColl = null;

    /**
     * Last drawn whole seconds of the primary and secondary positions; setMusicSongPlayingTime
     * redraws only when these change.
     */
    private int tP1 = 0;
    private int tP2 = 0;
    /**
     * Pending-update flags and stacked values that getCurSongInfo writes from a broadcast and
     * drawCurPlayInfo applies on the main thread.
     */
    private boolean setDuration = false;
    private int setStackDuration = 0;
    private boolean setSongID = false;
    private int setStackSongID = -1;
    private boolean setButton = false;
    private boolean setNowPlaying = false;
    private boolean setPlayingTime = false;
    /**
     * Last song id drawn; -1 forces the next song-info broadcast to redraw titles and art even if
     * the id is unchanged.
     */
    private int oldStackSongID = -1;
    private boolean songReset = false;
    private boolean useAlbumArt = false;
    
    /**
     * Reads stored settings into fields, applies the trial and CPU overrides, builds every view,
     * starts the player service, and registers for app broadcasts. Binding happens later in
     * onStart, so playerInterface is still null throughout this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The handler must exist before startWaitThread, whose loop ends at once when handler is
        // null.
        handler = new Handler();
    	envGEQ = new envWithGEQ(this,handler);
        imgMng = new apImgMng();
        menus = null;
        vg = null;
        startWaitDlg = new progressDLg(this,getString(R.string.activate_start_msg_str),R.drawable.ic_wait);
        startWaitThread();
        // With the debug flag off, preset test data is disabled, and without paid use auto-play is
        // disabled before the settings below are applied.
        if (!ThisIsForDebug) {
    		prisetEqualizerTestUse = false;
        }
		if (!paidUse) {
	    	AutoPlayUse = false;
        }
        GEarm7 = (envGEQ.getCPUarchitecture() >= 7);
    	presetData = new geqData(prisetEqualizerTestUse);
    	super.onCreate(savedInstanceState);
	    envGEQ.getParameters();
	    songID = envGEQ.getSongID();
	    eqName = envGEQ.getEqName();
	    centerViewNum = envGEQ.getCenterViewNum();
	    CurTitleColor = envGEQ.getCurTitleColor();
	    CurArtistColor = envGEQ.getCurTitleColor();
	    CurAlbumColor = envGEQ.getCurTitleColor();
	    TitleTxtSize = envGEQ.getTitleTxtSize();
	    ArtistTxtSize = envGEQ.getArtistTxtSize();
	    AlbumTxtSize = envGEQ.getAlbumTxtSize();
		
	    eqMode = envGEQ.getEQmode();
	    eqBarViewColor = envGEQ.getEqBarViewColor();
	    eqBarViewColor2 = envGEQ.getEqBarViewColor2();
	    eqBarTimerMS = envGEQ.getEqBarTimerMS();
	    eqBarDivCnt = envGEQ.getEqBarDivCnt();
	    eqBarViewStereo = envGEQ.getEqBarViewStereo();
	    eqBarViewBackground = envGEQ.getEqBarViewBackground();
	    eqBarViewWithSnow = envGEQ.getEqBarViewWithSnow();

	    playAllSongs = envGEQ.getPlayAllSongs();
	    playShuffle = envGEQ.getPlayShuffle();
		UseAudioChache = envGEQ.getUseAudioChache();
		noiseCanceler = envGEQ.getNoiseCanceler();

	    // If auto-play is not allowed, auto mode and shuffle are forced off and saved, so the
	    // stored settings match what the screen shows.
	    if (!AutoPlayUse) {
		    playAllSongs = envConst.RES_AUTO_OFF_NUM;
	    	envGEQ.setPlayAllSongs(playAllSongs);
		    playShuffle = false;
	    	envGEQ.setPlayShuffle(playShuffle);
	    	envGEQ.saveParameters();
		}
	    if (ThisIsForDebug && paidUse) {
		    playAllSongs = envConst.RES_AUTO_ALL_NUM;
		    envGEQ.setPlayAllSongs(playAllSongs);
	    	envGEQ.saveParameters();
	    }
        // Installed before setContentView so the menu view created later goes through the factory.
        ensureInflaterFactory();
    	// requestWindowFeature must come before setContentView.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        designCommon.backgroundDesignCmdExec(this,envGEQ.getBackgroundDesign(),handler);

        eqParamDLg eqdlg = new eqParamDLg(this,envGEQ);
		// A zero result from selectableEQmodeBeauty counts as a slow CPU. Then an EQ mode of 0 or
		// lower with the noise canceler on is raised to 1 and saved.
		thisHasFastCPU = (eqdlg.selectableEQmodeBeauty(noiseCanceler) != 0);
		if (!thisHasFastCPU) {
	    	if (eqMode <= 0 && noiseCanceler) {
	    		eqMode = 1;
			    envGEQ.setEQmode(eqMode);
	    		envGEQ.saveParameters();
			}
		}
    	centerCmdView = findViewById(R.id.center_cmd);
    	centerCmd2View = findViewById(R.id.center2_cmd);
        setUsingCenterView(envGEQ.getUseCenterView(),false);
        waveFrame = findViewById(R.id.analyzerTop);
        contl_player_top = findViewById(R.id.contl_player_top);
        statusTop = findViewById(R.id.statusTop);
    	
		// Album art is shown when the center view is off, or when it is on and centerViewNum is 2;
		// otherwise the list frame stays visible and the art frame is hidden.
		boolean isAlbumArtView;
        if (envGEQ.getUseCenterView()) {
        	if (centerViewNum == 2) {
        		isAlbumArtView = true;
        	} else {
        		isAlbumArtView = false;
            }
        } else {
    		isAlbumArtView = true;
        }
        // Both the list and the art view are always created; only their parent frames' visibility
        // differs, so centerviewCmdExec can switch between them later.
        songListView = createSongListView();
    	if (isAlbumArtView) {
	        FrameLayout parent = findViewById(PLAYER_PLAY_LIST);
	        if (parent != null) {
	        	parent.setVisibility(View.INVISIBLE);
	        }
    	}
        songArtView = createAlbumArtView();
        if (!isAlbumArtView) {
	        FrameLayout parent = findViewById(ALBUM_ART_VIEW);
	        if (parent != null) {
	        	parent.setVisibility(View.INVISIBLE);
    		}
        }
        // createPlayer asks the service whether a song is playing; with no binding yet the answer
        // is false, so the button starts with the play drawable.
        createCenterCmdView();
        createPlayer();
        createCurrentSongInfoView();
        setCurEqView();
        createVolumesView();
        setEtcView();
        
        // Starting the service keeps it alive apart from the binding; onDestroy stops it only when
        // nothing is playing.
        if( !isConnected_ ) {
            startService(getPlayerServiceIntent());
        }
        
        // One receiver handles every app action listed; on API 33 and later it is registered as
        // not exported to other apps.
        clr = new ChangeListReceiver();
        IntentFilter filter = new IntentFilter("jp.taldatia.superloudtrial.ACTION_RELOAD_SONG_LIST");
        filter.addAction("jp.taldatia.superloudtrial.ACTION_MUSIC_SCANNER_FINISHED");
        filter.addAction("jp.taldatia.superloudtrial.ACTION_MUSIC_UNMOUNTED");
        filter.addAction("jp.taldatia.superloudtrial.ACTION_EQMODE_POPUP");
        filter.addAction("jp.taldatia.superloudtrial.ACTION_SERVICE_CURSONG_INFO_BC");
        filter.addAction("jp.taldatia.superloudtrial.ACTION_MAIN_FIRST");
        filter.addAction("jp.taldatia.superloudtrial.ACTION_SERVICE_STARTED");
        filter.addAction("jp.taldatia.superloudtrial.ACTION_MAIN_FINISHED");
        filter.addAction("jp.taldatia.superloudtrial.ACTION_SERVICE_EXPIRED");
        filter.addAction("jp.taldatia.superloudtrial.ACTION_ALL_FINISHED");
        filter.addAction("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM");
        filter.addAction("jp.taldatia.superloudtrial.ACTION_ALBUM_ART_RESIZE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(clr,filter,Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(clr,filter);
        }

        // Set last, because onServiceThread waits for this flag before marking the service
        // connected and starting the list load.
        inited = true;
    }
    
    /**
     * Shows or hides the center command bars for the center-view setting. When enabling, it
     * ensures the list exists, resets the setPlayList guard and, if need is true, rebuilds the
     * list behind a progress dialog.
     */
    private void setUsingCenterView(boolean use,boolean need) {
        if (use) {
            if (songListView == null) {
            	songListView = createSongListView();
            }
            if (songListView != null) {
                usingThreadForSetPlayList = 0;
                if (need) {
            		ChangeListExec();
        		}
    		}
        	if (centerCmdView != null) {
            	centerCmdView.setVisibility(View.VISIBLE);
        	}
        	if (centerCmd2View != null) {
            	centerCmd2View.setVisibility(View.INVISIBLE);
        	}
        } else {
        	if (centerCmdView != null) {
            	centerCmdView.setVisibility(View.INVISIBLE);
        	}
        	if (centerCmd2View != null) {
            	centerCmd2View.setVisibility(View.INVISIBLE);
        	}
        }
    }
    
    /**
     * Binds the title, artist and album texts with their stored sizes and colors, and starts them
     * empty; a tap on the info area goes to execCommand.
     */
    private void createCurrentSongInfoView() {
        TitleTxt = findViewById(PLAYER_CURRENT_TITLE);
        if (TitleTxt != null) {
        	setParamText(TitleTxt,TitleTxtSize,"",CurTitleColor);
        }
        ArtistTxt = findViewById(PLAYER_CURRENT_ARTIST);
        if (ArtistTxt != null) {
        	setParamText(ArtistTxt,ArtistTxtSize,"",CurArtistColor);
        }
        AlbumTxt = findViewById(PLAYER_CURRENT_ALBUM);
        if (AlbumTxt != null) {
        	setParamText(AlbumTxt,AlbumTxtSize,"",CurAlbumColor);
        }
        LinearLayout ll = findViewById(R.id.music_info);
        if (ll != null) {
            ll.setOnClickListener(this);
        }
    }
    
    /**
     * Adds the analyzer view over the analyzer frame. It is created only from the list loader,
     * once playerInterface is bound, because the view receives that interface, and it starts
     * disabled.
     */
    private void createEQwaveView() {
        if (waveFrame != null) {
        	eqwave = new EQWaveView(this);
        	if (eqwave != null) {
    			eqwave.setParam(playerInterface,handler);
        		eqwave.setBackgroundColor( Color.argb( 0, 0, 0, 0 ));
            	eqwave.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
                waveFrame.addView(eqwave);
            }
            setSamplingBarUse(false);
        }
    }

    /**
     * Shows the startup wait dialog on the calling thread. The worker only loops every 10 ms until
     * the dialog field or the handler is cleared, which happens when loading finishes or at
     * shutdown.
     */
    private void startWaitThread() {
        if (startWaitDlg != null) {
        	startWaitDlg.show();
            new Thread(new Runnable() {
				public void run() {
		        	while(startWaitDlg != null && handler != null) {
		        		try {
							Thread.sleep(10, 0);
						} catch (InterruptedException e) {
						}
		        	}
	   			}
            }).start(); 
        }
    }

    /**
     * Starts loading the song list once the activity is started, the service is bound, and the
     * player engine reports started. The wait polls every 50 ms and gives up once the handler is
     * cleared at shutdown. The list is then built on this thread, as ChangeListExec does, and the
     * UI work is posted to the main thread.
     */
    private void threadForSetPlayList() {
		// Counted before the guard check, so onServiceThread sees that a load was requested even
		// while setPlayList is busy.
		startThreadCnt++;
		// Skipped while a setPlayList build is running, since that build will post its own
		// results.
		if (usingThreadForSetPlayList == 0) {
            new Thread(new Runnable() {
				public void run() {
    		    	try {Thread.sleep(50, 0);} catch(InterruptedException e) {}
		        	// Waits until the activity is started, the service is bound and the engine
		        	// reports started.
		        	while(!onStarted || playerInterface == null || !getJiniStarted()) {
		        		if (handler == null) return;
		        		try {Thread.sleep(50, 0);} catch(InterruptedException e) {}
		        	}
                    setPlayList();
                    if (handler != null) {
                        handler.post( new Runnable() {
							public void run() {
								// Marks startup as complete, so later ACTION_SERVICE_STARTED
								// broadcasts no longer restart the connect sequence.
								corectlyStarted = true;
							    setParamPushFlag(R.id.sleep_timer,SleepTimerGetStatus());			    
						        createEQwaveView();
                                setSamplingBarUse(nowPlayingSongInService());
                            	if (startWaitDlg != null) {
                            		startWaitDlg.stop();
                            		startWaitDlg = null;
                            	}
							}
                        } );
                    }
	        	}
            }).start();
        }
    }

    /**
     * Asks the service whether its player engine has started. An unbound service or any remote
     * failure counts as not started, so the wait loop keeps polling.
     */
    private boolean getJiniStarted() {
    	boolean started = false;
        try {
            if (playerInterface != null) {
            	started = playerInterface.getJiniStarted();
            }
        } catch(Exception e) {
        	started = false;
        }
        return (started);
    }
    
    /**
     * On the first launch after a version change, closes the startup dialog and opens the quality
     * information screen.
     */
    private void execFirstAfterUpdate() {
    	if (isFirstAfterUpdate()) {
        	if (startWaitDlg != null) {
        		startWaitDlg.stop();
        		startWaitDlg = null;
        	}
    		execCommand(MENU_HELP_QUALITY);
    	}
    }

    /**
     * Compares the stored version string with ap_version. A missing or different value returns
     * true and stores the new one, so this is true only once per version.
     */
    private boolean isFirstAfterUpdate() {
        boolean rtn = true;
        String oldVer = envGEQ.getMainActivityVerStr();
        String nowVer = this.getString(R.string.ap_version);
        
        if (oldVer != null && oldVer.equals(nowVer)) {
        	rtn = false;
        } else {
	        envGEQ.setMainActivityVerStr(nowVer);
	        envGEQ.saveParameters();	
		}
    	return rtn;
    }

    /**
     * Wires the left, right and return center buttons to execCommand and refreshes whichever
     * center frame is visible.
     */
    private void createCenterCmdView() {
		ImageView im1 = findViewById(MENU_CENTER_CMD_LEFT);
		if (im1 != null) {
    		im1.setOnClickListener(this);
		}
		ImageView im11 = findViewById(MENU_CENTER_CMD_RIGHT);
		if (im11 != null) {
    		im11.setOnClickListener(this);
		}
		frameChangeBkColorType();
		ImageView im12 = findViewById(MENU_CENTER_CMD_RETURN);
		if (im12 != null) {
    		im12.setOnClickListener(this);
		}
    }
    
    /**
     * Creates the album art view with the shared image manager and the stored resize setting,
     * showing the default album drawable until setAlbumArt loads a file. onClick recognizes it by
     * identity, not by id.
     */
    private apImage createAlbumArtView() {
        FrameLayout parent = findViewById(ALBUM_ART_VIEW);
        songArtView = new apImage(this);
        if (songArtView != null && parent != null) {
			songArtView.setImgMng(imgMng);
			songArtView.setResize(envGEQ.getAlbumArtResize());
            songArtView.setResource(R.drawable.album,true,1);
            songArtView.setOnClickListener(this);
            parent.addView(songArtView);
        }
		frameChangeBkColorType();
		return songArtView;
	}
    

    /**
     * Routes taps on the playback-list, EQ mode and preset buttons, the analyzer area and the
     * settings area to execCommand.
     */
    private void setEtcView() {
		Button btn = findViewById(R.id.playbacklist_btn);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		Button btn1 = findViewById(R.id.eq_mode);
		if (btn1 != null) {
			btn1.setOnClickListener(this);
		}
		Button btn2 = findViewById(R.id.eq_preset);
		if (btn2 != null) {
			btn2.setOnClickListener(this);
		}

		View v = findViewById(R.id.analyzerTop);
		if (v != null) {
        	v.setOnClickListener(this);
    	}
    	LinearLayout s = findViewById(R.id.settingTop);
    	if (s != null) {
        	s.setOnClickListener(this);
    	}
    }
    
    /**
     * Builds the master dial on the music stream, passing getStreamMaxVolume, 0 and the current
     * volume, with volumeChanged applying moves. It also builds the balance dial, passing 1, -1
     * and the value of the stored left and right volumes, with centerChanged applying moves.
     */
    private void createVolumesView() {
    	AudioManager mgr = (AudioManager)getSystemService(AUDIO_SERVICE);
        FrameLayout masterVolumeFrame = findViewById(R.id.master_volumeTop);
        if (masterVolumeFrame != null) {
        	volumeChanged vc = new volumeChanged();
        	if (vc != null) {
            	volumeView = new VolumeView(this,masterVolumeFrame,-45.,225.,mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC),0.,mgr.getStreamVolume(AudioManager.STREAM_MUSIC),envGEQ,vc);
            }
        }
        FrameLayout centerVolumeFrame = findViewById(R.id.center_volumeTop);
        if (centerVolumeFrame != null) {
            float leftVolume = (float)envGEQ.getVolumeLeft();
        	float rightVolume = (float)envGEQ.getVolumeRight();
    		// At onCreate the service is normally not bound yet. The call then throws, the error
    		// is ignored, and both channels keep the stored balance.
    		try {
                double[] subVol = playerInterface.getVolume();
                if (subVol != null) {
        			leftVolume = (float)subVol[0];
        			rightVolume = (float)subVol[1];
                }
                subVol = null;
            } catch (Exception e) {
            }
        	centerChanged vc = new centerChanged();
        	if (vc != null) {
        		double valueCur = getCenterValue(leftVolume,rightVolume);
        		centerView = new VolumeView(this,centerVolumeFrame,-45.,225.,1.,-1.,valueCur,envGEQ,vc);
            }
        }
    }
    
    /**
     * Scales both channels so the louder one becomes 1, then returns right minus left, so negative
     * values lean left. For example, left 1.0 and right 0.5 give -0.5; left 0.4 and right 0.8
     * become 0.5 and 1, giving 0.5; equal channels give 0.
     */
    public double getCenterValue(double leftVolume,double rightVolume) {
        if (leftVolume > rightVolume) {
        	rightVolume = rightVolume * (1. / leftVolume);
            leftVolume = 1.;
        } else if (leftVolume < rightVolume) {
        	leftVolume = leftVolume * (1. / rightVolume);
            rightVolume = 1.;
        } 
    	double valueCur = rightVolume - leftVolume;
    	return valueCur;
    }
    
    /**
     * Overlays the current preset curve and its name in the EQ frame; tapping the frame opens the
     * graphic equalizer screen through execCommand.
     */
    private void setCurEqView() {
        FrameLayout eqwaveView = findViewById(CUR_EQ_PARENT);
    	if (eqwaveView != null) {
        	eqwaveView.setOnClickListener(this);
    	}
        curEQview = new waveView(this,envGEQ.getMinDecibel(),envGEQ.getMaxDecibel());
        if (curEQview != null) {
        	curEQview.setBackgroundColor( Color.argb( 0, 0, 0, 0 ));
        	curEQview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
            if (eqwaveView != null) {
                eqwaveView.addView(curEQview);
            }
        }
        curEQtxtv = new TextView(this);
        if (curEQtxtv != null) {
            curEQtxtv.setTextSize(12);
            curEQtxtv.setTextColor( Color.rgb( 200,255,255) );
            curEQtxtv.setBackgroundColor( Color.argb( 0, 0, 0, 0 ));
            curEQtxtv.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        	curEQtxtv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
            if (eqwaveView != null) {
            	eqwaveView.addView(curEQtxtv);
            }
        }
        eqPresetDraw(presetData.getNumFromPresetEQ(eqName));
    }
    
    /**
     * Creates the transparent single-choice list inside the list frame. A row tap records the
     * position and restarts that song. While scrolling or flinging, the adapter may be marked
     * busy; when scrolling goes idle the flag is cleared and the rows redraw.
     */
    private EQListView createSongListView() {
        FrameLayout parent = findViewById(PLAYER_PLAY_LIST);
    	songListView = new EQListView(this);
        if (songListView != null && parent != null) {
            songListView.setFastScrollEnabled(true);
            songListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // No adapter exists yet, so this only records the flag; setPlayList applies it to the
            // adapter it creates.
            setUseAlbumArt(centerViewNum == 1);
        	songListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
        	parent.addView(songListView);
    		songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
					songListSelectNum = position;
					// The same literal id is checked in onItemSelectRtn, so the two must stay
					// equal for taps to act.
					onItemSelectRtn(parent,view,position,2131034141L);
				}
            });
    		songListView.setOnScrollListener(new OnScrollListener() {
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
				public void onScrollStateChanged(AbsListView view, int scrollState) {
		            switch (scrollState) {
		            case OnScrollListener.SCROLL_STATE_IDLE:
			            if (songAdap != null) {
			        		adapterSetBusy(false);
			                if (songListView != null) {
			                	songListView.invalidateViews();
			                }
			        	}
		            	break;		            
		            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		            case OnScrollListener.SCROLL_STATE_FLING:
			            if (songAdap != null) {
			        		adapterSetBusy(true);
			        	}
		            	break;
		            }
	            }
            });
        }
    	return (songListView);
    }

    /**
     * Forwards the busy flag only when the setting enables it; callers check that songAdap is
     * non-null.
     */
    private void adapterSetBusy(boolean onoff) {
		if (envGEQ.useAlbumArtBusy()) {
    		songAdap.setBusy(onoff);
		}
    }
    
    /**
     * Starts the timer that returns the center command bar, but only when the display rotation is
     * not 0 or the auto-return setting is on. The argument is counted in seconds: 2 schedules the
     * first run after 2000 ms on a daemon timer. centerCmdReturnRtn cancels the timer on its first
     * run, so it effectively fires once.
     */
    private void stanbyTimerStart(int minute) {
        boolean isAlbumArtView = (super.getWindow().getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_0);
        if (!isAlbumArtView || envGEQ.getCenterViewCmdAutoReturn()) {
            if (stanbyTimerProgress != null) {
                stanbyTimerStop();
        	}
            if (minute > 0) {
	            stanbyTimerSecond = minute;
	            final int TimerMS = stanbyTimerSecond * 1000;
                stanbyTimerProgress = new Timer(true);
                if (stanbyTimerProgress != null) {
                	stanbyTimerProgress.schedule(new TimerTask() {
						public void run() {
	                		centerCmdReturnRtn();
	                	}
	                }, TimerMS, TimerMS);
	            }
        	}
    	}
    }
    
    /**
     * May run on the timer thread, so the timer is stopped here and all view changes are posted to
     * the main thread. It shows the first command bar and player controls, hides the second bar,
     * and, in rotation 0 with a saved height, restores the status area before VLlastPositionRtn
     * re-scrolls the list.
     */
    private void centerCmdReturnRtn () {
        stanbyTimerStop();
        if (handler != null) {
        	handler.post(new Runnable(){
        		public void run() {
        			boolean isAlbumArtView = (getWindow().getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_0);
        			if (centerCmdView != null) {
	        			centerCmdView.setVisibility(View.VISIBLE);
        			}
        			if (centerCmd2View != null) {
	        			centerCmd2View.setVisibility(View.INVISIBLE);
        			}
        			if (contl_player_top != null) {
            			contl_player_top.setVisibility(View.VISIBLE);
        			}
                	if (isAlbumArtView && statusTop != null && prevHeight > 0) {
                		stanbyLVlastPos = songListView.getLastVisiblePosition();
                		changeViewHeight(statusTop,prevHeight);
                		VLlastPositionRtn();
                	}
            		setSamplingBarUse(nowPlayingSongInService());
        		}
        	});
        }
    }
    
    /**
     * Cancels a running timer and forgets the tapped row; with no timer running it changes
     * nothing.
     */
    private void stanbyTimerStop() {
        if (stanbyTimerProgress != null) {
        	stanbyTimerProgress.cancel();
        	stanbyTimerProgress = null;
        	songListSelectNum = -1;
        }
    }
    
    /**
     * Polls every 50 ms, at most 20 times (about one second), until the status area is back to
     * prevHeight. If the tapped row is now off screen it scrolls to that row. Otherwise it keeps
     * the saved last position only when it is within the last two rows, so only a list scrolled
     * near its end is scrolled back.
     */
    private void VLlastPositionRtn() {
	    new Thread() {
    		public void run() {
	    		int cnt = 0;
	        	while (statusTop != null) {
		    		if (statusTop.getHeight() == prevHeight) {
	        			int fst = songListView.getFirstVisiblePosition();
	        			int lst = songListView.getLastVisiblePosition();
	        			int n = (songAdap != null?songAdap.getCount():0);
	        			// Keeps the visible range within the adapter's indexes.
	        			if (lst >= n) lst = n - 1;
	        			if (songListSelectNum >= 0 && (songListSelectNum < fst || songListSelectNum > lst)) {
	        				stanbyLVlastPos = songListSelectNum;
	        			} else if (stanbyLVlastPos < (n - 2)) {
	        				stanbyLVlastPos = -1;
	        			}
	        			songListSelectNum = -1;
	        			if (stanbyLVlastPos >= 0 && handler != null) {
	        				handler.post(new Runnable(){
	    						public void run() {
	    		        			songListView.setSelectionFromTop(stanbyLVlastPos, 0);
	    		        			stanbyLVlastPos = -1;
	    						}
	        				});
	        			}
    	        		break;
		    		}
    				try {Thread.sleep(50, 0);} catch(InterruptedException e) {}
		    		if (++cnt >= 20) break;
	        	}
        	}
	    }.start();
    }
    
    /**
     * Replaces the status area's layout params with the given height; 0 collapses it so the list
     * gets the space.
     */
    private void changeViewHeight(LinearLayout statusTop,int height) {
		if (statusTop != null) {
			statusTop.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,height));
		}
    }

    /**
     * Sets the shuffle and auto icons from settings, the play button from service state, and the
     * time texts. The seek bar starts with a 5-minute maximum (300000 ms) until a duration
     * arrives. Changes not made by the user are ignored; a drag updates the time text and only the
     * release sends a seek.
     */
    private void createPlayer() {
    setParamPushFlag(R.id.opt_shuffle,playShuffle);
    setParamCurNum(R.id.opt_auto,playAllSongs);
    settingPlayButtons();
    CurTimeTxt = makeTimeText(R.id.time_now,0);
    DurTimeTxt = makeTimeText(R.id.time_duration,3600);
    songProgress = makeSeekBar(PLAYER_PLAY_BAR,0,1000 * 60 * 5);
    songProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
        public void onProgressChanged( android.widget.SeekBar seekBar,int progress,boolean fromUser) {
    		soundBarChanged(progress,fromUser,false);
        }
        public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
            // The touch flag is raised before the first update and cleared only after the release
            // has sent its seek, so song-info broadcasts cannot move the thumb in between.
            songProgressTouch = true;
            soundBarChanged(seekBar.getProgress(),true,false);
        }
        public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
            soundBarChanged(seekBar.getProgress(),true,true);
            songProgressTouch = false;
        }
    });

		ImageView im1 = findViewById(PLAYER_BTN_START_PAUSE);
		if (im1 != null) {
            im1.setOnClickListener(this);
		}
        ImageView im11 = findViewById(PLAYER_BTN_PREV);
		if (im11 != null) {
            im11.setOnClickListener(this);
        }
        ImageView im12 = findViewById(PLAYER_BTN_NEXT);
		if (im12 != null) {
            im12.setOnClickListener(this);
		}
    }
    
    /**
     * Shows the pause drawable while the service reports playing, otherwise the play drawable; an
     * unbound service counts as not playing.
     */
    private void settingPlayButtons() {
        boolean nowPlaying = nowPlayingSongInService();
        if (nowPlaying == false) {
        	setParamUpDwn(PLAYER_DRAWABLE_START);
        } else {
        	setParamUpDwn(PLAYER_DRAWABLE_PAUSE);
        }
    }
    
    /**
     * Loads the image only when the drawable changes. It records the new drawable first, and
     * execCommand later reads that record to decide what a tap does; an out-of-memory error while
     * loading leaves the old image on screen.
     */
    private void setParamUpDwn(int drawId) {
		ImageView im1 = findViewById(PLAYER_BTN_START_PAUSE);
        if (drawn_playbtn_id != drawId) {
            drawn_playbtn_id = drawId;
            try {
            	im1.setImageResource(drawn_playbtn_id);
            } catch(java.lang.OutOfMemoryError e) {
            }
        }
    }
    
    /**
     * Binds a time text and fills it with the given seconds, so the duration text starts at 3600
     * seconds in Row's time format.
     */
    private TextView makeTimeText(int id,int seconds) {
		TextView txt = findViewById(id);
    	setTimeText(txt,seconds);
    	return(txt);
    }
    
    /**
     * Restarts the service's song-info broadcasts when the screen comes back, and asks for one at
     * once so the display catches up.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        startSongTimer(true);
    }
    
    /**
     * After a hardware volume key changes the stream volume, the master dial is moved to match.
     */
    @Override
    public boolean onKeyUp(int keyCode,KeyEvent event) {
    	boolean ret = super.onKeyUp(keyCode,event);
    	if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
    		setVolumeViewBG();
    	}
    	return ret;
    }

    /**
     * Sets the master dial to the music stream's current volume.
     */
    public void setVolumeViewBG() {
        if (volumeView != null) {
        	AudioManager mgr = (AudioManager)getSystemService(AUDIO_SERVICE);
        	if (volumeView != null && mgr != null) {
        		volumeView.setValue(mgr.getStreamVolume(AudioManager.STREAM_MUSIC),true);
        	}
        }
    }

    /**
     * Rows from one query share a single CursorMng, so closing the first one found releases the
     * shared cursor; rows without a manager are skipped, and an empty or null list does nothing.
     */
    public void crumCloseByColl() {
    	if (coll != null && coll.size() > 0) {
    		CursorMng curm = null;
    		for (int i = 0; i < coll.size(); i++) {
    			Row r = coll.get(i);
    			if (r != null) {
    				if (r.curm != null) {
    					curm = r.curm;
    					break;
    				}
    			}
    		}
    		if (curm != null) {
    			curm.close();
    		}
    	}
    }

    /**
     * Clears the handler first so worker loops and pending posts stop, then releases the analyzer,
     * dialog, receiver, timer and cursor. The service is stopped only when nothing is playing, and
     * it is always unbound while a binding exists.
     */
    @Override
    public void onDestroy() {
    	if (songListView != null) {
            apBitmap.cleanupView(songListView);
    	}
    	handler = null;
    	menus = null;
    	vg = null;
        setSamplingBarUse(false);
        if (eqwave != null) {
        	eqwave.end();
        	eqwave = null;
        }
    	if (startWaitDlg != null) {
    		startWaitDlg.stop();
    		startWaitDlg = null;
    	}
    	if (clr != null) {
    		unregisterReceiver(clr);
    		clr = null;
    	}
    	stanbyTimerStop();
     	crumCloseByColl();
        super.onDestroy();
        designCommon.cleanupDesignCmdExec(this);
        if (playerInterface != null) {
            if (nowPlayingSongInService() == false) {
        		stopService(getPlayerServiceIntent());
            }
            unbindService(this);
        }
        playerInterface = null;
        forms = null;
        inited = false;
        if (imgMng != null) {
        	imgMng.delAll();
        }
    }

    /**
     * Stops song-info broadcasts and clears the started state, so a pending list load waits;
     * resetting startThreadCnt lets the next connect start a new load.
     */
    @Override
    public void onStop() {
        stopSongTimer();
        onStarted = false;
    	startThreadCnt = 0;
        super.onStop();
    }

    /**
     * Returns false when the service is unbound or the remote call fails.
     */
    private boolean nowPlayingSongInService() {
        boolean rtn = false;
	    try {
            if (playerInterface != null) {
            	rtn = playerInterface.nowPlayingSong();
            }
        } catch(Exception e) {
      		rtn = false;
        }
        return(rtn);
    }

    /**
     * Same as SongList.ezStartActivity.
     */
    private void ezStartActivity(Class<?> c) {
    	if (c != null) {
    		Intent it = new Intent(this, c);
    		// Reorders an existing instance of that screen to the front instead of stacking a new
    		// one.
    		it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    		startActivity(it);
    	}
    }

    /**
     * Rebuilds the list on a worker thread behind a progress dialog, as SongList.ChangeListExec.
     */
    private void ChangeListExec() {
    	// A fresh query is forced, and the shared cursor of the old rows is closed before coll is
    	// dropped.
    	NoMakeCollList = false;
    	crumCloseByColl();
    	coll = null;
    	progress = new progressDLg(this, "Creating Playback List", R.drawable.ic_menu_list_l);
    	final ProgressDialog dialog = progress.show();
    	// The worker starts only if the dialog actually appeared; the posted runnable closes it
    	// after setPlayList returns.
    	if (dialog.isShowing()) {
    		new Thread(new Runnable() {
    			public void run() {
    				setPlayList();
    				Runnable r = new Runnable() {
    					public void run() {
    						if (progress != null) {
    							progress.stop();
    						}
    						progress = null;
    					}
    				};
    				if (handler != null) {
    					handler.post(r);
    				}
    			}
    		}).start();
    	}
    }

    /**
     * The current list's name, or the name a new list would get. Same as
     * SongList.getCurPlaybackListName.
     */
    private String getCurPlaybackListName() {
    	songOrder songorder = new songOrder();
    	int curNum = songorder.getCurrentOrderNum();
    	String listName = songorder.inqOrderListName(curNum);
    	if (listName == null || listName.length() <= 0) {
    		listName = songorder.getListNameForNew(curNum);
    	}
    	return listName;
    }

    /**
     * Any failure of the remote call counts as off. Same as Setting.SleepTimerGetStatus.
     */
    private boolean SleepTimerGetStatus() {
    	boolean check = false;
    	try {
    		if (playerInterface != null) {
    			check = playerInterface.SleepTimerGetStatus();
    		}
    	} catch (Exception e) {
    	}
    	return check;
    }
    
    /**
     * Reacts only to user changes. The text shows whole seconds, so 83500 ms shows as 83 s, and
     * the seek is sent only when the drag stops.
     */
    private void soundBarChanged(int progress,boolean fromTouch,boolean stoped) {
        if (fromTouch == false) return;
        CurTimeint = progress;
		setTimeText(CurTimeTxt,CurTimeint / 1000);
        if (stoped) {
        	resetPlaybackPos(progress);
        }
    }
    
    /**
     * Sends a seek only if the released position differs from where playback last started.
     */
    private void resetPlaybackPos(int progress) {
        if (startTimeint != progress) {
            resetPosMusicSongID(progress);        	
        }
    }
    
    /**
     * Does nothing before the analyzer exists. Drawing parameters are pushed only when enabling,
     * and the color-off setting keeps the analyzer disabled even while playing.
     */
    private void setSamplingBarUse(boolean wantToUse) {
        if (eqwave != null) {
	        boolean isUse = wantToUse && eqBarViewColor != envConst.WAVES_DRAWING_COLOR_OFF;
	        if (isUse) {
            	eqwave.setDrawingTimerMS(eqBarTimerMS);
            	eqwave.setDrawingWavesDivCnt(eqBarDivCnt);
            	eqwave.setDrawingForStereo(eqBarViewStereo);
                eqwave.setDrawingForBackground(eqBarViewBackground);
            	eqwave.setDrawingColor(eqBarViewColor);
            	eqwave.setDrawingColor2(eqBarViewColor2);
            	eqwave.setDrawingWithSnow(eqBarViewWithSnow);
            }
            eqwave.setEnableFlags(isUse);
    	}
    }
    
    /**
     * Asks the service to stop the current song; an unbound service or a remote failure is
     * ignored.
     */
    private void stopMusicSong() {
        try {
            if (playerInterface != null) {
            	playerInterface.stopSongCur();
            }
        } catch( Exception e ){
        }
    }

    /**
     * Returns the song id at a list position, or -1 for a null adapter, a position outside 0 to
     * count-1, or a null row.
     */
    private int getSongIDfromAdapterListNum(SongAdapter songAdap,int position) {
    	int songid = -1;
    	int i = (songAdap != null ? songAdap.getCount() : 0);
    	if(position >= 0 && position < i) {
    		Row r = songAdap.getItem(position);
    		if (r != null) {
    			songid = r.getID();
    		}
    	}
    	return (songid);
    }
    
    /**
     * Linear search returning the first position whose row has the id, or -1 when the id is absent
     * or the adapter is null.
     */
    private int getSongNumfromAdapterListID(SongAdapter songAdap,int songId) {
    	int songnum = -1;
    	int n = (songAdap != null ? songAdap.getCount() : 0);
    	for (int i = 0;i < n;i++) {
    		Row r = songAdap.getItem(i);
    		if (r != null) {
    			if (songId == r.getID()) {
    				songnum = i;
    				break;
    			}
    		}
    	}
    	return (songnum);
    }

    /**
     * Acts only on the fixed id passed by the list's click listener. The tapped song restarts from
     * 0, and in rotation 0 without auto-return the command bar is restored at once instead of by
     * the timer.
     */
    private void onItemSelectRtn(AdapterView<?> parent,View view,int position,long id) {
    	if (id == 2131034141L) {
    		if(position >= 0) {
    			int songId = getSongIDfromAdapterListNum(songAdap,position);
        		reStartMusicSongID(songId);
        		boolean isAlbumArtView = (super.getWindow().getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_0);
                if (isAlbumArtView && !envGEQ.getCenterViewCmdAutoReturn() ) {
            		centerCmdReturnRtn();
            	}
        	}
    	}
    }
    
    /**
     * The guard is released on the calling thread. The posted part refreshes the list frame and
     * starts song-info broadcasts. When asked, it also resets oldStackSongID to -1 and requests
     * info, so the current song's titles and art redraw even if its id did not change.
     */
    private void endSetPlayList(final ArrayList< Row > coll,boolean usi) {
    	final boolean useSetInfo = usi;
		final SuperLoudTrial trial = this; 
		if (handler != null) {
			handler.post(new Runnable(){
				public void run() {
				    FrameLayout parent = findViewById(PLAYER_PLAY_LIST);
			        if (parent != null) {
			        	parent.invalidate();
			    	}
				    startSongTimer(false);
				    if (useSetInfo) {
				    	oldStackSongID = -1;
				    	WithEQsendBroadcast(trial,"jp.taldatia.superloudtrial.ACTION_SERVICE_CURSONG_INFO_REQUEST",false,-1,0,false);
        		    }
				}
			});
		}
    	usingThreadForSetPlayList = 0;
    }
    
    /**
     * Runs on worker threads. It builds coll, unless reuse is flagged, creates a new adapter on
     * this thread and posts attaching it, saves the resulting order, then hands off to
     * endSetPlayList. A second caller arriving while the guard is above 1 does nothing.
     */
    private void setPlayList() {
        sPlaybacklistList = findViewById(R.id.playbacklist_btn);
        usingThreadForSetPlayList ++;
        if (usingThreadForSetPlayList <= 1) {
        	int cnt = 0;
			final String playlistName = getCurPlaybackListName();
            if (!NoMakeCollList) {
                coll = new ArrayList< Row >();
    			// Without mounted external storage, the list holds a single no-storage message row
    			// and no song is current.
    			String state = Environment.getExternalStorageState();
    			if (Environment.MEDIA_MOUNTED.equals(state)) {
    				cnt = makeAllPlayList(coll);
    			} else {
                	songID = -1;
            		coll.add( new Row(-1,getString(R.string.no_sdcard_str)) );	    		
    			}
    		}
    	
            // The adapter is built from the screen width and the current design; the list view
            // itself is touched only in the posted runnable.
            songAdap = new SongAdapter( this,playerInterface,handler,songListView,coll,getWindowManager().getDefaultDisplay().getWidth(),imgMng,envGEQ.getBackgroundDesign());
    		if (handler != null) {
    			handler.post(new Runnable(){
    				public void run() {
    					if (sPlaybacklistList != null) {
    						sPlaybacklistList.setText(playlistName);
    			        }
	    				if (songListView != null) {
	    	    			songAdap.setUseAlbumArt(getUseAlbumArt());
	    		        	songListView.setAdapter(songAdap);
	    		        }
    				}
    			});
    		}
            if (!NoMakeCollList) {
        		// Reads the new adapter's rows, so it must run after songAdap is assigned above.
        		makeAndSaveSongList(cnt);
            }
        	endSetPlayList(coll,true);
        }
    }

    /**
     * Builds the ORDER BY text from the saved sort order: code 4 maps to _id, 3 to track, 0 to
     * artist, 2 to album, and any other code to title. For example, [0,2,3] gives
     * "artist,album,track". An empty or null order returns null, which queries in the provider's
     * default order.
     */
    static public String makeSortString() {
    	String str = null;
        changedPBorder cpbo = new changedPBorder(0);
        songOrder songorder = new songOrder();
        int[] sortOrder = songorder.getRightSongOrder(cpbo.sortOrder);
        int sortOrderCnt = (sortOrder != null?sortOrder.length:0);
        for (int i = 0;i < sortOrderCnt;i++) {
        	int k = sortOrder[i];
        	str = ((i > 0)?(str + ","):"");
        	if (k == 4) {
            	str = str + "_id";	
        	} else if (k == 3) {
            	str = str + "track";	
        	} else if (k == 0) {
            	str = str + "artist";	
        	} else if (k == 2) {
            	str = str + "album";	
        	} else {
            	str = str + "title";	
        	}
        }
        return str;
    }

    /**
     * Clears coll, closing the old shared cursor, then queries music entries in the saved sort
     * order. Only rows whose column 1 passes the format check are kept, so 5 cursor rows with 3
     * usable ones give 3 rows that keep their cursor positions, such as 0, 2 and 4. Returns the
     * number kept.
     */
    private int getAllPlayList(ArrayList< Row > coll) {
    	int cnt = 0;
    	if (coll != null) {
    		crumCloseByColl();
    		coll.clear();
    	}
    	Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = Row.getProjection();
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        Cursor cursor = getContentResolver().query(media,projection,selection,null,makeSortString());
        if (cursor != null) {
        	CursorMng curm = new CursorMng(cursor,true);
        	if (curm != null) {
        		if (forms == null) {
        			forms = new audioForms(playerInterface);
        		}
        		if (forms != null) {
        	        int i = 0;
                    // Stops early if the handler is cleared at shutdown or the manager is
                    // unlocked.
                    while (cursor.moveToNext() && handler != null && forms != null && curm != null && curm.nowLock) {
                        if (forms.extUsable(cursor.getString(1))) {
                            cnt++;
            				coll.add( new Row(curm,i,Row.parseIntFromStr(cursor.getString(0)),this,false));
                        }
                        i++;
                    }
                    // The kept count tells the manager how many rows use the cursor; with none
                    // kept it is closed at once below.
                    curm.useCnt = cnt;
        		}
        		curm.setLock(false);
        		if (curm.useCnt <= 0) {
        	        curm.close();
        		}
        	}
        }
        return (cnt);
	}
    
    // Reloads the songs until the list holds every song of the saved order or stops growing.
    private int makeSubAllPlayList(int editOrderNum,ArrayList< Row > coll) {
    	int loopCnt = 0;
    	int cnt = 0;
    	int oldCnt = 0;
    	int chkCnt = 0;
    	final int MSAPLhreadWaitMStime = 200;
    	while (handler != null) {
    		cnt = getAllPlayList(coll);
    		loopCnt++;
            if (cnt > 0) {
            	int n;
    			songOrder songorder = new songOrder();
    			songorder.loadOrder(editOrderNum);
                n = songorder.getIDlength();            	
            	// An order with no ids, or with one id equal to -1, counts as empty; then every
            	// song is kept and the loop ends.
            	if (n > 0 && (n > 1 || songorder.getIDbyNumReal(0) != -1)) {
            		int[] lsts = songorder.getOrder();
                	// Sorted for the binary search that keeps only songs present in the saved
                	// order.
                	Arrays.sort(lsts);
                    int processed = 0;                	
                    // Walks backward so removals do not shift rows still to be checked, and yields
                    // 10 ms every 100 rows.
                    for (int i = cnt - 1;i >= 0;i--) {
                    	Row r = coll.get(i);
                       	if (r != null) {
                    		int id = r.getID(); 
                    		if (id < 0 || Arrays.binarySearch(lsts,id) < 0) {
	            	           	coll.remove(i);
	                	        cnt--;
                            }
                        } else {
                        	coll.remove(i);
                	        cnt--;
            			}
                    	if((++processed % 100) == 0) {
                    		try {Thread.sleep(10, 0);} catch(InterruptedException e) {}
                    	}
                    }
                    n = lsts.length; 
                    lsts = null;
                    chkCnt++;
                    // Stops once the list holds at least as many songs as the order, or from the
                    // second check on when the count did not grow. For example, with 50 ids and 40
                    // matches twice in a row, it stops at 40 after one 200 ms retry. If filtering
                    // left nothing, it reloads every song unfiltered.
                    if (cnt >= n || (chkCnt >= 2 && oldCnt >= cnt)) {
                        if (cnt <= 0) {
                    	   	cnt = getAllPlayList(coll);
                        }
                        break;
                    }
                    oldCnt = cnt;
                    try {Thread.sleep(MSAPLhreadWaitMStime, 0);} catch(InterruptedException e) {}
                    continue;
            	}
                break;
            } else {
            	// When the media store returns no songs, one retry is made after 200 ms before
            	// giving up.
            	if (loopCnt > 1) break;
            }
            try {Thread.sleep(MSAPLhreadWaitMStime, 0);} catch(InterruptedException e) {}
    	}
        return (cnt);
	}
    
    /**
     * Fills coll with the songs of the current saved order. When media is not mounted, or nothing
     * was found, it adds one message row naming the supported formats. Returns the count of real
     * songs, so that message row counts as 0.
     */
    private int makeAllPlayList(ArrayList< Row > coll) {
    	int cnt = 0;
    	if (forms == null) {
    		forms = new audioForms(playerInterface);
		}
    	String no_song_list_str = getString(R.string.no_song_list_str1) + forms.getFormStr() + getString(R.string.no_song_list_str2);
        if (!songOrder.mediaMounted()) {
            coll.add( new Row(-1,no_song_list_str) );
        } else {
            songOrder songorder = new songOrder();
            int editOrderNum = songorder.getCurrentOrderNum();
            cnt = makeSubAllPlayList(editOrderNum,coll); 
            if (coll != null) {
                if (coll.size() <= 0) {
                	coll.add( new Row(-1,no_song_list_str) );
                }
        	}
        }
        return (cnt);
	}
    
    /**
     * Locks the screen to portrait when the display rotation is 0 and to landscape otherwise, so a
     * rotation cannot recreate the screen during a rebuild; playbackListSort unlocks it
     * afterwards.
     */
    static public void setRequestedOrientationStop(Activity act) {
		int orientation = act.getWindow().getWindowManager().getDefaultDisplay().getOrientation();
		act.setRequestedOrientation((orientation == Surface.ROTATION_0)?ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Rebuilds the list after a new sort order is saved, reusing the list object the adapter
     * shows. The worker refills it and saves the order. The main thread then closes the dialog,
     * redraws, unlocks rotation and, if playback was stopped for the rebuild, restarts the song at
     * the service's current position. Later setPlayList calls reuse this list.
     */
    private void playbackListSort(ArrayList<Row> coll) {
    	pblsColl = coll;
		progress = new progressDLg(this,"Creating Playback List",R.drawable.ic_menu_list_l);
		if (progress != null) {
			final ProgressDialog dialog = progress.show();
			if (dialog.isShowing()) {
		    	NoMakeCollList = true;
		    	if (!GEarm7) {
		            pblsNeedStarting = nowPlayingSongInService();
		            if (pblsNeedStarting) {
						stopMusicSong(); 
		            }
				}
		    	setRequestedOrientationStop(this);
       	        Thread thread = new Thread() {
    				public void run () {
    	    			int cnt = makeAllPlayList(pblsColl);
    	        		makeAndSaveSongList(cnt);
    	    		    if (handler != null) {
    	        		    handler.post(new Runnable(){
    	    					public void run() {
    	    		                if (dialog.isShowing()) {
    	    		                	dialog.dismiss();
    	    		                }
    	    		                progress = null;
    	    		                if (songListView != null) {
    	    		                	songListView.invalidateViews();
    	    		                }
    	    				    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    	    				    	if (!GEarm7 && pblsNeedStarting) {
    	    					        songID = getCurrentSongID();
    	    					        CurTimeint = getCurrentPlayTime();
    	    					        startTimeint = CurTimeint;
    	    					        playMusicSongID2(songID,startTimeint,false);
    	    		                }
    	    		                endSetPlayList(pblsColl,true);
    	    					}
    	        		    });	
    	    		    } else {
    		                if (dialog.isShowing()) {
    		                	dialog.dismiss();
    		                	progress = null;
    		                }
     				}
    				}
     			};
    	        thread.start();
		    }
    	}
    }
    
    /**
     * Returns the service's current song id, or -1 when unbound or on failure.
     */
    private int getCurrentSongID() {
    	int songID = -1;
        try {
            if (playerInterface != null) {
            	songID = (int)playerInterface.getCurrentSongID();
            }
        } catch (Exception e) {
        }
        return (songID);
	}

    /**
     * Collects ids in adapter order and saves them as the current order under its name, or a new
     * name when it has none, together with the current sort order. The shuffle order is rebuilt
     * when its length differs from the plain order's. Nothing is saved for a count of 0, so a
     * message row is never stored.
     */
    private void makeAndSaveSongList(int songsCnt) {
    	int[] ids = null;
    	if (songsCnt > 0) {
    	    int n = songAdap.getCount();
    	    ids = new int[n];
	    	if (ids != null) {
	    		for (int i = 0;i < n;i++) {
	    			Row r = songAdap.getItem(i);
		       		if (r != null) {
			    		ids[i] = r.getID(); 
	            	}
	            }	
	        }	
        }
    	if (ids != null) {
        	changedPBorder cpbo = new changedPBorder(0);
        	songOrder songorder = new songOrder();
    		int curNum = songorder.getCurrentOrderNum();
    		String listName = songorder.inqOrderListName(curNum);
    		if (listName == null || listName.length() <= 0) {
    			listName = songorder.getListNameForNew(curNum);
    		}
			songorder.setListName(listName);
			songorder.setSongOrder(cpbo.sortOrder);
			songorder.setOrder(ids);
			songorder.saveOrderForCurrent(this,handler);
			ids = null;
	    	songorder.loadOrderShuffle();
	    	if (songorder.getIDlengthNotAll() != songorder.getIDlengthShuffle()) {
	    		songorder.execOrderShuffle(this,handler);
			}
		}
    }
    
    /**
     * Negative seconds clear the text instead of formatting it.
     */
    private void setTimeText(TextView txt,int seconds) {
        if (seconds >= 0) {
            txt.setText(Row.getTimeStringWithoutSpace(seconds));
        } else {
        	txt.setText("");
        }
    }
    
	/**
	 * Applies color, size and text to one info label.
	 */
	private void setParamText(TextView txt,float size,String str,int color) {
        txt.setTextColor(color);
        txt.setTextSize(size);
        txt.setText(str);
 	}
	
    /**
     * Configures the seek bar in milliseconds; a missing view is returned as null.
     */
    private SeekBar makeSeekBar(int id,int curMS,int maxMS) {
		SeekBar seekkBar = findViewById(id);
    	if (seekkBar != null) {
        seekkBar.setId(id);
        seekkBar.setMax(maxMS);
        seekkBar.setProgress(curMS);
    	}
    	return(seekkBar);
    }

    /**
     * True when the button does not already show the given drawable.
     */
    private boolean needRedrawButtonLabelForStartAndPause(int setBtnID) {
    	boolean needRedraw = false;
        if (drawn_playbtn_id != setBtnID) {
        	needRedraw = true;
        }
        return (needRedraw);
    }
        
    /**
     * Any drawable other than the start one means playing. The image changes only when different,
     * but the analyzer is switched to match the state every time.
     */
    private void setButtonLabelForStartAndPause(int setBtnID) {
	    ImageView im1 = findViewById(PLAYER_BTN_START_PAUSE);
	    if (im1 != null) {
	        boolean nowPlaying = (setBtnID != PLAYER_DRAWABLE_START);
	        if (drawn_playbtn_id != setBtnID) {
	        	int drawId = drawn_playbtn_id;
	        	if (nowPlaying == false) {
	        		drawId = PLAYER_DRAWABLE_START;
	        	} else {
        	        drawId = PLAYER_DRAWABLE_PAUSE;
	        	}
	        	setParamUpDwn(drawId);
	        }
	        setSamplingBarUse(nowPlaying);
	    }
    }
    
    /**
     * Looks up artist, title and album for the media id and shows them. A negative id, a missing
     * row or null columns leave the texts empty.
     */
    private void setMusicInfoTitles(final ArrayList< Row > coll,int id) {
    	String title = "";
    	String artist = "";
    	String album = "";
    	if (id >= 0) {
            Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] projection = { MediaStore.Audio.Media.ARTIST,MediaStore.Audio.Media.TITLE,MediaStore.Audio.Media.ALBUM };
            String selection = MediaStore.Audio.Media._ID + " == " + Long.toString(id); 
        	Cursor cursor = getContentResolver().query(media,projection,selection,null,null);
        	if (cursor != null) {
        		if (cursor.moveToNext() == true) {
        			artist = Row.strcpy(cursor.getString(0));
        			if (artist == null) artist = "";
        			title = Row.strcpy(cursor.getString(1));
        			if (title == null) title = "";
        			album = Row.strcpy(cursor.getString(2));
        			if (album == null) album = "";
    			}
        		cursor.close();
            }
        	projection = null;
    	}
    	TitleTxt.setText(title);
    	ArtistTxt.setText(artist);
    	AlbumTxt.setText(album);
    }
    
    /**
     * Scrolls the given row to the top of the list; positions outside the adapter are ignored.
     */
    private void setMarkToMusicList(int song) {
        if (songAdap != null) {
            if (song >= 0 && song < songAdap.getCount()) {
                if (songListView != null) {
                	songListView.setSelectionFromTop(song,0);
                }
            }
        }
    }

    /**
     * Song length in ms from the service, or 0 when unbound or on failure.
     */
    private int getCurrentDuration() {
		int t = 0;
		try {
	        if (playerInterface != null) {
	            t = (int)playerInterface.getDuration();
	        }
       	} catch(Exception e) {
        }
		return (t);
    }
    
	/**
	 * Clamps both positions to 0 through CurTimeMax and redraws each only when its whole second
	 * changes. With CurTimeMax 180000, a position of 181500 becomes 180000 and shows 180 s.
	 */
	private void setMusicSongPlayingTime(int p1,int p2) {
		if (p1 < 0) {
			p1 = 0;
		} else if (p1 > CurTimeMax) {
			p1 = CurTimeMax;
		}
		if (p2 < 0) {
			p2 = 0;
		} else if (p2 > CurTimeMax) {
			p2 = CurTimeMax;
		}
		int pp1 = p1 / 1000;
		int pp2 = p2 / 1000;
	    if (tP1 != pp1) {
	    	setTimeText(CurTimeTxt,pp1);
	    	songProgress.setProgress(p1);
	    	tP1 = pp1;
	    	}
	    if (tP2 != pp2) {
	    	songProgress.setSecondaryProgress(p2);
	    	tP2 = pp2;
	    }
	}
	
	/**
	 * A non-positive length shows 0 and falls back to the 5-minute seek-bar range.
	 */
	private void setMusicSongPlayingDuration(int max) {
		if (max > 0) {
			setTimeText(DurTimeTxt,max / 1000);
			songProgress.setMax(max);
		} else {
			setTimeText(DurTimeTxt,0);
			songProgress.setMax(1000 * 60 * 5);
		}
    }
	
    /**
     * Takes the length straight from the service rather than from the broadcast.
     */
    private void setMusicSongPlayingInfo() {
    	CurTimeMax = getCurrentDuration();
    	setMusicSongPlayingDuration(CurTimeMax);
    }
    
    /**
     * Persists the song id, then broadcasts a play request with the position in ms and the forPrev
     * flag. Always returns true.
     */
    private boolean playMusicSongID2(int songId,int timePos,boolean forPrev) {
       	songID = songId;
       	envGEQ.setSongID(songID);
       	envGEQ.saveParameters();
        WithEQsendBroadcast(this,"jp.taldatia.superloudtrial.ACTION_SERVICE_PLAY",true,songID,timePos,forPrev);
    	return (true);
    }
    
    /**
     * Zeroes every time field and persists the id, then asks for the song to restart from 0.
     */
    private void reStartMusicSongID(int songId) {
        songID = songId;
        CurTimeint = 0;
        Cur2Timeint = 0;
        startTimeint = 0;
       	envGEQ.setSongID(songID);
       	envGEQ.saveParameters();
		WithEQsendBroadcast(this,"jp.taldatia.superloudtrial.ACTION_SERVICE_RESTART",true,songID,0,false);
	}

    /**
     * Broadcasts a seek to the given ms for the current song, after recording it as the new start
     * point.
     */
    private boolean resetPosMusicSongID(int timePos) {
		CurTimeint = timePos;
		startTimeint = CurTimeint;
		WithEQsendBroadcast(this,"jp.taldatia.superloudtrial.ACTION_SERVICE_RESET_POS",true,songID,CurTimeint,false);
    	return (true);
    }
        
	/**
	 * Static so other screens can send the same command broadcasts. The song id, position and
	 * forPrev extras are attached only when useParam is true, so plain commands carry just the
	 * action, and a null context sends nothing.
	 */
	static public void WithEQsendBroadcast(Context context,String act,boolean useParam,int songID,int timePos,boolean forPrev) {
		if (context != null) {
	        Intent i = new Intent(act,null);
	        if (i != null) {
	    		if (useParam) {
	    			i.putExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_USE",useParam);
	    			i.putExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_ID",songID);
	    			i.putExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_TIMEPOS",timePos);
	    			i.putExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_FOR_PREV",forPrev);
	    		}
	    		context.sendBroadcast(i);
	        }
		}
	}
	
    /**
     * Current position in ms from the service; failures give 0 and negative values are raised to
     * 0.
     */
    private int getCurrentPlayTime() {
		int n = 0;
	    try {
            if (playerInterface != null) {
            	n = (int)playerInterface.getCurrentPlayTime();
            }
        } catch (Exception e) {
        }
	    if (n < 0) n = 0;
		return (n);
    }
    
    /**
     * With focus, song-info broadcasts resume with an immediate request, track broadcasts are
     * asked for, and the analyzer follows the play state. Without focus all three stop. The master
     * dial is resynced either way.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	setVolumeViewBG();
    	if (hasFocus) {
            startSongTimer(true);
            setNeedAudioTruckbroadcast(true);
            setSamplingBarUse(nowPlayingSongInService());
    	} else {
        	stopSongTimer();
            setNeedAudioTruckbroadcast(false);
            setSamplingBarUse(false);
        }
    }

    /**
     * Tells the service whether this screen wants track broadcasts; errors are ignored.
     */
    private void setNeedAudioTruckbroadcast(boolean need) {
	    try {
            if (playerInterface != null) {
            	playerInterface.setNeedAudioTruckbroadcast(need);
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Runs on the main thread from the runnable posted by getCurSongInfo, applying each pending
     * flag. A new song pulls its length from the service and updates time, list mark, art, stored
     * id and titles. The list row is looked up only in center-view mode.
     */
    private void drawCurPlayInfo() {
		if (setDuration) {
	        CurTimeMax = setStackDuration;
	        setMusicSongPlayingDuration(CurTimeMax);
		}
		if (setSongID) {
			int songNumfromAdapterListID = -1;
	        if (envGEQ.getUseCenterView()) {
	        	songNumfromAdapterListID = getSongNumfromAdapterListID(songAdap,setStackSongID);
            }
			if (setStackSongID >= 0) {
		        songID = setStackSongID;
		        setMusicSongPlayingInfo();
		        setMusicSongPlayingTime(CurTimeint,Cur2Timeint);
		        if (songNumfromAdapterListID >= 0) {
		        	setMarkToMusicList(songNumfromAdapterListID);
	            }
		        setAlbumArt(songID);
		        if (oldStackSongID != songID) {
		        	oldStackSongID = songID;
		        	// Updates the stored id without saving, so it persists only with a later save.
		        	envGEQ.setSongID(songID);
		        }
		        setMusicInfoTitles(coll,songID);
	        }
		}
		if (setButton) {
			if (setNowPlaying) {
		    	setButtonLabelForStartAndPause(PLAYER_DRAWABLE_PAUSE);
			} else {
		    	setButtonLabelForStartAndPause(PLAYER_DRAWABLE_START);
			}
		}
	    if (setPlayingTime) { 
			setMusicSongPlayingTime(CurTimeint,Cur2Timeint);
		}
	}

    /**
     * Asks the service to start periodic song-info broadcasts, and optionally to send one now.
     */
    private void startSongTimer(boolean request) {
	    WithEQsendBroadcast(this,"jp.taldatia.superloudtrial.ACTION_SERVICE_CURSONG_INFO_START",false,-1,0,false);
	    if (request) {
		    WithEQsendBroadcast(this,"jp.taldatia.superloudtrial.ACTION_SERVICE_CURSONG_INFO_REQUEST",false,-1,0,false);
		}
    }

    /**
     * Asks the service to stop the periodic song-info broadcasts.
     */
    private void stopSongTimer() {
	    WithEQsendBroadcast(this,"jp.taldatia.superloudtrial.ACTION_SERVICE_CURSONG_INFO_STOP",false,-1,0,false);
    }

    /**
     * Decodes one song-info broadcast from the service into pending flags, and posts a single
     * redraw only if something visible changed. Every pending flag is cleared first, so nothing
     * carries over from an earlier broadcast; the seek bar's touch flag stays set until the drag
     * ends or the song changes.
     */
    private void getCurSongInfo(Intent intent) {
    	// Any negative position or load position from the service is treated as 0 below.
    	setDuration = false;
        setSongID = false;
        setButton = false;
        setPlayingTime = false;
        songReset = intent.getBooleanExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_RESET",false);
        int serviceSongID = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_ID",-1);
		int dura = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_DURATION",0);
		boolean useTime = intent.getBooleanExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_USE_TIME",false);
		int n = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_TIMEPOS",0);
		if (n < 0) n = 0;
		int m = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_LOADPOS",0);
		if (m < 0) m = 0;
		boolean nowPlaying = intent.getBooleanExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_PLAYING",false);
        // Lengths are compared in whole seconds, so 180400 ms and 180900 ms count as equal, and a
        // length under one second is ignored.
        if (((CurTimeMax / 1000) != (dura / 1000)) && (dura / 1000) > 0) {
        	setStackDuration = dura;
        	setDuration = true;
        }
		// A new non-negative id, or a reset forced by the service, marks a song change and ends
		// any drag state.
		if ((songReset || oldStackSongID != serviceSongID) && serviceSongID >= 0) {
			setStackSongID = serviceSongID; 
        	setSongID = true;
        	songProgressTouch = false;
        }
    	// While the user is still dragging, nothing from this broadcast is posted.
    	if (!songProgressTouch) {
			if (nowPlaying) {
				if (needRedrawButtonLabelForStartAndPause(PLAYER_DRAWABLE_PAUSE)) { 
					setButton = true;
					setNowPlaying = nowPlaying;
				}
			} else {
				if (needRedrawButtonLabelForStartAndPause(PLAYER_DRAWABLE_START)) { 
					setButton = true;
					setNowPlaying = nowPlaying;
				}
			}
			if (useTime) {
        		// The time redraws only when the whole second changes, but the stored positions
        		// update every time.
        		if ((CurTimeint / 1000) != (n / 1000)) { 
        			setPlayingTime = true;
        		}
				CurTimeint = n;
				if (UseAudioChache == envConst.USE_AUDIO_CHACHE_NO) {
					Cur2Timeint = n;
				} else {
	        		if ((Cur2Timeint / 1000) != (m / 1000)) { 
	        			setPlayingTime = true;
	        		}
					Cur2Timeint = m;
	            }
			}
			
			if ((setDuration || setSongID || setButton || setPlayingTime) && handler != null) {
				handler.post(new Runnable(){
					public void run() {
						drawCurPlayInfo();
					}
				});
				
			}
    	}
    }

   	/**
   	 * The album art view is matched by identity and mapped to ALBUM_ART_VIEW before dispatch.
   	 */
   	public void onClick(View v) {
    	int id = v.getId();
    	if (v == songArtView) id = ALBUM_ART_VIEW;
        execCommand(id);
    }
    
    /**
     * Any id other than the previous button sends the next-song command.
     */
    private void onClickBeforeOrNext(int id) {
        WithEQsendBroadcast(this,(id == PLAYER_BTN_PREV?"jp.taldatia.superloudtrial.ACTION_SERVICE_PREVIOUS":"jp.taldatia.superloudtrial.ACTION_SERVICE_NEXT"),false,-1,0,false);        
    }

    /**
     * Central dispatcher for taps, menu items and receiver commands. Most branches open another
     * screen or send a broadcast. Play/pause follows the drawable shown, not a fresh service
     * query. Exit stops the song, clears the handler, stops and unbinds the service, and finishes.
     */
    private void execCommand(int id) {
    	if (id == PLAYER_BTN_START_PAUSE) {
            if (drawn_playbtn_id == PLAYER_DRAWABLE_START) {
            	startTimeint = CurTimeint;
            	playMusicSongID2(songID,startTimeint,false);
            } else if (drawn_playbtn_id == PLAYER_DRAWABLE_PAUSE) {
            	// The button flips to play before the stop is sent, so the screen reflects the
            	// pause at once.
            	setButtonLabelForStartAndPause(PLAYER_DRAWABLE_START);
            	try {
            		stopMusicSong();
                } catch(Exception e) {
                }
            }
    	} else if (id == envConst.MENU_EXIT) {
	        stopMusicSong();
	        CurTimeint = 0;
	        Cur2Timeint = 0;
	        startTimeint = 0;
		    if (id == envConst.MENU_EXIT) {
	        	handler = null;
		        if (playerInterface != null) {
		    		stopService(getPlayerServiceIntent());
	                unbindService(this);
		        }
		        playerInterface = null;
		        NoMakeCollList = false;
				finish();
		    }
        } else if (id == PLAYER_BTN_NEXT || id == PLAYER_BTN_PREV) {
    		onClickBeforeOrNext(id);
        } else if (id == R.id.eq_mode) {
            new eqParamDLg(this,envGEQ).paramsCommand(playerInterface,true);
        } else if (id == R.id.playbacklist_btn) {
    		if (paidUse == true) {
    			ezStartActivity(selectList.class);
    		}
        } else if (id == envConst.MENU_PLAYBACK_ARTIST) {
            ezStartActivity(ArtistList.class);
        } else if (id == envConst.MENU_PLAYBACK_ALBUM) {
            ezStartActivity(AlbumList.class);
        } else if (id == envConst.MENU_PLAYBACK_EDIT) {
            // On CPUs below architecture 7, playback is stopped before the edit or search screen
            // opens, remembering whether it was playing.
            if (!GEarm7) {
                pblsNeedStarting = nowPlayingSongInService();
                if (pblsNeedStarting) {
    				stopMusicSong(); 
                }
    		}
            ezStartActivity(PlayList.class);
        } else if (id == envConst.MENU_PLAYBACK_SEARCH) {
            if (!GEarm7) {
                pblsNeedStarting = nowPlayingSongInService();
                if (pblsNeedStarting) {
    				stopMusicSong(); 
                }
    		}
            ezStartActivity(SearchList.class);
	    } else if (id == R.id.sort_btn) {
	    	APchangedPBorder cpbo = new APchangedPBorder(0);
	    	if (cpbo != null) {
	    	    int[] sortNums = cpbo.get();
	    		new playbackSortDLg().open(this,R.string.menu_playback_sort_str,sortNums,cpbo);
	    	}
	    } else if (id == R.id.analyzerTop) {
	    	anlyzerOptionCommand();
        } else if (id == R.id.eq_preset) {
        	presetSelectCommand(eqName);
        } else if (id == CUR_EQ_PARENT) {
    		ezStartActivity(GEqualizer.class);
    	} else if (id == R.id.settingTop) {
    		ezStartActivity(Setting.class);
    	} else if (id == envConst.MENU_HELP) {
            ezStartActivity(Information.class);
        } else if (id == MENU_HELP_QUALITY) {
            ezStartActivity(InfoQuality.class);
        } else if (id == MENU_CENTER_CMD_LEFT) {
            // Left and right cycle through views 0 to 2 with wraparound: left from 0 gives 2,
            // right from 2 gives 0.
            centerViewNum--;
            if (centerViewNum < 0) centerViewNum = 2;
    		centerviewCmdExec(centerViewNum);
        } else if (id == MENU_CENTER_CMD_RIGHT) {
            centerViewNum++;
            if (centerViewNum > 2) centerViewNum = 0;
    		centerviewCmdExec(centerViewNum);
        } else if (id == MENU_CENTER_CMD_RETURN) {
	    		centerCmdReturnRtn();
        } else if (id == R.id.music_info || id == envConst.MENU_PLAYBACK_SONGS) {
        	if (!envGEQ.getUseCenterView()) {
        		ezStartActivity(SongList.class);
        	} else if (centerViewNum == 2) {
    			centerviewCmdExec(1);
    		}
        } else if (id == ALBUM_ART_VIEW) {
       		if (!envGEQ.getUseCenterView()) {
       			ezStartActivity(SongList.class);
       		}
        }
    }

    /**
     * Saves the chosen view and applies the same visibility rule as onCreate. When the list shows,
     * album art is used only for view 1; the visible frame is then refreshed.
     */
    private void centerviewCmdExec(int viewNum) {
        FrameLayout plparent = findViewById(PLAYER_PLAY_LIST);
        FrameLayout aaparent = findViewById(ALBUM_ART_VIEW);
        centerViewNum = viewNum;
	    envGEQ.setCenterViewNum(centerViewNum);
	    envGEQ.saveParameters();
        boolean isAlbumArtView;
        if (envGEQ.getUseCenterView()) {
        	if (centerViewNum == 2) {
        		isAlbumArtView = true;
        	} else {
        		isAlbumArtView = false;
            }
        } else {
    		isAlbumArtView = true;
        }
		if (isAlbumArtView) {
			if (plparent != null) {
	            plparent.setVisibility(View.INVISIBLE);
	    	}
			if (aaparent != null) {
				aaparent.setVisibility(View.VISIBLE);
			}
		} else {
			if (aaparent != null) {
				aaparent.setVisibility(View.INVISIBLE);
			}
			if (plparent != null) {
	            plparent.setVisibility(View.VISIBLE);
            }
	        setUseAlbumArt(centerViewNum == 1);			
		}
		frameChangeBkColorType();
    }
        
    /**
     * Redraws only the frames that are visible.
     */
    private void frameChangeBkColorType() {
        FrameLayout plparent = findViewById(PLAYER_PLAY_LIST);
        if (plparent != null) {
        	if (plparent.getVisibility() == View.VISIBLE) {
                if (songAdap != null) {
			        if (songListView != null) {
			            songListView.invalidateViews();
				    }
                }
                if (songListView != null) {
                	songListView.invalidateViews();
                }
        	}
    	}
        FrameLayout parent = findViewById(ALBUM_ART_VIEW);
        if (parent != null) {
        	if (parent.getVisibility() == View.VISIBLE) {
        		parent.invalidate();
        	}
    	}
    }
    
    /**
     * Shows the preset's curve and name and makes it the current eqName; an index outside the
     * preset table leaves everything unchanged.
     */
    private void eqPresetDraw(int position) {
    	if (position >= 0 && position < presetData.GEQpresetNames.length) {
        	eqName = presetData.GEQpresetNames[position];
        	if (curEQview != null) {
        		curEQview.setValuse(presetData.GEQpresetValues[position],false);
            	curEQview.invalidate();
            }
		
        	if (curEQtxtv != null) {
        		curEQtxtv.setText(eqName);
            }
    	}
	}
    
    /**
     * Opens the preset selection dialog for the given preset name.
     */
    private void presetSelectCommand(String listName) {
   	   EQmodeSelectDLg dlg = new EQmodeSelectDLg(this,presetData,envGEQ,playerInterface);
    	dlg.show(listName);
    }
    
    /**
     * Opens the analyzer options dialog with the stored settings.
     */
    private void anlyzerOptionCommand() {
    	analyzerDLg dlg = new analyzerDLg(this,envGEQ);
    	if (dlg != null) {
    		dlg.show();
    	}
    }
    
    /**
     * Explicit intent used for starting, binding and stopping the player service.
     */
    private Intent getPlayerServiceIntent() {
        Intent intent = new Intent(this,PlayerService.class);
        return(intent);
    }

    /**
     * Binds on a worker thread, creating the service if needed, unless already connected or
     * shutting down; bind failures are ignored.
     */
    @Override 
    protected void onStart() {
        super.onStart();
        if(!isConnected_) {
        	final ServiceConnection sc = this;
    		new Thread(new Runnable() {
				public void run() {
			        Intent si = getPlayerServiceIntent();
				    if (si != null && sc != null && handler != null) {
				    	try {
				            bindService(si,sc,Context.BIND_AUTO_CREATE);
				        } catch (Exception e){
				        }
		            }
	    		}
	        }).start();
        }
    }
    
    /**
     * Stores the proxy, then hands the rest to a thread because it may have to wait for onCreate
     * to finish.
     */
    public void onServiceConnected(ComponentName name,IBinder service) {
         playerInterface = IPlayerService.Stub.asInterface(service);
         onServiceThread();
    }
    
    /**
     * Waits up to 600 × 50 ms, about 30 seconds, for onCreate to finish, and gives up if the
     * handler is cleared. Then it marks the service connected and started, and starts the list
     * loader only if none was requested since the last onStop.
     */
    private void onServiceThread() {
        new Thread(new Runnable() {
			public void run() {
	    	    for (int i = 0;i < 600;i++) {
					if (handler == null) return;
	    	    	try {
	    	    	Thread.sleep(50, 0);
	    	    	} catch(InterruptedException e) {}
	    	    	if (inited) break;
	    	    }
	    	    if (!inited) return;
		    	isConnected_ = true;
		    	onStarted = true;
		        if (startThreadCnt <= 0) {
		        	threadForSetPlayList();
		        }
    		}
        }).start();
    }
    
    /**
     * Clears the proxy so calls fall back to their defaults, and lets onStart bind again.
     */
    public void onServiceDisconnected(ComponentName name) {
        playerInterface = null;
        isConnected_ = false;
    }
    
    /**
     * Receives this app's actions on the main thread and maps each one to a list rebuild, a
     * shutdown, a retry of the start sequence, a settings update or a song-info update.
     */
    private class ChangeListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent) {
            String action = intent.getAction();
            // Reloads the list only once the list view exists; the guard is reset so the rebuild
            // is not skipped.
            if( "jp.taldatia.superloudtrial.ACTION_RELOAD_SONG_LIST".equals(action)
            || "jp.taldatia.superloudtrial.ACTION_MUSIC_SCANNER_FINISHED".equals(action)
            || "jp.taldatia.superloudtrial.ACTION_MUSIC_UNMOUNTED".equals(action)) {
				if (songListView != null) {
	        		usingThreadForSetPlayList=0;
            		ChangeListExec();
            	}
            } else if( "jp.taldatia.superloudtrial.ACTION_MAIN_FINISHED".equals(action)) {
            	// Clearing the handler stops pending loads before the activation screen opens and
            	// the screen exits; the expiry branch below does the same with the expired screen.
            	handler = null;
	        	if (startWaitDlg != null) {
	        		startWaitDlg.stop();
	        		startWaitDlg = null;
	        	}
            	ezStartActivity(activation.class);
        		execCommand(envConst.MENU_EXIT);
            } else if( "jp.taldatia.superloudtrial.ACTION_SERVICE_EXPIRED".equals(action)) {
            	handler = null;
	        	if (startWaitDlg != null) {
	        		startWaitDlg.stop();
	        		startWaitDlg = null;
	        	}
            	ezStartActivity(expired.class);
        		execCommand(envConst.MENU_EXIT);
			} else if( "jp.taldatia.superloudtrial.ACTION_SERVICE_STARTED".equals(action)) {
				// Retries the connect sequence until a list load has fully completed once.
				if (!corectlyStarted) {
					onServiceThread(); 
				}
			} else if( "jp.taldatia.superloudtrial.ACTION_ALL_FINISHED".equals(action)) {
        		execCommand(envConst.MENU_EXIT);
			} else if( "jp.taldatia.superloudtrial.ACTION_EQMODE_POPUP".equals(action)) {
                execCommand(R.id.eq_mode);
            } else if( "jp.taldatia.superloudtrial.ACTION_SETTING_PARAM".equals(action)) {
            	int cmdId = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_ID",-1);
       			int param = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_PARAM",-1);
       			setSettingParam(cmdId,param);
    		} else if( "jp.taldatia.superloudtrial.ACTION_MAIN_FIRST".equals(action)) {
    			execFirstAfterUpdate();
            } else if( "jp.taldatia.superloudtrial.ACTION_SERVICE_CURSONG_INFO_BC".equals(action)) {
            	getCurSongInfo(intent);
            } else if( "jp.taldatia.superloudtrial.ACTION_ALBUM_ART_RESIZE".equals(action)) {
            	if (songArtView != null) {
                	int iResize = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_ALBUM_ART_RESIZE",-1);
                	if (iResize >= 0) {
                    	songArtView.setResize(iResize);
                    	songArtView.invalidate();
                 	}
            	}
            }
        }
    }
    
    /**
     * Builds the options menu; its first entry and its order-or-edit entry depend on whether the
     * center view is on. Stored parameters are reread afterwards so eqMode is current.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        super.onCreateOptionsMenu(menu);
        int param = envGEQ.getBackgroundDesign();
        if (envGEQ.getUseCenterView()) {
            setMenuOne(menu,envConst.MENU_PLAYBACK_EDIT,R.string.menu_list_edit_str,param);
        } else {
            setMenuOne(menu,envConst.MENU_PLAYBACK_SONGS,R.string.menu_list_songs_str,param);
        }
    	setMenuOne(menu,envConst.MENU_PLAYBACK_ARTIST,R.string.menu_list_artist_str,param);
    	setMenuOne(menu,envConst.MENU_PLAYBACK_ALBUM,R.string.menu_list_album_str,param);
    	setMenuOne(menu,envConst.MENU_PLAYBACK_SEARCH,R.string.menu_list_search_str,param);
        if (envGEQ.getUseCenterView()) {
            setMenuOne(menu,R.id.sort_btn,R.string.menu_list_order_str,param);
        } else {
            setMenuOne(menu,envConst.MENU_PLAYBACK_EDIT,R.string.menu_list_edit_str,param);
        }
        setMenuOne(menu,R.id.settingTop,R.string.menu_settings_str,param);
		envGEQ.getParameters();
	    eqMode = envGEQ.getEQmode();
        return true;
    }

    /**
     * Adds one item with the icon for the current design and keeps it in menus, so a design change
     * can restyle the icons later.
     */
    private MenuItem setMenuOne(Menu menu,int cmdId,int strId,int param) {
    	MenuItem menuItem = menu.add(0,cmdId,0,strId);
    	menuItem.setIcon(designCommon.getMenuDesign(param,cmdId));
    	if (menus == null) {
    		menus = new ArrayList< MenuItem >();
    	}
    	if (menus != null) {
    	menus.add(menuItem);
    	}
        return menuItem;
    }
    
    /**
     * Passes the noise canceler setting to the service; errors are ignored.
     */
    private void setNoiseCanceler(boolean noiseCanceler) {
        try {
            if (playerInterface != null) {
            	playerInterface.setNoiseCanceler(noiseCanceler);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Known menu ids are sent to execCommand and reported as handled; others go to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean rtn = false;
    	switch (item.getItemId()) {
	   	case envConst.MENU_HELP:
	   	case envConst.MENU_PLAYBACK_EDIT:
	   	case envConst.MENU_PLAYBACK_ARTIST:
    	case envConst.MENU_PLAYBACK_ALBUM:
    	case envConst.MENU_PLAYBACK_SEARCH:
    	case envConst.MENU_PLAYBACK_SONGS:
    	case R.id.settingTop:
    	case R.id.playbacklist_btn:
    	case R.id.sort_btn:
	        execCommand(item.getItemId());
	        rtn = true;
	        break;
        default:
        	rtn = super.onOptionsItemSelected(item);
        	break;
    	}
    	return rtn;
    }

    /**
     * Records the flag for adapters created later and applies it at once to the list's current
     * adapter, if any.
     */
    public void setUseAlbumArt(boolean wantToUse) {
    	useAlbumArt = wantToUse;
	    if (songListView != null) {
	    	SongAdapter sap = (SongAdapter)songListView.getAdapter();
	        if (sap != null) {
	        	sap.setUseAlbumArt(getUseAlbumArt());
	        }
	    }
    }
    
    /**
     * Flag that setPlayList passes to each new adapter.
     */
    public boolean getUseAlbumArt() {
    	return useAlbumArt;
    }
    
    /**
     * Sort-order callback: when the dialog finishes, the new order is stored and saved only if set
     * accepts it, and the current list is then re-sorted.
     */
    private class APchangedPBorder extends changedPBorder {
        APchangedPBorder(int forWahat) {
        	super(forWahat);
        }
        
        @Override
        public void finish(int[] order) {
        	APchangedPBorder cpbo = new APchangedPBorder(0);
        	if (cpbo != null) {
            	if (cpbo.set(order)) {
            		cpbo.save();
                 	playbackListSort(coll);
                }
        	}
        }
    }

    /**
     * Applies a setting changed elsewhere, as announced by ACTION_SETTING_PARAM; each branch
     * rereads stored parameters first.
     */
    private void setSettingParam(int cmdId,int param) {
   		switch (cmdId) {
   		case R.id.analyzerTop:
   			{
   			// These are read after getParameters(), so they hold the newly saved values.
   			// The analyzer restarts only when the mode or the division count changed.
   		    envGEQ.getParameters();
   			int analyzerMode = envGEQ.getEqBarViewColor();
   			int DivCnt = envGEQ.getEqBarDivCnt();
   		    if (eqwave != null) {
    			if (analyzerMode != eqwave.getDrawingColor() || DivCnt != eqwave.getDrawingDivCnt()  ) {
    		       	setSamplingBarUse(false);
    		       }
   		    }
   		    eqBarViewColor = envGEQ.getEqBarViewColor();
   		    eqBarViewColor2 = envGEQ.getEqBarViewColor2();
   		    eqBarTimerMS = envGEQ.getEqBarTimerMS();
   		    eqBarDivCnt = envGEQ.getEqBarDivCnt();
   		    eqBarViewStereo = envGEQ.getEqBarViewStereo();
   		    eqBarViewBackground = envGEQ.getEqBarViewBackground();
   		    eqBarViewWithSnow = envGEQ.getEqBarViewWithSnow();
            setSamplingBarUse(nowPlayingSongInService());
	   		}
	   		break;
   		case R.id.eq_mode:
   		    envGEQ.getParameters();
        	UseAudioChache = envGEQ.getUseAudioChache();
   			break;
   		case R.id.sleep_timer:
   		    envGEQ.getParameters();
   		    // Any positive parameter shows the sleep timer as on.
   		    setParamPushFlag(cmdId,!(param <= 0));
   			break;
		case R.id.opt_shuffle:
		    envGEQ.getParameters();
			playShuffle = (param != 0);
		    setParamPushFlag(cmdId,playShuffle);
			break;
		case R.id.opt_auto:
		    envGEQ.getParameters();
		    playAllSongs = param;
			setParamCurNum(cmdId,param);
			break;
   		case envConst.SERVICE_PARAMETER:
   		case envConst.CHANGED_PARAMETER:
   		    envGEQ.getParameters();
   			break;
   		case envConst.MENU_BACKGROUND_COLOR:
   		    envGEQ.getParameters();
   			designCommon.changeActivityDesign(this,param,handler,vg,menus);
   			if (songAdap != null) {
   				songAdap.resetColorDesign(param);
   		    }
   			if (songListView != null) {
   				songListView.invalidateViews();
   			}
   			break;
   		case envConst.CHANGED_EQ_MODE_POS:
   		    envGEQ.getParameters();
        	presetData = new geqData(false);
   			eqPresetDraw(param);
   			break;
   		case envConst.MENU_CENTER_VIEW:
   			{
   		    boolean oldUseCenterView = envGEQ.getUseCenterView();
		    envGEQ.getParameters();
		    boolean newUseCenterView = envGEQ.getUseCenterView();
       		// The list is rebuilt only when the center view is switched on or off; the parameter
       		// then selects the view.
       		if (oldUseCenterView != newUseCenterView) {
       			setUsingCenterView(newUseCenterView,true);
           		}
            centerViewNum = param;
	        centerviewCmdExec(centerViewNum);
   			}
            break;
   		}
    }
    
    /**
     * Applies the master dial to the music stream, rounding to the nearest step, so 7.6 becomes 8.
     */
    public class volumeChanged extends changedVolume {
    	public void changed(double valueCur,envWithGEQ env) {
        	AudioManager mgr = (AudioManager)getSystemService(AUDIO_SERVICE);
           	mgr.setStreamVolume(AudioManager.STREAM_MUSIC,(int)(valueCur + 0.5),0);
    		}
    }
    
    /**
     * Turns the balance dial value into channel volumes: a negative value lowers the right channel
     * and a positive value lowers the left, each rounded to one decimal, then sends, stores and
     * saves them. For -0.34, right becomes 0.66, rounded to 0.7, and the dial snaps back to about
     * -0.3.
     */
    public class centerChanged extends changedVolume {
    	public void changed(double valueCur,envWithGEQ env) {
    		float leftVolume = 1.0f;
        	float rightVolume = 1.0f;
        	if (valueCur < 0.) {
        		rightVolume += valueCur;
    		} else if (valueCur > 0.) {
    			leftVolume -= valueCur;
    		}
        	leftVolume = (int)(leftVolume * 10.0f + 0.5) / 10.0f; 
        	rightVolume = (int)(rightVolume * 10.0f + 0.5) / 10.0f; 
            try {
                playerInterface.setVolume(leftVolume,rightVolume);
            } catch (Exception e) {
            }
        	env.setVolumeLR(leftVolume,rightVolume);
    	    env.saveParameters();
    	    double settedValue = getCenterValue(leftVolume,rightVolume); 
    	    if (settedValue != valueCur) {
    	    	centerView.setValue(settedValue,true);
    	    }
    		}
    }

    /**
     * Clears the art view and releases the images imgMng holds under key 1. It then looks up the
     * song's album id and shows that album's art file when the name is non-null and non-empty.
     * Otherwise the view stays cleared, and the frame redraws if visible.
     */
    private void setAlbumArt(int songId) {
        if (imgMng != null) {
        	imgMng.delMngfor(1);
        }
        songArtView.setFileName(null,true,1);
        
        Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Audio.Media.ALBUM_ID }; 
        String selection = MediaStore.Audio.Media._ID + " == " + Long.toString(songId); 
        Cursor cursor = getContentResolver().query(media,projection,selection,null,null);
        if (cursor != null) {
        	int AlbumArtID = -1;
        	if (cursor.moveToNext()) {
        		AlbumArtID = RowExpand.parseIntFromStr(cursor.getString(0));
           	}
        	cursor.close();
        	String AlbumArt = RowExpand.getAlbumArtName(this,AlbumArtID);            	
        	if (AlbumArt != null) { 
        		if (AlbumArt.equals("") == false) {
		            if (songArtView != null) {
		            	songArtView.setFileName(AlbumArt,true,1);
		            }
        		}
            }
        }
        projection = null;
	    FrameLayout parent = findViewById(ALBUM_ART_VIEW);
        if (parent != null) {
        	if (parent.getVisibility() == View.VISIBLE) {
        		parent.invalidate();
        	}
    	}
    }
	
    /**
     * Slot 0 holds the sleep timer state and slot 1 the state for every other id, as chosen by
     * getNumOfParamPushFlag.
     */
    private boolean[] pushFlags = new boolean[2];
    private int getNumOfParamPushFlag(int id) {
	    int n = 0;
		switch (id) {
		case R.id.sleep_timer:
			n = 0;
			break;
		default:
			n = 1;
			break;
		}
		return n;  
    }
    
    /**
     * Stores the flag, then swaps the icon only for the sleep timer and shuffle buttons; other ids
     * just store it.
     */
    private void setParamPushFlag(int id,boolean flag) {
        pushFlags[getNumOfParamPushFlag(id)] = flag;
	    ImageView iv = null;
	    int drawable = 0;
	    switch (id) {
	    case R.id.sleep_timer:
	    	iv = findViewById(id);
	    	drawable = (flag?(R.drawable.stat_notify_alarm2):(R.drawable.stat_notify_alarm));
	    	break;
	    case R.id.opt_shuffle:
	    	iv = findViewById(id);
	    	drawable = (flag?(R.drawable.opt_shufl_on):(R.drawable.opt_shufl));
	    	break;
	    }
	    if (iv != null && drawable != 0) {
	    	iv.setImageResource(drawable);
	    }
    }

    /**
     * Slot 0 holds the auto-play mode and slot 1 the value for every other id.
     */
    private int[] pushNums = { 0, -1 };
    private int getNumOfParamCurNum(int id) {
	    int n = 0;
		switch (id) {
		case R.id.opt_auto:
			n = 0;
			break;
		default:
			n = 1;
			break;
		}
		return n;  
    }
    
    /**
     * Stores the value and, for the auto button, shows the all, one or off icon.
     */
    private void setParamCurNum(int id,int param) {
        pushNums[getNumOfParamCurNum(id)] = param;
	    ImageView iv = null;
	    int drawable = 0;
	    switch (id) {
	    case R.id.opt_auto:
	    	iv = findViewById(id);
	    	if (param == envConst.RES_AUTO_ALL_NUM) {
		    	drawable = R.drawable.opt_auto_on;
	    	} else if (param == envConst.RES_AUTO_ONE_NUM) {
		    	drawable = R.drawable.opt_auto_1;
	    	} else {
		    	drawable = R.drawable.opt_auto;
	    	}	    		
	    	break;
	    }
	    if (iv != null && drawable != 0) {
	    	iv.setImageResource(drawable);
	    }
    }
    
    // Installs a factory that creates the options menu view itself so its background can be styled.
    private void ensureInflaterFactory() {
    	LayoutInflater service = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// A factory is set only when none exists yet. Returning null for other view names lets the
    	// inflater build them normally, and if reflection fails the menu view is built the default
    	// way. The created menu view is kept in vg so a later design change can restyle it.
    	LayoutInflater.Factory orgFactory = service.getFactory();
    	if (orgFactory == null) {
        	LayoutInflater.Factory factory = new LayoutInflater.Factory() {
    			public View onCreateView(String name,Context context,AttributeSet attrs) {
    			    if (name.equals("com.android.internal.view.menu.IconMenuView")) {
    		    		try {
    						Class< ? > clazz = getClassLoader().loadClass("com.android.internal.view.menu.IconMenuView");
    						Constructor< ? > constructor = clazz.getConstructor(Context.class,AttributeSet.class);
    						Object view = constructor.newInstance(context,attrs);
    	    			    vg = (ViewGroup)view;
    	    			    designCommon.setMenuBgDesign(vg,envGEQ.getBackgroundDesign());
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
                    return null;
                }
            };
            service.setFactory(factory);
    	}
    }
    
    /**
     * Transparent list with a transparent cache hint, so the screen design shows through while
     * scrolling.
     */
    public class EQListView extends ListView {
        public EQListView(Context context) {
        	super(context);
            setBackgroundColor( Color.argb( 0, 0, 0, 0 ));
            setCacheColorHint( Color.argb( 0, 0, 0, 0 ));
        }

    	/**
    	 * A finger down cancels the return timer, stops the analyzer, collapses the status area in
    	 * rotation 0 (saving its height once), hides the player controls and first command bar,
    	 * and shows the second bar. A move cancels the timer again, and lifting starts the
    	 * 2-second return timer. The event is always consumed after the list handles it.
    	 */
    	public boolean onTouchEvent(MotionEvent event) {
    		if (event.getAction() == MotionEvent.ACTION_DOWN) {
    	        stanbyTimerStop();
    	        setSamplingBarUse(false);
    	        boolean isAlbumArtView = (SuperLoudTrial.this.getWindow().getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_0);
            	if (isAlbumArtView && statusTop != null) {
            		if (prevHeight <= 0) {
		    			prevHeight = statusTop.getHeight();
            		}
            		changeViewHeight(statusTop,0);
            	}
                if (contl_player_top != null) {
	    			contl_player_top.setVisibility(View.INVISIBLE);
                }
    			if (centerCmdView != null) {
		            centerCmdView.setVisibility(View.INVISIBLE);
        		}
    			if (centerCmd2View != null) {
		            centerCmd2View.setVisibility(View.VISIBLE);
        		}
    		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
    	        stanbyTimerStop();
    		} else if (event.getAction() == MotionEvent.ACTION_UP) {
    	        stanbyTimerStart(CENTER_LIST_VIEW_STANBY_TIMER_SECOND);
    		}
    		super.onTouchEvent(event);
   	    	return true;
    	}
    }
    
}
