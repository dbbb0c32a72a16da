/*
 * Runs a bound Android service that drives a native PCM playback engine through JNI and takes
 * commands both through an AIDL stub and through custom broadcast actions. On creation it holds a
 * partial wake lock and starts a background thread. That thread initialises the native engine,
 * pushes the saved equalizer and playback settings into it, and registers the receivers and the
 * call-state listener only when initialisation returns OK. Queued broadcast commands go into
 * PlayerExecClass and are drained by one worker thread at a time, which starts, stops and steps
 * between songs. Each started song gets a monitor thread that tracks its position and, when
 * playback ends on its own, broadcasts the next or stop action back to the service. The volatile
 * counter threadCur is bumped on every start and close, and a monitor thread exits once the value
 * it captured no longer matches.
 */
package jp.taldatia.superloudtrial;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class PlayerService extends Service {
	/**
	 * Loads the native library when the class is first initialised; every native method declared
	 * at the end of the class is resolved against it.
	 */
	static
	{
		try {
			System.loadLibrary("superloudlib-trial");
		}
		catch (java.lang.ExceptionInInitializerError err) {
		}
	}
	
	final private static String app_name = "SuperLoud Trial";
	final private static String web_page = "http://app.example/android/";
	private static final String app_copyright1 = "Example Works Inc.";
	private static final String app_copyright2 = "サンプル工房";
	/**
	 * Idle auto-stop timer state, static so it outlives a single service instance; onCreate
	 * cancels any timer left running, and the sequence number only feeds log lines and wraps to 0
	 * once above 1000.
	 */
	private static boolean TimerStopPlayerServiceStatus = false;
	private static Timer TimerStopPlayerServiceProgress = null;
	private static int TimerStopPlayerServiceSeq = 0;
	/**
	 * Idle time before auto-stop; startTimerStopPlayerService turns 120 minutes into 120 * 60 *
	 * 1000 = 7,200,000 ms.
	 */
	final private int TimerStopPlayerServiceMinute = (1 * 120);	//  120分
	/**
	 * Set in onCreate and cleared at the end of onDestroy; CheckJniStart, the worker loop and the
	 * info broadcasts test it for null to see that the service is gone.
	 */
	private Context thisContext = null;


	/**
	 * Buffer handed to the native engine by streamPCMwaveGettingStart and returned as the same
	 * array to clients by waveGettingStart; sized 258 * 3 in onCreate and nulled in onDestroy.
	 */
	private int[] stwaves;
	
	private static long mLastClickTime = 0;
	/**
	 * Number of consecutive failed opens start() tolerates in all-songs mode before it shows a
	 * toast and gives up.
	 */
	private final int cantStartRenzokuMax = 5;
	
	// Runs queued player commands one after another.
	class runningBroadcastHeadsetControllerTrack extends Thread {
		/**
		 * Takes each command off the queue while holding the service lock, the same lock
		 * threadBroadcastRtn adds under. When the queue is empty it clears threadBroadcastUseing
		 * inside that lock, so the next add always starts a fresh worker. Commands with keycode 0
		 * are skipped. Each command first waits for native initialisation; if that never reaches
		 * OK, or the service is destroyed, the worker stops the service and ends.
		 */
		public void run() {
			if (null != pem) {
				while (threadBroadcastUseing) {
					PlayerExecClass.PlayerCmdClass pe;
					synchronized (PlayerService.this) {
						pe = pem.getFirstAndRemove();
						if (null == pe) {
							threadBroadcastUseing = false;
							return;
						}
					}
					int keycode = pe.Keycode;
					if (keycode == 0) {
						continue;
					}
					// 20 * 60 = 1200 seconds, polled every 50 ms by CheckJniStart, which is up to
					// 24,000 checks; after the first success each later call returns at once.
					if (true == CheckJniStart(20*60)) {
						// Play-type commands stop any current song first, bump threadCur so the
						// old monitor thread leaves its loop, and set startPlaying so that a
						// failed open in start() may move on to later songs.
						if (keycode == PlayerService.PS_ACTION_SERVICE_RESTART) {
							if (true == nowPlayingSong()) {
								Istop();
							}
							threadCur++;
							startPlaying = true;
							runningAudioPlay(pe.SongID, 0, false);
						} else if (keycode == PlayerService.PS_ACTION_SERVICE_INFO_REQUEST) {
							broadcastCurSongInfoForce(true, false, false, true);
						} else if (keycode == PlayerService.PS_ACTION_SERVICE_RESET_POS) {
							if (true == nowPlayingSong()) {
								Istop();
							}
							threadCur++;
							startPlaying = true;
							runningAudioPlay(pe.SongID, pe.SongTimePos, false);
						} else if (keycode == PlayerService.PS_ACTION_SERVICE_SET_EQ_PARAM) {
							envGEQ.getParameters();
							setEqualizerMode(envGEQ.getEQmode());
							setEqualizerParam(
								envGEQ.getMinDecibel(),
								envGEQ.getMaxDecibel(),
								envGEQ.getDivideCnt(),
								envGEQ.getHzs(),
								envGEQ.getValues()
							);
						} else if (keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
							if (true == nowPlayingSong()) {
								Istop();
							}
							threadCur++;
							startPlaying = true;
							runningAudioPlay(pe.SongID, pe.SongTimePos, pe.SongForPrev);
						} else if (keycode == KeyEvent.KEYCODE_MEDIA_STOP) {
							Istop();
						} else if (keycode == KeyEvent.KEYCODE_MEDIA_NEXT) {
							if (true == nowPlayingSong()) {
								Istop();
							}
							threadCur++;
							startPlaying = true;
							runningAudioNext();
						} else if (keycode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
							if (true == nowPlayingSong()) {
								Istop();
							}
							threadCur++;
							startPlaying = true;
							runningAudioPrev();
						} else if (keycode == PlayerService.PS_ACTION_CHANGED_PLAYLIST) {
							changedPlaylist();
						}
					} else {
						// Initialisation did not reach OK in time or the service was destroyed;
						// the rest of the queue is abandoned.
						if (null != thisContext) {
							stopSelf();
						}
						break;
					}
				}
				// Also reached when the loop ends by break, so a later command starts a new
				// worker.
				threadBroadcastUseing = false;
			}
		}
	}

	/**
	 * Service-only command codes queued next to the KeyEvent media keycodes and told apart by the
	 * worker's if-chain.
	 */
	private static final int PS_ACTION_SERVICE_RESET_POS = 103456789;
	private static final int PS_ACTION_SERVICE_RESTART = 103456790;
	private static final int PS_ACTION_SERVICE_INFO_REQUEST = 103456791;
	private static final int PS_ACTION_SERVICE_SET_EQ_PARAM = 103456792;
	private static final int PS_ACTION_CHANGED_PLAYLIST = 103456793;
	
	private NotificationManager nm = null;
	
	/**
	 * Handle from the latest streamPCMopen attempt, 0 when closed; playerLast holds the handle
	 * that actually started, and a nonzero playerLast is what nowPlayingSong reports as playing.
	 */
	private long player = 0;
	private long playerLast = 0;
	/**
	 * True while playback is wanted; when a song ends on its own the monitor thread goes to the
	 * next song only if this is set, and start() only retries other files while it is set.
	 */
	private boolean startPlaying = false;
	/**
	 * -1 means no song chosen; WithEQsendBroadcast and broadcastCurSongInfo2 replace a negative
	 * value with the first ID of the current order.
	 */
	private int lastSongID = -1;
	/**
	 * Generation counter read by monitor threads; volatile so a bump from another thread ends
	 * their loops.
	 */
	private volatile long threadCur = 0;
	
	/**
	 * Set by clients through the stub; when true the monitor thread sends a song-info broadcast
	 * each time the position passes another multiple of 1000.
	 */
	private boolean needAudioTruckbroadcast = false;
	
	/**
	 * Sample rate and channel count come from the stream header, atCurPos from
	 * streamPCMgetPosition and atOffsetPos is the start position in ms; getCurrentPlayTime
	 * combines all four.
	 */
	private int atChannel = 0;
	private int atSampleRate = 0;
	private long atCurPos = 0;
	private long atOffsetPos = 0;
	private envWithGEQ envGEQ = null;
	private PowerManager.WakeLock wl = null;
	private Handler handler = null;
	/**
	 * Toggled by the CURSONG_INFO_START and STOP actions; gates broadcastCurSongInfo but not
	 * broadcastCurSongInfoForce.
	 */
	private boolean useCurSongInfo = false;
	private boolean debugToast = false;
	
	private boolean SleepTimerStatus = false;
	private int SleepTimerMinute = 0;
	private Timer SleepTimerProgress = null;
	
	/**
	 * Filled by the call-state listener when a call interrupts playback and used to resume the
	 * same file at the same position once the call ends.
	 */
	private long breakTimePos = 0;
	private boolean breakTimeReturn = false;
	private String breakTimeFname = null;
	
	/**
	 * Becomes true only after native initialisation succeeds and all receivers are registered;
	 * onDestroy unregisters them only when it is set.
	 */
	private boolean jiniStarted = false;
	/**
	 * Result of streamPCMinit; starts as NONE and is set to BAD just before initialisation is
	 * attempted.
	 */
	private int ist = (int)pcm_init_st.PCM_INIT_ST_NONE;

	/**
	 * Passed unchanged to streamPCMinit.
	 */
	private String pzp = "Acr";
	
	/**
	 * True while a worker thread drains pem; set before the worker starts, inside the synchronized
	 * threadBroadcastRtn.
	 */
	private volatile boolean threadBroadcastUseing = false;
	/**
	 * Created on the first queued command and dropped in onDestroy.
	 */
	private PlayerExecClass pem = null;
	
	/**
	 * On ringing or off-hook while playing, reads the file name first and then stops. Stopping
	 * clears playerLast and bumps threadCur without touching atCurPos or atOffsetPos, so
	 * getCurrentPlayTime afterwards still gives the position at which playback stopped. Clearing
	 * startPlaying keeps start() from moving on to other songs.
	 */
	PhoneStateListener mListener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_RINGING:
					if (true == nowPlayingSong()) {
						breakTimeFname = envGEQ.getSongFileNameByID(lastSongID);
						stop();
						breakTimePos = getCurrentPlayTime();
						breakTimeReturn = true;
						startPlaying = false;
					}
					break;
				// When the call ends, resumes the saved file at the saved millisecond position by
				// calling start() directly, so the saved song ID is not rewritten.
				case TelephonyManager.CALL_STATE_IDLE:
					if (true == breakTimeReturn && null != breakTimeFname) {
						breakTimeReturn = false;
						atOffsetPos = breakTimePos;
						atCurPos = 0;
						startPlaying = start(breakTimeFname, atOffsetPos, false);
					}
					break;
				default:
            		break;
			}
		}
	};

	/**
	 * Binder interface handed out by onBind; most methods forward to the service's private methods
	 * or to native calls, and they run on binder threads rather than the main thread.
	 */
	private IPlayerService.Stub interfaceImpl = new IPlayerService.Stub() {
		public boolean getJiniStarted() throws RemoteException {
			return(jiniStarted);
		}
		
		public String getForms() throws RemoteException {
			return(PCMforms());
		}
		
		public long getInitVersion() throws RemoteException {
			return(streamPCMGetInitVersion());
		}

		public void setUseAudioChache(int useAudioChache)
				throws RemoteException {
			PlayerService.this.setUseAudioChache(useAudioChache);
		}

		public void setStartPlayingID(long songID, boolean playingFlag)
				throws RemoteException {
			PlayerService.this.setStartPlayingID(songID, playingFlag);
		}

		public void stopSongCur() throws RemoteException {
			// Stops at once on the binder thread instead of going through the command queue.
			Istop();
		}

		public boolean setSongID(long songID, long pos) throws RemoteException {
			return PlayerService.this.setSongID(songID, pos);
		}

		public long getPlayerNum() throws RemoteException {
			return PlayerService.this.getPlayerNum();
		}

		public boolean nowPlayingSong() throws RemoteException {
			return PlayerService.this.nowPlayingSong();
		}
	    
	    public long getCurrentSongID() throws RemoteException {
	    	return PlayerService.this.getCurrentSongID();
	    }

		public long getDuration() throws RemoteException {
			return PlayerService.this.getDuration();
		}

		public long getCurrentPlayTime() throws RemoteException {
			return PlayerService.this.getCurrentPlayTime();
		}

		public long getCurrentLoadTime() throws RemoteException {
			return PlayerService.this.getCurrentLoadTime();
		}
		
		public long getCurrentReadTime() throws RemoteException {
			return PlayerService.this.getCurrentReadTime();
		}
		
		public long setEqualizerParam(double minDecibel, double maxDecibel,
				long divideCnt, long[] hzs, double[] values) throws RemoteException {
			return PlayerService.this.setEqualizerParam(minDecibel, maxDecibel, divideCnt, hzs, values);
		}

		public long setEqualizerMode(long eqMode) throws RemoteException {
			return PlayerService.this.setEqualizerMode(eqMode);
		}

		public void eqSetDynamicLimiter(int dynamicLimiter)
				throws RemoteException {
			PlayerService.this.eqSetDynamicLimiter(dynamicLimiter);
		}

		public void eqSetLowHighCutFilter(boolean lowcut, boolean highCut)
				throws RemoteException {
			PlayerService.this.eqSetLowHighCutFilter(lowcut, highCut);
		}

		public void eqSetAlgorythem(boolean algorythem) throws RemoteException {
			PlayerService.this.eqSetAlgorythem(algorythem);
		}

		public void eqSetUseSilenceDetection(boolean UseSilenceDetection)
				throws RemoteException {
			PlayerService.this.streamPCMSilenceDetectionSetUsable(UseSilenceDetection);
		}

		public void eqSetSilenceDetectionOverSecond(long second)
				throws RemoteException {
			PlayerService.this.streamPCMSilenceDetectionSetOverSecond(second);
		}

		public void setVolume(double leftVolume, double rightVolume)
				throws RemoteException {
			PlayerService.this.streamSetPCMvolume(leftVolume, rightVolume);
			// Also records the volume in envGEQ, whose left and right values initThread passes to
			// streamSetPCMvolume on the next start.
			envGEQ.setVolumeLR(leftVolume, rightVolume);
		}
		
		public double[] getVolume() throws RemoteException {
			return PlayerService.this.streamGetPCMvolume();
		}
		
		public void setNoiseCanceler(boolean useFlag) throws RemoteException {
			PlayerService.this.streamPCMSetNoiseCanceler(useFlag);
		}

		public boolean SleepTimerGetStatus() throws RemoteException {
			return PlayerService.this.SleepTimerGetStatus();
		}

		public int SleepTimerGetTimes() throws RemoteException {
			return PlayerService.this.SleepTimerGetTimes();
		}

		public boolean SleepTimerStart(int minute) throws RemoteException {
			return PlayerService.this.SleepTimerStart(minute);
		}

		public void SleepTimerStop() throws RemoteException {
			PlayerService.this.SleepTimerStop();
		}
		
		public void eqSetBoost(double boost)
				throws RemoteException {
			PlayerService.this.eqSetBoost(boost);
		}
		
		public double eqGetBoost() throws RemoteException {
			return PlayerService.this.eqGetBoost();
		}
		
		public double eqGetBoostDefault() throws RemoteException {
			return PlayerService.this.eqGetBoostDefault();
		}

		public double eqGetBoostAreaMin() throws RemoteException {
			return PlayerService.this.eqGetBoostAreaMin();
		}

		public double eqGetBoostAreaMax() throws RemoteException {
			return PlayerService.this.eqGetBoostAreaMax();
		}

		@Override
		public boolean getSamplingBar(int channels, int sampleCnt,
				int valueMax, long wavesTimerMS, float snowTimeSecond) throws RemoteException {
			return PlayerService.this.getSamplingBar(channels, sampleCnt,
					 valueMax, wavesTimerMS, snowTimeSecond);
		}

		@Override
		public int[] waveGettingStart() throws RemoteException {
			// Returns the array the native engine writes into; it is null after onDestroy.
			return stwaves;
		}

		@Override
		public void setNeedAudioTruckbroadcast(boolean need) {
			needAudioTruckbroadcast = need;
		}

		@Override
		public boolean getNeedAudioTruckbroadcast() {
			return needAudioTruckbroadcast;
		}
	};

	/**
	 * Registered with the file data scheme because the scanner-finished intent carries a file URI;
	 * clears cached album art and forwards an app-specific action.
	 */
	private BroadcastReceiver sIntentReceiver = new BroadcastReceiver() {
        String action = null;
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	action = intent.getAction();
	        if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
	    		AlbumArtsClass.clean();
	    		WithEQsendBroadcast("jp.taldatia.superloudtrial.ACTION_MUSIC_SCANNER_FINISHED");
	        }
	    }
	};

	/**
	 * Reloads settings on each event. A plug-in with its option on resumes the last song at the
	 * current play time when nothing is playing and initialisation is done. An unplug or
	 * becoming-noisy event with its option on stops playback. Screen-on with the lock-screen
	 * option opens ScreenLockEnabled while a song is playing.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        String action = null;
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        action = intent.getAction();
	        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
	            // The state extra is 1 for plugged; a missing extra reads as 0 and counts as
	            // unplugged.
	            int headsetPlugIn = intent.getIntExtra("state", 0);
	            boolean plugged = (headsetPlugIn == 1);
				envGEQ.getParameters();
				if ( true == plugged ) {
					if ( (envGEQ.getUseHeadsetPlugIn() == true ) ) {
						if (false == nowPlayingSong() && true == jiniStarted) {
							// Runs on the receiver's thread, not the command queue;
							// getCurrentPlayTime gives -1 before any header was read, and
							// runningAudioPlay clamps that to 0.
							runningAudioPlay(lastSongID, (int)getCurrentPlayTime(), false);
						}
					}
				} else {
					if ( (envGEQ.getUseHeadsetPlugOut() == true ) ) {
						if (true == nowPlayingSong()) {
							Istop();
						}
					}
				}
			}  else if ( android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action) ){
				envGEQ.getParameters();
				if ( (envGEQ.getUseHeadsetPlugOut() == true ) ) {
					if (true == nowPlayingSong()) {
						Istop();
					}
				}
			} else if ( action.equals(Intent.ACTION_SCREEN_ON) ){
				envGEQ.getParameters();
				if ( (envGEQ.getUseLockScreen() == true ) ) {
					if ( true == nowPlayingSong() ) {
		                Intent screeni = new Intent(context, ScreenLockEnabled.class); 
		    			screeni.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		        		context.startActivity(screeni);
					}
				}
			}
	    }
	};

	/**
	 * Maps app actions to keycodes and queues them through threadBroadcastRtn. The info start and
	 * stop actions only flip useCurSongInfo, and the finish and expiry actions stop the service;
	 * in those branches keycode stays 0, so nothing is queued. Unknown actions return early.
	 */
	private BroadcastReceiver wIntentReceiver = new BroadcastReceiver() {
        String action = null;
        int keycode = 0;
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        action = intent.getAction();
	        keycode = 0;
	    	if ("jp.taldatia.superloudtrial.ACTION_SERVICE_PLAY".equals(action)) {
	    		keycode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
	    	} else if ("jp.taldatia.superloudtrial.ACTION_SERVICE_STOP".equals(action)) {
	    		keycode = KeyEvent.KEYCODE_MEDIA_STOP;
	    	} else if ("jp.taldatia.superloudtrial.ACTION_SERVICE_NEXT".equals(action)) {
        		keycode = KeyEvent.KEYCODE_MEDIA_NEXT;
	    	} else if ("jp.taldatia.superloudtrial.ACTION_SERVICE_PREVIOUS".equals(action)) {
        		keycode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
	    	} else if ("jp.taldatia.superloudtrial.ACTION_SERVICE_RESET_POS".equals(action)) {
        		keycode = PlayerService.PS_ACTION_SERVICE_RESET_POS;
	    	} else if ("jp.taldatia.superloudtrial.ACTION_SERVICE_RESTART".equals(action)) {
        		keycode = PlayerService.PS_ACTION_SERVICE_RESTART;
	    	} else if ("jp.taldatia.superloudtrial.ACTION_SERVICE_CURSONG_INFO_START".equals(action)) {
        		useCurSongInfo = true;
        	} else if ("jp.taldatia.superloudtrial.ACTION_SERVICE_CURSONG_INFO_STOP".equals(action)) {
        		useCurSongInfo = false;
        	} else if ("jp.taldatia.superloudtrial.ACTION_SERVICE_CURSONG_INFO_REQUEST".equals(action)) {
        		keycode = PlayerService.PS_ACTION_SERVICE_INFO_REQUEST;
        	} else if ("jp.taldatia.superloudtrial.ACTION_SERVICE_SET_EQ_PARAM".equals(action)) {
        		keycode = PlayerService.PS_ACTION_SERVICE_SET_EQ_PARAM;
        	} else if ("jp.taldatia.superloudtrial.ACTION_RELOAD_SONG_LIST".equals(action)) {
        		keycode = PlayerService.PS_ACTION_CHANGED_PLAYLIST;
	    	} else if ("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM".equals(action)) {
	            // Setting changes are applied at once on the receiving thread and never queued.
	            int cmdId = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_ID", -1);
				int param = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_PARAM", -1);
        		setSettingParam(cmdId, param);
	    		return;
        	} else if ("jp.taldatia.superloudtrial.ACTION_ALL_FINISHED".equals(action) ||
        				"jp.taldatia.superloudtrial.ACTION_SERVICE_EXPIRED".equals(action)) {
        		stopSelf();
        	} else {
        		return;
        	}
	        if (keycode != 0) {
				threadBroadcastRtn(keycode, intent);
			}
	    }
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Room for 258 * 3 ints; the first two are zeroed before the buffer is handed to the
		// native engine.
		int waves_array_max = 258;
		stwaves = new int[waves_array_max*3];
		if (null != stwaves) {
			stwaves[1] = stwaves[0] = 0;
		}
		jiniStarted = false;
		// Created on the thread running onCreate, so showToast posts reach that thread's looper.
		handler = new Handler();

		thisContext = this;
		
		threadBroadcastUseing = false;
		pem = null;
		
		// Cancels a static idle timer left over from an earlier instance so it cannot finish this
		// one.
		stopTimerStopPlayerService();
		if (TimerStopPlayerServiceSeq > 1000) {
			TimerStopPlayerServiceSeq = 0;
		}
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
    	if (null != pm) {
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
										  "PlayerServiceNextAuto");
			// Initialisation only starts when the wake lock was created; the lock is held until
			// onDestroy releases it.
			if (null != wl) {
				wl.acquire();
				nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				// Raises the priority of the thread running onCreate, not of the threads started
				// later.
				Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
	        	initThread();
			}
    	}
	}
	
	/**
	 * True when the version string stored in envGEQ is null or differs from the current ap_version
	 * resource.
	 */
	private boolean isFirstAfterUpdate() {
		boolean rtn = true;
		String oldVer = envGEQ.getMainActivityVerStr();
		String nowVer = getString(R.string.ap_version);
		if (null != oldVer && oldVer.equals(nowVer)) {
			rtn = false;
		}
		return rtn;
	}
	
	/**
	 * Deletes the stored activation files, but only when actf reports a data file name.
	 */
	private void deleteActs() {
		actf a = new actf();
		if (null != a) {
			String fname = a.getActivDataFname(thisContext);
			if (null != fname) {
				a.deleteActivFiles(thisContext);
			}
		}
	}
	
	/**
	 * Performs all native setup off the main thread. A failure from the package manager leaves the
	 * data and APK paths null, which keeps streamPCMinit from being called. After an app update
	 * the stored activation files are deleted before initialisation.
	 */
	private void initThread() {
		(new Thread() {
			public void run() {
				envGEQ = new envWithGEQ(thisContext, handler);

				String devID = DeviceId.getDevID(thisContext);
				DeviceId devid = new DeviceId();
				int version = devid.getVersion();
				int armVer = envGEQ.getCPUarchitecture();
				
				PackageManager pkm	= null;
				ApplicationInfo ai	= null;
				String dname = null;
				String apkn = null;

				try {
					pkm = thisContext.getPackageManager();
					ai = pkm.getApplicationInfo(getPackageName(), 0);
					if (null != ai) {
						dname = ai.dataDir;
						apkn = ai.sourceDir;
					}
				} catch (Exception e) { }
				
				if ( true == isFirstAfterUpdate() ) {
					deleteActs();
				}
				
				long sa = 0;
				actc a = new actc(thisContext);
				if (null != a) {
					sa = a.getActSa();
				}
				
				String app_copyrightR = getString(R.string.app_copyright);
				// Set to BAD before the check, so any mismatched resource or null path falls into
				// the default branch.
				ist = (int)pcm_init_st.PCM_INIT_ST_BAD;
				if( !((false == app_name.equals(getString(R.string.app_name))) ||
						(false == web_page.equals(getString(R.string.web_page))) ||
						((false == app_copyright1.equals(app_copyrightR)) &&
							(false == app_copyright2.equals(app_copyrightR))) ||
						(null == apkn) ||
						(null == dname)) ) {
					ist = streamPCMinit(true, version, devID, armVer, getPackageName(), dname, apkn, sa, pzp, 3);
				}
				// In the expired case no receivers are registered and jiniStarted stays false, so
				// queued commands keep answering with the expiry broadcast.
				switch(ist) {
				case (int)pcm_init_st.PCM_INIT_ST_EXPIRED:
					WithEQsendBroadcast("jp.taldatia.superloudtrial.ACTION_SERVICE_EXPIRED");
					break;
				// Settings are pushed into the engine before the receivers are registered, and
				// jiniStarted is set only after registration. CheckJniStart therefore releases
				// waiting commands only once everything is in place, and onDestroy unregisters
				// only what exists.
				case (int)pcm_init_st.PCM_INIT_ST_OK:
				{
					WithEQsendBroadcast("jp.taldatia.superloudtrial.ACTION_MAIN_FIRST");
					envGEQ.getParameters();
					lastSongID = envGEQ.getSongID();
					setEqualizerMode(envGEQ.getEQmode());
					setEqualizerParam(
						envGEQ.getMinDecibel(),
						envGEQ.getMaxDecibel(),
						envGEQ.getDivideCnt(),
						envGEQ.getHzs(),
						envGEQ.getValues()
					);
					streamPCMuseAudioChache(envGEQ.getUseAudioChache());
					eqSetDynamicLimiter(envGEQ.getEqDynamicLimiter());
					eqSetLowHighCutFilter(envGEQ.getEqLowCutFilter(), envGEQ.getEqHighCutFilter());
					eqSetAlgorythem(envGEQ.getEqAlgorythem());
					streamPCMSilenceDetectionSetUsable(envGEQ.getUseSilenceDetection());
					streamPCMSilenceDetectionSetOverSecond(envGEQ.getSilenceDetectionSecond());
					// Gives the engine the shared wave buffer; onDestroy calls
					// streamPCMwaveGettingEnd before it nulls the field.
					streamPCMwaveGettingStart(stwaves);
					waveSetGraphDBenh(envGEQ.getEqBarViewGraphDBenh());
					if (true == envGEQ.getManifactureSharp()) {
						streamPCMsetATjava(true);
					}
					eqSetBoost(envGEQ.getEqBoost());
					streamPCMSetNoiseCanceler(envGEQ.getNoiseCanceler());
					streamSetPCMvolume(envGEQ.getVolumeLeft(), envGEQ.getVolumeRight());
					IntentFilter commandFilter = new IntentFilter();
					commandFilter.addAction(Intent.ACTION_SCREEN_ON);
		            commandFilter.addAction(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY);
					commandFilter.addAction(Intent.ACTION_HEADSET_PLUG);
					// Raised priority so these system events reach this receiver ahead of
					// lower-priority ones.
					commandFilter.setPriority(3000);
					registerReceiver(mIntentReceiver, commandFilter);
					commandFilter = new IntentFilter();
			        commandFilter.addAction("jp.taldatia.superloudtrial.ACTION_SERVICE_PLAY");
			        commandFilter.addAction("jp.taldatia.superloudtrial.ACTION_SERVICE_STOP");
			        commandFilter.addAction("jp.taldatia.superloudtrial.ACTION_SERVICE_NEXT");
			        commandFilter.addAction("jp.taldatia.superloudtrial.ACTION_SERVICE_PREVIOUS");
			        commandFilter.addAction("jp.taldatia.superloudtrial.ACTION_SERVICE_RESET_POS");
			        commandFilter.addAction("jp.taldatia.superloudtrial.ACTION_SERVICE_RESTART");
			        commandFilter.addAction("jp.taldatia.superloudtrial.ACTION_SERVICE_CURSONG_INFO_START");
			        commandFilter.addAction("jp.taldatia.superloudtrial.ACTION_SERVICE_CURSONG_INFO_STOP");
			        commandFilter.addAction("jp.taldatia.superloudtrial.ACTION_SERVICE_CURSONG_INFO_REQUEST");
			        commandFilter.addAction("jp.taldatia.superloudtrial.ACTION_SERVICE_SET_EQ_PARAM");
			        commandFilter.addAction("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM");
			        commandFilter.addAction("jp.taldatia.superloudtrial.ACTION_RELOAD_SONG_LIST");
			        commandFilter.addAction("jp.taldatia.superloudtrial.ACTION_ALL_FINISHED");
			        commandFilter.addAction("jp.taldatia.superloudtrial.ACTION_SERVICE_EXPIRED");
					registerReceiver(wIntentReceiver, commandFilter);
			        commandFilter = new IntentFilter();
			        commandFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			        commandFilter.addDataScheme("file");
			        registerReceiver(sIntentReceiver, commandFilter);
			        if (null != thisContext) {
			            TelephonyManager tManager = (TelephonyManager)
			            		thisContext.getSystemService(TELEPHONY_SERVICE);
			            if (null != tManager && null != mListener) {
			                tManager.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);
			            }
			        }
			        jiniStarted = true;
					setStatusBar();
					if (ist == (int)PlayerService.pcm_init_st.PCM_INIT_ST_OK) {
						WithEQsendBroadcast("jp.taldatia.superloudtrial.ACTION_SERVICE_STARTED");
						WithEQsendBroadcast("jp.taldatia.superloudtrial.ACTION_SERVICE_CHANGED_SID");
					} else if (ist == (int)PlayerService.pcm_init_st.PCM_INIT_ST_EXPIRED) {
						WithEQsendBroadcast("jp.taldatia.superloudtrial.ACTION_SERVICE_EXPIRED");
					} else {
						stp();
					}
				}
					break;
				// Every other result, including BAD, deletes the stored activation data for this
				// device ID and tells the main activity to finish.
				default:
					streamPCMactivateDel(devID);
					if (debugToast) {
						showToast(thisContext, (ist == (int)pcm_init_st.PCM_INIT_ST_BAD)
							? "Can not Initialize (PCM_INIT_ST_BAD)."
							: "Can not Initialize."
							);
					}
					stp();
					break;
				}
			}
		}
		).start();
	}

	/**
	 * Uses notification ID 0, the only ID showNotification posts and delStatusBar cancels.
	 */
	private void setStatusBar() {
		if ( (envGEQ.getUseStatusBar() == true) ) {
			showNotification(thisContext, R.drawable.icon, getString(R.string.player_start_str),
					getString(R.string.player_service_str),
					getString(R.string.player_started_str)
			);
		}
	}
	
	private void delStatusBar() {
		if (null != nm) {
			nm.cancel(0);
		}
	}

	/**
	 * Broadcasts the action that tells the main screen to finish; the service itself keeps
	 * running.
	 */
	private void stp() {
		WithEQsendBroadcast("jp.taldatia.superloudtrial.ACTION_MAIN_FINISHED");
	}
	
	@Override
	public void onStart(Intent intent, int startID) {
		super.onStart(intent, startID);
	}

	@Override
	public void onDestroy() {
		// Timers are cancelled first so they cannot broadcast ALL_FINISHED during teardown.
		delStatusBar();
		stopTimerStopPlayerService();
		SleepTimerStop();
		
		if (jiniStarted) {
			if (null != mIntentReceiver) {
				unregisterReceiver(mIntentReceiver);
			}
			if (null != wIntentReceiver) {
				unregisterReceiver(wIntentReceiver);
			}
			if (null != sIntentReceiver) {
				unregisterReceiver(sIntentReceiver);
			}
			TelephonyManager tManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			if (null != tManager) {
				tManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
			}
		}
		// Releasing the wake lock before closing the player matters: PSstreamPCMclose would start
		// the idle timer, but startTimerStopPlayerService does nothing while wl is null.
		if (null != wl) {
			wl.release();
			wl = null;
		}
		PSstreamPCMclose(player);
		WithEQsendBroadcast("jp.taldatia.superloudtrial.ACTION_SERVICE_CHANGED_SID");
		WithEQsendBroadcast("jp.taldatia.superloudtrial.ACTION_SERVICE_STOPED");
		streamPCMwaveGettingEnd();
        streamPCMend();
		jiniStarted = false;
		stwaves = null;
		player = 0;
		playerLast = 0;
		lastSongID = -1;
		startPlaying = false;
		threadBroadcastUseing = false;
		pem = null;
		breakTimeReturn = false;
		breakTimeFname = null;
		if (debugToast) {
			showToast(this, getString(R.string.player_finished_str));
		}
		
		AlbumArtsClass.clean();
		
		// Cleared last so CheckJniStart loops and info broadcasts still running on other threads
		// see that the service is gone.
		thisContext = null;
        super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return interfaceImpl;
	}

	// Little-endian 32-bit value at offset.
    private int convertL4(byte b[], int offset) {
        int i = 0;
        // Masking with 0xff stops sign extension of negative bytes; for example bytes 44 AC 00 00
        // at the offset give 0x0000AC44 = 44100.
        i = i | ((int)b[offset + 3] & 0x000000ff) << 8 * 3;
        i = i | ((int)b[offset + 2] & 0x000000ff) << 8 * 2;
        i = i | ((int)b[offset + 1] & 0x000000ff) << 8 * 1;
        i = i | ((int)b[offset + 0] & 0x000000ff) << 8 * 0;
        return i;
    }

	/**
	 * Starts a monitor thread for the song just started and always returns true. The thread keeps
	 * the generation and handle it saw at launch and stops early whenever threadCur changes.
	 */
	private boolean audioTrackRtn() {
		(new Thread() {
			public void run() {
				long threadMy = threadCur;
				long playerMy = player;
				byte[] b = new byte[64];
				long lastReadingTimeMs = System.currentTimeMillis();
				
				long oldCurPos = 0;

				atCurPos = 0;
				Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

				int sleepCnt1 = 0;
				if (null != b) {
					// Polls the header up to 200 times at 50 ms intervals, about 10 seconds,
					// reading the sample rate from bytes 4 to 7 and the channel count from bytes 8
					// to 11.
					for (sleepCnt1=0; sleepCnt1 < 200 && threadMy == threadCur; sleepCnt1++) {
						if (streamPCMgetHeader(playerMy, b)) {
							atSampleRate = convertL4(b, 4);
							atChannel = convertL4(b, 8);
							if (atSampleRate > 0 && atChannel > 0) {
								b = null;
								break;
							}
						}
						try {
							Thread.sleep(50, 0);
						} catch (InterruptedException e) {
						}
					}
				}

				if (atSampleRate > 0 && atChannel > 0) {
					long n = 0;
					b = null;
					// Polls the position every 300 ms until the generation changes or the position
					// goes negative.
					while ((threadMy == threadCur) &&
							(n = streamPCMgetPosition()) >= 0) {
						// Only forward movement counts as progress; 10,000 ms with no advance ends
						// the loop below.
						if (atCurPos < n) {
							lastReadingTimeMs = System.currentTimeMillis();
						}
						atCurPos = n;

						// atCurPos / 1000 grows by one each time another 1000 position units pass,
						// which sets the pace of these optional broadcasts.
						if ( oldCurPos < (atCurPos / 1000) ) {
							oldCurPos = (atCurPos / 1000);
							if (needAudioTruckbroadcast) {
								broadcastCurSongInfo(true, false, false, true);
							}
						}
						
						try {
							Thread.sleep(300, 0);
						} catch (InterruptedException e) {
						}
						
						if (lastReadingTimeMs + 10000 <= System.currentTimeMillis()) {
							break;
						}
					}
				}
				
				streamPCMclose(playerMy);
				// Treated as a natural end only when no stop or newer start has replaced
				// playerLast. The service then broadcasts NEXT when playback was wanted and auto
				// mode is not off, and STOP otherwise; both come back through wIntentReceiver and
				// the command queue.
				if (playerMy == playerLast) {
					playerLast = 0;
					boolean serviceIsNext = false;
					if (startPlaying) {
						envGEQ.getParameters();
						if ( envConst.RES_AUTO_OFF_NUM != envGEQ.getPlayAllSongs() ) {
							serviceIsNext = true;
						}
					}
					if (serviceIsNext) {
						WithEQsendBroadcast("jp.taldatia.superloudtrial.ACTION_SERVICE_NEXT");
					} else {
						WithEQsendBroadcast("jp.taldatia.superloudtrial.ACTION_SERVICE_STOP");
					}
				}
			}
		}).start();

		return true;
	}

	/**
	 * Reloads the saved song ID and the current order, then starts from that song's index, or 0 if
	 * the song is not in range. Each try steps one place back or forward, mapped through the
	 * shuffle order when shuffle is on, and wraps around. For example, with n = 5 and index 0,
	 * previous gives -1 % 5 = -1 and then -1 + 5 = 4. It tries at most n times until an ID of 0 or
	 * more comes back, saves that ID and returns its file name. With an empty order it returns
	 * null and saves nothing.
	 */
	private String getFilenameAudioNextPrev(boolean forPrev) {
		String nextFname = null;
		envGEQ.getParameters();
		lastSongID = envGEQ.getSongID();
		songOrder songorder = new songOrder();
		songorder.loadOrderForCurrent();
		int n = songorder.getIDlengthNotAll();
		if (n > 0) {
			int nn = 0;
			int lastSongNum = songorder.getNumbyID(lastSongID);
			if (lastSongNum >= 0 && lastSongNum < n) {
				nn = lastSongNum;
			}
			
			int nnn;
			for (int i=0; i<n; i++) {
				if (envGEQ.getPlayShuffle()) {
					nnn = songorder.getSongNumShuffle(this, handler, nn);
				} else {
					nnn = nn;
				}
				if (true == forPrev) {
					nnn--;
				} else {
					nnn++;
				}
				nnn %= n;
				if (nnn < 0) {
					nnn += n;
				}
				if (envGEQ.getPlayShuffle()) {
					nn = songorder.getIDbyNumShuffle( this, handler, nnn, !forPrev );
				} else {
					nn = nnn;
				}
				if (nn < 0 || nn >= n) {
					nn %= n;
					if (nn < 0) {
						nn += n;
				    }
				}
				lastSongID = songorder.getIDbyNum(nn);
				if (lastSongID >= 0) {
					break;
				}
			}
			envGEQ.setSongID(lastSongID);
			envGEQ.saveParameters();
			nextFname = envGEQ.getSongFileNameByID(lastSongID);
		}
		return(nextFname);
	}
	
	/**
	 * In the repeat-one auto mode the current song's file is reused; otherwise the next or
	 * previous song is chosen. Playback always starts from position 0.
	 */
	private boolean runningAudioNextPrev(boolean forPrev) {
		boolean rtn = false;
		startPlaying = true;
		envGEQ.getParameters();
		String nextFname;
		if ( envConst.RES_AUTO_ONE_NUM != envGEQ.getPlayAllSongs() ) {
			nextFname = getFilenameAudioNextPrev(forPrev);
		} else {
			nextFname = envGEQ.getSongFileNameByID(lastSongID);
		}
		if (null != nextFname) {
			rtn = start(nextFname, 0, forPrev);
		}
		return rtn;
	}
	
	private boolean runningAudioNext() {
		return runningAudioNextPrev(false);
	}
	
	private boolean runningAudioPrev() {
		return runningAudioNextPrev(true);
	}

	/**
	 * Maps the requested ID to its index in the current order and falls back to index 0 when it is
	 * not in range, so an unknown ID plays the first song. A negative time starts at 0. An empty
	 * order returns false without starting anything.
	 */
	private boolean runningAudioPlay(int songID, int timePos, boolean forPrev) {
		boolean rtn = false;
		lastSongID = songID;
		songOrder songorder = new songOrder();
		songorder.loadOrderForCurrent();
		int n = songorder.getIDlengthNotAll();
		if (n > 0) {
			int nn = 0;
			int lastSongNum = songorder.getNumbyID(lastSongID);
			if (lastSongNum >= 0 && lastSongNum < n) {
				nn = lastSongNum;
			}
			lastSongID = songorder.getIDbyNum(nn);
			String nextFname = envGEQ.getSongFileNameByID(lastSongID);
			long startTime = timePos;
			if (startTime < 0) {
				startTime = 0;
			}
			rtn = IstartID(nextFname, startTime, lastSongID, forPrev);
		}
		return(rtn);
	}

	/**
	 * Saves the cache setting before applying it, so a later initThread restores the same value.
	 */
	public void setUseAudioChache(int useAudioChache) {
		envGEQ.getParameters();
		envGEQ.setUseAudioChache(useAudioChache);
		envGEQ.saveParameters();		
		streamPCMuseAudioChache(useAudioChache);
	}
	
	/**
	 * Only records and saves the selection; nothing starts playing here.
	 */
	public void setStartPlayingID(long songID, boolean playingFlag) {
		lastSongID = (int)songID;
		startPlaying = playingFlag;
		setSongNumWithEnv(lastSongID);
	}

	private void setSongNumWithEnv(int songID) {
		envGEQ.getParameters();
		envGEQ.setSongID(songID);
		envGEQ.saveParameters();
	}
	
	/**
	 * Selects a song and offset without playing it. With atCurPos at 0, getCurrentPlayTime reports
	 * exactly pos once a header rate is known. The broadcast marks the song as reset.
	 */
	private boolean setSongID(long songID, long pos) {
		lastSongID = (int)songID;
		atOffsetPos = pos;
		atCurPos = 0;
		setSongNumWithEnv(lastSongID);
		broadcastCurSongInfoForce(true, false, true, true);
		return true;
	}
	
	private boolean IstartID(String path, long pos, long songID, boolean forPrev) {
		lastSongID = (int)songID;
		setSongNumWithEnv(lastSongID);
		startPlaying = true;
		return start(path, pos, forPrev);
	}
	
	/**
	 * Sends a not-playing info broadcast before closing, and clears startPlaying so start() does
	 * not move on to other songs.
	 */
	private void Istop() {
		broadcastCurSongInfoForce(false, false, false, false);
		startPlaying = false;
		stop();
	}

	/**
	 * Closes the current player and then tries to open and start path at pos. Success requires
	 * both setPos and start to return 0; the handle then becomes playerLast, threadCur is bumped
	 * again and a new monitor thread begins. On failure it retries only while playback is wanted
	 * and the mode is all-songs. It stops after 5 failures or when stepping wraps back to the
	 * first file. Any final failure ends in Istop.
	 */
	private boolean start(String path, long pos, boolean forPrev) {
		boolean rtn = false;
		String inFname = path;
		
		int renzoku = 0;
		PSstreamPCMclose(player);

		for (;;) {
			if (null != path &&
				0 != path.compareTo("")) {
				// Each attempt bumps threadCur first, so a monitor thread from an earlier attempt
				// stops before the new handle is opened.
				threadCur++;
				atOffsetPos = pos;
				atCurPos = 0;
				broadcastCurSongInfo2(false, true, true, true, pos, pos);
				player = streamPCMopen(path);
				if (player > 0) {
					// Opening a song cancels the idle auto-stop timer; closing the playing song in
					// PSstreamPCMclose starts it again.
					stopTimerStopPlayerService();
					if (0 == streamPCMsetPos(player, pos) &&
						0 == streamPCMstart(player) ) {
						rtn = true;
						playerLast = player;
						WithEQsendBroadcast("jp.taldatia.superloudtrial.ACTION_SERVICE_CHANGED_SID");
						threadCur++;
						audioTrackRtn();
						secondAct(this);
					} else {
						PSstreamPCMclose(player);
					}
				}
			}
			if (rtn) {
				break;
			} else {
				threadCur++;
				streamPCMdeleteTmpDatas(playerLast);
				if (false == startPlaying) {
					break;
				}
				envGEQ.getParameters();
				if (envConst.RES_AUTO_ALL_NUM != envGEQ.getPlayAllSongs() ) {
					break;
				}
				if ( ++renzoku >= cantStartRenzokuMax ) {
					showToast(this, "Can not Open Files.");
					break;
				}
				path = getFilenameAudioNextPrev(forPrev);
				// A null or empty next path leads to another round and still counts toward the
				// failure limit.
				if (null == path ||
					0 == path.compareTo("")) {
				} else {
					if (path.equals(inFname)) {
						showToast(this, "Can not Playback a song.");
						break;
					}
				}
				continue;
			}
		}
		if (!rtn) {
			Istop();
		}
		return rtn;
	}
	
	private void secondAct(Context c) {
		actc a = new actc(c);
		if (null != a) {
			a.secondActCheck();
		}
	}
	
	private void stop() {
		PSstreamPCMclose(player);
	}
	
	/**
	 * Always bumps threadCur so the current monitor thread exits. Closing the handle that was
	 * playing clears playerLast and starts the idle timer, so after 120 minutes without a new song
	 * ALL_FINISHED is broadcast, which wIntentReceiver turns into stopSelf.
	 */
	public void PSstreamPCMclose(long splayer) {
		threadCur++;
		if (splayer != 0) {
			streamPCMclose(splayer);
			if (true == (playerLast == splayer)) {
				playerLast = 0;
				startTimerStopPlayerService();
			}
			WithEQsendBroadcast("jp.taldatia.superloudtrial.ACTION_SERVICE_CHANGED_SID");
		}
	}

    /**
     * Does nothing while no wake lock is held, which includes the time after onDestroy. The task
     * cancels its own timer on the first run, so despite the repeating schedule it fires once and
     * broadcasts ALL_FINISHED.
     */
    private boolean startTimerStopPlayerService() {
	    if (null != TimerStopPlayerServiceProgress) {
	        stopTimerStopPlayerService();
	    }
	    if (null != wl) {
       		TimerStopPlayerServiceSeq++;
	    	Log.i("startTimerStopPlayerService",  "Start Minutes: " + Integer.toString(TimerStopPlayerServiceMinute) + ", Seq: " + Integer.toString(TimerStopPlayerServiceSeq));
	    	TimerStopPlayerServiceStatus = true;
	    	int TimerMS = TimerStopPlayerServiceMinute * 60 * 1000;
	    	TimerStopPlayerServiceProgress = new Timer(true);
	    	if (null != TimerStopPlayerServiceProgress) {
	    		TimerStopPlayerServiceProgress.schedule(new TimerTask() {
					@Override
					public void run() {
	        			stopTimerStopPlayerService();
	        			Log.i("startTimerStopPlayerService", "stopSelf, Seq: " + Integer.toString(TimerStopPlayerServiceSeq));
	        			WithEQsendBroadcast("jp.taldatia.superloudtrial.ACTION_ALL_FINISHED");
					}
					}, TimerMS, TimerMS);
	    	} else {
	    		TimerStopPlayerServiceStatus = false;
	    	}
	    }
	    return(TimerStopPlayerServiceStatus);
    }

    /**
     * Swallows exceptions from cancel and always leaves the status false.
     */
    private void stopTimerStopPlayerService() {
    	if (null != TimerStopPlayerServiceProgress) {
       		Log.i("stopTimerStopPlayerService",  "stop, Seq: " + Integer.toString(TimerStopPlayerServiceSeq));
    		try {
	    		TimerStopPlayerServiceProgress.cancel();
	    	} catch(NullPointerException	e) { 
	    	} catch(IllegalArgumentException e) {
	    	} catch(IllegalStateException  e) {
	    	}
	    	TimerStopPlayerServiceProgress = null;
    	}
   		TimerStopPlayerServiceStatus = false;
    }

	/**
	 * Returns the latest open handle, which may be 0 or a failed result.
	 */
	private long getPlayerNum() {
		return player;
	}

	private boolean nowPlayingSong() {
		boolean rtn = false;
		if (playerLast > 0) {
			rtn = true;
		}
		return rtn;
	}
	
	private int getCurrentSongID() {
		return lastSongID;
	}

	private long getDuration() {
		return streamPCMgetDuration();
	}

	/**
	 * Play time in ms equals atOffsetPos + atCurPos * 1000 / (sampleRate * channels). For example,
	 * offset 5000, rate 44100, 2 channels and atCurPos 882000 give 5000 + 882,000,000 / 88,200 =
	 * 15000. It returns -1 before a header has supplied a rate and channel count.
	 */
	private long getCurrentPlayTime() {
		long rtn = -1;
		if (atCurPos >= 0) {
			int n = atSampleRate * atChannel;
			if (n != 0) {
				rtn = atOffsetPos;
				rtn += (atCurPos * 1000) / n;
			}
		}
		return rtn;
	}

	private long getCurrentLoadTime() {
		return streamPCMgetCurrentLoadTime();
	}

	private long getCurrentReadTime() {
		return streamPCMgetCurrentReadTime();
	}

	/**
	 * Reloads settings and then passes the arguments to the native call in its own order, with the
	 * band count first and the decibel limits last.
	 */
	private long setEqualizerParam(double minDecibel, double maxDecibel,
			long divideCnt, long[] hzs, double[] values) {
		envGEQ.getParameters();
		return streamPCMsetEqualizerParam(
			divideCnt,
			hzs,
			values,
			minDecibel,
			maxDecibel
			);
	}

	private long setEqualizerMode(long eqMode) {
		return streamPCMsetEqualizerMode(
				eqMode
				);
	}
	
	private boolean getSamplingBar(int channels, int sampleCnt,
			int valueMax, long wavesTimerMS, float snowTimeSecond) {
		return streamPCMgetSamplingBar( channels, sampleCnt,
		 		 						valueMax, wavesTimerMS, snowTimeSecond );
	}

	/**
	 * Tapping the notification brings SuperLoudTrial to the front; any earlier notification with
	 * ID 0 is cancelled before the new one is posted.
	 */
	private void showNotification(Context context,
			int iconID, String ticker, String title, String message) {
		if (null != context) {
			Notification notification = new Notification(iconID, ticker,
					System.currentTimeMillis());
			if (null != notification) {
				Intent i = new Intent(context, SuperLoudTrial.class);
				if (null != i) {
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					PendingIntent intent = PendingIntent.getActivity(context, 0, i, 0);
					if (null != intent) {
						notification.setLatestEventInfo(context, title,
								message, intent);
						if (null != nm) {
							delStatusBar();
							nm.notify(0, notification);
						}
					}
				}
			}
		}
	}

	private void sendBroadcastReal(Intent i) {
		if (null != i) {
			sendBroadcast(i);
		}
	}

	/**
	 * For CHANGED_SID the song ID and the playing flag are attached. A negative lastSongID is
	 * first replaced by the first ID of the current order, which also saves it.
	 */
	private void WithEQsendBroadcast(String act) {
		if (null != act && act.length() > 0) {
        	Intent i = new Intent(act, null);
        	if (null != i) {
				if (act.equals("jp.taldatia.superloudtrial.ACTION_SERVICE_CHANGED_SID")) {
					int songID = lastSongID;
					
					if ( songID < 0) {
						songID = lastSongID = getFirstIDinOrders();
					}
					i.putExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_CHANGED_SID_ID",  songID);
					i.putExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_CHANGED_SID_PLAYING", nowPlayingSong());
				}
				sendBroadcastReal(i);
        	}
        }
	}

	/**
	 * Applies a setting change named by cmdId. For an equalizer mode change, a playing song is
	 * stopped, the mode and cache setting are reapplied, and the same song is restarted at the
	 * time it had reached. Stopping leaves the position fields alone, which keeps that time
	 * available for the restart.
	 */
	private void setSettingParam(int cmdId, int param) {
		switch (cmdId) {
		case R.id.opt_auto:
		case R.id.opt_shuffle:
		case R.id.opt_songsel:
			envGEQ.getParameters();
			break;
		case R.id.eq_mode:
		    {
				boolean	needReplay = nowPlayingSong();
				if (needReplay) {
					Istop();
				}
				envGEQ.getParameters();
				setEqualizerMode(envGEQ.getEQmode());
				setUseAudioChache(envGEQ.getUseAudioChache());
				if (needReplay) {
					int songID = getCurrentSongID();
					long CurTimeint = getCurrentPlayTime();
					runningAudioPlay(songID, (int)CurTimeint, false);
				}
			}
			break;
		case envConst.SERVICE_PARAMETER:
			envGEQ.getParameters();
			if (envGEQ.getUseStatusBar()) {
				setStatusBar();
			} else {
				delStatusBar();
			}
			break;
		case envConst.CHANGED_PARAMETER:
			envGEQ.getParameters();
			break;
		case R.id.analyzerTop:
			envGEQ.getParameters();
			waveSetGraphDBenh(envGEQ.getEqBarViewGraphDBenh());
			break;
		default:
			break;
		}
	}

	/**
	 * Passes the inverse of the enhancement flag to the native graph setting.
	 */
	private void waveSetGraphDBenh(boolean GraphDBenh) {
		streamPCMwaveSetGraphDB(
			!GraphDBenh
			);
	}

	/**
	 * If the current song is gone from the new order, playback is stopped and the first song of
	 * the order is selected; a playing song is then restarted from 0 on that first song. If there
	 * is no first song, or the current song is still in the order, it only reselects lastSongID at
	 * offset 0 and broadcasts the info.
	 */
	private void changedPlaylist() {
	    boolean res = false;
		if (false == getPlaybackSongNumFromSongID(lastSongID)) {
			res = nowPlayingSong();
			if (res) {
				Istop();
			}
			lastSongID = getFirstIDinOrders();
			if (lastSongID < 0) {
				res = false;
			}
		}
		if (res) {
			Istop();
			threadCur++;
	        startPlaying = true;
			runningAudioPlay(lastSongID, 0, false);
		} else {
			setSongID(lastSongID, 0);
		}
	}

	/**
	 * Picks index 0 of the order, mapped through the shuffle order when shuffle is on, and saves
	 * it as the current song. It returns -1 when the order is empty or envGEQ is not yet created.
	 */
	private int getFirstIDinOrders() {
		int id = -1;
		songOrder songorder = new songOrder();
		songorder.loadOrderForCurrent();
		int n = songorder.getIDlengthNotAll();
		if (n > 0 && null != envGEQ) {
			int nn = 0;
			if (envGEQ.getPlayShuffle()) {
				nn = songorder.getIDbyNumShuffle(this, handler, nn, true);
			}
			id = songorder.getIDbyNum(nn);
			envGEQ.getParameters();
			envGEQ.setSongID(id);
			envGEQ.saveParameters();
		}
		return id;
	}
	
	/**
	 * True only for a non-negative ID whose index lies within the current order.
	 */
	private boolean getPlaybackSongNumFromSongID(int songID) {
		boolean rtn = false;
		if (songID >= 0) {
			songOrder songorder = new songOrder();
			songorder.loadOrderForCurrent();
			int n = songorder.getIDlengthNotAll();
			if (n > 0) {
				int lastSongNum = songorder.getNumbyID(songID);
				if (lastSongNum >= 0 && lastSongNum < n) {
					rtn = true;
				}
			}
		}
		return( rtn );
	}
	
	/**
	 * Polls every 50 ms for up to timeoutSecond seconds. It returns true only when initialisation
	 * finished with OK, and false on timeout, on a non-OK result or once thisContext is cleared.
	 */
	private boolean CheckJniStart(int timeoutSecond) {
		boolean rtn = false;
		int maxcnt = (timeoutSecond * 1000) / 50;
		int i;
		for (i=0; i<maxcnt && null != thisContext; i++) {
			if (true == jiniStarted) {
				if (ist == (int)pcm_init_st.PCM_INIT_ST_OK) {
					rtn = true;
				}
				break;
			} else {
				try {
					Thread.sleep(50, 0);
				} catch (InterruptedException e) {
				}
			}
		}
		return( rtn );
	}
	
	/**
	 * Synchronized on the service, the same lock the worker uses to take commands, so adding and
	 * the idle check cannot interleave. When ist is not OK, which includes the time initThread is
	 * still running, the command is not queued and an expiry or finish broadcast is sent instead.
	 */
	private synchronized boolean threadBroadcastRtn(int keycode, Intent intent) {
		boolean rtn = false;
		if (ist != (int)pcm_init_st.PCM_INIT_ST_OK) {
			if (ist == (int)pcm_init_st.PCM_INIT_ST_EXPIRED) {
				WithEQsendBroadcast("jp.taldatia.superloudtrial.ACTION_SERVICE_EXPIRED");
			} else {
				stp();
			}
		} else {
			if (null == pem) {
				pem = new PlayerExecClass();
				if (null == pem) {
					return rtn;
				}
			}
			PlayerExecClass.PlayerCmdClass pe;
			pe = pem.getNew();
			if (null != pe) {
				pe.Keycode = keycode;
				// Without the USE extra, play resumes the saved song at the current play time;
				// with it, the ID, time and direction come from the extras, with defaults of -1, 0
				// and false.
				if (keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
					if (false == intent.getBooleanExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_USE", false)) {
						envGEQ.getParameters();
						pe.SongID = envGEQ.getSongID();
						pe.SongTimePos = (int) getCurrentPlayTime();
						pe.SongForPrev = false;
					} else {
						pe.SongID = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_ID", -1);
						pe.SongTimePos = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_TIMEPOS", 0);
						pe.SongForPrev = intent.getBooleanExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_FOR_PREV", false);
					}
				} else if (keycode ==  PlayerService.PS_ACTION_SERVICE_RESET_POS) {
					pe.SongID = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_ID", -1);
					pe.SongTimePos = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_TIMEPOS", 0);
				} else if (keycode ==  PlayerService.PS_ACTION_SERVICE_RESTART) {
					pe.SongID = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_ID", -1);
				}
				if (pem.add(pe)) {
					// Sets the flag before starting the thread and under the lock, so at most one
					// worker is started per drain.
					if (false == threadBroadcastUseing) {
						runningBroadcastHeadsetControllerTrack threadBroadcast = new runningBroadcastHeadsetControllerTrack();
						if (null != threadBroadcast) {
							threadBroadcastUseing = true;
							threadBroadcast.start();
						}
					}
				}
				rtn = true;
			}
		}
		return rtn;
	}
	
	/**
	 * Builds the song-info broadcast. Duration and positions are narrowed to int, and the playing
	 * flag is either read live or taken from setPlaying depending on usePlaying.
	 */
	private void broadcastCurSongInfo2(
			boolean usePlaying, boolean setPlaying, boolean songReset, boolean useTime,
			long timepos, long loadpos) {
		if (thisContext != null) {
        	Intent i = new Intent("jp.taldatia.superloudtrial.ACTION_SERVICE_CURSONG_INFO_BC", null);
        	if (null != i) {
        		int songID = lastSongID;
				
				if ( songID < 0) {
					songID = lastSongID = getFirstIDinOrders();
				}
				i.putExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_RESET",  songReset);
				i.putExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_ID",  songID);
				i.putExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_DURATION", (int) getDuration());
				i.putExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_USE_TIME", useTime);
				i.putExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_TIMEPOS", (int) timepos);
				i.putExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_LOADPOS", (int) loadpos);
				i.putExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_PLAYING",
							(usePlaying) ? nowPlayingSong() : setPlaying);
				sendBroadcastReal(i);
        	}
		}
	}
	
	private void broadcastCurSongInfo(boolean usePlaying, boolean setPlaying,
									boolean songReset, boolean useTime) {
		if (useCurSongInfo && thisContext != null) {
			broadcastCurSongInfo2(usePlaying, setPlaying, songReset, useTime,
				getCurrentPlayTime(), getCurrentLoadTime());
		}
	}
	
	private static Context contextToast = null;
	private static String textToast = null;
	/**
	 * Shared runnable that shows whatever context and text were stored last, run on the handler's
	 * looper.
	 */
	private static Runnable showToastRun = new Runnable() {
			@Override
			public void run() {
				showToast2(contextToast, textToast);
			}
		};
	private void broadcastCurSongInfoForce(
			boolean usePlaying, boolean setPlaying, boolean songReset, boolean useTime) {
		if (thisContext != null) {
			broadcastCurSongInfo2(usePlaying, setPlaying, songReset, useTime,
				getCurrentPlayTime(), getCurrentLoadTime());
		}
	}
	
	private boolean SleepTimerGetStatus() {
		return SleepTimerStatus;
	}
	
	private int SleepTimerGetTimes() {
		return SleepTimerMinute;
	}

	/**
	 * A minute value of 0 or less only cancels any running timer and returns false. For example,
	 * 30 minutes gives 1,800,000 ms. The task stops its own timer, so it fires once, and the
	 * ALL_FINISHED it sends makes wIntentReceiver stop the service. Values above 35791 minutes
	 * overflow the int millisecond count.
	 */
	private boolean SleepTimerStart(int minute) {
	    if (null != SleepTimerProgress) {
	    	SleepTimerStop();
	    }
	    if (minute > 0) {
        	SleepTimerMinute = minute;
	    	SleepTimerStatus = true;
	    	int TimerMS = SleepTimerMinute * 60 * 1000;
	    	SleepTimerProgress = new Timer(true);
	    	if (null != SleepTimerProgress) {
	    		SleepTimerProgress.schedule(new TimerTask() {
		        	@Override
		        	public void run() {
		        		WithEQsendBroadcast("jp.taldatia.superloudtrial.ACTION_ALL_FINISHED");
		        		SleepTimerStop();
		        	}
		        	}, TimerMS, TimerMS);
	    	} else {
	    		SleepTimerStatus = false;
	    	}
	    }
	    return(SleepTimerStatus);
    }

    private void SleepTimerStop() {
    	if (null != SleepTimerProgress) {
    		SleepTimerProgress.cancel();
	    	SleepTimerProgress = null;
    	}
   		SleepTimerStatus = false;
    }

	/**
	 * Toasts are posted to the handler rather than shown directly, because callers include worker
	 * threads.
	 */
	private void showToast(Context context, String text) {
		contextToast = context;
		textToast = text;
		if (null != handler) {
			handler.post(showToastRun);
		}
	}

	private static void showToast2(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	
	private String PCMforms() {
    	return streamPCMforms();
	}
	
	// Native Proc Class.
    public native String streamPCMforms();
    public native boolean streamPCMusable(String path);
    public native void streamPCMuseAudioChache(int useAudioChache);
    public native void streamPCMactivateDel(String devID);
    public native int streamPCMinit(boolean isService, long key1, String devID, int armVer,
							String packageName, String dataDir, String apkPath,
							long sa, String pzp, int mode);
    public native void streamPCMend();
    public native String streamPCMerrorInfo();
    /**
     * Calls that take a player use the handle returned here; start() treats a return of 0 from
     * streamPCMsetPos and streamPCMstart as success and a handle of 0 or less as a failed open.
     */
    public native long streamPCMopen(String path);
    public native boolean streamPCMisLocked(long player, long pos);
    public native boolean streamPCMgetHeader(long player, byte[] header);
    public native int streamPCMsetPos(long player, long pos);
    public native boolean streamPCMread(long player, long size, byte[] buffer);
    public native int streamPCMpause(long player);
    public native int streamPCMstart(long player);
    public native int streamPCMclose(long player);
    /**
     * Takes no handle; the monitor thread reads it as the position of the stream now playing.
     */
    public native long streamPCMgetPosition();
    public native long streamPCMgetDuration();
    public native long streamPCMgetCurrentLoadTime();
	public native long streamPCMgetCurrentReadTime();
    public native long streamPCMsetEqualizerParam( long divideCnt,
    												long[] hzs,
    												double[] values,
    												double minDecibel,
    												double maxDecibel );
    public native long streamPCMsetEqualizerMode(long eqMode);
	public native void eqSetDynamicLimiter(int dynamicLimiter);
	public native void eqSetLowHighCutFilter(boolean lowcut, boolean highCut);
	public native void eqSetAlgorythem(boolean algorythem);
	public native void streamSetPCMvolume(double leftVolume, double rightVolume);
	public native boolean streamPCMdeleteTmpDatas(long player);
	
	public native boolean streamPCMgetSamplingBar(int channels, int sampleCnt,
			int valueMax, long wavesTimerMS, float snowTimeSecond);
	public native void streamPCMwaveGettingStart(int[] waves);
	public native void streamPCMwaveGettingEnd();
	public native void streamPCMsetATjava(boolean mf);
	
    public native boolean streamPCMwaveGetGraphDB();
    public native void streamPCMwaveSetGraphDB(boolean graphDB);
	
	public native long streamPCMGetInitVersion();
	public native long streamPCMGetBufferMaxSize();
	public native long streamPCMGetStacksMaxSize();
	
	public native void streamPCMSilenceDetectionSetUsable(boolean isUse);
	public native void streamPCMSilenceDetectionSetOverSecond(long second);
	
	public native double[] streamGetPCMvolume();
	
	public native void streamPCMSetNoiseCanceler(boolean useFlag);

	public native double eqGetBoost();
	public native void eqSetBoost(double boost);
	public native double eqGetBoostAreaMin();
	public native double eqGetBoostAreaMax();
	public native double eqGetBoostDefault();
	
	public class chancID {
		public static final int PCM_DATAKIND_FORMAT = 0;
		public static final int PCM_DATAKIND_HEADER = 1;
		public static final int PCM_DATAKIND_PCM = 2;
		public static final int PCM_DATAKIND_END = 3;
		public static final int PCM_DATAKIND_BREAK = 4;
	}

	public class pcmDataVersion {
		public static final int PCM_DATA_FORMAT_ID1 = -1992092586;
		public static final int PCM_DATA_FORMAT_ID2 = 1984468025;
		public static final int PCM_DATA_FORMAT_VER = 1;
	}

	public class pcm_st {
		public static final int PCM_ST_WARN = 2;
		public static final int PCM_ST_EOF = 1;
		public static final int PCM_ST_OK = 0;
		public static final int PCM_ST_ERR = -1;
	}
	
	public class pcm_run_st {
		public static final int PCM_RUN_ST_NONE = 0;
		public static final int PCM_RUN_ST_OPEN = 1;
		public static final int PCM_RUN_ST_GOT_HEAD = 2;
		public static final int PCM_RUN_ST_RUNNING = 3;
		public static final int PCM_RUN_ST_PAUSE = 4;
		public static final int PCM_RUN_ST_END = 5;
		public static final int PCM_RUN_ST_ERR = -1;
	}
	
	/**
	 * Results of streamPCMinit as this class reads them. Only OK lets commands run, EXPIRED leads
	 * to the expiry broadcast, and any other value finishes the main screen.
	 */
	public class pcm_init_st {
		public static final int PCM_INIT_ST_NONE = 1;
		public static final int PCM_INIT_ST_OK = 0;
		public static final int PCM_INIT_ST_BAD = -1;	// proc end.
		public static final int PCM_INIT_ST_EXPIRED = -2;
	}
	
}
