/*
 * Shows the songs of the current song order as a scrollable list and keeps it in step with the
 * player service. onCreate binds the service, shows a wait dialog, builds the views and registers
 * a receiver, then sets inited. When the service connects, a worker thread waits for inited, and a
 * second thread waits until the service reports it has started; it then posts setPlayList to the
 * UI thread. setPlayList queries the media store, keeps only rows whose IDs are in the saved
 * order, builds the adapter, saves the order and marks the current song. Background loops treat a
 * null mHandler as the signal that the activity is gone.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Acts as its own button listener and service connection; broadcasts arrive through
 * ChangeListReceiver, which rebuilds the list, exits, reloads settings or moves the current-song
 * mark.
 */
public class SongList extends Activity 
						implements View.OnClickListener, ServiceConnection{

	/**
	 * Holds the saved parameters: song ID, center view number and background design;
	 * saveParameters persists changes.
	 */
	private envWithGEQ envGEQ = null;
	/**
	 * -1 means no song; it is set from parameters, updated by drawCurSong and reset to -1 when
	 * external storage is not mounted.
	 */
	private int songID = -1;

	/**
	 * View IDs, used with findViewById and compared in execCommand.
	 */
	private final int PLAYER_PLAY_LIST = R.id.songlistviewTop;
	private final int LIST_SET = R.id.setup_btn;
	private final int GO_PLAYER = R.id.player_btn;
	private final int WITH_ALBUM_ART = R.id.with_art_btn;

	//----------------------------------------------------------------------
	private IPlayerService playerInterface = null;
	/**
	 * Records whether a bind succeeded, so onDestroy unbinds only a bound connection.
	 */
	private boolean serviceBound = false;
	/**
	 * Set only by the service thread after the activity is inited, and cleared on disconnect;
	 * onStart binds again only while it is false.
	 */
	private boolean isConnected_ = false;

	/**
	 * Created on the UI thread, so posted work runs there; set to null in onDestroy, which every
	 * polling loop checks in order to stop.
	 */
	private Handler mHandler = null;

    private ChangeListReceiver clr = null;

	/**
	 * 1 shows album art, 0 does not; saved through envGEQ.
	 */
	private int centerViewNum = 0;

	private EQListView songListView = null;
	private SongAdapter songAdap = null;
	private ArrayList<Row> coll = null;
	/**
	 * When true, setPlayList reuses coll instead of querying again; set by playbackListSort and
	 * cleared by ChangeListExec.
	 */
	private boolean NoMakeCollList = false;

	/**
	 * onStarted is set by the service thread and cleared in onStop; startThreadCnt counts calls to
	 * threadForSetPlayList so one start cycle launches only one list thread.
	 */
	private volatile boolean onStarted = false;
	private volatile int startThreadCnt = 0;
	/**
	 * Non-null while the start-up wait dialog is showing; nulled once the first list has been
	 * posted.
	 */
	private progressDLg startWaitDlg = null;
	
	private audioForms forms = null;
	private boolean inited = false;

	private apImgMng imgMng = null;
	
	private ViewGroup vg = null;
	private ArrayList<MenuItem> menus = null;
	
	/**
	 * Counts entries into setPlayList; only the entry that raises it to 1 builds the list, and
	 * endSetPlayList resets it to 0.
	 */
	private int usingThreadForSetPlayList = 0;
	/**
	 * Last song ID written to envGEQ, so drawCurSong writes only on change; -1 forces the next
	 * write.
	 */
	private int oldStackSongID = -1;
	
	private Button sPlaybacklistList = null;

	private progressDLg progress = null;
	/**
	 * The list handed to playbackListSort, kept in a field for its worker thread.
	 */
	private ArrayList<Row> pblsColl = null;

	private boolean useAlbumArt = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {

    	// Must exist before envWithGEQ and every later post; because it is built here on the UI
    	// thread, posted runnables run on the UI thread.
    	mHandler = new Handler();
		envGEQ = new envWithGEQ(this, mHandler);
		imgMng = new apImgMng();
		menus = null;
		vg = null;

		{	//サービスに接続する
			Intent intent = new Intent(this, PlayerService.class);
			if (intent != null) {
				// Binding before the layout is built lets the connection proceed in parallel;
				// onServiceThread waits for inited, so an early connection is harmless.
				serviceBound = bindService(intent, this, BIND_AUTO_CREATE);
			}
		}

		startWaitDlg = new progressDLg(this,
										getString(R.string.activate_start_msg_str),
										R.drawable.ic_wait);
		// Shows the wait dialog; it is stopped by the runnable posted from threadForSetPlayList,
		// or in onDestroy.
		startWaitThread();

		//--- ここまでサービスの開始と同時に並行処理
		super.onCreate(savedInstanceState);

		//パラメータを設定する
		envGEQ.getParameters();
		// Read before the views are built, because setSongListButtons and createSongListView use
		// centerViewNum.
		songID =  envGEQ.getSongID();
		centerViewNum = envGEQ.getCenterViewNum();

		//共通のインフレータを起動する
		ensureInflaterFactory();
		
		//common initialize
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature has to come before setContentView.
		setContentView(R.layout.playlistsong);

		designCommon.backgroundDesignCmdExec(this,
										envGEQ.getBackgroundDesign(),
										mHandler);

	    //リストの名前
	    setSongListName();
	    //ボタンの設定
	    setSongListButtons();
	    //SongListを作成する
	    songListView = createSongListView();

		///-----------------------------------------------------------------
		clr = new ChangeListReceiver();
	    // Reload, scanner-finished and unmounted actions rebuild the list, all-finished exits,
	    // setting-param applies a setting, and changed-SID moves the mark.
	    IntentFilter iFilter = new IntentFilter("jp.taldatia.superloudtrial.ACTION_RELOAD_SONG_LIST");
	    iFilter.addAction("jp.taldatia.superloudtrial.ACTION_MUSIC_SCANNER_FINISHED");
	    iFilter.addAction("jp.taldatia.superloudtrial.ACTION_MUSIC_UNMOUNTED");

	    iFilter.addAction("jp.taldatia.superloudtrial.ACTION_SERVICE_STARTED");
	    iFilter.addAction("jp.taldatia.superloudtrial.ACTION_SERVICE_CHANGED_SID");

	    iFilter.addAction("jp.taldatia.superloudtrial.ACTION_ALL_FINISHED");
	    iFilter.addAction("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM");
	    this.registerReceiver(clr, iFilter);

	    // Set last, so the service thread starts building the list only after the views exist.
	    inited = true;
    }

    //=========================================================================

	private void startWaitThread() {

		if (startWaitDlg != null) {
			startWaitDlg.show();

			// Polls every 10 ms until the dialog is cleared or the activity is destroyed; it
			// performs no other work.
			new Thread(new Runnable() {
				public void run() {
					//クリアするまでwaitする
					while (startWaitDlg != null && mHandler != null) {
						try {
							Thread.sleep(10, 0);						
						} catch (InterruptedException e) {}
					}
				}
			}).start();
		}
	}

	private void threadForSetPlayList() {

		// Counted before the check, so the service thread's startThreadCnt test sees this call
		// even when no thread is started.
		startThreadCnt++;
		// No new thread while a setPlayList run is still marked in progress.
		if (usingThreadForSetPlayList == 0) {
			new Thread(new Runnable() {
				public void run() {

					try {
						Thread.sleep(50, 0);
					} catch (InterruptedException e) {}

					//サービスが開始されている場合
					while (onStarted == false || 
							playerInterface == null || getJiniStarted() == false){
						// The activity was destroyed; leave the wait and skip building.
						if (mHandler == null) {
							break;
						}
						try {
							Thread.sleep(50, 0);
						} catch (InterruptedException e) {}
					}

					//最初のリスト作成
					if (mHandler != null) {
						// setPlayList and the dialog stop run on the UI thread, where the adapter
						// and views may be touched.
						mHandler.post(new Runnable() {
							public void run() {

						    	setPlayList();

						    	if (startWaitDlg != null) {
						    		startWaitDlg.stop();
						    		startWaitDlg = null;
						    	}
						    }
						});
					}

				}
			}).start();
		}
		
	}

    /**
     * Remote query; a missing service or any exception gives false, so the waiting loop keeps
     * polling.
     */
    private boolean getJiniStarted() {
    	boolean ret = false;
    	try {
			if (playerInterface != null) {
				ret = playerInterface.getJiniStarted();
			}
		} catch (Exception e) {}

    	return ret;
    }

    //=========================================================================

	/**
	 * タイトル部分を作成する
	 */
	private void setSongListName() {
		// Titles the screen with the current order's name, or "Songs" when that name is null or
		// empty.
		TextView txt = findViewById(R.id.title);
		if (txt != null) {
			songOrder songorder = new songOrder();
			int curNum = songorder.getCurrentOrderNum();
			String listName = songorder.inqOrderListName(curNum);
			if (listName == null || listName.length() <= 0) {
				listName = "Songs";
			}
			txt.setText(listName);
		}
	}

	/**
	 * ボタンのリスナを設定する
	 */
	private void setSongListButtons() {
		//画面の一番下の段のボタンの割り付けと定義
	    Button btn = findViewById(LIST_SET);
	    if (btn != null) {
	    	btn.setOnClickListener(this);
	    }
	    btn = findViewById(GO_PLAYER);
	    if (btn != null) {
	    	btn.setOnClickListener(this);
	    }

	    //アルバムアート
	    CheckBox cb = findViewById(WITH_ALBUM_ART);
	    if (cb != null) {
	    	// Saves the choice at once, keeps the checkbox in step, passes the flag to the adapter
	    	// and redraws the rows.
	    	cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					centerViewNum = isChecked ? 1 : 0;
					envGEQ.setCenterViewNum(centerViewNum);
					envGEQ.saveParameters();
					changedWithAlbumArt(isChecked);
					//アダプタの使い方
					setUseAlbumArt(isChecked);
					if (songListView != null) {
						songListView.invalidateViews();
					}
				}
			});
	    	// Restores the saved state; if this changes the checked state, the listener above runs
	    	// and saves the same value again.
	    	changedWithAlbumArt(centerViewNum != 0);
	    }
	}
	/**
	 * 
	 * @param withArt
	 */
	private void changedWithAlbumArt(boolean withArt) {

		// setChecked with the current state does not call the listener, so calling this from
		// inside the listener does not recurse.
		CheckBox cb = findViewById(WITH_ALBUM_ART);
	    if (cb != null) {
	    	cb.setChecked(withArt);
	    }
	}

	/**
	 * リストビューを設定する 
	 * @return
	 */
	private EQListView createSongListView() {
	    LinearLayout parent = findViewById(PLAYER_PLAY_LIST);
	    // Built in code and added to the layout container instead of being inflated.
	    songListView = new EQListView(this);
		if (songListView != null && parent != null) {

		    songListView.setFastScrollEnabled(true); //the feature is enabled
		    songListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);  //単一選択

		    // No adapter exists yet, so only the flag is stored; setPlayList later hands it to the
		    // new adapter.
		    setUseAlbumArt( centerViewNum == 1);

		    songListView.setLayoutParams(new LinearLayout.LayoutParams(
		            LinearLayout.LayoutParams.FILL_PARENT,
		            LinearLayout.LayoutParams.FILL_PARENT));

			parent.addView(songListView);  
			songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Every click passes this same constant as the id, and onItemSelectRtn acts
					// only on that value.
					onItemSelectRtn(parent, view, position,
									2131034189L);
				}
			});

			songListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
	        		// TOUCH_SCROLL falls through to FLING, so both mark the adapter busy; IDLE
	        		// clears busy and redraws the rows.
	        		switch(scrollState){
		        		case SCROLL_STATE_IDLE:
		        			{
		        				if (songAdap != null) {
		        					adapterSetBusy(false);
		        					if (songListView != null) {
										songListView.invalidateViews();
									}
		        				}
		        			}
		        			break;
		        		case SCROLL_STATE_TOUCH_SCROLL:
		        			;
		        		case SCROLL_STATE_FLING:
		        			{
		        				if (songAdap != null) {
		        					adapterSetBusy(true);
		        				}
		        			}
		        			break;
	        		}
	        	}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
				}
	        });
		}
		return songListView;
	}

	/**
	 * 
	 * @param onoff
	 */
	private void adapterSetBusy(boolean onoff) {

		// Busy is switched only when that option is on; callers check that songAdap is non-null.
		if (envGEQ.useAlbumArtBusy()) {
			songAdap.setBusy(onoff);
		}
	}

    //=========================================================================
	/**
	 * close unused cursor manage
	 */
	public void crumCloseByColl() {

		// Rows from one query share one CursorMng, so closing the first one found closes the
		// cursor for every row; a null or empty list closes nothing.
		if (coll != null && coll.size() > 0) {
			CursorMng curm = null;
			for (int i = 0; curm == null && i < coll.size(); i++) {
				Row r = coll.get(i);
				if (r != null) {
					if (r.curm != null) {
						curm = r.curm;
						break;  //shared pointer
					}
				}
			}
			if (curm != null) {
				curm.close();
			}
		}
		
	}

	@Override
    public void onDestroy() {
    	if (songListView != null) {
			apBitmap.cleanupView(songListView);
		}
    	// Nulled first, so background loops stop and no further runnables are posted to this
    	// activity.
    	mHandler = null;
    	menus = null;
    	vg =  null;

    	if (startWaitDlg != null) {
    		startWaitDlg.stop();
    		startWaitDlg = null;
    	}
    	///-----------------------------------------------------------------
    	if (clr != null) {
    		this.unregisterReceiver(clr);
    		clr = null;
    	}
    	// Releases the cursor still shared by the list rows.
    	crumCloseByColl();
 
    	super.onDestroy();
    	designCommon.cleanupDesignCmdExec(this);

		// Unbinds only when a bind succeeded.
		if (serviceBound) {
			unbindService(this);
			playerInterface = null;
			serviceBound = false;
		}
		forms = null;
		inited = false;
		if (imgMng != null) {
			imgMng.delAll();
		}
	}

	@Override
    public void onStop() {
		// A list thread still waiting keeps polling until a later connection sets onStarted again,
		// and the reset count lets that connection start a new one.
		onStarted = false;
		startThreadCnt = 0;

		super.onStop();
	}
	
    //=========================================================================
	//
    /**
     * Adapterから、Indexを指定して、SongIDを取得する 
             * song ID = getSongIDfromAdapterListNum(arrayAdapter,position);
     * @param songAdap
     * @param position
     * @return songID　（SQLのID)
     */
    private int getSongIDfromAdapterListNum(SongAdapter songAdap,
    										int position) {

    	// -1 when the adapter is null, the position is out of range or the row is null.
    	int songid = -1;

		int i = 0;
		if (songAdap != null) {
			i = songAdap.getCount();
		}
    	if (position >= 0 && position < i) {
    		Row r = songAdap.getItem(position);
    		if (r != null) {
    			songid = r.getID();
    		}
    	}
    	return songid;
    }
    /**
     * Adapterから、SongIDを指定して、Indexと取得する
     		*  num = getSongNumfromAdapterListID(arrayAdapter,songid);
     * @param songAdap
     * @param SongID
     * @return Index
     */
    private int getSongNumfromAdapterListID(SongAdapter songAdap,
    										int SongID) {
    	// Linear scan that returns the first matching index, or -1; for IDs [7, 3, 9] and SongID 3
    	// it returns 1.
    	int i = 0;
    	int songnum = -1;

    	int n = 0;
    	if (songAdap != null) {
    		n = songAdap.getCount();
    	}
    	while (songnum < 0 && i < n) {
    		Row r = songAdap.getItem(i);
    		if (r != null) {
    			if (SongID == r.getID()) {
    				songnum = i;
    			}
    		}
    		i++;
    	}
    	return songnum;
    }

    /**
     * 選択されたindex番目のSongをリスト上にマークする
     * @param position
     * @param id
     */
    private void onItemSelectRtn(AdapterView<?> parent, View view,
    							int position, long id) {
    	// Marks the tapped row without scrolling, because useTop is false.
    	if (id == 2131034189L) {
	    	if (position >= 0 && songAdap != null) {
	    		setMarkToMusicList(songAdap, position, false);
	    	}
    	}
    }

    /**
     * 
     * @param coll
     * @param useSetInfo
     */
    private void endSetPlayList(	ArrayList<Row> coll,
    								final boolean useSetInfo) {
    	
    	// The redraw and marking are posted to the UI thread, since this can be called from a
    	// worker thread.
    	if (mHandler != null) {
    		mHandler.post(new Runnable() {
    			public void run() {
    				
					LinearLayout parent = findViewById(PLAYER_PLAY_LIST);
					if (parent != null) {
						parent.invalidate();
					}

					if (useSetInfo) {
						// Resetting to -1 makes drawCurSong write the song ID back to envGEQ even
						// when it has not changed.
						oldStackSongID = -1;
						songID = envGEQ.getSongID();
						drawCurSong(songID);
					}
    			}
    		});
    	}
    	// Reset right away, not inside the posted runnable, so a new setPlayList may start before
    	// that runnable has run.
    	usingThreadForSetPlayList = 0;		
    }

    /**
     * 現在のsongIDを設定する
     * @param sID
     */
    private void drawCurSong(int sID) {

		// Negative IDs and IDs not in the current list are ignored.
		if (sID >= 0) {
			int songNum = getSongNumfromAdapterListID(songAdap, sID);
			if (songNum >= 0) {
				songID = sID;
				setMarkToMusicList(songAdap, songNum, true);
				if (oldStackSongID != songID) {
					oldStackSongID = songID;
					envGEQ.setSongID(songID);
				}
			}
		}
    }

    /**
     * index番目のSongをリスト上にマークする
     * @param songAdap
     * @param song
     * @return
     */
    private int setMarkToMusicList(	SongAdapter songAdap,
    								final int song,
    								boolean useTop) {

    	int id = -1;
    	
    	if (songAdap != null) {
    		if (0 <= song && song < songAdap.getCount()) {

    			id = getSongIDfromAdapterListNum(songAdap, song);

    			// With useTop, an existing selection and no song playing, the selection stays and
    			// nothing scrolls; in every other case the selection moves to this row.
    			if (songAdap.getSelection() >= 0 && useTop && nowPlaying() == false) {
    				useTop = false;
    			} else {
    				songAdap.setSelection(song);
    			}
    			if (songListView != null) {
					if (useTop) {
						// A visible row only needs a redraw; otherwise the list scrolls it to the
						// top. For example, with rows 10 to 20 visible, song 25 calls
						// setSelectionFromTop(25, 0).
						int n = songListView.getCount();
						int s = songListView.getFirstVisiblePosition();
						int e = songListView.getLastVisiblePosition();
						if (song >= 0 && song < n) {
							if (song >= s && song <= e) {
								songListView.invalidateViews();  //list box is refresh
							} else {
								songListView.setSelectionFromTop(song, 0);
								songAdap.notifyDataSetInvalidated();
							}
						}
					} else {
						songListView.invalidateViews();  //list box is refresh
					}
				}
    		}
    	}

    	return id;
    }

    /**
     * リストを設定する
     */
	private void setPlayList() {

		// May run on a worker thread (ChangeListExec), so view changes below are posted.
		sPlaybacklistList = findViewById(R.id.playbacklist_btn);

		int cnt = 0;
		// Only the first concurrent entry does any work; later entries just raise the counter
		// until endSetPlayList resets it.
		usingThreadForSetPlayList++;
		if (usingThreadForSetPlayList <= 1) {

			if (sPlaybacklistList != null && mHandler != null) {
				mHandler.post(new Runnable() {
					public void run() {
						String listName = getCurPlaybackListName();
						sPlaybacklistList.setText(listName);
					}
				});
			}

			if (NoMakeCollList == false) {
				//コレクションを作成する
				coll = new ArrayList<Row>();
				if (coll == null) {
					return;
				}
				
				// Without mounted external storage the list is a single message row with ID -1.
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					cnt = makeAllPlayList(coll);
				} else {
					songID = -1;
					coll.add(new Row(-1, getString(R.string.no_sdcard_str)));
				}
			}

			// The adapter wraps coll directly, so changes made to coll later show through it.
			songAdap = new SongAdapter(this,
    								    playerInterface,
    								    mHandler,
    								    songListView,
    								    coll,
			    						getWindowManager().getDefaultDisplay().getWidth(),
			    						imgMng,
			    						envGEQ.getBackgroundDesign());

			// setAdapter is posted, so it runs on the UI thread.
			if (songAdap != null && mHandler != null) {
				mHandler.post(new Runnable() {
					public void run() {
					    if (songListView != null) {
							songAdap.setUseAlbumArt(getUseAlbumArt());
							songListView.setAdapter(songAdap);
						}

					}
				});
			}

			// Must follow adapter creation, because makeAndSaveSongList reads its rows; it is
			// skipped when playbackListSort has already saved the order.
			if (NoMakeCollList == false) {
				makeAndSaveSongList(cnt);
			}
			endSetPlayList(coll, true);
		}
	}

	/**
	 * コレクションを作成する 0-: count
	 * @param coll
	 * @return
	 */
	private int getAllPlayList(ArrayList<Row> coll) {

		int cnt = 0;

		// Closes the cursor shared by the old rows before dropping them.
		if (coll != null) {
			crumCloseByColl();
			coll.clear();
		}

		Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String projection[] = Row.getProjection();
		String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";  //音楽のみ選択
		Cursor cursor = getContentResolver().query(	media, 
													projection, selection,
													null,
													SuperLoudTrial.makeSortString());
		if (cursor != null) {

			// Each row keeps this CursorMng and its cursor position i, which also counts rows
			// skipped by extUsable.
			CursorMng curm = new CursorMng(cursor, true);
			if (curm != null) {

				if (forms == null) {
					forms = new audioForms(playerInterface);
				}

				if (forms != null) {
					int i = 0;
					try {
						// Stops early if the activity is destroyed or the lock on the CursorMng is
						// released.
						while (cursor.moveToNext()
								&& mHandler != null
								&& forms != null
								&& curm != null
								&& curm.nowLock) {
							// Column 1 is checked with extUsable, and column 0 is parsed as the
							// row ID.
							String data = cursor.getString(1);
							if (forms.extUsable(data)) {
								cnt++;
								coll.add(new Row(curm, i, Row.parseIntFromStr(cursor.getString(0)), this, true));
							}
							i++;
						}
					} catch (IllegalStateException e) {
						//Cursor not opened
						if (curm != null) {
							curm.setLock(false);
						}
						// The lock is released and 0 is returned, with coll possibly half filled.
						return 0;
					}
					// useCnt is the number of rows that refer to the cursor; when it is zero, the
					// cursor is closed below.
					curm.useCnt = cnt;
				}
				if (curm != null) {
					curm.setLock(false);
					if (curm.useCnt <= 0) {
						curm.close();
					}
				}
			}
		}
		return cnt;
	}

	/**
	 * プレイリストを作成する（サブ）
	 * @param editOrderNum
	 * @param coll
	 * @return
	 */
	private int makeSubAllPlayList(int editOrderNum, ArrayList<Row> coll) {

		int cnt = 0;
		int oldCnt = 0;
		int loopCnt = 0;
		int chkCnt = 0;
		final long MSAPLhreadWaitMStime = 200;

		// Queries the songs, then filters them by the saved order; an empty result is retried once
		// after 200 ms before 0 is returned.
		while (mHandler != null) {

	    	cnt = getAllPlayList(coll);
	    	loopCnt++;

	    	if (cnt > 0) {
				songOrder songorder = new songOrder();
				if (songorder != null) {

					songorder.loadOrder(editOrderNum);
					int n = songorder.getIDlength();
					// An order with no IDs, or only a single -1 entry, counts as no order, and the
					// unfiltered list is kept.
					if (!(n <= 0 || (n <= 1 && songorder.getIDbyNumReal(0) == -1))) {

						int[] lsts = songorder.getOrder();
						//この順序・ArrayList<Row>を削除条件に利用する

						//IDで抽出し、存在しないものを除く
						{
							// The sort allows binarySearch; removing from the end keeps the
							// indexes not yet visited valid, and a 10 ms sleep every 100 rows
							// yields time.
							Arrays.sort(lsts);
							int k = 0;
							for (int i = cnt - 1; i >= 0; i--) {
								Row r = coll.get(i);
								if (r != null) {
									int id = r.getID();
									//idを検索する
									if (id < 0 || Arrays.binarySearch(lsts, id) < 0) {
										coll.remove(i);
										cnt--;
									}
								} else {
									coll.remove(i);
									cnt--;
								}
								k++;
								if (k % 100 == 0) {
									try {
										Thread.sleep(10, 0);
									} catch (InterruptedException e) {}
								}
							}
						}
						n = lsts.length;
						lsts = null;
						chkCnt++;
						//データベースから読み取った曲数よりも少ない個数しか読み取けない場合
						if (cnt < n && (chkCnt < 2 || oldCnt < cnt)) {
							//再読み込み
							try {
								oldCnt = cnt;
								Thread.sleep(MSAPLhreadWaitMStime, 0);
							} catch (InterruptedException e) {
							}
							continue;
						}

						if (cnt <= 0) {
							//なぜか読み込み失敗した場合
						    cnt = getAllPlayList(coll);
						}
						break;
					}
				}
				break;
	    	}

	    	if (loopCnt <= 1) {
	    		//even though there was not file
	    		try {
					Thread.sleep(MSAPLhreadWaitMStime, 0);
				} catch (InterruptedException e) {}
	    	} else {
	    		break;
	    	}
		}

		return cnt;
	}
	
	/**
	 * プレイリストを作成する
	 * @param coll
	 * @return
	 */
	private int makeAllPlayList(ArrayList<Row> coll) {

		int cnt = 0;

		if (forms == null) {
			forms = new audioForms(playerInterface);
		}

		//open failed message
		String no_song_list_str = getString(R.string.no_song_list_str1);
		// The failure message wraps the supported-formats string between two resource strings.
		no_song_list_str += forms.getFormStr();
		no_song_list_str += getString(R.string.no_song_list_str2);

		if (songOrder.mediaMounted() == false) {
			coll.add(new Row(-1, no_song_list_str));
		} else {

			songOrder songorder = new songOrder();
			int editOrderNum = songorder.getCurrentOrderNum();
			cnt = makeSubAllPlayList(editOrderNum, coll);
			// The message row is added without counting, so cnt stays 0 and makeAndSaveSongList
			// saves nothing.
			if (coll != null && coll.size() <= 0) {
				coll.add(new Row(-1, no_song_list_str));
			}
		}
		return cnt;
	}
	
    /**
     * プレイリストをソートする
     * @param coll
     */
	private void playbackListSort(ArrayList<Row> coll) {
		pblsColl = coll;
		progress = new progressDLg(this, "Creating Playback List", R.drawable.ic_menu_list_l);
		if (progress != null) {
			// Sorting continues only if the dialog actually appears.
			final ProgressDialog dialog = progress.show();
			if (dialog.isShowing()) {
				
				// Later setPlayList runs reuse coll instead of querying; the screen orientation
				// stays locked until the posted runnable unlocks it.
				NoMakeCollList = true;
				SuperLoudTrial.setRequestedOrientationStop(this);
				new Thread() {
					public void run() {
				    	// Rebuilds pblsColl in place; it is the list the adapter wraps, so the new
				    	// order shows after invalidateViews.
				    	int cnt = makeAllPlayList(pblsColl);

				    	makeAndSaveSongList(cnt);

						if (mHandler != null) {
							mHandler.post(new Runnable() {
										public void run() {
											if (dialog.isShowing()) {
												dialog.dismiss();
											}
											progress = null;
											if (songListView != null) {
												songListView.invalidateViews();
											}
											setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
									    	endSetPlayList(pblsColl, true);
										}
									});
						} else {
							// With the activity destroyed there is no handler to post to, so the
							// dialog is dismissed here.
							if (dialog.isShowing()) {
								dialog.dismiss();
								progress = null;
							}
						}

					}
				}.start();
			}

		}
	}

	/**
	 * 再生用変換リストを作成する
	 * @param songsCnt
	 */
	private void makeAndSaveSongList(int songsCnt) {
		int[] ids = null;
		// A count of 0 or less saves nothing, so message rows are never stored as an order;
		// otherwise IDs are read in adapter order.
		if (songsCnt > 0) {
			int n = songAdap.getCount();
			ids = new int[n];
			if (ids != null) {
				for (int i = 0; i < n; i++) {
					Row r = songAdap.getItem(i);
					if (r != null) {
						ids[i] = r.getID();
					}
				}
			}
		}
		if (ids != null) {

			changedPBorder cpbo = new changedPBorder(0);

			if (cpbo != null) {
				songOrder songorder = new songOrder();
				if (songorder != null) {

					//その時点における曲番号
					int curNum = songorder.getCurrentOrderNum();
					//その時点における曲順の名前を取得
					String listName = songorder.inqOrderListName(curNum);
					if (listName == null || listName.length() <= 0) {
						// Unnamed orders get a name from getListNameForNew.
						listName =  songorder.getListNameForNew(curNum);
					}
					//曲順を出力する
					songorder.setListName(listName);
					songorder.setSongOrder(cpbo.sortOrder);
					songorder.setOrder(ids);

					songorder.saveOrderForCurrent(this,mHandler); //リストを作成・保存する
					ids = null;

					//シャッフルの長さが一致しないときのみ、シャッフルを作り直す
					songorder.loadOrderShuffle();
					// The shuffle order is rebuilt only when its length differs from the saved
					// order's length.
					if (songorder.getIDlengthNotAll() != songorder.getIDlengthShuffle()) {
						songorder.execOrderShuffle(this, mHandler);
					}
				}
			}
		}
	}

	/**
	 * 
	 * @param c
	 * @param act
	 * @param useParam
	 * @param songID
	 * @param timePos
	 * @param forPrev
	 */
    public static void WithEQsendBroadcast(	Context c,
											String act,
											boolean useParam,
											final int songID,
											final int timePos,
											final boolean forPrev) {

        // Extras are added only when useParam is true; otherwise only the bare action is sent.
        if (c != null) {
			Intent i = new Intent(act, null);
			if (i != null) {
				if (useParam) {
					i.putExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_USE", useParam);
					i.putExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_ID", songID);
					i.putExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_TIMEPOS", timePos);
					i.putExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_FOR_PREV", forPrev);
				}
		        c.sendBroadcast(i);
			}
		}
	}

	//=========================================================================

	/* Called when the button is clicked */
    /**
     * 
     */
	public void onClick(View v) {

		//See if we clicked something and if so, let's do some action with it 
		int id = v.getId();
		execCommand(id);
	}

	/**
	 * 
	 * @param id
	 */
	private void execCommand(int id) {

		// Handles both view clicks and menu IDs; most branches bring another screen forward
		// through ezStartActivity.
		if (id == GO_PLAYER) {
			//再生一覧から再生に移る
			ezStartActivity(SuperLoudTrial.class);

		} else if (id == envConst.MENU_EXIT) {
			//全て終了する
			this.finish();

		} else if (id == R.id.playbacklist_btn) {
			//再生リスト選択画面
			ezStartActivity(selectList.class);

		} else if (id == envConst.MENU_PLAYBACK_ARTIST) {
			//アーティストから選択
			ezStartActivity(ArtistList.class);

		} else if (id == envConst.MENU_PLAYBACK_ALBUM) {
			//アルバムから選択
			ezStartActivity(AlbumList.class);

		} else if (id == envConst.MENU_PLAYBACK_EDIT) {
			//プレイリストから選択
			ezStartActivity(PlayList.class);

		} else if (id == envConst.MENU_PLAYBACK_SEARCH) {
			//検索
			ezStartActivity(SearchList.class);

		} else if (id == R.id.sort_btn) {
			//リストをソートする
			APchangedPBorder cpbo = new APchangedPBorder(0);
			if (cpbo != null) {
				// The dialog starts from the saved sort numbers; the chosen result comes back
				// through APchangedPBorder.finish.
				int[] sortNums = cpbo.get();
				new playbackSortDLg()
						.open(	this,
								R.string.menu_playback_sort_str,
								sortNums,
								cpbo);
			}

		} else if (id == R.id.settingTop) {
			//設定画面
			ezStartActivity(Setting.class);

		} else if (id == envConst.MENU_HELP) {
			//情報画面
			ezStartActivity(Information.class);

		} else if (id == envConst.MENU_PLAYER) {
			ezStartActivity(SuperLoudTrial.class);

		}
	}

	/**
	 * 
	 * @return
	 */
	private Intent getPlayerServiceIntent() {
		return new Intent(this, PlayerService.class);
	}

	@Override
	protected void onStart() {

		super.onStart();

		// Binds again only when no connection has been reported and the activity is still alive.
		if (isConnected_ == false) {
			if (mHandler != null) {
		    	//サービスに接続する
	   			Intent si = getPlayerServiceIntent();
	   			if (si != null) {
		   			if (bindService(si, this, BIND_AUTO_CREATE)) {
		   				serviceBound = true;
		   			}
	   			}
			}
		}
	}
	
    //=========================================================================

	/**
	 * 
	 * @param name
	 * @param service
	 */
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Stored before the thread starts, so the list thread's wait loop can see the interface.
		playerInterface = IPlayerService.Stub.asInterface(service);
		onServiceThread();
	}

	private void onServiceThread() {

		new Thread(new Runnable() {
			public void run() {

				// Polls inited every 50 ms, up to 600 times (about 30 seconds); if it is still
				// false, no list is built.
				for (int i = 0; i < 600; i++) {
					if (mHandler == null) {
						return;
					}
					try {
						Thread.sleep(50, 0);
					} catch (InterruptedException e1) {}
					if (inited) {
						break;
					}
				}
				
				if (inited) {
					//サービスが開始したよ
					isConnected_ = true;
					onStarted = true;
					//最初のリスト作成
					if (startThreadCnt <= 0) {
				    	threadForSetPlayList();
					}
				}
			}
		}).start();
		
	}

	public void onServiceDisconnected(ComponentName name) {
		// With no interface, the list thread keeps waiting, and nowPlaying and getJiniStarted
		// return false.
		playerInterface = null;
		isConnected_ = false;
	}

    //=========================================================================

	/*
	 * Called once a menu button is pressed. This is used to add new options to the system menu.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Each item's icon follows the current background design.
		int param = envGEQ.getBackgroundDesign();
		setMenuOne(menu, envConst.MENU_PLAYBACK_EDIT, R.string.menu_list_edit_str, param);
		setMenuOne(menu, envConst.MENU_PLAYBACK_ARTIST, R.string.menu_list_artist_str, param);
		setMenuOne(menu, envConst.MENU_PLAYBACK_ALBUM, R.string.menu_list_album_str, param);
		setMenuOne(menu, envConst.MENU_PLAYBACK_SEARCH, R.string.menu_list_search_str, param);
		setMenuOne(menu, R.id.sort_btn, R.string.menu_list_order_str, param);
		setMenuOne(menu, R.id.settingTop, R.string.menu_settings_str, param);

        return true;
    }

	/**
	 * 
	 * @param menu
	 * @param id
	 * @param str
	 * @return
	 */
	private MenuItem setMenuOne(Menu menu,  int id, int str, int param) {

		MenuItem menuItem = menu.add(0, id, 0, str);
		menuItem.setIcon(designCommon.getMenuDesign(param, id));
		// Items are kept so that a later design change can restyle them.
		if (menus == null) {
			menus = new ArrayList<MenuItem>();
		}
		if (menus != null) {
			menus.add(menuItem);
		}
		return menuItem;
	}
	
	/*
	 * Called when a menu item is clicked
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = false;
		// The listed IDs go to execCommand and count as handled; any other item goes to the
		// default handling.
		switch (item.getItemId()) {
		case envConst.MENU_HELP:
		case envConst.MENU_PLAYBACK_EDIT:
		case envConst.MENU_PLAYBACK_ARTIST:
		case envConst.MENU_PLAYBACK_ALBUM:
		case envConst.MENU_PLAYBACK_SEARCH:
		case R.id.sort_btn:
		case R.id.settingTop:
		case R.id.playbacklist_btn:
			{
				execCommand(item.getItemId());
			}
			ret = true;
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	/**
	 * 
	 * @param wantToUse
	 */
	public void setUseAlbumArt(boolean wantToUse) {

		// Before any adapter is attached, only the flag is stored; setPlayList applies it when it
		// sets the adapter.
		useAlbumArt = wantToUse;
		if (songListView != null) {
			SongAdapter sap = (SongAdapter)songListView.getAdapter();
			if (sap != null) {
				sap.setUseAlbumArt(getUseAlbumArt());
			}
		}
	}

	public boolean getUseAlbumArt() {
		return useAlbumArt;
	}

	/**
	 * 
	 * @param cmdId
	 * @param param
	 */
	private void setSettingParam(int cmdId, int param) {
		// Center view reloads settings and closes this screen when center view is in use;
		// background color restyles the window, the menu view, the menu items and the row colors;
		// the other listed IDs only reload. Unknown IDs, including the default -1, are ignored.
		switch (cmdId) {
		case envConst.MENU_CENTER_VIEW:
			envGEQ.getParameters();
			if (envGEQ.getUseCenterView()) {
				this.finish();
			}
			break;

		case envConst.MENU_BACKGROUND_COLOR:
			envGEQ.getParameters();
			designCommon.changeActivityDesign(this, param, mHandler, vg, menus);

			if (songAdap != null) {
				songAdap.resetColorDesign(param);
			}
			if (songListView != null) {
				songListView.invalidateViews();
			}
			break;

		case envConst.CHANGED_EQ_MODE_POS:
		case envConst.SERVICE_PARAMETER:
		case envConst.CHANGED_PARAMETER:
		case R.id.eq_mode:
		case R.id.analyzerTop:
		case R.id.sleep_timer:
		case R.id.opt_shuffle:
		case R.id.opt_auto:
			envGEQ.getParameters();
			break;
		}
   	}

	/**
	 * 
	 * @param c
	 */
	private void ezStartActivity(Class<?> c) {

		if (c != null && this != null) {
			Intent it = new Intent(this, c);
			if (it != null) {
				it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    	SongList.this.startActivity(it);
			}
		}
    }

	/**
     * リストを変更する（外部からの通知を受け付ける）
     */
    private void ChangeListExec() {

    	// Forces a full query, closes the old shared cursor and drops the old rows before
    	// rebuilding.
    	NoMakeCollList = false;
		crumCloseByColl();
		coll = null;
		progress = new progressDLg(this, "Creating Playback List", R.drawable.ic_menu_list_l);
		if (progress != null) {
			final ProgressDialog dialog = progress.show();
			if (dialog.isShowing()) {
				new Thread(new Runnable() {
					public void run() {
				    	// Runs setPlayList on this worker thread; the dialog is stopped through a
				    	// runnable posted to the UI thread.
				    	setPlayList();

				    	Runnable r = new Runnable() {
				    		public void run() {
								if (progress != null) {
									progress.stop();
								}
								progress = null;
				    		}
				    	};
						if (r != null && mHandler != null) {
							mHandler.post(r);
						}
					}
				}).start();
			}
		}
    }

    private boolean nowPlaying() {

    	boolean rtn = false;
    	// false when there is no service or the remote call throws.
    	try {
			if (playerInterface != null) {
				rtn = playerInterface.nowPlayingSong();
			}
		} catch (Exception e1) {}
    	return rtn;
    }

    /**
     * 
     * @return
     */
    private String getCurPlaybackListName() {

		songOrder songorder = new songOrder();

		//その時点における曲番号
		int curNum = songorder.getCurrentOrderNum();
		//その時点における曲順の名前を取得
		String listName = songorder.inqOrderListName(curNum);
		// Falls back to the name given to a new list.
		if (listName == null || listName.length() <= 0) {
			listName = songorder.getListNameForNew(curNum);
		}

		return listName;
    }

    /**
     * 
     */
    private class ChangeListReceiver extends BroadcastReceiver {
    
        @Override
        public void onReceive(Context context, Intent intent) {
    		// A receiver registered without a handler runs on the main thread, so it may touch
    		// views directly.
    		String action = intent.getAction();

    		if ("jp.taldatia.superloudtrial.ACTION_RELOAD_SONG_LIST".equals(action)
    				|| "jp.taldatia.superloudtrial.ACTION_MUSIC_SCANNER_FINISHED".equals(action)
    				|| "jp.taldatia.superloudtrial.ACTION_MUSIC_UNMOUNTED".equals(action)) {
    			setSongListName();
    			// Clears the in-progress guard so the rebuild runs even if an earlier one never
    			// reset it.
    			usingThreadForSetPlayList = 0;
    	    	ChangeListExec();

    		} else if ("jp.taldatia.superloudtrial.ACTION_ALL_FINISHED".equals(action)) {
    			execCommand(envConst.MENU_EXIT);

    		} else if ("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM".equals(action)) {
    			int cmdId = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_ID", -1);
    			int param = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_PARAM", -1);
    			setSettingParam(cmdId, param);

    		} else if (action.equals("jp.taldatia.superloudtrial.ACTION_SERVICE_CHANGED_SID")) {
    			int newid = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SERVICE_CHANGED_SID_ID", -1);
   				// Negative IDs are ignored; a valid one is marked and scrolled to the top when it
   				// is off screen.
   				if (newid >= 0) {
   					drawCurSong(newid);
   				}
    		}
		}
    }

    /**
     * 
     */
    public class EQListView extends ListView {

    	/**
    	 * Transparent background and cache color hint let the activity's background design show
    	 * behind the rows.
    	 */
    	public EQListView(Context context) {
			super(context);
			//背景を透明にする
		    setBackgroundColor(Color.argb(0, 0, 0, 0));
		    setCacheColorHint(Color.argb(0, 0, 0, 0));
		}
    }

	/**
     * 
     */
	private class APchangedPBorder  extends  changedPBorder {

		APchangedPBorder(int forWahat) {
			super(forWahat);
		}

		@Override
		public void finish(final int[] order) {
			// The chosen order is saved only if set accepts it, and then the current list is
			// rebuilt with the new sort.
			APchangedPBorder cpbo = new APchangedPBorder(0);
			if (cpbo != null) {
				if (cpbo.set(order)) {
					cpbo.save();
					playbackListSort(coll);
				}
			}
		}
		
	}

	private void ensureInflaterFactory() {

		//共通のインフレータを起動する
		LayoutInflater service =
				(LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		LayoutInflater.Factory orgFactory = service.getFactory();

		// Only installs a factory when the inflater has none; for the internal icon menu view it
		// builds the view by reflection with (Context, AttributeSet), keeps it in vg and applies
		// the background design. For other names, or if reflection fails, it returns null, so the
		// inflater creates the view normally.
		if (orgFactory == null) {
			LayoutInflater.Factory factory = new LayoutInflater.Factory() {

				public View onCreateView(String name, Context context, AttributeSet attrs) {
					if (name.equals("com.android.internal.view.menu.IconMenuView")) {  
						View tmpView = null;
						try {
							Class clazz = SongList.this.getClassLoader().loadClass("com.android.internal.view.menu.IconMenuView");  
							Constructor constructor =  clazz.getConstructor(new Class[]{Context.class, AttributeSet.class});  
							tmpView = (View) constructor.newInstance(new Object[] {context, attrs});

							vg = (ViewGroup) tmpView;
							designCommon.setMenuBgDesign(vg, envGEQ.getBackgroundDesign());
							return tmpView;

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

}
