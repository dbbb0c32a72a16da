/*
 * Shows the device's music albums from the media store in a list, lets the user pick one, and
 * saves that album's songs as the playback list being edited. onCreate binds to PlayerService,
 * builds the list view and check boxes, and registers a receiver. Once the service connects,
 * listRecalc queries the media store on a worker thread, groups the rows into AlbumClass entries
 * and posts them to the main thread, where Albums (shared with the adapter) and choices are
 * replaced. The selection lives in curnumnum and CurAlbumName; the set-up button saves it through
 * saveList, broadcasts a reload and finishes.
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
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore.Audio.Media;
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

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the set-up button and as the connection callback for the
 * player service binding.
 */
public class AlbumList extends Activity implements View.OnClickListener, ServiceConnection {
	
	/**
	 * Points at this activity; listRecalc and makeIdDsForAlbum use it to reach the content
	 * resolver from worker threads.
	 */
	private Activity context;
	
	private final int SORT_BY_ARTIST = R.id.SORT_BY_ARTIST;
	private final int FOR_BIG_ART = R.id.big_art;

	/**
	 * LIST_SET and R.id.setup_btn name the same id, so the button's click reaches the save branch
	 * of commandExec.
	 */
	private final int LIST_SET = R.id.setup_btn;
	/**
	 * Not a layout id; in commandExec it shares the branch with the set-up button but skips the
	 * save and only finishes.
	 */
	private final int LIST_CANCEL = 301;
	
	/**
	 * Used as the list view's id and passed as the id argument of onItemSelectRtn, which accepts a
	 * click only when that argument equals this value.
	 */
	private final int PLAYER_PLAY_LIST = R.id.albumlistviewTop;

	private AlbumAdapter albumAdap = null;
	private ListView songListView = null;
	
	/**
	 * Null until onServiceConnected and again after disconnect; listRecalc hands it to audioForms
	 * to judge which files are usable.
	 */
	private IPlayerService pInterface = null;
	private boolean serviceBound = false;

	/**
	 * Set at the end of onCreate and cleared in onDestroy; onServiceConnected waits on it before
	 * building the list.
	 */
	private boolean inited = false;
	
	private Handler handler = null;
	private envWithGEQ envGEQ = null;
	/**
	 * Holds the options-menu view created by the inflater factory, so a skin change can redesign
	 * it later; stays null if that view is never inflated.
	 */
	private ViewGroup vg = null;
	/**
	 * Every item added through setMenuOne, kept so a skin change can give each one its new icon.
	 */
	private ArrayList<MenuItem> menus = null;
	
	/**
	 * The same list object is handed to AlbumAdapter, so it is only cleared and refilled, on the
	 * main thread, and never replaced.
	 */
	private ArrayList<AlbumClass> Albums = null;
	
	/**
	 * Index into both Albums and choices for the selected album; both are filled from the same
	 * found list, so one index fits both.
	 */
	private int curnumnum = 0;
	/**
	 * Display strings "Artist: Album", one per album entry; null while no album has been found.
	 */
	private String[] choices = null;
	/**
	 * Name of the selected entry in choices form; after a rebuild getCurAlbumNum matches it
	 * against the new choices to keep the selection.
	 */
	private String CurAlbumName = null;
	
	private apImgMng imgMng = null;
	private ChangeListReceiver clr = null;
	private progressDLg progress = null;

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The service is bound before the views exist, and inited is set only at the very end, so
        // onServiceConnected does not start building the list before the list view and adapter are
        // there.
        super.onCreate(savedInstanceState);
        
        context = this;
        
        handler = new Handler();
        envGEQ = new envWithGEQ(this);
        imgMng = new apImgMng();
        
        vg = null;
        menus = null;

        // サービスへのインテントを取得し，サービスにバインド
        Intent sintent = new Intent(this, PlayerService.class); 
        if (null != sintent) {
            serviceBound = bindService(sintent, this, Context.BIND_AUTO_CREATE);                
        }

        // Installed before setContentView and before any menu is inflated, since the factory only
        // sees views inflated after it is set.
        ensureInflaterFactory();
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.playlistalbum);
		designCommon.backgroundDesignCmdExec(this, envGEQ.getBackgroundDesign(), handler);
        playbackListView((LinearLayout)findViewById(R.id.albumlistviewTop));
        playbackListButton();
        
        // Listen for scan-finished, setting and shutdown broadcasts
        clr = new ChangeListReceiver();
        IntentFilter filter = new IntentFilter("jp.taldatia.superloudtrial.ACTION_MUSIC_SCANNER_FINISHED");
        filter.addAction("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM");
        filter.addAction("jp.taldatia.superloudtrial.ACTION_ALL_FINISHED");
        registerReceiver(clr, filter);
        SuperLoudTrial.setRequestedOrientationStop(this);
        inited = true;
    }
    
    /**
     * Frees the list's bitmaps while the view still exists, then drops the receiver, the binding
     * and the cached images, clearing each flag so no step runs twice.
     */
    @Override
    public void onDestroy()
    {
    	if (this.songListView != null) {
    		apBitmap.cleanupView(songListView);
    	}
        super.onDestroy();
		designCommon.cleanupDesignCmdExec(this);
		if (clr != null) {
			unregisterReceiver(clr);
			clr = null;
		}
		
		if (serviceBound) {
		    unbindService(this);
		    pInterface = null;
		    serviceBound = false;
		}
		envGEQ = null;
		vg = null;
		menus = null;
		inited = false;
		if (imgMng != null) {
			imgMng.delAll();
		}
    }
    
    /**
     * Polls inited up to 20 times at 50 ms each, about one second at most, then starts the list
     * build only if onCreate has finished.
     */
    @Override
	public void onServiceConnected(ComponentName name, IBinder service) {
    	pInterface = IPlayerService.Stub.asInterface(service);
		for (int i = 0; i < 20; i++) {
			try {
				Thread.sleep(50,0);
			} catch (InterruptedException e) {
			}
			if (inited) {
				break;
			}
		}
		if (inited) {
			onServiceThread();
		}
	}
    
    /**
     * Runs listRecalc off the main thread, since it walks the whole media store; listRecalc posts
     * its UI work back through handler.
     */
    private void onServiceThread()
    {
    	new Thread(new Runnable()
    	{
    		public void run() 
    		{
    			listRecalc(CurAlbumName);
    		}
    	}).start();
    }

	/**
	 * Only drops the interface; serviceBound stays true so onDestroy still unbinds.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		pInterface = null;
	}

    /**
     * Builds an empty adapter first and fills it later in listRecalc; the selected album's name is
     * read from the saved album list number so the rebuilt list can select it again.
     */
    private void playbackListView(LinearLayout albumlistviewTop) {
    	Albums = new ArrayList<AlbumClass>();
        albumAdap = new AlbumAdapter(context, null, Albums, curnumnum, imgMng,
                Color.rgb(64, 128, 64),
                Color.rgb(255, 255, 255),
                Color.argb(128, 128, 128, 164),
                envGEQ.getAlbumListUseBigArt());
        
        // 今のアルバム名を取得
        songOrder songorder = new songOrder();
        int editOrderNum = songorder.getAlbumListNum();
        CurAlbumName = songorder.inqOrderListName(editOrderNum);

        songListView = new ListView(this);
        songListView.setId(PLAYER_PLAY_LIST);
        songListView.setCacheColorHint(Color.argb(0,0,0,0));
        songListView.setFastScrollEnabled(true);
        songListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        LinearLayout.LayoutParams rtParam = new LinearLayout.LayoutParams(
        	ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT
        );
        songListView.setLayoutParams(rtParam);
        songListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			public void onItemClick(
					AdapterView<?> parent, View view, int position, long id
			) {
				onItemSelectRtn(parent, view, position, PLAYER_PLAY_LIST);
			}
        });
        songListView.setOnScrollListener(new ListView.OnScrollListener()
        {

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// While the list flings or is dragged the adapter is marked busy; on idle it is
				// cleared and every row is redrawn so rows drawn while busy get refreshed.
				switch (scrollState) {
				case ListView.OnScrollListener.SCROLL_STATE_FLING:
				case ListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					if (albumAdap != null) {
						adapterSetBusy(true);
					}
					break;
				case ListView.OnScrollListener.SCROLL_STATE_IDLE:
					if (albumAdap != null) {
						adapterSetBusy(false);
						if (songListView != null) {
							songListView.invalidateViews();
						}
					}
					break;
				}
			}
        });
        albumlistviewTop.addView(songListView);
    }
    
    /**
     * Busy mode is applied only if the setting useAlbumArtBusy allows it; otherwise the adapter is
     * never told about scrolling.
     */
    private void adapterSetBusy(boolean onoff)
    {
        if (envGEQ.useAlbumArtBusy()) {
        	albumAdap.setBusy(onoff);
        }
    }

    /**
     * Each listener is attached before setChecked restores the saved state; CompoundButton calls
     * it only when the state changes, so a saved true also runs it once at start.
     */
    private void playbackListButton() {
        // ソートリストチェックボタン
        CheckBox albumListSortCB = findViewById(SORT_BY_ARTIST);
        if (albumListSortCB != null) {
	        albumListSortCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    		public void onCheckedChanged(CompoundButton buttonView,
	    				boolean isChecked) {
	    			envGEQ.setAlbumListSortByArtist(isChecked);
	    			envGEQ.saveParameters();
	    			// Runs on the main thread here, unlike the service-connect and scan paths; the
	    			// sort order changes how albums are grouped, so the whole list is rebuilt.
	    			listRecalc(CurAlbumName);
	    		}
	        });
	        albumListSortCB.setChecked(envGEQ.getAlbumListSortByArtist());
        }

        // Big album art check box
        CheckBox albumListArtCB = findViewById(FOR_BIG_ART);
        if (albumListArtCB != null) {
        	albumListArtCB.setOnCheckedChangeListener(
					new CompoundButton.OnCheckedChangeListener() {
	    		public void onCheckedChanged(CompoundButton buttonView,
	    				boolean isChecked) {
	    			// When big art is turned off the adapter's own selection is copied into
	    			// curnumnum and CurAlbumName, since in that mode clicks do not set them.
	    			if (!isChecked) {
	    				curnumnum = albumAdap.getSelection();
	    				if (choices != null && curnumnum >= 0 && curnumnum < choices.length) {
	    					CurAlbumName = choices[curnumnum];	
	    				}
	    			}
	    			envGEQ.setAlbumListUseBigArt(isChecked);
	    			envGEQ.saveParameters();
	    			albumAdap.setBigArt(envGEQ.getAlbumListUseBigArt());
	    			if (songListView != null) {
	    				songListView.invalidateViews();
	    			}
	    		}
	        });
        	albumListArtCB.setChecked(envGEQ.getAlbumListUseBigArt());
        }

        // 選択中」ボタン
        Button button = findViewById(LIST_SET);
        if (button != null) {
        	// Register the onClick listener with the implementation above
        	button.setOnClickListener(this);
        }
    }

    public void onClick(View v) {
        int cmdId = v.getId();
    	commandExec(cmdId);
    }

    /**
     * Without big art, the clicked position is the album index and is pushed into the adapter;
     * with big art the adapter keeps the selection and it is read back from there.
     */
    private void onItemSelectRtn(
    	AdapterView<?> parent, View view, int position, long id
    ){
    	if (id == PLAYER_PLAY_LIST && position >= 0) {
    		if (!envGEQ.getAlbumListUseBigArt()) {
	    		curnumnum = position;
	    		CurAlbumName = choices[curnumnum];
	    		albumAdap.setSelection(curnumnum);
    		} else {
    			curnumnum = albumAdap.getSelection();
    			CurAlbumName = choices[curnumnum];
    		}
    	}
    }
    
	/**
	 * Most ids open another screen; SONGS opens the song list only when the center view is off.
	 * The set-up and cancel ids both end this screen.
	 */
	private void commandExec(int cmdId) {
		switch (cmdId) {
		case R.id.settingTop:
			ezStartActivity(Setting.class);
			break;
		case R.id.playbacklist_btn:
			ezStartActivity(selectList.class);
			break;
		case envConst.MENU_PLAYBACK_ARTIST:	// artist list
			ezStartActivity(ArtistList.class);
			break;
		case envConst.MENU_PLAYBACK_ALBUM:	// album list
			ezStartActivity(AlbumList.class);
			break;
		case envConst.MENU_PLAYBACK_SONGS:	// song list
			if (!envGEQ.getUseCenterView()) {
				ezStartActivity(SongList.class);
			}
			break;
		case envConst.MENU_PLAYBACK_EDIT:	// play list edit
			ezStartActivity(PlayList.class);
			break;
		case envConst.MENU_PLAYBACK_SEARCH:	// search
			ezStartActivity(SearchList.class);
			break;
		case envConst.MENU_PLAYER:	// now playing
			ezStartActivity(SuperLoudTrial.class);
			break;
		case R.id.setup_btn:	// 選択中のリスト登録から
		case LIST_CANCEL:
			if (cmdId == R.id.setup_btn) {
				if (envGEQ.getAlbumListUseBigArt()) {
					curnumnum = albumAdap.getSelection();
					if (choices != null && curnumnum >= 0 && curnumnum < choices.length) {
						CurAlbumName = choices[curnumnum];
					}
				}
				// Example: curnumnum 2 with three albums saves the third entry's artist and album
				// under choices[2] as the list name, makes it the current order and broadcasts a
				// reload.
				if (Albums != null && curnumnum >= 0 && curnumnum < Albums.size()) {
					AlbumClass ac = Albums.get(curnumnum);
					if (ac != null) {
						// 現在操作中の再生リストに登録
						int editOrderNum = saveList(
								ac.Artist, ac.Album, envGEQ.getAlbumListSortByArtist(),
								choices[curnumnum]);
						PlayList.setCurOrderNum(editOrderNum);
						sendBroadcastList();
					}
				}
			}
			finish();
			break;
		}
	}

	/**
	 * Asks other screens to reload their song lists after the edited list has been saved.
	 */
	private void sendBroadcastList() {
		Intent intent = new Intent("jp.taldatia.superloudtrial.ACTION_RELOAD_SONG_LIST", null);
		sendBroadcast(intent);
	}

	/**
	 * FLAG_ACTIVITY_REORDER_TO_FRONT brings a running instance of the target screen forward
	 * instead of stacking a new one.
	 */
	private void ezStartActivity(Class<?> cls) {
		if (cls != null && this != null) {
			Intent rIntent = new Intent(this, cls);
			if (rIntent != null) {
				rIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity (rIntent);
			}
		}
	}
    
    /**
     * The parameter hides the field of the same name; the value passed in is the one matched
     * against the new choices once the list is posted.
     */
    private void listRecalc(final String CurAlbumName)
	{
        String oldStr1 = "";
        String oldStr2 = "";
        String artistName = "";
        String albumName = "";
        String albumIdStr = "";
        
        AlbumClass ac = null;
        
		// Albums is the same list the adapter was built with, so the albums are gathered in found
		// and moved into Albums on the main thread, where the list reads them.
		final ArrayList<AlbumClass> found = new ArrayList<AlbumClass>();
		
		Uri		media = Media.EXTERNAL_CONTENT_URI;
		String [] 	columns = {
			Media.DATA, Media.ARTIST, Media.ALBUM, Media.ALBUM_ID
		};
		String	where;
		/*
         * IS_MUSIC : Flag indicating if the file is music
         */
		where = Media.IS_MUSIC + " != 0";
		Cursor cursor = context.getContentResolver().query(media, columns
				, where, null, makeSortString(envGEQ.getAlbumListSortByArtist()));
		if (cursor != null) {
			audioForms af = new audioForms(pInterface);
			if (af != null) {
				
				// In artist mode each artist and album pair gets its own entry. Rows come sorted
				// by artist then album, so duplicates are adjacent and only the previous pair
				// needs comparing; the pair is remembered only once a row passes extUsable.
				if (envGEQ.getAlbumListSortByArtist()) {
					while (cursor.moveToNext()) {
						artistName = cursor.getString(1);
						if (null == artistName)
							artistName = "";
						albumName = cursor.getString(2);
						if (null == albumName)
							albumName = "";
						
						if (oldStr1.equals(artistName) && oldStr2.equals(albumName)) {
							continue;	// 既に含まれてしまった
						}
						if (af.extUsable(cursor.getString(0))) {
							oldStr1 = artistName;
							oldStr2 = albumName;
							
							ac = new AlbumClass();
							if (ac != null) {
								ac.AlbumArt = null;
								ac.Artist = artistName;
								ac.Album = albumName;
								albumIdStr = cursor.getString(3);
								ac.idAlbum = (albumIdStr != null)
									? RowExpand.parseIntFromStr(albumIdStr): 0;
								found.add(ac);
							}
						}
					}
				} else {
					// In album mode rows come sorted by album then artist. A row with the previous
					// album name and another artist turns the existing entry into "All" with id 0,
					// so rows A:Hits, A:Hits, B:Hits give one entry, All:Hits.
					while (cursor.moveToNext()) {
						if (af.extUsable(cursor.getString(0))) {
							artistName = cursor.getString(1);
							if (null == artistName)
								artistName = "";
							albumName = cursor.getString(2);
							if (null == albumName)
								albumName = "";
							
							if (oldStr2.equals(albumName)) {
								if (oldStr1.equals(artistName) || ac == null) {
									// スキップ
								} else {
									ac.Artist = "All";
									ac.AlbumArt = null;
									ac.idAlbum = 0;
								}
							} else {
								oldStr1 = artistName;
								oldStr2 = albumName;
								
								ac = new AlbumClass();
								if (ac != null) {
									ac.AlbumArt = null;
									ac.Artist = artistName;
									ac.Album = albumName;
									albumIdStr = cursor.getString(3);
									ac.idAlbum = (albumIdStr != null)
										? RowExpand.parseIntFromStr(albumIdStr) : 0;
									found.add(ac);
								}
							}
						}
					}
				}
			}
			cursor.close();
		}
		// Example: entries Alice with Blue and All with Hits give names "Alice: Blue" and "All:
		// Hits"; with no entries names stays null.
		int cnt = found.size();
		final String[] names = (cnt > 0) ? new String[cnt] : null;
		if (cnt > 0) {
			AlbumClass alc = null;
	        if (names != null) {
	        	for (int i = 0; i < cnt; i++) {
	        		alc = found.get(i);
	        		if (alc != null) {
	        			names[i] = alc.Artist + ": " + alc.Album;
	        		}
	        	}
	        }
		}
        
        // An extra thread is started here only to post to handler, so the lists are swapped and
        // the selection restored on the main thread even when listRecalc itself ran elsewhere.
        if (albumAdap != null) {
	        // The list, choices and UI changes are posted to the main thread through handler,
	        // because listRecalc runs on worker threads as well.
	        new Thread(new Runnable()
	        {
	    		public void run() 
	    		{
		            if (handler != null) {
		            	handler.post(new Runnable()
		            	{
		    				public void run() 
		    				{
		    					Albums.clear();
		    					Albums.addAll(found);
		    					choices = names;
		    					curnumnum = getCurAlbumNum(CurAlbumName);
		        	            albumAdap.setParentListView(songListView);
		        	            albumAdap.setSelection(curnumnum);
		        	            songListView.setAdapter(albumAdap);
		            			songListView.setSmoothScrollbarEnabled(true);
		            			if (albumAdap != null) {
			            			songListView.setSelectionFromTop(
			            				albumAdap.getListY(curnumnum), 0
			            			);
			            			if (songListView != null) {
				            			songListView.invalidateViews();
			            			}
		            			}
		    				}
		            	});
		            }
	    		}
	        }).start();
        }
	}
    
	/**
	 * ORDER BY text for the album query; the order decides which rows end up adjacent and so how
	 * listRecalc groups them.
	 */
	private String makeSortString(boolean sortArtist) {
		return sortArtist ? "artist,album" : "album,artist";
	}
    
	/**
	 * Returns the index of the first exact match, or 0 when the name is null, choices is null or
	 * nothing matches, so the first album is selected.
	 */
	private int getCurAlbumNum(String CurAlbumName) {
		int cur = 0;
		if (CurAlbumName != null && choices != null) {
			int n = choices.length;
			for (int i = 0; i < n; i++) {
				if (CurAlbumName.equals(choices[i])) {
					cur = i;
					break;
				}
			}
		}
		return cur;
	}

	/**
	 * Overwrites the list whose number songOrder reports for album lists with this album's songs,
	 * in the order from changedPBorder(0), and returns that number.
	 */
	private int saveList(String Artist, String Album, boolean ArtistSort, String ListNameStr) {
		songOrder songorder = new songOrder();
		int editOrderNum = songorder.getAlbumListNum();
		
		int[] IDs = makeIdDsForAlbum(Artist, Album, ArtistSort);
		changedPBorder cpbo = new changedPBorder(0);
		songorder.setSongOrder(cpbo.sortOrder);
		songorder.setOrder(IDs);
		songorder.setListName(ListNameStr);
		songorder.saveOrder(context, handler, editOrderNum);
		return editOrderNum;
	}

	/**
	 * Filters by artist only in artist-sort mode; in album mode an entry may be a merged "All"
	 * one, so every song with that album name is taken. Returns null when no song matches.
	 */
	private int[] makeIdDsForAlbum(String Artist, String Album, boolean ArtistSort) {
		int[] IDs = null;
			
		ArrayList<Integer> lists = new ArrayList<Integer>();
		Uri		media = Media.EXTERNAL_CONTENT_URI;
		String[] columns = { Media._ID };
		String where = Media.IS_MUSIC + "!=" + 0;
		if (ArtistSort) {
			where += " AND " + Media.ARTIST + " == "
				+ weqCommon.getStrReplaceQuatationWithPN(Artist);
		}
		where += " AND " + Media.ALBUM + " == "
			+ weqCommon.getStrReplaceQuatationWithPN(Album);
		String prefSortStr = SuperLoudTrial.makeSortString();
		Cursor cursor = this.context.getContentResolver()
			.query(media, columns, where, null, prefSortStr);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Song ids are read as strings and parsed; any negative value is left out.
				Integer n = Integer.valueOf(cursor.getString(0));
				if (n >= 0) {
					lists.add(n);
				}
			}
			cursor.close();
		}
		
		int cnt = lists.size();
		if (cnt > 0) {
			IDs = new int[cnt];
			if (IDs != null) {
				for (int i = 0; i < cnt; i++) {
					IDs[i] = lists.get(i);
				}
			}
		}
		return IDs;
	}

	/**
	 * OnCreateOptionsMenu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu order is select list, then edit or songs, artist, search, edit when not in center
		// view, then settings; each item is also kept in menus.
		super.onCreateOptionsMenu(menu);		
		int param = envGEQ.getBackgroundDesign();
		setMenuOne(menu, R.id.playbacklist_btn, R.string.menu_playback_select_str, param);
		// The edit item comes second when the center view is used. Otherwise the song list item
		// takes that place and the edit item moves after search.
		if (envGEQ.getUseCenterView()) {
			setMenuOne(menu, envConst.MENU_PLAYBACK_EDIT, R.string.menu_list_edit_str, param);
		} else {
			setMenuOne(menu, envConst.MENU_PLAYBACK_SONGS, R.string.menu_list_songs_str, param);
		}
		setMenuOne(menu, envConst.MENU_PLAYBACK_ARTIST, R.string.menu_list_artist_str, param);
		setMenuOne(menu, envConst.MENU_PLAYBACK_SEARCH, R.string.menu_list_search_str, param);
		if (!envGEQ.getUseCenterView()) {
			setMenuOne(menu, envConst.MENU_PLAYBACK_EDIT, R.string.menu_list_edit_str, param);
		}
		setMenuOne(menu, R.id.settingTop, R.string.menu_settings_str, param);
		return true;
	}
	
	/**
	 * The icon comes from the current background design, so these items need new icons when the
	 * skin changes.
	 */
	private MenuItem setMenuOne(Menu menu, int id, int strId, int param) {
		MenuItem curMI = menu.add(0, id, 0, strId);
		curMI.setIcon(designCommon.getMenuDesign(param, id));
		if (menus == null) {
			menus = new ArrayList<MenuItem>();
		}
		if (menus != null) {
			menus.add(curMI);
		}
		return curMI;
	}

	/**
	 * OnOptionsItemSelected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = false;
		int id = item.getItemId();
		// MENU_PLAYER is not listed, so it goes to the default handler.
		switch (id) {
		case R.id.settingTop:
		case R.id.playbacklist_btn:
		case envConst.MENU_PLAYBACK_ARTIST:
		case envConst.MENU_PLAYBACK_ALBUM:
		case envConst.MENU_PLAYBACK_SONGS:
		case envConst.MENU_PLAYBACK_EDIT:
		case envConst.MENU_PLAYBACK_SEARCH:
			commandExec(id);
			r = true;
			break;
		default:
			r = super.onOptionsItemSelected(item);
			break;
		}
		return r;
	}

	/**
	 * Called from the receiver with the broadcast's id and value; a missing extra arrives as -1,
	 * and ids not listed are ignored.
	 */
	private void setSettingParam(int cmdId, int param) {
		switch (cmdId) {
		// A skin change reapplies the design to the captured menu view and menu items. The other two
		// only reload the parameters.
		case envConst.MENU_BACKGROUND_COLOR: // スキン変更
			envGEQ.getParameters();
			designCommon.changeActivityDesign(this, param, handler, vg, menus);
			break;
		case envConst.SERVICE_PARAMETER:
		case envConst.CHANGED_PARAMETER:
			envGEQ.getParameters();
			break;
		}
	}

    /**
     * Rebuilds the list after a media scan, finishes on the shutdown action and applies setting
     * changes carried in two int extras.
     */
    private class ChangeListReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context cont, Intent intent) {
        	String action = intent.getAction();
            if ("jp.taldatia.superloudtrial.ACTION_MUSIC_SCANNER_FINISHED".equals(action)) {
            	musicScanThread();
            } else if ("jp.taldatia.superloudtrial.ACTION_ALL_FINISHED".equals(action)) {
            	finish();
            } else if ("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM".equals(action)) {
            	int cmdId = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_ID", -1);
            	int param = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_PARAM", -1);
            	setSettingParam(cmdId, param);
            }
        } 
    }
	/**
	 * Shows a progress dialog, rebuilds the list on a new thread, then dismisses the dialog and
	 * redraws the rows on the main thread; without a showing dialog nothing is rebuilt.
	 */
	private void musicScanThread() {
		progress = new progressDLg(this, "Creating Playback List", R.drawable.ic_menu_list_l);
		final ProgressDialog dialog = progress.show();
		if (dialog.isShowing()) {
	        new Thread()
	        {
	        	public void run()
	        	{
	        		listRecalc(CurAlbumName);
	        		handler.post(new Runnable()
					{
	        			public void run() 
	        			{
	        				if (dialog.isShowing()) {
	    	        			dialog.dismiss();
	        				}
	        				if (songListView != null) {
	        					songListView.invalidateViews();
	        				}
	        			}
					});
	        	}
	        }.start();
		}
	}
	
	/**
	 * Sets a factory only if none is set, since LayoutInflater refuses a second factory. The
	 * factory builds the menu view by reflection, keeps it in vg and paints its background; any
	 * other name returns null so default inflation goes on, as it does when reflection fails.
	 */
	private void ensureInflaterFactory() {
		LayoutInflater inflr = (LayoutInflater)AlbumList.this.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE
		);
		LayoutInflater.Factory orgFact = inflr.getFactory();
		if (orgFact == null) {
			LayoutInflater.Factory iviewFact = new LayoutInflater.Factory()
			{
				public View onCreateView(String name, Context context,
						AttributeSet attrs) {
					View ret = null;
					if (name.equals("com.android.internal.view.menu.IconMenuView")) {
						try {
							Class<?> cls = getClassLoader().loadClass(
									"com.android.internal.view.menu.IconMenuView");
							Constructor<?> construct;
							try {
								construct = cls.getConstructor(
									Context.class,
									AttributeSet.class
								);
								Object view;
								try {
									view = construct.newInstance(context, attrs);
									vg = (ViewGroup)view;
									designCommon.setMenuBgDesign(vg, envGEQ.getBackgroundDesign());
									ret = vg;
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (InstantiationException e) {
									e.printStackTrace();
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								} catch (InvocationTargetException e) {
									e.printStackTrace();
								}
							} catch (SecurityException e) {
								e.printStackTrace();
							} catch (NoSuchMethodException e) {
								e.printStackTrace();
							}
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					}
					return ret;
				}
			};
			inflr.setFactory(iviewFact);
		}
	}
}
