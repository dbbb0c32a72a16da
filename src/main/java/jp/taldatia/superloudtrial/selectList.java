/*
 * Shows the saved play lists as a single-choice list and lets the user make one of them the
 * current list. onCreate binds to PlayerService, builds the layout, loads list names and order
 * numbers and registers a receiver, but makeSelectList fills the list only from
 * onServiceConnected, once onCreate has set inited. Row clicks move curnumnum. The set button
 * stores ordernums[curnumnum] as the current order, broadcasts a song-list reload and closes the
 * screen. Menu items open other screens, and settings broadcasts reload parameters or restyle the
 * menu, whose view and items are kept in vg and menus.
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
import android.widget.LinearLayout;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class selectList extends Activity implements View.OnClickListener,ServiceConnection {
	 /**
	  * The set button's view id, so onClick can hand the clicked view id straight to commandExec.
	  */
	 final private int LIST_SET = R.id.setup_btn;
	 final private int LIST_CANCEL = 301;
	 /**
	  * The play list's view id; the click listener passes it as the id argument of
	  * onItemSelectRtn.
	  */
	 final private int PLAYER_PLAY_LIST = R.id.selectlistviewTop;

	 private PlayListSelectAdapter listAdap = null;
	 private ListView songListView = null;
	 private IPlayerService playerInterface = null;
	 /**
	  * Holds bindService's result so onDestroy unbinds only when binding succeeded.
	  */
	 private boolean serviceBound = false;
	 /**
	  * Set at the end of onCreate and cleared in onDestroy; onServiceConnected waits for it before
	  * building the list.
	  */
	 private boolean inited = false;
	 private Handler handler = null;
	 private envWithGEQ envGEQ = null;
	 private Activity context;
	 private ViewGroup vg = null;
	 private ArrayList<MenuItem> menus = null;
	 private ArrayList<String> lists = null;
	 /**
	  * Index of the selected row, used both in lists and in ordernums, whose first lists.size()
	  * entries are in the same order.
	  */
	 private int curnumnum = 0;
	 private String listName = null;
	 private boolean NeedSpecial = true;
	 /**
	  * Order numbers from songOrder; the entries before the first negative value line up with
	  * lists.
	  */
	 private int[] ordernums = null;
	 private ChangeListReceiver clr = null;
	 /** Called when the activity is first created. */
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 context = this;
		 handler = new Handler();
		 envGEQ = new envWithGEQ(this);
		 Intent it;
		 vg = null;
		 menus = null;
		 listAdap = null;
		 songListView = null;
		 
		 // Binding starts before the layout exists; the connection callback comes later and fills
		 // the list.
		 it = new Intent(this,PlayerService.class);
		 if (it != null) {
			 serviceBound = this.bindService(it, this,
					 this.BIND_AUTO_CREATE);
		 }

	    	// Installed before any menu is inflated, so the icon menu view gets the background
	    	// design.
	    	ensureInflaterFactory();
		 // requestWindowFeature has to come before setContentView, or the framework rejects it.
		 this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 this.setContentView(R.layout.playlistselect);
		 designCommon.backgroundDesignCmdExec(this, envGEQ.getBackgroundDesign(), handler);

		 // Order matters: lists and ordernums, then listName and songListView. makeSelectList
		 // reads all of them.
		 this.initPlayList();
		 this.playbackListView((LinearLayout)this.findViewById(R.id.selectlistviewTop));
		 this.playbackListButton();
		 
		 // The receiver handles two actions and is unregistered in onDestroy.
		 clr = new ChangeListReceiver();
		 IntentFilter filter = new IntentFilter("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM");
		 filter.addAction("jp.taldatia.superloudtrial.ACTION_ALL_FINISHED");
		 this.registerReceiver(clr,filter);
			
		 SuperLoudTrial.setRequestedOrientationStop(this);
		 inited = true;
	 }

	 /**
	  * Builds lists from the order numbers, stopping at the first negative entry; for example {3,
	  * 5, -1, 7} gives cnt 2 and two names, for orders 3 and 5.
	  */
	 private void initPlayList	() {
		 int cnt = 0;
		 songOrder songorder = new songOrder();
		 ordernums = songorder.getOrderNums(NeedSpecial);
		 // With no saved orders there is a single entry: the number songOrder gives for a new
		 // list.
		 if (ordernums == null) {
			 ordernums = new int[1];
			 ordernums[0] = songorder.getNewListNum();
		 }
		 // The bound check comes first, so an array with no negative entry is counted to its end.
		 for (int i = 0; i < ordernums.length && ordernums[i] >= 0; i++) {
			 cnt++;
		 }
		 lists =  new ArrayList<String>();
		 for (int i = 0; i < cnt; i++) {
			 lists.add(songorder.inqOrderListName(ordernums[i]));
		 }
	 }
	 
	 @Override
	 public void onDestroy() {
		 super.onDestroy();
		 // 背景描画メモリの解放
		 designCommon.cleanupDesignCmdExec(this);
		 if (clr != null) {
			 this.unregisterReceiver(clr);
			 clr = null;
		 }
		 // Unbinding also clears playerInterface, so a late callback finds no stale interface.
		 if (serviceBound) {
			 this.unbindService(this);
			 playerInterface = null;
			 serviceBound = false;
		 }
		 envGEQ = null;
		 vg = null;
		 menus = null;
		 inited = false;
	 }

    /**
     * Polls every 50 ms, up to 20 times (about one second), for onCreate to finish. If inited is
     * still false after that, the list is not built.
     */
    public void onServiceConnected(ComponentName name, IBinder service) {
    	playerInterface = IPlayerService.Stub.asInterface(service);
		for (int i = 0; i < 20; i++) {
			try {
				Thread.sleep(50,0); // 初期化を待つ
			} catch (InterruptedException e) {
			}
			if (inited) {
				break;
			}
		}
		if (inited) {
			makeSelectList();
		}
    }

    public void onServiceDisconnected(ComponentName name) {
    	playerInterface = null;
    }

	 /**
	  * Loads the current order's name into listName, then creates the ListView and adds it to
	  * layout.
	  */
	 private void playbackListView(LinearLayout layout) {
		 songOrder songorder = new songOrder();
		 int editOrderNum = songorder.getCurrentOrderNum();
		 String mfname = songorder.makeSortOrderFname(editOrderNum);
		 boolean  mljson_flg;
		 // listName is the current order's stored name, or the default name for a new list.
		 // makeSelectList uses it to preselect a row.
		 mljson_flg = songorder.loadOrderByFname(mfname, true);
		 if (mljson_flg) {
			 listName = songorder.getListName();
		 } else {	// 新規にする
			 listName = songorder.getListNameForNew(editOrderNum);
		 }
		 songListView = new ListView(this);
		 songListView.setId(PLAYER_PLAY_LIST);
		 // A transparent cache colour hint lets the designed background show through while the
		 // list scrolls.
		 songListView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		 songListView.setFastScrollEnabled(true);
		 songListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);	// 単一
		 songListView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		 // The listener passes PLAYER_PLAY_LIST as the id, so the id check in onItemSelectRtn
		 // holds for every click on this list.
		 songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				 onItemSelectRtn(parent, view, position, PLAYER_PLAY_LIST);
			 }
		 });
		 layout.addView(songListView);
		 songListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			 public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			 }
			 // When scrolling stops, invalidateViews redraws every visible row so the selected row
			 // looks right.
			 public void onScrollStateChanged(AbsListView view, int scrollState) {
				 switch (scrollState) {
				 case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					 if (songListView != null) {
						 songListView.invalidateViews();
					 }
					 break;
				 default :
					 break;
				 }
			 }
		 });
	 }

	 private void playbackListButton() {
		 Button btn;
		 btn = this.findViewById(LIST_SET);
		 if (btn != null) {
			 btn.setOnClickListener(this);
		 }
	 }

	 public void onClick(View v) {
		 int id = v.getId();
		 this.commandExec(id);
	 }

	 /**
	  * Stores the clicked row in curnumnum, tells the adapter, and redraws the rows so the
	  * highlight moves; negative positions are ignored.
	  */
	 private void onItemSelectRtn(AdapterView<?> parent, View view, int position, long id) {
		 if (id == PLAYER_PLAY_LIST) {
			 if (position >= 0) {
				 curnumnum = position;
				 listAdap.setSelection(curnumnum);
				 if (songListView != null) {
					 songListView.invalidateViews();
				 }
			 }
		 }
	 }
	 
	 /**
	  * Dispatches both button ids and menu ids. LIST_SET commits the chosen order before
	  * finishing; each menu id opens its screen.
	  */
	 private void commandExec(int id) {
		 switch (id) {
		 case LIST_CANCEL :
		 case LIST_SET :
			 if (id == LIST_SET) {
				 // curnumnum indexes ordernums the same way it indexes lists, e.g. row 1 selects
				 // the second saved order number.
				 int editOrderNum = ordernums[curnumnum];
				 PlayList.setCurOrderNum(editOrderNum);
				 sendBroadcastList();
			 }
		 	 this.finish();
			 break;
		 case envConst.MENU_PLAYBACK_ARTIST :	// アーティスト
			 this.ezStartActivity(ArtistList.class);
			 break;
		 case envConst.MENU_PLAYBACK_SONGS :	// 曲リスト
			 // The song list is offered only when the center view is off, the same test
			 // onCreateOptionsMenu uses to show the item.
			 if (! envGEQ.getUseCenterView()) {
				 this.ezStartActivity(SongList.class);
			 }
			 break;
		 case envConst.MENU_PLAYBACK_ALBUM :	// アルバム
			 this.ezStartActivity(AlbumList.class);
			 break;
		 case envConst.MENU_PLAYER :
			 this.ezStartActivity(SuperLoudTrial.class);
			 break;
		 case R.id.settingTop :
			 this.ezStartActivity(Setting.class);
			 break;
		 case envConst.MENU_PLAYBACK_EDIT :	// 曲リスト順の編集
			 this.ezStartActivity(PlayList.class);
			 break;
		 case envConst.MENU_PLAYBACK_SEARCH :	//	複数キーワード検索
			 this.ezStartActivity(SearchList.class);
			 break;
		default:
			break;
		 }
	 }
	 
	 /**
	  * Broadcasts a reload of the song list after the current order number has changed.
	  */
	 private void sendBroadcastList(){
		 Intent intent = new Intent("jp.taldatia.superloudtrial.ACTION_RELOAD_SONG_LIST",null);
		 this.sendBroadcast(intent);
	 }
	 
	 /**
	  * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the target screen forward
	  * instead of stacking a new one.
	  */
	 private void ezStartActivity(Class<?> c) {
		 if (c == null) {
			 return;
		 }
		 if (this == null) {
			 return;
		 }
		 Intent it = new Intent(this,c);
		 if (it == null) {
			 return;
		 }
		 it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		 startActivity(it);
	 }
	 
	 /**
	  * Preselects the last row whose name equals listName, or row 0 if none does; for example
	  * lists {"A","B","A"} with listName "A" gives curnumnum 2.
	  */
	 private void makeSelectList() {
		 curnumnum = 0;
		 if (listName != null) {
			 int cnt = lists.size();
			 String str;
			 for (int i = 0; i < cnt; i++) {
				 str = lists.get(i);
				 if (str != null && listName.compareTo(str) == 0) {
					 // 一致
					 curnumnum = i;
				 }
			 }
		 }
		 listAdap = new PlayListSelectAdapter(context,lists,curnumnum,
				 Color.rgb(255, 255, 255),Color.argb(128, 128, 128, 164));
		 if (listAdap != null) {
			 // Posted to the handler made in onCreate, so the adapter is attached on the main
			 // thread.
			 handler.post(new Runnable() {
				 public void run() {
					 songListView.setAdapter(listAdap);
					 songListView.setSmoothScrollbarEnabled(true);
					 // Scrolls so the preselected row sits at the top of the list.
					 songListView.setSelectionFromTop(curnumnum, 0);
				 }
			 });
		 }
	 }
	 
	// **** メニューに関する処理を設定する ****
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The background design picks each item's icon through designCommon.getMenuDesign.
		int param = envGEQ.getBackgroundDesign();
		
		setMenuOne(menu,envConst.MENU_PLAYBACK_EDIT,R.string.menu_list_edit_str,param);
		if (!envGEQ.getUseCenterView()) {
			setMenuOne(menu,envConst.MENU_PLAYBACK_SONGS,R.string.menu_list_songs_str,param);
		}			
		// アーティストモード
		setMenuOne(menu,envConst.MENU_PLAYBACK_ARTIST,R.string.menu_list_artist_str,param);
		// アルバム
		setMenuOne(menu,envConst.MENU_PLAYBACK_ALBUM,R.string.menu_list_album_str,param);
		setMenuOne(menu,envConst.MENU_PLAYBACK_SEARCH,R.string.menu_list_search_str,param);	// 複数キーワード検索
		// 設定モード
		setMenuOne(menu,R.id.settingTop,R.string.menu_settings_str,param);

		return true;
	}
	
	/**
	 * Adds one item with the design's icon and records it in menus, so setSettingParam can restyle
	 * every item later.
	 */
	private MenuItem setMenuOne(Menu menu,int cmdId,int strId,int param) {
		MenuItem item;
		item = menu.add(Menu.NONE,cmdId,Menu.NONE,strId);
		item.setIcon(designCommon.getMenuDesign(param,cmdId));
		if (menus == null) {
			menus = new ArrayList<MenuItem>();
		}
		if (menus != null) {
			menus.add(item);
		}
		return item;
	}

	// メニューの項目が選択された時
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rtn = false;
		int id;
		id = item.getItemId();
		switch (id) {
		 case envConst.MENU_PLAYBACK_EDIT :
		 case envConst.MENU_PLAYBACK_SONGS :
		 case envConst.MENU_PLAYBACK_ARTIST :
		 case envConst.MENU_PLAYBACK_ALBUM :
		 case envConst.MENU_PLAYBACK_SEARCH :
		 case R.id.settingTop :
			 this.commandExec(id);
			 rtn = true;
			 break;
		default:
			// Ids not handled here go to the default Activity handling.
			rtn = super.onOptionsItemSelected(item);
			break;
		}
		return rtn ;
	}

	private void setSettingParam(int cmdId,int param) {
		// A design change reloads parameters and reapplies the design to the menu view and items.
		// The other two only reload. The value -1 means the extra was absent.
		switch(cmdId) {
		case envConst.MENU_BACKGROUND_COLOR :	// 背景描画種類の変更
			envGEQ.getParameters();	// 再取得を読む
			designCommon.changeActivityDesign(this, param, handler, vg, menus);
			break;
		case envConst.SERVICE_PARAMETER :
		case envConst.CHANGED_PARAMETER :
			envGEQ.getParameters();	// 再取得を読む
			break;
		default:
			break;
		}
	}

	// メニュー背景のデザインを適用するファクトリを設定する
	private void ensureInflaterFactory() {
		// Sets a factory only when the inflater has none, because an inflater's factory may be set
		// only once.
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		LayoutInflater.Factory factory = inflater.getFactory();
		if (factory == null) {
			factory = new LayoutInflater.Factory() {
				@Override
				public View onCreateView(String name, Context context, AttributeSet attrs) {
					// Only the icon menu view is built here, through reflection, so it can be kept
					// in vg and given the background design.
					if (name.equals("com.android.internal.view.menu.IconMenuView")) {
						try {
							ClassLoader classLoader = getClassLoader();
							Class<?> clazz = classLoader
									.loadClass("com.android.internal.view.menu.IconMenuView");
							Constructor<?> ctor = clazz.getConstructor(new Class<?>[] { Context.class,
									AttributeSet.class });
							Object view = ctor.newInstance(new Object[] { context, attrs });
							
							vg = (ViewGroup) view;
							designCommon.setMenuBgDesign(vg, envGEQ.getBackgroundDesign());
							return (ViewGroup) view;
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
					// Returning null lets the inflater create all other views in its normal way.
					return null;
				}
			};
			inflater.setFactory(factory);
		}
	}
	
	// Receiverクラス
	private class ChangeListReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context cont, Intent intent) {
			String action = intent.getAction();
			if ("jp.taldatia.superloudtrial.ACTION_ALL_FINISHED".equals(action)) {
				selectList.this.finish();
			} else if ("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM".equals(action)) {
				// Both extras default to -1 when absent; setSettingParam ignores an unknown cmdId.
				int cmdId = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_ID",-1);
				int param = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_PARAM", -1);
				selectList.this.setSettingParam(cmdId,param);
			}
		}
	}
}
