/*
 * Turns home-screen widget button broadcasts and headset or media key events into play, stop, next
 * and previous commands, and sends each one to the player service as a broadcast. The state fields
 * are static, so they last across the separate receiver instances the system creates for each
 * broadcast. When the service is not known to be running, a command is kept in cmd and the service
 * is started. The later ACTION_SERVICE_STARTED broadcast then sends the command. Song-change
 * broadcasts update id and nowPlaying and refresh every widget. The finished and expired
 * broadcasts open their activity only while a command is pending.
 */
package jp.taldatia.superloudtrial;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

/*=====================================================================*/
/**
 * Widget Button Receiver.
 */
/*=====================================================================*/
public class mainWidget45 extends AppWidgetProvider {
	/**
	 * Set by ACTION_SERVICE_STARTED and cleared by ACTION_SERVICE_STOPED, or when the last widget
	 * is disabled; while it is false, commands wait in cmd.
	 */
	private static boolean isConnected_ = false;
	/**
	 * Play state as last reported by ACTION_SERVICE_CHANGED_SID; it decides whether the play
	 * button and headset key send play or stop.
	 */
	private static boolean nowPlaying = false;
	/**
	 * Song id from the last change broadcast; it stays -1 until a non-negative one arrives and is
	 * passed on to the widget service.
	 */
	private static int id = -1;
	/**
	 * Holds at most one pending command, so a newer unsent command overwrites an older one.
	 */
	private static String cmd = null;
	/**
	 * Double-press window in milliseconds, compared against KeyEvent event times.
	 */
	private final long timeoutMsec = 500;
	private static long lastSIDplayMS = 0;
	/**
	 * While this is set, isDefaultPlayerForController returns false.
	 */
	private static boolean isExpired = false;
	/**
	 * Event time of the last play or pause press that counted as a fresh press.
	 */
	private static long mLastClickTime = 0;
	private static final int WAIT_SID_MS = 500;
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
	int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		apWidget.startWidgetService(context, apWservice.WIDGET_45);
	}

	@Override
	public void onDeleted(Context context,
	int[] WidgetIDs) {
		super.onDeleted(context, WidgetIDs);
		cmd = null;
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		apWidget.stopPlayerService(context);
		// Connection and play state are reset only when getViewWidgetTotalCnt reports that no
		// widgets remain.
		if (apWidget.getViewWidgetTotalCnt(context) <= 0) {
			isConnected_ = false;
			nowPlaying = false;
			id = -1;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Null inputs go straight to the base class and skip all the handling below.
		if (context == null || intent == null) {
			super.onReceive(context, intent);
			return;
		}
		String action = intent.getAction();
		if (action.equals("jp.taldatia.superloudtrial.ACTION_SONG_PLAY")) {
			if (nowPlaying == false) {
				startMusicSong(context);
			} else {
				stopMusicSong(context);
			}
		} else if (action.equals("jp.taldatia.superloudtrial.ACTION_SONG_NEXT")) {
			nextMusicSong(context);
		} else if (action.equals("jp.taldatia.superloudtrial.ACTION_SONG_PREVIOUS")) {
			previousMusicSong(context);
		} else if (action.equals("jp.taldatia.superloudtrial.ACTION_SONG_WIDGET")) {
			openMainActivity(context);
		} else if (action.equals("jp.taldatia.superloudtrial.ACTION_MAIN_FINISHED")) {
			// A pending command is dropped instead of sent, and the activity opens only if one was
			// waiting.
			if (cmd != null) {
				stopPlayerService(context);
				openFinishedActivity(context);
				cmd = null;
			}
		} else if (action.equals("jp.taldatia.superloudtrial.ACTION_MAIN_FIRST")) {
			isExpired = false;
		} else if (action.equals("jp.taldatia.superloudtrial.ACTION_SERVICE_EXPIRED")) {
			isExpired = true;
			if (cmd != null) {
				openExpiredActivity(context);
				cmd = null;
			}
		} else if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
			actionMediaButton(context, intent);
		} else if (action.equals("jp.taldatia.superloudtrial.ACTION_SERVICE_STARTED")) {
			// the service is up: send the pending command
			isConnected_ = true;
			if (cmd != null) {
				WithEQsendBroadcast(context, cmd);
				cmd = null;
			}
		} else if (action.equals("jp.taldatia.superloudtrial.ACTION_SERVICE_STOPED")) {
			if (isConnected_ == true) {
				isConnected_ = false;
			}
		} else if (action.equals("jp.taldatia.superloudtrial.ACTION_SERVICE_CHANGED_SID")) {
			int newid = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_CHANGED_SID_ID", -1);
			// A missing or negative id (the default is -1) is ignored, so id and nowPlaying keep
			// their old values.
			if (newid >= 0) {
				id = newid;
				nowPlaying = intent.getBooleanExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_CHANGED_SID_PLAYING", false);
				startWidgetThread(context);
			}
		}
		// Runs for every non-null intent, so AppWidgetProvider still dispatches its own update,
		// delete and disable callbacks.
		super.onReceive(context, intent);
	}

	private void stopPlayerService(Context c) {
		Intent i = apWidget.getPlayerServiceIntent(c);
		if (i != null) {
			c.stopService(i);
		}
	}

	private void startWidgetThread(Context c) {
		final Context sconx = c;
		// Example: if the previous refresh was at 1000 ms and this one is at 1200 ms, it sleeps
		// 300 ms. The stamp is taken before the sleep, and an interrupt only ends the wait early.
		long beforeMs = lastSIDplayMS;
		lastSIDplayMS = System.currentTimeMillis();
		// keep at least WAIT_SID_MS between two widget updates
		if ((lastSIDplayMS - beforeMs) < WAIT_SID_MS) {
			try {
				Thread.sleep((WAIT_SID_MS - (lastSIDplayMS - beforeMs)), 0);
			} catch (InterruptedException e) {
			}
		}
		apWidget.startWidgetService(sconx, apWservice.WIDGET_ALL, id, nowPlaying);
	}

	private void debugToast(Context c, String s) {
	}

	//
	// ACTION_MEDIA_BUTTON handling
	//
	private void actionMediaButton(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
			// Key events are handled when the controller preference is on and not expired, or when
			// the service is connected. Otherwise they are ignored and the broadcast continues.
			if (!isDefaultPlayerForController(context) && !isConnected_) {
				debugToast(context, "Recieved ACTION_MEDIA_BUTTON Not DefaultPlayer For Controller !");
			} else {
				KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				if (event == null) {
					this.abortBroadcast();
				} else {
					int act = event.getAction();
					int keycode = event.getKeyCode();
					long eventtime = event.getEventTime();
					// Aborting the ordered media-button broadcast keeps lower-priority receivers
					// from acting on the same key.
					this.abortBroadcast();
					// Only key releases act; a key-down maps to 0 and sends nothing.
					if (act == KeyEvent.ACTION_UP) {
						boolean setLastTm = false;
						switch (keycode) {
						case KeyEvent.KEYCODE_HEADSETHOOK:
						case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
						case KeyEvent.KEYCODE_MEDIA_PLAY:
						case KeyEvent.KEYCODE_MEDIA_PAUSE:
							// a second press within timeoutMsec skips to the next song
							if ((eventtime - mLastClickTime) < timeoutMsec) {
								keycode = KeyEvent.KEYCODE_MEDIA_NEXT;
							} else {
								mLastClickTime = eventtime;
								setLastTm = true;
								if (nowPlaying == true) {
									keycode = KeyEvent.KEYCODE_MEDIA_STOP;
								} else {
									keycode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
								}
							}
							break;
						case KeyEvent.KEYCODE_MEDIA_STOP:
						case KeyEvent.KEYCODE_MEDIA_NEXT:
						case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
							break;
						default:
							keycode = 0;
							break;
						}
						if (!setLastTm) {
							// Any release other than a fresh play press moves mLastClickTime just
							// past the window. Example: a fresh press at 10000, then a second at
							// 10300, gives next and resets the time to 9799, so a third press
							// counts as fresh.
							mLastClickTime = eventtime - timeoutMsec - 1;
						}
					} else {
						keycode = 0;
					}
					switch (keycode) {
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
						startMusicSong(context);
						break;
					case KeyEvent.KEYCODE_MEDIA_STOP:
						stopMusicSong(context);
						break;
					case KeyEvent.KEYCODE_MEDIA_NEXT:
						nextMusicSong(context);
						break;
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						previousMusicSong(context);
						break;
					default:
						debugToast(context, "Recieved ACTION_MEDIA_BUTTON 333 ! " + keycode);
						break;
					}
				}
			}
		}
	}

	private boolean isDefaultPlayerForController(Context context) {
		boolean rtn = false;
		// The preference is read again on each call, and an expired state always gives false.
		if (!isExpired) {
			envWithGEQ envGEQ = new envWithGEQ(context, envWithGEQ.DefaultPlayerForControllerprefID);
			if (envGEQ != null) {
				rtn = envGEQ.getDefaultPlayerForController();
			}
		}
		return rtn;
	}

	//
	// Sends the command if the service is connected; otherwise keeps it in cmd,
	// starts the service and sends it on ACTION_SERVICE_STARTED.
	//
	private void execCmdMusicSong(Context context, String command) {
		if (!isConnected_) {
			// A reported playing state is taken to mean the service is running.
			isConnected_ = nowPlaying;
		}
		if (isConnected_) {
			WithEQsendBroadcast(context, command);
		} else {
			debugToast(context, "Recieved ACTION_MEDIA_BUTTON !" + command);
			cmd = command;
			final Context c = context;
			// The Handler binds to the looper of the thread running onReceive, so
			// StartPlayerService runs there after the post.
			Handler handler = new Handler();
			if (handler != null) {
				Runnable r = new Runnable() {
					public void run() {
						apWidget.StartPlayerService(c);
					}
				};
				if (r != null) {
					Thread t = new Thread() {
						public void run() {
							handler.post(r); // run on the main thread
						}
					};
					t.start();
				}
			}
		}
	}

	private void stopMusicSong(Context context) {
		execCmdMusicSong(context, "jp.taldatia.superloudtrial.ACTION_SERVICE_STOP");
	}

	private void startMusicSong(Context context) {
		execCmdMusicSong(context, "jp.taldatia.superloudtrial.ACTION_SERVICE_PLAY");
	}

	private void nextMusicSong(Context context) {
		execCmdMusicSong(context, "jp.taldatia.superloudtrial.ACTION_SERVICE_NEXT");
	}

	private void previousMusicSong(Context context) {
		execCmdMusicSong(context, "jp.taldatia.superloudtrial.ACTION_SERVICE_PREVIOUS");
	}

	private void openMainActivity(Context context) {
		openActivity(context, startInfo.class);
	}

	private void openFinishedActivity(Context context) {
		openActivity(context, activation.class);
	}

	private void openExpiredActivity(Context context) {
		openActivity(context, expired.class);
	}

	//
	// Starts an Activity
	//
	private void openActivity(Context context, Class<?> c) {
		if (context == null || c == null) {
			return;
		}
		Intent i = new Intent(context, c);
		if (i != null) {
			// NEW_TASK is required to start an activity from a receiver context.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}

	private void sendBroadcastReal2(Context context, Intent i) {
		if (context == null || i == null) {
			return;
		}
		context.sendBroadcast(i);
	}

	//
	// Sends a command to the service (Broadcast)
	//
	private void WithEQsendBroadcast(Context context, String act) {
		if (context == null) {
			return;
		}
		// The command travels only as the intent action, with no data or extras.
		Intent i = new Intent(act, null);
		if (i != null) {
			sendBroadcastReal2(context, i);
		}
	}
}
