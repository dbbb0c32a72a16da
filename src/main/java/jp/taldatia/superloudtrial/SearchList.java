/*
 * Builds a playback list from a text search of the device's music library, then lets the user save
 * it, append its checked songs to another list, or reorder it. onCreate binds the player service,
 * reads the number of the list being edited, restores the saved search words into the input field,
 * and wires the list view and buttons. Every button and menu item ends in commandExec. A search
 * runs makeAllPlayList on a worker thread behind a progress dialog; the query condition is built
 * from the typed words by addSelection, divSelections, isplit and divSelection, and the result is
 * moved into the adapter's list on the main thread through the handler. coll is the list shared by
 * the adapter, saveList, checkAny and addToOrderFile, and the copy button's look follows whether
 * that list holds a checked row; a broadcast receiver rebuilds the list after a media scan,
 * applies setting changes, or closes the activity.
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
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * プレイリストテキストサーチクラス
 * テキストサーチによってプレイリストを作成するアクティビティー。
 */
public class SearchList extends Activity 
		implements View.OnClickListener, ServiceConnection {
	/**
	 * Prefix that marks a saved list name as a search list; searchBox strips it to recover the
	 * words and commandExec puts it back on save, so the words "live jazz" are stored as the name
	 * "Search: live jazz".
	 */
	final private String SEARCH_HEAD_STR = "Search: ";	// サーチリスト開始文字列
	/**
	 * Text colors of the copy button: white when a found row is checked, grey otherwise;
	 * setCopyBtnDesign also picks the button background by comparing a color with the active
	 * value.
	 */
	final private int ACTIVE_TEXT_COLOR = Color.argb(255, 255, 255, 255);
	final private int DEACTIVE_TEXT_COLOR = Color.argb(255, 128, 128, 128);
	
	/** リスト設定ボタン */
	final private int LIST_SET = R.id.setup_btn;
	
	/** リストキャンセル */
	final private int LIST_CANCEL = Menu.FIRST;
	
	/** 更新ボタン */
	final private int LIST_SEARCH = R.id.searchBtn;
	
	/** 追加ボタン */
	final private int LIST_COPY = R.id.past_btn;
	
	/** プレイリスト */
	final private int PLAYER_PLAY_LIST = R.id.searchlistviewTop;

	/**
	 * Number of the order list being edited, read in onCreate; it is -1 until then, and saveList
	 * refuses to save while it is negative.
	 */
	private int editOrderNum = -1;
	
	/** リスト表示用コレクション */
	private ArrayList<RowExpand> coll = null;
	
	/**
	 * Adapter built on coll in playbackListView; saveList takes its count as the number of rows to
	 * store.
	 */
	private SearchListAdapter2 songAdap = null;
	private ListView songListView = null;
	/**
	 * List name without the search prefix; commandExec rebuilds it with the prefix before saving.
	 */
	private String ListNameStr = null;
	
    private EditText searchTxt = null;
	private Button searchBtn = null;
	private Button copyBtn = null;
	/**
	 * Player service interface, set in onServiceConnected and cleared on disconnect or destroy;
	 * makeAllPlayList hands it to audioForms.
	 */
	private IPlayerService playerInterface = null;
	private boolean serviceBound = false;
	private Handler handler = null;
	/**
	 * Image manager handed to the adapter; onDestroy empties it with delAll.
	 */
	private apImgMng imgMng = null;
	private envWithGEQ envGEQ = null;
    /**
     * Captured by the inflater factory when the icon menu view is created, and passed with menus
     * to designCommon when the background setting changes.
     */
    private ViewGroup vg = null;	// オプションメニューの親
    private ArrayList<MenuItem> menus = null;	// メニューのリスト

	/**
	 * ブロードキャストを受け取るレシーバー
	 * 重要メッセージを受け取る
	 */
	private ChangeListReceiver clr = null;
	
	/**
	 * プレイリスト作成中に表示するプログレスダイアログ
	 * @see #pblsColl プレイリスト作成ルーチンに渡す変数
	 */
	private progressDLg progress = null;
	/**
	 * Target of the worker thread's result: playbackListSort points it at the list it was given,
	 * and the posted runnable clears it and copies the found rows in. setCopyBtnDesignWithCheck
	 * treats null or empty as nothing to copy.
	 */
	private ArrayList<RowExpand> pblsColl = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        handler = new Handler();
        imgMng = new apImgMng();
        
        envGEQ = new envWithGEQ(this);
        vg = null;
        menus = null;
        
        // BIND_AUTO_CREATE starts the service if needed; serviceBound records whether the bind was
        // accepted, so onDestroy unbinds only after a successful bind.
        Intent intent = new Intent(this, PlayerService.class);  // Binder取得先サービス
        if(intent != null) serviceBound = this.bindService(intent, this, Context.BIND_AUTO_CREATE); // Binder取得＆再生サービス接続
        
		// Installed once per inflater; it only intercepts the icon menu view used by the options
		// menu.
		ensureInflaterFactory();
        
		/*
         * タイトルバーなしでレイアウトを設定する。
         */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Content is set only after the no-title request above, as Android refuses window features
        // once content exists.
        setContentView(R.layout.playlistsearch);
        
    	designCommon.backgroundDesignCmdExec(this, envGEQ.getBackgroundDesign(), handler);
    	
        /*
         * 編集するリスト番号を取得、searchBox内で使用する。
         */
        songOrder songorder = new songOrder();
        // Read before searchBox, which builds the saved list's file name from this number.
        editOrderNum = songorder.getSearchListNum();
		
        /*
         * サーチ入力欄、プレイリストビューを設定する。
         */
        searchBox();
        
        // playbackListView creates the ListView in code, binds it to coll, and adds it to this
        // container.
        LinearLayout ly = findViewById(R.id.searchlistviewTop);
        playbackListView(ly);    
        
		/*
         * ボタンを配置する。
         */
        playbackListButton();

		/*
         * 受信インテントの設定
         */
		clr = new ChangeListReceiver();
        // The receiver listens for three app broadcasts (media scan finished, setting changed,
        // application-wide finish) and stays registered until onDestroy.
        IntentFilter f = new IntentFilter("jp.taldatia.superloudtrial.ACTION_MUSIC_SCANNER_FINISHED");
        f.addAction("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM");
        f.addAction("jp.taldatia.superloudtrial.ACTION_ALL_FINISHED");
        registerReceiver(clr, f);
        
	}

	@Override
	public void onDestroy() {
        // Views are released through apBitmap before super.onDestroy, while the list view is still
        // held.
        if(songListView != null){
    		apBitmap.cleanupView(songListView);
        }
		super.onDestroy();
    	designCommon.cleanupDesignCmdExec(this);
		if(clr != null){
			unregisterReceiver(clr);
			clr = null;
		}
		if(serviceBound) {
			unbindService(this);
			playerInterface = null;
			serviceBound = false;
		}
		searchTxt = null;
		searchBtn = null;
		copyBtn = null;
        if(imgMng != null) imgMng.delAll();
        envGEQ = null;
        vg = null;
        menus = null;
	}
	
	/**
	 * リストのデータを破棄する。
	 */
	private void removeStaticData(){
		// Called only from the cancel path, right before finish, so the found rows are dropped
		// without being saved.
		if(coll != null) {
			coll.clear();
			coll = null;
		}
	}

	/* (非 Javadoc)
	 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Stores the interface, then polls up to 20 times at 50 ms, about one second in all, and
		// stops early once playbackListButton has set copyBtn.
		playerInterface = IPlayerService.Stub.asInterface(service);
		// リストの準備出来るまで待機する。
		for(int i = 0; i < 20; i++){
			try {
				Thread.sleep(50, 0);
			} catch (InterruptedException e) {
			}
			if(copyBtn != null) break; // リストの初期化をしている場合は抜ける。
		}
	}

	/* (非 Javadoc)
	 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		 playerInterface = null;
	}
	/**
	 * サーチ文字列の入力欄とサーチボタンを設定する。<br>
	 * 保存済みのリスト名からサーチ文字列を取り出して入力欄にセットする。
	 */
	private void searchBox(){
		songOrder songorder = new songOrder();
		// Builds the file name of the list being edited and loads it; if loading fails, the name
		// falls back to the bare prefix, which strips to an empty field.
		String mfname = songorder.makeSortOrderFname(editOrderNum);
		if(songorder.loadOrderByFname(mfname, true)){
			ListNameStr = songorder.getListName();
		}else{
			ListNameStr = SEARCH_HEAD_STR;
		}

		if(ListNameStr == null) ListNameStr = "";
		// Only a name starting with the prefix is stripped, so "Search: rock" shows "rock", while
		// a name without the prefix is shown whole.
		if(ListNameStr.indexOf(SEARCH_HEAD_STR) == 0){
			ListNameStr = ListNameStr.substring(SEARCH_HEAD_STR.length());
		}
        
		// テキスト入力編集属性を作成する。
        searchTxt = findViewById(R.id.searchTxt);
		if(searchTxt != null){
			searchTxt.setText(ListNameStr);
	        // Single-line mode keeps Enter from adding a newline to the words; select-all on focus
	        // lets typed words replace the old ones at once.
	        searchTxt.setSingleLine();
	        searchTxt.setSelectAllOnFocus(true);
		}

		// サーチボタンの設定
        searchBtn = findViewById(R.id.searchBtn);
        if(searchBtn != null){
	        searchBtn.setText(R.string.menu_list_search_str);
	        searchBtn.setOnClickListener(this);
        }
	}

	/**
	 * プレイバック利用の中央画面部分を作成する。
	 */
	private void playbackListView(LinearLayout ly){
		// Reuses coll if it already exists, so the adapter and later searches share one list
		// object.
		if(coll == null) {
			coll = new ArrayList<RowExpand>();
		}
		
		songListView = new ListView(this);
		songListView.setId(PLAYER_PLAY_LIST);
		// A transparent cache hint keeps the list from painting a solid color over the designed
		// background while scrolling.
		songListView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		songListView.setFastScrollEnabled(true);
		songListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		songListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		songAdap = new SearchListAdapter2(this, coll, this.getWindowManager().getDefaultDisplay().getWidth());
		
		if(songAdap != null){
			songListView.setAdapter(songAdap);
			songAdap.setParentListView(songListView);
			songListView.setSmoothScrollbarEnabled(true);
		}
		ly.addView(songListView);
		
		songListView.setOnScrollListener(new AbsListView.OnScrollListener(){

			/* (非 Javadoc)
			 * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
			 */
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
			/* (非 Javadoc)
			 * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
			 */
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// While the list is flung or dragged, the adapter is marked busy; once scrolling
				// stops, the mark is cleared and every visible row is redrawn.
				switch(scrollState){
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					if(songAdap != null){
						adapterSetBusy(false); //not busy, redraw everything
						if(songListView != null) songListView.invalidateViews();
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					if(songAdap != null) adapterSetBusy(true);
					break;
				}
			}
		});
	}
	
	private void adapterSetBusy(boolean onoff){
		// The busy flag reaches the adapter only when the album-art busy setting is on; otherwise
		// scrolling leaves the adapter alone.
		if(envGEQ.useAlbumArtBusy()){
			songAdap.setBusy(onoff);
		}
	}

	/**
	 * ボタン関連の設定を行う。
	 * 設定ボタン、追加ボタン、ソートボタンを持つ
	 */
	private void playbackListButton(){
		Button btn;

		// The setup and sort buttons route to commandExec through onClick.
		btn = this.findViewById(R.id.setup_btn);
		if(btn != null){
			btn.setOnClickListener(this);
		}
		// 追加ボタン
		copyBtn = this.findViewById(R.id.past_btn);
		if(copyBtn != null) {
			copyBtn.setOnClickListener(this);
			// The copy button starts in the inactive look, since nothing has been found or checked
			// yet.
			setCopyBtnDesign(DEACTIVE_TEXT_COLOR);
		}
		
		btn = this.findViewById(R.id.sort_btn);
		if(btn != null){
			btn.setOnClickListener(this);
		}
	}
	
	/* (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		// Buttons pass their view id as the command id, so button ids and menu ids share the
		// switch in commandExec.
		int id = v.getId();
		commandExec(id);
	}

	/**
	 * ブロードキャストメッセージの発行
	 * リスト更新があった場合は、サービス内部リストの変更リクエストを発行する。
	 */
	private void sendBroadcastList(){
		// Asks the player side to reload its song list; sent after saving the edited list or after
		// appending to the current list.
		Intent it = new Intent("jp.taldatia.superloudtrial.ACTION_RELOAD_SONG_LIST", null);
		sendBroadcast(it);
	}
	
    /**
     * カレントのリスト番号を更新する。
     * @param editOrderNum
     */
    private void setCurOrderNum(int editOrderNum){
        songOrder songorder = new songOrder();
        // Makes the edited list the current list; commandExec calls this only after saveList
        // succeeds.
        songorder.setCurrentOrderNum(editOrderNum);
        return;
    }
	
	/**
	 * コマンドに伴う処理を実行する。
	 * @param id コマンドID（ボタンIDまたはメニューID）
	 */
	private void commandExec(int id){
		String s = null;
		
		switch(id){
		// Save and cancel share one path that ends in finish: save stores the rows under the
		// prefix plus the typed words, and cancel drops the rows.
		case LIST_CANCEL:
		case LIST_SET:	
			/*
			 * リスト変更時点での処理
			 * 作成したリストを、保存し、カレントＩＤを指定、ブロードキャスト通知
			 */
			if(id == LIST_SET){
				if(searchTxt != null) s = searchTxt.getText().toString();

				ListNameStr = SEARCH_HEAD_STR;
				if(s != null) ListNameStr += s;
				
				// Only a successful save makes the list current and sends the reload broadcast; a
				// failed save still closes the activity.
				if(saveList(editOrderNum, ListNameStr)){
					setCurOrderNum(editOrderNum);
					sendBroadcastList();
				}
			}

			/*
			 * キャンセルの場合は、ここでデータを破棄する。
			 */
			if(id == LIST_CANCEL){	// Cancel
				removeStaticData();
			}

			/*
			 * 終了
			 */
			finish();
			break;
		case R.id.searchBtn:
			// Starts a new search on a worker thread, refilling coll in place.
			playbackListSort(coll, true);
			break;
		case LIST_COPY:
			/*
			 * 追加先リストの選択ダイアログ
			 * 戻り値で反応させる。
			 */
			if(checkAny()){
				PlayListSelectDLg psd = new PlayList2SelectDLg(this, R.string.select_album_playbacklist_str, false);
				psd.show(null);
			}
			break;
		case R.id.playbacklist_btn:	// リスト選択ダイアログ
			ezStartActivity(selectList.class);
			break;
		case R.id.settingTop:	// セッティングダイアログ
			ezStartActivity(Setting.class);
			break;
		// The ids here must match the ids given to the menu items in onCreateOptionsMenu.
		// MENU_SD_SCAN and MENU_PLAYER are not routed by onOptionsItemSelected.
		case envConst.MENU_SD_SCAN: // 再スキャン
			/*
			 * メディアスキャンダイアログを表示する。
			 */
			mediaScanDlg msd = new mediaScanDlg(this);
			if(msd != null) msd.show();
			break;
		case envConst.MENU_PLAYBACK_SEARCH: // サーチリスト
			// ezStartActivity sets FLAG_ACTIVITY_REORDER_TO_FRONT, which brings an existing
			// instance forward, so choosing this screen again reuses it.
			ezStartActivity(SearchList.class);
			break;
		case envConst.MENU_PLAYBACK_ALBUM: // アルバムリスト
			ezStartActivity(AlbumList.class);
			break;
		case envConst.MENU_PLAYBACK_ARTIST: // アーティストリスト
			ezStartActivity(ArtistList.class);
			break;
		case envConst.MENU_PLAYBACK_EDIT: // プレイリスト
			ezStartActivity(PlayList.class);
			break;
		case envConst.MENU_PLAYBACK_SONGS: // 曲リスト
			// The songs item is added to the menu only without center view, and this check keeps
			// it inert otherwise.
			if(!envGEQ.getUseCenterView())ezStartActivity(SongList.class);
			break;
		case envConst.MENU_PLAYER: // トップ画面
			ezStartActivity(SuperLoudTrial.class);
			break;
		case R.id.sort_btn:
			// The sorter handed to the dialog is an APchangedPBorder, whose finish override saves
			// the new order and rebuilds the list; get supplies the current sort numbers.
			APchangedPBorder cpbo = new APchangedPBorder(1); // 再生リストソーターを作成
			if(cpbo != null){
				// 必要なデータの投げ渡し
				int[] sortNums = cpbo.get();
				playbackSortDLg lPsd = new playbackSortDLg();
				lPsd.open(this, R.string.menu_list_dialog_sort_str, sortNums, cpbo);
			}
			break;
		}
	}
	
	/**
	 * インテントを使ったサブのアクティヴティの起動処理
	 * @param cls アクティヴティ用クラス
	 */
	private void ezStartActivity(Class<?> cls){
		// A null class does nothing.
		if(cls == null) return;
		if(this == null) return;
		
		Intent it = new Intent(this, cls);
		if(it != null){
			it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			this.startActivity(it);
		}
	}

	
	/**
	 * チェックされた曲を指定リストの末尾へ追加する。
	 * すでに登録済みの曲は追加しない。
	 * @param edOrderNum 追加先リスト（オーダエディット用）
	 */
	private void addToOrderFile(int edOrderNum){
		songOrder songorder = new songOrder();
		// Loads the target list; n is its song count, and only the first n ids returned by
		// getOrder are compared below.
		songorder.loadOrder(edOrderNum);
		
		int n = songorder.getIDlength(); //処理
        ArrayList<Integer> ids = new ArrayList<Integer>(); // オーダスタイルの単純テーブル
        if(ids == null) return;

        // チェックされた曲のIDを集める。
        int cnt = 0;
        // Collects the ids of checked rows in list order.
        if(coll != null) cnt = coll.size();
        for(int i = 0; i < cnt; i++){
            RowExpand r = coll.get(i);
            if(r == null) continue;
            if(r.getChecked() == true){
                int id = r.getID();
                ids.add(new Integer(id));
            }
        }
        int[] lsts = songorder.getOrder();

        //すでに登録済みを排除（現在プレイリスト登録確認）
        for(int i = ids.size() - 1; i >= 0; i--){
        	// Walking the checked ids backward lets remove(i) drop an entry without shifting ones
        	// not yet visited. Example: target [5, 8] with checked [8, 12] leaves [12].
        	int id = ids.get(i);
	        for(int j = 0; j < n; j++){
	        	if(id == lsts[j]){
	                ids.remove(i);
	                break;
	            }
	        }
        }
        
        // 新しい曲があれば、追記
        cnt = ids.size();
        if(cnt > 0){
	        // The new array keeps the old ids first and appends the new ones, giving [5, 8, 12] in
	        // the example above.
	        int[] songs = new int[n + cnt];
	        for(int i = 0; i < n; i++){
	        	songs[i] = lsts[i];
	        }
	        for(int i = 0; i < cnt; i++){
	        	int id = ids.get(i);
	        	songs[n + i] = id;
	        }
	
	        /*
	         * 番号順で登録して保存する。
	         */
	        songorder.setOrder(songs); //連番作成
	        songorder.saveOrder(this, handler, edOrderNum); // ＤＢ更新

	        /*
	         * 追加先がカレントのリストの場合のみ通知する。
	         */
	        songOrder songorder2 = new songOrder();
	        int curOrderNum = songorder2.getCurrentOrderNum();
	        // The player is told to reload only when the target is the current list; other lists
	        // are just saved.
	        if(edOrderNum == curOrderNum){
		        sendBroadcastList();
	        }
        }

        ids.clear();
	}
	
	/**
	 * コレクションの中でチェックのついているものがあるかを調べる。
	 * @return チェックの入っているものが一つでもあればTrue
	 */
	private boolean checkAny(){
		boolean rtn = false;
		int cnt = 0;
		if(coll != null) cnt = coll.size();
		for(int i = 0; i < cnt; i++){
			RowExpand r = coll.get(i);
			// Null rows are skipped, and the loop stops at the first checked row.
			if(r == null) continue;
			if(r.getChecked() == true){
				rtn = true;
				break;
			}
		}
		return rtn;
	}
	
	   private void listChange(){
        songOrder songorder = new songOrder();
        int cnt = 0;
        if(coll != null) cnt = coll.size();

        // Rows are removed from the end, so each remove leaves earlier indices intact; each row's
        // children are released first with deleAllChild.
        for(int i = cnt - 1; i >= 0; i--){
            RowExpand r = coll.get(i);
            if(r == null) continue;
            {
                r.deleAllChild();
                coll.remove(i);
            }
        }
        // Refreshes the list name for the edited number; an unused number gets a new name from
        // getListNameForNew.
        ListNameStr = songorder.inqOrderListName(editOrderNum);
        if(ListNameStr == null || ListNameStr.equals("")){
	        ListNameStr = songorder.getListNameForNew(editOrderNum); // 未使用番号なので最初の編集で定義する。
        }
        // Rebuilds the rows with the words currently in the search field.
        playbackListSort(coll, true);
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);

		// The background design value selects each item's icon through designCommon.getMenuDesign.
		int param = envGEQ.getBackgroundDesign();
        setMenuOne(menu, R.id.playbacklist_btn, R.string.menu_playback_select_str, param);
        
        // The edit item is added in both cases. Only its position changes: before the artist item with
        // center view, after the album item without it.
        if(envGEQ.getUseCenterView()){
        	setMenuOne(menu, envConst.MENU_PLAYBACK_EDIT, R.string.menu_list_edit_str, param);
        }else{
        	setMenuOne(menu, envConst.MENU_PLAYBACK_SONGS, R.string.menu_list_songs_str, param);
        }
        setMenuOne(menu, envConst.MENU_PLAYBACK_ARTIST, R.string.menu_list_artist_str, param);
	    setMenuOne(menu, envConst.MENU_PLAYBACK_ALBUM, R.string.menu_list_album_str, param);
        
	    if(!envGEQ.getUseCenterView()){
	    	setMenuOne(menu, envConst.MENU_PLAYBACK_EDIT, R.string.menu_list_edit_str, param);
	    }
        setMenuOne(menu, R.id.settingTop, R.string.menu_settings_str, param);

        return(true);
	}

	private MenuItem setMenuOne(Menu menu, int cmdId, int strId, int param){
    	MenuItem it = menu.add(0, cmdId, 0, strId);
        it.setIcon(designCommon.getMenuDesign(param, cmdId));
        // Each created item is kept in menus, so a later background change can restyle it.
        if(menus == null) menus = new ArrayList<MenuItem>();
        if(menus != null) menus.add(it);
        
        return it;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		int id = item.getItemId();
		boolean rtn = false;
		
		switch(id){
		case LIST_CANCEL:	
		case envConst.MENU_PLAYBACK_EDIT:
		case envConst.MENU_PLAYBACK_SONGS:
		case envConst.MENU_PLAYBACK_ARTIST:
		case envConst.MENU_PLAYBACK_ALBUM:
		case envConst.MENU_PLAYBACK_SEARCH:
		case R.id.playbacklist_btn:
		case R.id.settingTop:
		case R.id.sort_btn:
			// Returning true marks the item handled; ids not listed go to the framework.
			commandExec(id);
			rtn = true;
			break;
		default:
			rtn = super.onOptionsItemSelected(item);
			break;
		}
        return rtn;
	}

	/**
	 * 再生リストの作成
	 * サーチ文字列に一致する曲をDBから読み込み、コレクションに登録する。
	 * @param coll 格納先のコレクション
	 * @param editOrderNum 編集中のリスト番号
	 * @return 登録した件数
	 */
	private int makeAllPlayList(ArrayList<RowExpand> coll, int editOrderNum){
		
		// Column order matters: index 0 is the id, 1 the file path, 2 the artist and 3 the album,
		// as read in the loop below.
		String[] projection = new String[] { // インデックス定義
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
        };
        Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        RowExpand r = null;
        String searchStr = null;
        // The words are read from the input field when the query runs, so a search uses whatever
        // is typed at that moment.
        if(searchTxt != null){
        	searchStr = searchTxt.getText().toString();
        }
        int cnt = 0;		// カウント　戻り値に利用する。

		// A null list only creates a local list the caller never sees; a given list is emptied
		// first, from the end.
		if(coll == null) {
			coll = new ArrayList<RowExpand>();
		}else{
			int n = coll.size();
			if(n > 0)
				for(int i = n - 1; i >= 0; i--)
					coll.remove(i);
		}
		
        String ssort = PlayList.makeSortString();
        // The base condition keeps only rows marked as music. addSelection appends the word
        // conditions with AND, or returns null when there are no words, in which case the query is
        // made with no selection.
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        // ここでサーチ用の追加選択文字列の設定をおこなう。
        selection = addSelection(selection, searchStr);
        Cursor cursor = getContentResolver().query(media, projection, selection, null, ssort);
        if(cursor != null){
	        audioForms forms = new audioForms(playerInterface);
	        if(forms != null){
	            while(cursor.moveToNext()){
	            	// Rows whose file path audioForms rejects are skipped and not counted, so the
	            	// return value is the number of rows added.
	            	if(forms.extUsable(cursor.getString(1)) == false) continue;
	            	cnt++;
	            	r = new RowExpand(RowExpand.parseIntFromStr(cursor.getString(0)),
	    					RowExpand.strcpy(cursor.getString(2)),
	    					RowExpand.strcpy(cursor.getString(3)),
	    					this, RowExpand.DATA_FOR_TITLE);
	            	if(r != null) coll.add(r);
	            }
	        }
	        cursor.close();
        }
		return cnt;
	}
	
	/**
	 * 選択文字列の作成
	 * 既存の選択条件にサーチ文字列の条件を AND で追加する。
	 * @return　構成された選択文字列、サーチ条件が空の場合はnull
	 */
	private String addSelection(String istr1, String istr2){
		String searchStr;
		if(istr1 != null){
			searchStr = istr1;
		}else{
			searchStr = "";
		}
		// " AND " is appended to the base condition, and the whole result is replaced by null when
		// no word condition results. Example: the music condition with words "a b" gives "music
		// condition AND ( a group AND b group )".
		if(searchStr.length() >= 0) searchStr += " AND ";
		String oStr;
		// Quote handling of the raw words is left to weqCommon before the words are split.
		oStr = weqCommon.getStrReplaceQuatation(istr2);
		oStr = divSelections(oStr);
		if(oStr != null && oStr.length() > 0){
			searchStr += "( " + oStr + " )";
		}else{
			searchStr = null;
		}
		return searchStr;
	}

	/**
	 * スペース区切りの各語の条件を AND で連結する。<br>
	 * @param istr
	 * @return スペース区切りのセレクション文字列
	 */
	private String divSelections(String istr){
		String oStr = "";
		ArrayList<String> ss = isplit(istr);
		int ssn = 0;
		if(ss != null) ssn = ss.size();
		int n = 0;
		// The conditions for the words are joined with AND, and empty ones are skipped, so every
		// word must match somewhere in a row. Example: "beatles live" gives "( beatles group ) AND
		// ( live group )".
		for(int i = 0; i < ssn; i ++){
			String wStr = divSelection(ss.get(i));
			if(wStr != null && wStr.length() > 0){
				if(n > 0) oStr += " AND ";
				oStr += wStr;
				n ++;
			}
		}
		return oStr;
	}
	
	/**
	 * 文字列をスペースで分解する。
	 * @param istr
	 * @return 空でない語のリスト
	 */
	private ArrayList<String> isplit(String istr){
		ArrayList<String> oStrs = new ArrayList<String>();
		if(oStrs == null) return oStrs;
		String oStr = null;
	    // Only the plain space character separates words; runs of spaces and leading or trailing
	    // spaces add no empty words. Example: "  rock  live " gives ["rock", "live"].
	    char[] cs = istr.toCharArray();
	    int n = 0;
	    if(cs != null) n = cs.length;
	    for(int i = 0; i < n; i ++){
	    	if(cs[i] != ' '){
	    		if(oStr != null){
	    			oStr += cs[i];
	    		}else{
	    			oStr = String.valueOf(cs[i]);
	    		}
	    	}else{
	    		if(oStr != null && oStr.length() > 0) {
	    			oStrs.add(oStr);
	    			oStr = null;
	    		}
	    	}
	    }
	    if(oStr != null && oStr.length() > 0) oStrs.add(oStr);
		return oStrs;
	}
	
	/**
	 * サーチ用文字列の作成
	 * アーティスト、アルバム、タイトルのいずれかに部分一致する条件を作る。
	 * @param istr
	 * @return 1語分の選択文字列
	 */
	private String divSelection(String istr){
		String oStr = "";
		if(istr != null && istr.length() > 0){
			// Wrapping the word in % lets LIKE match it anywhere in the text, so a row matches
			// when its artist, album or title contains the word. A null or empty word gives an
			// empty string, which divSelections skips.
			String wStr = "%" + istr + "%";
			oStr = "( ";
			oStr += "( " + MediaStore.Audio.Media.ARTIST + " LIKE " + weqCommon.getStrWithQuatation(wStr) + " )";
			oStr += " OR ";
			oStr += "( " + MediaStore.Audio.Media.ALBUM + " LIKE " + weqCommon.getStrWithQuatation(wStr) + " )";
			oStr += " OR ";
			oStr += "( " + MediaStore.Audio.Media.TITLE + " LIKE " + weqCommon.getStrWithQuatation(wStr) + " )";
			oStr += " )";
		}
		return oStr;
	}
	
	/**
	 * プログレスダイアログを表示しながら、別スレッドで再生リストを作成する。
	 */
    private void playbackListSort(ArrayList<RowExpand> coll, boolean readAll){
    	// This is the same list the adapter was built on in playbackListView. The worker thread
    	// fills a list of its own, which is moved into it on the main thread.
    	pblsColl = coll; // スレッドから参照するため、内部変数に記録する。
    	// The dialog is shown first, and the worker thread starts only if the dialog is actually
    	// showing.
    	progress = new progressDLg(this, "Creating Playback List", R.drawable.ic_menu_list_l);
		final ProgressDialog dialog = progress.show();
    	if(dialog.isShowing()){
    		Thread thread = new Thread(){
    			@Override
                public void run(){
    				final ArrayList<RowExpand> found = new ArrayList<RowExpand>();
    				// The MediaStore query runs here, off the main thread.
    				makeAllPlayList(found, editOrderNum);	// コレクション作成
    				
    				// The list and view updates are posted back through the handler created in
    				// onCreate. The dismiss is guarded in case the dialog is already gone.
    				handler.post(new Runnable(){
    					public void run(){
    						// The adapter's list is emptied and refilled on the main thread. The
    						// views are then invalidated and the copy button look is recomputed,
    						// because the old checks went away with the old rows.
    						if(pblsColl == null) pblsColl = new ArrayList<RowExpand>();
    						else if(pblsColl.size() > 0) pblsColl.clear();
    						pblsColl.addAll(found);
    						if(dialog.isShowing()) dialog.dismiss();
    						if(songListView != null) songListView.invalidateViews();	// 一度ビューの中身を変更しておく。
    						setCopyBtnDesignWithCheck();
    					}
    				});
    			}
    		};
            thread.start();
    	}
	}
    
    /**
     * 現在のリストをセーブする。
     * コレクション内の曲IDとリスト名、並び順を保存する。
     * @param editOrderNum リストＩＤ
     * @param ListNameStr リスト名
     * @return 保存した場合はtrue
     */
    private boolean saveList(int editOrderNum, String ListNameStr){
    	boolean rtn = false;
    	// Nothing is saved for a negative list number or an empty adapter; the caller then skips
    	// making the list current and broadcasting.
    	if(editOrderNum < 0 || songAdap == null || songAdap.getCount() <= 0) return rtn; // これはありえないが、ヌルだけ対処
        
    	songOrder songorder = new songOrder();
    	int allcnt = songAdap.getCount();
    	int[] inIDs = new int[allcnt];
    	if(inIDs == null) return rtn;
    	
    	int j = 0;
    	// Ids are copied in display order, up to the adapter's count.
    	for(int i = 0; i < allcnt; i++){
    		RowExpand r = coll.get(i);
    		if(r == null) continue;
    		inIDs[j] = r.getID();
    		j++;
    	}
    	
        // A fresh changedPBorder(1) supplies the sort order that is saved along with the ids and
        // the list name.
        changedPBorder cpbo = new changedPBorder(1);
        songorder.setOrder(inIDs); //連番を登録
        songorder.setSongOrder(cpbo.sortOrder);	// 単純並び順を登録
        songorder.setListName(ListNameStr);
    	songorder.saveOrder(this, handler, editOrderNum); // ＤＢ更新
    	
    	rtn = true;
    	return rtn;
    }
    
    // 再生リストの並び順を扱うクラス
    private class APchangedPBorder extends changedPBorder {
    	APchangedPBorder(int forWahat){
    		super(forWahat);
    	}
    	/**
    	 * 並び順変更終了時に呼ばれる
    	 * 並び順を保存してリストを再作成する。
    	 * @param order 変更後の並び順
    	 */
    	@Override
    	public void finish(int[]order){
        	// Builds a new sorter instead of using this one; set accepts or rejects the order, and
        	// only an accepted order is saved and followed by a rebuild of the list.
        	APchangedPBorder cpbo = new APchangedPBorder(1);
        	if(cpbo != null){
    	        if(cpbo.set(order)){
    	        	cpbo.save();
    	        	playbackListSort(coll, false); // リスト再読み込み
    	        }
        	}
    	}
    }
    
	/**
	 * ブロードキャストレシーバー
	 *	スキャン終了時はリストを再作成する。
	 *	<br>
	 *	全体終了時はアクティビティーを終了する。
	 *	<br>
	 *	設定変更時は設定を反映する。
	 */
	private class ChangeListReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context cont, Intent intent) {
	        String action = intent.getAction();
	        if("jp.taldatia.superloudtrial.ACTION_MUSIC_SCANNER_FINISHED".equals(action)){  // スキャンが終了した場合の処理
	        	// After a media scan, the rows are cleared and listChange reruns the search
	        	// against the updated library.
	        	coll.clear();
		        listChange(); // リストを再作成する
	        }else if("jp.taldatia.superloudtrial.ACTION_ALL_FINISHED".equals(action)){ // 終了メッセージの場合
	        	finish();
	        }else if("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM".equals(action)){
				// Both extras default to -1 when absent and are passed on unchanged.
				int cmdId = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_ID", -1);
				int param = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_PARAM", -1);
		    	setSettingParam(cmdId, param);
		    }
		}
	}
    
	/**
	 * 設定変更をデータとして反映する。
	 * @param cmdId
	 * @param param
	 */
	private void setSettingParam(int cmdId, int param){
		switch(cmdId){
		case envConst.MENU_BACKGROUND_COLOR:
			// Parameters are reread before the design is applied, so envGEQ reports the new
			// background; the captured menu view and items are restyled along with the activity.
			envGEQ.getParameters();	// 初期値の再格納
			// メインベースの背景変更
	    	designCommon.changeActivityDesign(this, param, handler, vg, menus);
			break;
		case envConst.SERVICE_PARAMETER:
		case envConst.CHANGED_PARAMETER:
			envGEQ.getParameters();	// 初期値の再格納
			break;
	    }
	}
	
	private class PlayList2SelectDLg extends PlayListSelectDLg {
		PlayList2SelectDLg(Context cont, int titleRes, boolean needSpecial) {
			super(cont, titleRes, needSpecial);
		}
		/**
		 * Called with the list number chosen in the dialog; the checked rows are appended to that
		 * list.
		 */
		public void change(int edOrderNum){
    		/*
    		 * チェック済みの曲を選択されたリストの終端に追加する。
    		 */
    		addToOrderFile(edOrderNum);
		}
	}
	
    /**
     * オプションメニューのビューを生成する時にInflaterを拾うのにつかう。
     * メニューの背景デザインを設定する。
     */
    private void ensureInflaterFactory() {
    	LayoutInflater _inflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	LayoutInflater.Factory orgFactory = _inflator.getFactory();
    	// A factory is installed only when the inflater has none, since an inflater accepts only
    	// one.
    	if(orgFactory == null) {
    		LayoutInflater.Factory factory = new LayoutInflater.Factory() {
    			@Override
    			public View onCreateView(String name, Context context, AttributeSet attrs) {
    				View rtn;
    				// Only the internal icon menu view is intercepted: it is created by reflection
    				// through its (Context, AttributeSet) constructor, kept in vg, and given the
    				// background design. Returning null for every other name lets the inflater
    				// create those views normally.
    				if(name.equals("com.android.internal.view.menu.IconMenuView") == true) {
    					try {
							Class<?> clazz = getClassLoader().loadClass("com.android.internal.view.menu.IconMenuView");
							Constructor<?> constructor = clazz.getConstructor(new Class[] { Context.class, AttributeSet.class });
							Object view = constructor.newInstance(context, attrs);
							vg = (ViewGroup)view;
							designCommon.setMenuBgDesign(vg, envGEQ.getBackgroundDesign());
							rtn = vg;
						} catch (ClassNotFoundException e) {
							// Any reflection failure prints the trace and returns null, so the
							// menu is inflated the default way, without the background design.
							e.printStackTrace();
							rtn = null;
						} catch (SecurityException e) {
							e.printStackTrace();
							rtn = null;
						} catch (NoSuchMethodException e) {
							e.printStackTrace();
							rtn = null;
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							rtn = null;
						} catch (InstantiationException e) {
							e.printStackTrace();
							rtn = null;
						} catch (IllegalAccessException e) {
							e.printStackTrace();
							rtn = null;
						} catch (InvocationTargetException e) {
							e.printStackTrace();
							rtn = null;
						}
    				}else{
    					rtn = null;
    				}
    				return rtn;
    			}
    		};
    		_inflator.setFactory(factory);
    	}
    }
	
	private class SearchListAdapter2 extends SearchListAdapter{
		SearchListAdapter2(Context context, ArrayList<RowExpand> list, int displayWidth){
			super(context, list, displayWidth, SearchList.this.imgMng);
		}
		/**
		 * Whenever the base adapter calls this, the copy button look is recomputed from the
		 * current checks.
		 */
		public void checkedAfterRtn(){
			setCopyBtnDesignWithCheck();
		}
	}
	/**
	 * 選択がきまれば追加ボタンが利用できるようにする。
	 * 同時にボタンデザインの変更を行う。
	 */
	private void setCopyBtnDesignWithCheck(){
		int color = DEACTIVE_TEXT_COLOR;
		// Active only when the last search put rows into the list and one of them is checked;
		// before any search, pblsColl is null and the button stays grey.
		if(pblsColl != null && pblsColl.size() > 0 && checkAny()){
			color = ACTIVE_TEXT_COLOR;
		}
		setCopyBtnDesign(color);
	}
	
	/**
	 * 追加ボタンのデザインを変更する。
	 * @param color テキストカラー
	 */
	private void setCopyBtnDesign(int color){
		// The background follows the color: button_black2 for the active color, button_black for
		// any other.
		if(copyBtn != null){
			copyBtn.setTextColor(color);
			int resId = R.drawable.button_black;
			if(color == ACTIVE_TEXT_COLOR) resId = R.drawable.button_black2;
			copyBtn.setBackgroundResource(resId);
		}
	}
}
