/*
 * Lets the user pick one artist and turns that choice into the saved artist play list. Creation
 * binds the player service, builds the screen and registers a receiver. Once the service connects,
 * artist names are read from the device's music store, filtered through a service-backed format
 * check, and handed to ArtistAdapter on the UI thread. A click moves the highlight, and the set
 * button saves the highlighted artist's track ids into the artist list slot, marks that slot as
 * current, broadcasts a reload request and closes the screen. The receiver rebuilds the list after
 * a rescan, closes on a global finish and reapplies settings.
 */
package jp.taldatia.superloudtrial;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class ArtistList extends Activity implements View.OnClickListener, ServiceConnection {
    /**
     * The set button id and the list view id double as command numbers for commandExec.
     */
    private final int LIST_SET = R.id.setup_btn;
    /**
     * Cancel command; in commandExec it closes the screen without saving.
     */
    private final int LIST_CANCEL = 301;
    private final int PLAYER_PLAY_LIST = R.id.artistlistviewTop;

    private Activity                context        = null;
    private ArtistAdapter           artistAdap     = null;
    private ListView                songListView   = null;
    private IPlayerService          playerInterface= null;
    private boolean                 serviceBound   = false;
    /**
     * True from the end of onCreate until onDestroy; onServiceConnected waits on it before
     * touching the list.
     */
    private boolean                 inited         = false;
    private Handler                 handler        = null;
    private envWithGEQ              envGEQ         = null;
    /**
     * Menu panel view captured by the inflater factory, passed along when the background design
     * changes.
     */
    private ViewGroup               vg             = null;
    private ArrayList<MenuItem>     menus          = null;
    private ArrayList<String>       Artists        = null;
    /**
     * Index into Artists of the highlighted artist; it decides which artist is saved when set is
     * pressed.
     */
    private int                     curnumnum      = 0;
    private ChangeListReceiver      clr            = null;
    private progressDLg             progress       = null;

  //
 // メニュー、アクティビティ関連
  //

    @Override
 //できた時
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        handler = new Handler();    //ハンドラの準備
        envGEQ  = new envWithGEQ(this); //設定の読込み
        vg      = null;             //メニューの管理を0に
        menus   = null;             //メニューの管理を0に

        //サービスに接続
        Intent intent = new Intent(this,PlayerService.class);
        if (intent != null) {
            // The connection callback arrives later, so the artist list is built in
            // onServiceConnected rather than here.
            serviceBound = bindService(intent, this, Context.BIND_AUTO_CREATE);
        }

        // The factory must be in place before any menu is inflated, otherwise the menu background
        // is not restyled.
        ensureInflaterFactory(); //メニューの準備
        // Window features have to be requested before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //タイトルバーを消す
        setContentView(R.layout.playlistartist); //画面を登録

        designCommon.backgroundDesignCmdExec(this, envGEQ.getBackgroundDesign(), handler);  //デザインの設定
        playbackListView( (LinearLayout) findViewById(R.id.artistlistviewTop) ); //リストビューの設定
        playbackListButton(); //ボタンの設定

        // A scan-finished action rebuilds the list, a setting action reapplies settings, and an
        // all-finished action closes the screen.
        clr = new ChangeListReceiver(); //曲を読み直した時のための準備
        IntentFilter fil = new IntentFilter("jp.taldatia.superloudtrial.ACTION_MUSIC_SCANNER_FINISHED");
        fil.addAction("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM");
        fil.addAction("jp.taldatia.superloudtrial.ACTION_ALL_FINISHED");
        registerReceiver(clr, fil);

        SuperLoudTrial.setRequestedOrientationStop(this); //画面ローテーションをロック

        // Set last, so that onServiceConnected builds the list only after the list view exists.
        inited = true; //準備完了
    }
 //消える時

    @Override
    public void onDestroy() {
        super.onDestroy();
        designCommon.cleanupDesignCmdExec(this); //デザインをクリア

        // Pairs with the registerReceiver in onCreate; clearing clr prevents a second unregister.
        if (clr != null) {
            unregisterReceiver(clr); //リスナーを消す
            clr = null;
        }
        // Unbinds only when bindService reported success.
        if (serviceBound) {
            unbindService(this); //残っていたら、サービスを断ち切る
            playerInterface = null;
            serviceBound = false;
        }
        envGEQ = null;
        vg     = null;
        menus  = null;
        inited = false;
    }

  //
 // サービス接続系
  //
    public void onServiceConnected( ComponentName arg0, IBinder service ) {
        playerInterface = IPlayerService.Stub.asInterface( service );

        //できるまで0.05秒に一度チェック
        for (int i=0; i<20; i++) {
            try {
                Thread.sleep(50, 0);
            }
            catch(InterruptedException e) { }
            if (inited) {
                break;
            }
        }

        //リストの作成
        if (inited) {
            // makeArtistList needs playerInterface, set just above, for its format check.
            makeArtistList();
        }
    }
 //サービス切断

    public void onServiceDisconnected( ComponentName arg0 ) {
        playerInterface = null;
    }

  //
 // 画面表示＆ボタン系
  //

    @SuppressWarnings("deprecation")
    private void playbackListView(LinearLayout LLay) {
        // Creates the list only when none exists yet; makeArtistList replaces it with a new one
        // anyway.
        if (Artists == null) {
            Artists = new ArrayList<String>(); //アーチストリスト
        }
        songListView = new ListView(this); //リストビューの設定
        // The list view takes the id of its container layout, which is also the PLAYER_PLAY_LIST
        // constant.
        songListView.setId(R.id.artistlistviewTop); //ID
        songListView.setCacheColorHint(Color.argb(0, 0, 0, 0)); //背景色
        songListView.setFastScrollEnabled(true); //高速スクロール
        songListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        songListView.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT) );
        songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                // The fixed id passed here is the value onItemSelectRtn compares against, so every
                // click passes that check whatever the row id is.
                onItemSelectRtn(parent, view, position, 2131034178L);
            }
        });
        LLay.addView(songListView);

        songListView.setOnScrollListener(new AbsListView.OnScrollListener() {
     //スクロール状態変化
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // When scrolling stops, rows are redrawn so the highlight is rebuilt from the
                    // adapter's current selection.
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        if (songListView != null) {
                            songListView.invalidateViews();
                        }
                        break;
                }
            }
     //スクロール中
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                return;
            }
        });
    }

 //利用ボタンの準備
    private void playbackListButton() {
        Button btn;

        // Only the set button is wired; its id equals LIST_SET, so pressing it saves the
        // highlighted artist.
        btn = findViewById(R.id.setup_btn);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
    }

 //画面内のボタンを押した時のリスナー

    public void onClick( View v ) {
        int     id = v.getId();

        commandExec(id);
    }

   //
  // リストボタン
   //

//リストを選択した時に選択位置を更新

    private void onItemSelectRtn(AdapterView<?> parent, View view, int position, long id) {
        // Updates the index used for saving and the adapter's highlight together, then redraws,
        // because the adapter reads the selection only while building rows.
        if (id == 2131034178L) {
                if (position >= 0) {
                    curnumnum = position;
                    artistAdap.setSelection(curnumnum);

                    if (songListView != null) {
                        songListView.invalidateViews();
                    }
                }
        }
    }

 //コマンド実行

    private void commandExec( int cmdNo ) {
        switch (cmdNo) {
            // Each navigation case starts an activity with reorder-to-front, so an existing
            // instance is brought forward.
            case envConst.MENU_PLAYBACK_ARTIST:
                ezStartActivity(ArtistList.class);
                break;

            case envConst.MENU_PLAYBACK_ALBUM:
                ezStartActivity(AlbumList.class);
                break;

            case envConst.MENU_PLAYBACK_EDIT:
                ezStartActivity(PlayList.class);
                break;

            case envConst.MENU_PLAYBACK_SEARCH:
                ezStartActivity(SearchList.class);
                break;

            case envConst.MENU_PLAYBACK_SONGS:
                // Matches onCreateOptionsMenu, which offers the song list only when the center view is off.
                if (!envGEQ.getUseCenterView()) {
                    ezStartActivity(SongList.class); //曲リスト
                }
                break;

            case LIST_CANCEL:
            case LIST_SET:
                // Cancel and set share the finish; set saves first, but only when at least one
                // artist was found.
                if (cmdNo == LIST_SET) {
                     //アーチストリストを保存
                    if (Artists != null && Artists.size() > 0) {
                        // Example: with curnumnum 2, the third artist's tracks are written into
                        // the artist list slot, and that slot number comes back.
                        int n = saveList(Artists.get(curnumnum));
                     //選択対象とする
                        PlayList.setCurOrderNum(n);
                     //リストを読み直すようイベントを発行
                        sendBroadcastList();
                    }
                }
                // Runs even when the list is empty, in which case set behaves like cancel.
                finish();
                break;

            case envConst.MENU_PLAYER:
                ezStartActivity(SuperLoudTrial.class);
                break;

            case R.id.settingTop:
                ezStartActivity(Setting.class);
                break;

            case R.id.playbacklist_btn:
                ezStartActivity(selectList.class);
                break;
        }
    }

 //リスト再読込み
    private void sendBroadcastList() {
        sendBroadcast(new Intent("jp.taldatia.superloudtrial.ACTION_RELOAD_SONG_LIST", null)); //リスト再読込みリクエスト
    }

 //別Activity起動

    private void ezStartActivity(Class<?> cls) {
        if (cls != null && this != null) {
            Intent it = new Intent(this, cls);
            // フラグ関連
            if (it != null) {
                // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new
                // one. MENU_PLAYBACK_ARTIST therefore returns to this activity.
                it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(it); //別Activity起動
            }
        }
    }

 //アーチストのリスト作成＆登録

    private void makeArtistList() {
        Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        String[] project = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ARTIST }; //プロジェクション
        // Only rows the media store flags as music are read.
        String where = MediaStore.Audio.Media.IS_MUSIC + " != 0"; //音楽データのみ
        Cursor cursor;
        String  oldStr = "";

     //準備
        Artists = new ArrayList<String>();

     //音声リストに登録しているフォーマットを行う条件
        cursor = resolver.query(uri, project, where, null, MediaStore.Audio.Media.ARTIST);
        if (cursor != null) {
            audioForms afs = new audioForms(playerInterface);
            if (afs != null) {
                while (cursor.moveToNext()) {
                    String str = cursor.getString(1); //アーチスト名
                    // A missing artist becomes an empty name; because oldStr starts empty, an
                    // empty name is skipped while no name has been added yet.
                    if (str == null) {
                        str = "";
                    }
                    if (!oldStr.equals(str)) {
                        // oldStr advances only when a track passes the format check, so an artist
                        // is listed once its first usable track appears. Example: rows A
                        // (unusable) then A (usable) add A once, at the second row.
                        if (afs.extUsable(cursor.getString(0))) {
                            oldStr = str;
                            Artists.add(str); //アーチスト名
                        }
                    }
                }
            }
            cursor.close(); //カーソールクローズ
        }

     //リストビューのアダプタ作成
        curnumnum = getCurArtistNum();
        artistAdap = new ArtistAdapter( context, Artists, curnumnum, Color.rgb(255, 255, 255), Color.argb(128, 128, 128, 164) );

     //アダプタをリストへ登録
        if (artistAdap != null && handler != null) {
            // The adapter is installed through the handler because this method also runs on the
            // scan thread; the selected artist is scrolled to the top.
            handler.post( new Runnable() {
                public void run() {
                    songListView.setAdapter( artistAdap );
                    songListView.setSmoothScrollbarEnabled(true);
                    songListView.setSelectionFromTop( curnumnum, 0 );
                }
            } );
        }
    }

 //現在利用されているアーチストリストの番号を割り出し

    private int getCurArtistNum() {
        songOrder so = new songOrder();

     //現在のリストを確認
        int     n          = so.getArtistListNum(); //アーチストリストの場所
        // The saved artist list is named after its artist, so that name is searched in Artists; no
        // name or no match yields index 0.
        String  CurArtist  = so.inqOrderListName(n); //リスト名（アーチスト名）を取得

        if (CurArtist != null) {
            n = Artists.size();
            for (int i=0; i<n; i++) {
                if (CurArtist.equals(Artists.get(i))) {
                    return i;
                }
            }
        }

        return 0;
    }

 //聞き取りリストを保存

    private int saveList(String Artist) {
        String ListNameStr = Artist; //リストにこのアーチスト名をつける
        songOrder so = new songOrder();
        // Always overwrites the single slot for artist lists; the returned slot becomes the
        // current order in commandExec.
        int n = so.getArtistListNum(); //アーチストリストの場所
        int[] IDs = makeIdDsForArtist(Artist); //IDをアーチスト単位で
        // Sort order 0 is stored together with the list.
        changedPBorder cpb = new changedPBorder(0); //ソートの順位

     //現在のリストを更新
        so.setSongOrder(cpb.sortOrder); //ソート順位を登録
        so.setOrder(IDs); //新しい更新
        so.setListName(ListNameStr); //リストにこのアーチスト名をつける
        so.saveOrder(context, handler, n); //新しい取得順位で更新

        //インデックスを返す
        return n;
    }
 //アーチスト単位でのリストIDの取得

    private int[] makeIdDsForArtist(String Artist) {
        Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        String[] project = { MediaStore.Audio.Media._ID }; //プロジェクション
        String where;
        Integer iID = 0; //ID
        Cursor cursor;
        ArrayList<Integer> lists = new ArrayList<Integer>();
        int[] IDs = null;
        int cnt;

     //保存リストのデータを抽出
        where = MediaStore.Audio.Media.IS_MUSIC + "!=0" + " AND artist == " + weqCommon.getStrReplaceQuatationWithPN(Artist); //音楽データのみ
        cursor = resolver.query(uri, project, where, null, SuperLoudTrial.makeSortString());
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Ids are parsed from the string column, and negative values are dropped.
                iID = Integer.valueOf(cursor.getString(0));
                if (iID >= 0) {
                    lists.add(iID);
                }
            }
            cursor.close(); //カーソールクローズ
        }

     //ウマッた要素をIntへ
        cnt = lists.size();
        // When no track matches, the method returns null rather than an empty array.
        if (cnt > 0) {
            IDs = new int[cnt];
            if (IDs != null) {
                for (int i=0; i<cnt; i++) {
                    IDs[i] = lists.get(i);
                }
            }
        }
        return IDs;
    }

  //
 // メニュー系
  //

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        super.onCreateOptionsMenu(menu);
        // Every menu icon follows the current background design.
        int dm = envGEQ.getBackgroundDesign();

        setMenuOne( menu, R.id.playbacklist_btn, R.string.menu_playback_select_str, dm);
        // Item order depends on the center view: with it, edit comes second. Without it,
        // songs comes second and edit follows search.
        if (envGEQ.getUseCenterView()) {
            setMenuOne(menu, envConst.MENU_PLAYBACK_EDIT, R.string.menu_list_edit_str, dm);
        } else {
            setMenuOne(menu, envConst.MENU_PLAYBACK_SONGS, R.string.menu_list_songs_str, dm);
        }
        setMenuOne( menu, envConst.MENU_PLAYBACK_ALBUM, R.string.menu_list_album_str, dm);
        setMenuOne( menu, envConst.MENU_PLAYBACK_SEARCH, R.string.menu_list_search_str, dm);
        if (!envGEQ.getUseCenterView()) {
            setMenuOne(menu, envConst.MENU_PLAYBACK_EDIT, R.string.menu_list_edit_str, dm);
        }
        setMenuOne( menu, R.id.settingTop, R.string.menu_settings_str, dm);
        return true;
    }

 //メニュー一つ設定

    private MenuItem setMenuOne( Menu menu, int idx, int strId, int design ) {
        MenuItem mi = menu.add(Menu.NONE, idx, Menu.NONE, strId);
        mi.setIcon(designCommon.getMenuDesign( design, idx ));
        // Items are collected so that setSettingParam can restyle them when the design changes;
        // the list grows each time the menu is built.
        if (menus == null) {
            menus = new ArrayList<MenuItem>();
        }
        if (menus != null) {
            menus.add(mi); //リスト
        }
        return mi;
    }

 //メニュー内のボタンを押した時のリスナー

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        int     id = item.getItemId();

        // Only ids added in onCreateOptionsMenu are forwarded. LIST_SET and MENU_PLAYER cannot arrive from
        // the menu.
        switch (id) {
            case envConst.MENU_PLAYBACK_ARTIST:
            case envConst.MENU_PLAYBACK_ALBUM:
            case envConst.MENU_PLAYBACK_EDIT:
            case envConst.MENU_PLAYBACK_SEARCH:
            case envConst.MENU_PLAYBACK_SONGS:
            case R.id.settingTop:
            case R.id.playbacklist_btn:
                commandExec(id);
                return true;
        }

        // Any id not listed above goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

  //
 // 設定過程
  //

 //設定が変わった時には、各種変更を実行

    private void setSettingParam( int id, int param ) {
        switch (id) {
            //背景のデザイン更新
            case envConst.MENU_BACKGROUND_COLOR:
                // Settings are reread before the design change, so both use the new values.
                envGEQ.getParameters(); //環境読み直し
                designCommon.changeActivityDesign(this, param, handler, vg, menus);
                break;
            //リストのデザイン変更
            case envConst.SERVICE_PARAMETER:
            // These changes only reread the stored settings.
            case envConst.CHANGED_PARAMETER:
                envGEQ.getParameters(); //環境読み直し
                break;
        }
    }

 //ミュージックスキャンスレッド

    private void musicScanThread() {
     //ダイアログを作成
        progress = new progressDLg(this, "Creating Playback List", R.drawable.ic_menu_list_l);
        // The list is rebuilt only if the dialog actually appeared.
        final ProgressDialog dialog = progress.show();
        if (dialog.isShowing()) {
            new Thread() { //スレッド
                public void run() {
                 //ミュージックスキャン
                    makeArtistList();

                 //UI処理
                    handler.post( new Runnable() {
                        public void run() {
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

 //メニュー背景のデザインを設定するためのファクトリを登録

    private void ensureInflaterFactory() {
        LayoutInflater li = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        LayoutInflater.Factory f = li.getFactory();

        // A factory is installed only when none is set, because an inflater accepts just one
        // factory.
        if (f == null) {
            LayoutInflater.Factory mFactory = new LayoutInflater.Factory() {
                @SuppressWarnings("unchecked")
                public View onCreateView( String name, Context context, AttributeSet attrs ) {
                    // Only the icon menu view is intercepted. It is built by reflection through
                    // its (Context, AttributeSet) constructor so that its background can be
                    // restyled and its reference kept in vg.
                    if (name.equals("com.android.internal.view.menu.IconMenuView")) {
                        try {
                            Class c = getClassLoader().loadClass("com.android.internal.view.menu.IconMenuView");
                            Constructor constructor = c.getConstructor(new Class[]{Context.class, AttributeSet.class});
                            Object view = constructor.newInstance( new Object[]{context,attrs} );
                            vg = (ViewGroup) view;
                            designCommon.setMenuBgDesign(vg, envGEQ.getBackgroundDesign()); //デザイン変更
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
                    // Returning null leaves every other view, and the menu view after any
                    // reflection failure, to the inflater's default creation.
                    return null;
                }
            };
            li.setFactory(mFactory);
        }
    }

  //
 // ブロードキャストリスナー
  //
    private class ChangeListReceiver extends BroadcastReceiver {
        public void onReceive( Context cont, Intent intent ) {
            String  action = intent.getAction();
            if ("jp.taldatia.superloudtrial.ACTION_MUSIC_SCANNER_FINISHED".equals(action)) {
                musicScanThread();
            } else if ("jp.taldatia.superloudtrial.ACTION_ALL_FINISHED".equals(action)) {
                finish(); //終了
            } else if ("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM".equals(action)) {
                // Missing extras default to -1.
                int idx = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_ID", -1); //設定のID
                int dat = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_PARAM", -1); //設定の設定値
                setSettingParam( idx, dat ); //設定値を処理
            }
        }
    }
}
