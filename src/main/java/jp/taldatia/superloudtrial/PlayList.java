/*
 * Shows and edits one saved playback list. It reads the device's music files from MediaStore,
 * marks the songs stored in the edited list as checked, and regroups them into an expandable tree.
 * The tree is an "all" root, then artist or album levels, then titles, shaped by the saved sort
 * keys. onCreate binds PlayerService, shows the list name, builds the ListView and registers a
 * broadcast receiver, and onServiceConnected then starts the first build through playbackListSort.
 * The build and the button and menu commands share coll, NoMake and editOrderNum. Saving flattens
 * the tree back into song IDs through saveList.
 */
package jp.taldatia.superloudtrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;

public class PlayList extends Activity implements View.OnClickListener, ServiceConnection
{
	/*
	 * Menu
	 */
	private final int LIST_SET = R.id.setup_btn;
	/**
	 * Plain number, not a resource id; commandExec treats it as leaving without saving and
	 * dropping coll.
	 */
	private final int LIST_CANCEL = 301;
	private final int LIST_NEW = R.id.new_btn;
	private final int LIST_SAVE = R.id.save_btn;
	private final int LIST_RENAME = R.id.rename_btn;
	private final int LIST_NAME = R.id.playbacklist_btn;
	
	/**
	 * The created ListView takes the id of the layout it is added to.
	 */
	private final int PLAYER_PLAY_LIST = R.id.editlistviewTop;

	/*
	 * internal
	 */
	private ArrayList<RowExpand> coll = null;
	/**
	 * False asks for a rebuild; onServiceConnected only starts a build while it is false, and the
	 * posted build task sets it true when done.
	 */
	private boolean NoMake = false;
	/**
	 * Number of the saved list being edited, used as the storage key for loading and saving; -1
	 * means no list was found.
	 */
	private int editOrderNum = -1;	// play back list no & cur list no

	private SongExpandAdapter songAdap = null;
	private ListView songListView = null;
	private Button listName = null;
	private String ListNameStr = null;
	private IPlayerService playerInterface = null;
	/**
	 * Result of bindService, so onDestroy calls unbindService only after a successful bind.
	 */
	private boolean serviceBound = false;
	/**
	 * Built lazily in makeAllPlayList from playerInterface; filters query rows by file path
	 * through extUsable and supplies the text of the no-songs row.
	 */
	private audioForms forms  = null;
	/**
	 * Set as the last step of onCreate; onServiceConnected polls it before starting the first
	 * build.
	 */
	private boolean inited = false;
	private Handler handler = null;
	private apImgMng imgMng = null;
	private envWithGEQ envGEQ = null;
	/**
	 * Icon menu view made by the inflater factory, kept so a theme broadcast can restyle it.
	 */
	private ViewGroup vg = null;
	/**
	 * Items added by setMenuOne, passed with vg to changeActivityDesign on a theme change.
	 */
	private ArrayList<MenuItem> menus = null;
	/*
	 * INTENT
	 */
	private ChangeListReceiver clr = null;
	
	//payment
	private boolean paidUse = true;
	
	// Dialog 用
	private EditText edtInput = null;		//入力用EditText
	/**
	 * Name captured when a dialog opens, read later by that dialog's OK handler.
	 */
	private String srcName;
	/**
	 * saveasCommand's copy of editOrderNum, put back when its dialog is cancelled.
	 */
	private int StackEditOrderNum = 0;
	private progressDLg progress = null;
	/**
	 * List the posted build task fills; set by playbackListSort.
	 */
	private ArrayList<RowExpand> pblsColl = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		handler = new Handler();
		imgMng = new apImgMng();
		envGEQ = new envWithGEQ(this);
		vg = null;
		menus = null;
		
		// Binding starts here, but the first tree build waits for onServiceConnected, because
		// makeAllPlayList hands playerInterface to audioForms.
		Intent intent = new Intent(this, PlayerService.class);
		if(intent != null)
			serviceBound = bindService(intent, this, BIND_AUTO_CREATE);

		//Theme
		ensureInflaterFactory();
		
		// requestWindowFeature has to run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playlistedit);
		designCommon.backgroundDesignCmdExec(this, envGEQ.getBackgroundDesign(), handler);
		
		// make or resume 判定
		if(coll != null && editOrderNum >= 0)
			NoMake = true;
		else
		{
			// On a fresh instance coll is still null, so this branch runs: it clears NoMake and
			// picks the list to edit.
			removeStaticData();

			// getCurrentOrderNum swaps the artist and album lists for the first ordinary list,
			// since those two are not edited here.
			editOrderNum = getCurrentOrderNum();
		}

		// The name lookup needs editOrderNum, so it comes after the list number is chosen.
		playbackListName();
		
		// Creates coll when missing and adds the ListView into the editlistviewTop layout.
		playbackListView((LinearLayout)findViewById(R.id.editlistviewTop));
		
		playbackListButton();
		
		//Intent
		clr = new ChangeListReceiver();
		// One receiver covers scan finished, setting changes and app-wide finish.
		IntentFilter intentFilter = new IntentFilter("jp.taldatia.superloudtrial.ACTION_MUSIC_SCANNER_FINISHED");
		intentFilter.addAction("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM");
		intentFilter.addAction("jp.taldatia.superloudtrial.ACTION_ALL_FINISHED");
		registerReceiver(clr, intentFilter);

		// Set last so onServiceConnected only builds once the view, coll and handler exist.
		inited = true;
	}
	
	@Override
	public void onDestroy()
	{
		if(songListView != null)
			apBitmap.cleanupView(songListView);
		super.onDestroy();
		designCommon.cleanupDesignCmdExec(this);

		// Nulling clr after unregistering keeps a second pass from unregistering again.
		if(clr != null)
		{
			unregisterReceiver(clr);
			clr = null;
		}

		if(serviceBound)
		{
			unbindService(this);
			playerInterface = null;
			serviceBound = false;
		}
		forms = null;
		envGEQ = null;
		vg = null;
		menus = null;
		inited = false;
		if(imgMng != null)
		{
			imgMng.delAll();
		}
	}
	
	/**
	 * Android delivers this on the main thread. The loop waits at most 20 × 50 ms = 1 s for
	 * inited. The first build then starts only if inited is true and no build is marked done, so
	 * if onCreate has not finished within that second, nothing is built here.
	 */
	public void onServiceConnected(ComponentName cn, IBinder boundService)
	{
		playerInterface = IPlayerService.Stub.asInterface(boundService);
		// wait for onCreate to finish
		for(int i = 0;i < 20;i++){
			try {Thread.sleep(50, 0);} catch (InterruptedException e) {}
			if(inited == true)
				break;
		}
		if(NoMake == false && inited == true)
			playbackListSort(coll, true);
	}

	public void onServiceDisconnected(ComponentName cn)
	{
		playerInterface = null;
	}

	/**
	 * Takes the current list number from songOrder. If it is the artist or album list, it returns
	 * the first entry of getOrderNums(false) instead, or -1 when that is null or empty. For
	 * example, current 5 equal to the artist list number with getOrderNums giving [0,2] returns 0.
	 */
	private int getCurrentOrderNum()
	{
		// artist / album のリストは編集対象外 -> 最初のリストを使う
        songOrder lists = new songOrder();
        int editOrderNum = lists.getCurrentOrderNum();
        if(editOrderNum >= 0 && (editOrderNum == lists.getArtistListNum()
        		|| editOrderNum == lists.getAlbumListNum()))
        {
        	editOrderNum = -1;
        	int[] ib = lists.getOrderNums(false);
        	if(ib != null && ib.length > 0)
        		editOrderNum = ib[0];
        }
        return editOrderNum;
	}

	/**
	 * Drops coll entirely, so playbackListView must create a new one, and clears NoMake so the
	 * next build runs.
	 */
	private void removeStaticData()
	{
		if(coll != null)
		{
			coll.clear();
			coll = null;
		}
		NoMake = false;
	}

	/**
	 * Loads the saved file for editOrderNum to read its name. If loading fails, the default name
	 * for a new list with that number is shown instead. Tapping the name button opens list
	 * selection.
	 */
	private void playbackListName()
	{ 
        // List 名の読み込み
        songOrder lists = new songOrder();
		String mfname = lists.makeSortOrderFname(editOrderNum);
        
        if(lists.loadOrderByFname(mfname, true) == true)
        	ListNameStr = lists.getListName();
        else
        	ListNameStr = lists.getListNameForNew(editOrderNum);

        // リストボタンの表示
        listName = findViewById(LIST_NAME);
        if(listName != null)
        {
            listName.setText(ListNameStr);	// ListNameStr
            listName.setOnClickListener(this);
        }
	}

	/**
	 * The cache color hint is fully transparent. The adapter gets the display width and imgMng.
	 */
	private void playbackListView(LinearLayout next)
	{
		if(coll == null)
			coll = new ArrayList<RowExpand>();

		songListView = new ListView(this);
		songListView.setId(PLAYER_PLAY_LIST);
		songListView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		songListView.setFastScrollEnabled(true);
        songListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		songListView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
		        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
        songAdap = new SongExpandAdapter(this, coll, getWindowManager().getDefaultDisplay().getWidth(), imgMng);
        if(songAdap != null)
        {
            // アダプタの登録
			songListView.setAdapter(songAdap);
			songAdap.setParentListView(songListView);
            
            //set smooth scroll
			songListView.setSmoothScrollbarEnabled(true);
        }

        next.addView(songListView);

		songListView.setOnScrollListener(new OnScrollListener()
        {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

			// Marks the adapter busy while the user drags or flings. On idle it clears busy and
			// redraws the visible rows.
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				switch(scrollState)
				{
				case OnScrollListener.SCROLL_STATE_IDLE:
					if(songAdap != null)
					{
						adapterSetBusy(false);
						if(songListView != null)
							songListView.invalidateViews();		// refresh 対策
					}
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				case OnScrollListener.SCROLL_STATE_FLING:
					if(songAdap != null)
						adapterSetBusy(true);
					break;
				}
			}
        });

	}
	
	/**
	 * The busy flag only changes when envGEQ.useAlbumArtBusy() is true; otherwise it is never set.
	 */
	private void adapterSetBusy(boolean onoff)
	{
		if(envGEQ.useAlbumArtBusy() == true)
			songAdap.setBusy(onoff);
	}

	/**
	 * All four buttons go to onClick, which dispatches by view id, so the ids must match the
	 * LIST_* constants.
	 */
	private void playbackListButton()
	{
		// Setup ボタン連結
		final Button setup = findViewById(LIST_SET);
		if(setup != null)
			setup.setOnClickListener(this);

		// New ボタン連結
		final Button _new = findViewById(LIST_NEW);
		if(_new != null)
			_new.setOnClickListener(this);

		// Save ボタン連結
		final Button save = findViewById(LIST_SAVE);
		if(save != null)
			save.setOnClickListener(this);

		// Rename ボタン連結
		final Button rename = findViewById(LIST_RENAME);
		if(rename != null)
			rename.setOnClickListener(this);
		
		// payment
		if(paidUse == false)
		{
			// new button -> NO
			final Button nbtn = findViewById(LIST_NEW);
			if(nbtn != null)
				nbtn.setVisibility(View.INVISIBLE);
		}
	}
	
	// ##################################################################
	// Command 実行
	// ##################################################################
	public void onClick(View v)
	{
		// The view id is used directly as the command id, shared with menu item ids in
		// commandExec.
		int id = v.getId();
		commandExec(id);
	}

	/*
	 * List の保存
	 * 
	 * List Number は引数で渡される
	 */
	private void saveList(int editOrderNum, String ListNameStr)
	{
		// Nothing is saved when editOrderNum is negative or the adapter is empty. If get3Check on
		// the first (root) row returns 2, the list is stored as the single id -1, which
		// makeAllPlayList reads back as every song checked. Otherwise only checked title rows are
		// kept, and the method returns without saving when none are checked.
		if(editOrderNum >= 0)
		{
			boolean allChecked = false;
			int allCheckedCnt = 0;
			int[] inIDs;
	        songOrder owsaveList = new songOrder();
			if(songAdap != null && songAdap.getCount() > 0)
			{
				// saving list の all checked 確認
				RowExpand r = songAdap.getItem(0);
				if(r != null)
				{
					if(songAdap.get3Check(r) == 2)
						allChecked = true;
					else
						allChecked = false;
				}
				
				if(allChecked == false)
				{
					// checked の ORDER数の取得
					int allcnt = 0;
					// Counted over all of coll, root included, which is at least the number of
					// rows under the root, so the flattening below stays inside the array.
					int n = conv2RowexpandGetAllcnt(coll);
					if(n <=0)
						return;
					IdsClass[] ids = new IdsClass[n];
					if(coll.size() > 0)
					{
						RowExpand r2 = coll.get(0);
						if(r2 != null)
							allcnt = conv2RowexpandToIds(r2.getChildren(), ids, 0);
					}
					if(allcnt <= 0)
						return;
					for(int i = 0;i < allcnt;i++)
					{
						if(ids[i].dataFor == RowExpand.DATA_FOR_TITLE && ids[i].checked == true)
							allCheckedCnt++;
					}

					if(allCheckedCnt <= 0)
						return;
					
					// inIDs へ詰め替え
					inIDs = new int[allCheckedCnt];
					if(inIDs == null)
						return;
					
					int j = 0;
					for(int i = 0;i < allcnt;i++)
					{
						if(ids[i].dataFor == RowExpand.DATA_FOR_TITLE && ids[i].checked == true)
						{
							inIDs[j] = ids[i].id;
							j++;
						}
					}
				}
				else
				{
					inIDs = new int[]{-1};
				}

				// Stores the current sort keys alongside the song IDs, so the saved file carries
				// both.
				changedPBorder cpbo = new changedPBorder(1);
				owsaveList.setOrder(inIDs);		// 配列ポインタのコピー
				owsaveList.setSongOrder(cpbo.sortOrder);		// 配列ポインタのコピー
				owsaveList.setListName(ListNameStr);
				owsaveList.saveOrder(this, handler, editOrderNum);
			}
		}
	}

	/**
	 * Tells other screens to reload their song list after the current list or its contents
	 * changed.
	 */
	private void sendBroadcastList()
	{
		// song list の再読み込みを通知
		sendBroadcast(new Intent("jp.taldatia.superloudtrial.ACTION_RELOAD_SONG_LIST", null));
	}
	
	/**
	 * Static so it can be called without this screen; it only updates the current list number in
	 * songOrder.
	 */
	public static void setCurOrderNum(int editOrderNum)
	{
        songOrder lists = new songOrder();
		lists.setCurrentOrderNum(editOrderNum);
	}

	private void commandExec(int id)
	{
		switch (id)
		{
		case LIST_SET:
		case LIST_CANCEL:
			// Setup makes the edited list current, saves it and broadcasts before closing. Cancel
			// closes without saving and drops coll.
			if(id == LIST_SET)
			{
				// saving before exit
				// カレントを編集中の List Number で更新
				setCurOrderNum(editOrderNum);
				saveList(editOrderNum, ListNameStr);

				sendBroadcastList();
			}
			
			if(id == LIST_CANCEL)
			{
				// この場合は、static data を clear
				removeStaticData();
			}

			finish();
			break;
		case envConst.MENU_PLAYER:	// 上端 guide
			ezStartActivity(SuperLoudTrial.class);
			break;
		case R.id.settingTop:	// for メニュー
			ezStartActivity(Setting.class);
			break;
		case LIST_NAME:
			// Gated commands silently do nothing when paidUse is false.
			if(paidUse)
				listSelectCommand(ListNameStr);
			break;
		case LIST_NEW:
			if(paidUse)
				newCommand();
			break;
		case LIST_SAVE:
			saveCommand();
			break;
		case LIST_RENAME:
			renameCommand(ListNameStr);
			break;
		case envConst.LIST_SAVE_AS:	// save as
			if(paidUse)
				saveasCommand(ListNameStr);
			break;
		case envConst.LIST_DELETE:	// delete
			if(paidUse)
				deleteCommand(ListNameStr);
			break;
		case R.id.sort_btn:
			{
				// Opens the sort dialog with the current keys; the dialog reports the choice to
				// APchangedPBorder.finish, which saves it and rebuilds.
				APchangedPBorder cpbo = new APchangedPBorder(1);
				if(cpbo != null)
				{
					int[] sortOrder = cpbo.get();
	
					new playbackSortDLg().open(this, R.string.menu_list_dialog_sort_str, sortOrder, cpbo);
				}
			}
			break;
		case envConst.MENU_PLAYBACK_ARTIST:	// artist
			ezStartActivity(ArtistList.class);
			break;
		case envConst.MENU_PLAYBACK_ALBUM:	// album
			ezStartActivity(AlbumList.class);
			break;
		default:
			break;
		}
	}

	private void ezStartActivity(Class<?> nextCls)
	{
		if(nextCls == null || this == null)
			return;

		final Intent it = new Intent(PlayList.this, nextCls);
		if(it != null)
		{
			// REORDER_TO_FRONT brings an existing instance of the target screen forward instead of
			// stacking a new one.
			it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(it);
		}
	}

	/**
	 * srcName is only checked for being non-empty; deletion uses editOrderNum. On success the
	 * first existing list becomes both edited and current, others are told to reload, and the tree
	 * is rebuilt. On failure nothing changes.
	 */
	private void listDelete(String srcName)
	{
		if(srcName == null || srcName.length() <= 0)
			return;

		songOrder listdel = new songOrder();
		if(listdel.deleteOrder(editOrderNum) == true)
		{
			// 最初の List Numberを editOrderNum とする。
			editOrderNum = listdel.getFirstExistOrderNum(false);

			// cur 更新
			setCurOrderNum(editOrderNum);

			// broadcast
			sendBroadcastList();
			
			listChange();
		}
	}

	/**
	 * Empties coll from the end so indices stay valid while removing, detaching each row's
	 * children. It reloads the name, falling back to the default new-list name when it is null or
	 * empty, and rebuilds. Because coll is already empty, the build's saveList step is skipped and
	 * the checks come from the stored list.
	 */
	private void listChange()
	{
		songOrder listChange = new songOrder();
		NoMake = false;
		
		// static data を clear
		if(coll != null)
		{
			int cnt = coll.size();
			for(int i = cnt - 1;i >= 0;i--)
			{
				RowExpand r = coll.get(i);
				if(r != null)
				{
					r.deleAllChild();
					coll.remove(i);
				}
			}
		}
		
		ListNameStr = listChange.inqOrderListName(editOrderNum);
		if(ListNameStr == null || ListNameStr.equals("") == true)
			ListNameStr = listChange.getListNameForNew(editOrderNum);
		listName.setText(ListNameStr);

		playbackListSort(coll, true);
	}
	
	/**
	 * Loads the stored list, changes only its name and writes it back. An empty new name or a
	 * failed save leaves the old name and shows the error dialog.
	 */
	private void listRename(String srcName, String dstName)
	{
		boolean chk = false;
		if(dstName != null && dstName.length() > 0)
		{
			songOrder listren = new songOrder();
			String mfname = listren.makeSortOrderFname(editOrderNum);
			listren.loadOrderByFname(mfname, false);
			listren.setListName(dstName);
			chk = listren.saveOrder(this, handler, editOrderNum);
		}

		if(chk == true)
		{
			ListNameStr = dstName;
			listName.setText(ListNameStr);
		}
		else
			errorDialog(getString(R.string.menu_eq_dialog_already_exist_str));
	}

	/**
	 * Saves the current checks under editOrderNum, which saveasCommand has already moved to a new
	 * list number, with the typed name.
	 */
	private void listSaveAs(String src, String dst)
	{
		ListNameStr = dst;
		
		saveList(editOrderNum, ListNameStr);
		
		listName.setText(ListNameStr);
	
	}

	/**
	 * Shared by rename and save as; each call replaces edtInput, and the OK handler reads
	 * whichever field was made last.
	 */
	private void makeInputTextView(String srcName)
	{
		edtInput = new EditText(this);
		edtInput.setText(srcName);
		edtInput.setSingleLine(); //１行入力に制限
		edtInput.setSelectAllOnFocus(true); // フォーカス時に全選択
	}

	// ##################################################################
	// List 操作系
	// ##################################################################

	/*
	 * LIST_NAME
	 */
	private class PlayList2SelectDLg
	extends PlayListSelectDLg
	{
		PlayList2SelectDLg(Context cont, int titleRes, boolean needSpecial)
		{
			super(cont, titleRes, needSpecial);
		}

		/**
		 * Called with the chosen list number; switching editOrderNum before listChange makes the
		 * rebuild load that list.
		 */
		@Override
		public void change(int edOrderNum)
		{
			editOrderNum = edOrderNum;
			listChange();
		}
	}
	
	private void listSelectCommand(String ListNameStr)
	{
		PlayList2SelectDLg dlg = new PlayList2SelectDLg(this, R.string.menu_playback_select_str, false);
		dlg.show(ListNameStr);
	}
	
	/*
	 * LIST_DELETE
	 */
	private void deleteCommand(String ListNameStr)
	{
		// Stored in a field so the OK handler can read it after the dialog opens.
		srcName = ListNameStr;
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.menu_list_dialog_delete_str));
		dlg.setMessage(getString(R.string.menu_list_dialog_inq_name_str) + " " + srcName);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) 
		{
			listDelete(srcName);
		}});

		dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener (){public void onClick(DialogInterface dialog, int whichButton){}});
		dlg.show();
	}

	/*
	 * LIST_RENAME
	 */
	private void renameCommand(String ListNameStr)
	{
		// The input field starts with the current name, fully selected on focus.
		srcName = ListNameStr;
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.menu_list_dialog_rename_str));
		dlg.setMessage(getString(R.string.menu_list_dialog_rename_src_str) + ": " + srcName);

		makeInputTextView(srcName);
		
		// View をセット
		dlg.setView(edtInput);
		  
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) 
		{
			listRename(srcName, edtInput.getText().toString());
		}});

		dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener (){public void onClick(DialogInterface dialog, int whichButton){}});
		dlg.show();
	}

	
	/*
	 * LIST_SAVE
	 */
	private void saveCommand()
	{
		// データ保存
		saveList(editOrderNum, ListNameStr);
	}
	
	/*
	 * LIST_NEW
	 */
	private void newCommand()
	{
        // Takes a fresh list number and default name and saves the checks currently shown there,
        // so the new list starts as a copy of the current selection. The tree is not rebuilt.
        songOrder listMax = new songOrder();
		editOrderNum = listMax.getNewListNum();
		ListNameStr = listMax.getListNameForNew(editOrderNum);

		// save & name changes
		saveList(editOrderNum, ListNameStr);

		listName.setText(ListNameStr);
	}

	/*
	 * LIST_SAVEAS
	 */
	private void saveasCommand(String ListNameStr)
	{
		// editOrderNum moves to a new number before the dialog shows. OK saves there through
		// listSaveAs; Cancel puts the old number back.
		StackEditOrderNum = editOrderNum;

		// 形だけセットしておく Dialog 抜けた場合復元のため
        songOrder listMax = new songOrder();
		editOrderNum = listMax.getNewListNum();

		srcName = ListNameStr;
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.menu_list_dialog_save_as_str));
		dlg.setMessage(getString(R.string.menu_list_dialog_input_name_str));

		makeInputTextView(srcName);
		
		// View をセット
		dlg.setView(edtInput);
		  
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) 
		{
			listSaveAs(srcName, edtInput.getText().toString());

		}});

		dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener (){public void onClick(DialogInterface dialog, int whichButton)
		{
			// カレントを復元
			editOrderNum = StackEditOrderNum;
		}});
		dlg.show();
	}


	// ##################################################################
	// MENU 設定
	// ##################################################################
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Save as and delete are added only when paidUse is true. Every item's icon follows the
		// background design setting.
		super.onCreateOptionsMenu(menu);

		int param = envGEQ.getBackgroundDesign();

		if(paidUse)
		{
			setMenuOne(menu, envConst.LIST_SAVE_AS, R.string.menu_list_dialog_save_as_str, param);
			setMenuOne(menu, envConst.LIST_DELETE, R.string.menu_list_dialog_delete_str, param);
		}
        setMenuOne(menu, R.id.sort_btn, R.string.menu_list_dialog_sort_str, param);
        setMenuOne(menu, envConst.MENU_PLAYBACK_ARTIST, R.string.menu_list_artist_str, param);
        setMenuOne(menu, envConst.MENU_PLAYBACK_ALBUM, R.string.menu_list_album_str, param);
        setMenuOne(menu, R.id.settingTop, R.string.menu_settings_str, param);

		return true;
	}

	/**
	 * Group 0 and order 0 for every item. Each item is kept in menus for later restyling.
	 */
	private MenuItem setMenuOne(Menu menu, int item_id, int label_id, int param)
	{
		MenuItem gr = menu.add(0, item_id, 0, label_id);	// my custom
		gr.setIcon(designCommon.getMenuDesign(param, item_id));
		if(menus == null)
			menus = new ArrayList<MenuItem>();
		if(menus != null)
			menus.add(gr);
		
		return gr;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the listed ids go to commandExec; anything else is left to the framework.
		int id = item.getItemId();
		boolean rc;
		switch(id)
		{
		case envConst.LIST_SAVE_AS:
		case envConst.LIST_DELETE:
        case R.id.sort_btn:
        case envConst.MENU_PLAYBACK_ARTIST:
        case envConst.MENU_PLAYBACK_ALBUM:
        case R.id.settingTop:
			commandExec(id);
			rc = true;
			break;
		default:
			rc = super.onOptionsItemSelected(item);
			break;
		}
		
		return rc;
	}
	

	// ##################################################################
	// apList
	// ##################################################################

	private static ArrayList<Integer> getSortOrderData()
	{
		ArrayList<Integer> sorts = new ArrayList<Integer>();
		changedPBorder cpbo = new changedPBorder(1);
		songOrder sls = new songOrder();
		int n;
		
		int[] sortOrder = sls.getRightSongOrder(cpbo.sortOrder);
		int sortOrderCnt;
		if(sortOrder != null)
			sortOrderCnt = sortOrder.length;
		else
			sortOrderCnt = 0;
		if(sortOrderCnt > 0)
		{
			int k = sortOrder[0];
			sorts.add(k);
			n = 1;
			for(int i = 1;i < sortOrderCnt;i++)
			{
				k = sortOrder[i];
				// 前のソートKeyと違う場合のみ追加
				if(sorts.get(n - 1) != k)
				{
					sorts.add(k);
					n++;
				}
			}
		}

		return sorts;
	}

	/**
	 * Maps each key to a MediaStore column: 4 is _id, 3 is track, 0 is artist, 2 is album, and any
	 * other key is title. For example, [0,2,1] gives "artist,album,title". With no keys it returns
	 * null, which query treats as its default order.
	 */
	public static String makeSortString()
	{
        // ソートキーを query の order 文字列に変換
		String sortOrderStr = null;
		String temp;
		int k;
		ArrayList<Integer> sortOrder = getSortOrderData();
		int sortOrderCnt = sortOrder.size();
		
		for(int i = 0;i < sortOrderCnt;i++)
		{
			k = sortOrder.get(i);
			if(i <= 0)
				temp = "";
			else
				temp = sortOrderStr + ",";
			if(k == 4)
				sortOrderStr = temp + "_id";
			else if(k == 3)
				sortOrderStr = temp + "track";
			else if(k == 0)
				sortOrderStr = temp + "artist";
			else if(k == 2)
				sortOrderStr = temp + "album";
			else
				sortOrderStr = temp + "title";
		}
        
        return sortOrderStr;
	}

	/**
	 * Derives the tree levels from the sort keys. It drops _id (4) and track (3), cuts everything
	 * after the first title (1), and appends title if there is none. Examples: [0,3,2,1,4] gives
	 * [0,2,1], [1,2,3,1,4] gives [1], and [0,2] gives [0,2,1]. The result is never empty and always ends
	 * with 1.
	 */
	private ArrayList<Integer> makeSortLayers()
	{
		ArrayList<Integer> sortOrder = getSortOrderData();
		int sortOrderCnt = sortOrder.size();
		int k;

		// _id, track の項目を削除
		for(int i = sortOrderCnt - 1;i >= 0;i--)
		{
			k = sortOrder.get(i);
			switch(k)
			{
			case 4:
			case 3:
				sortOrder.remove(i);
				break;
			default:
				break;
			}
		}

		// 最初の title (1) の位置を探す
		sortOrderCnt = sortOrder.size();
		// n keeps sortOrderCnt as the "no title" mark, and the loop condition stops at the first
		// title found.
		int n = sortOrderCnt;
		for(int i = 0;i < sortOrderCnt && n == sortOrderCnt;i++)
		{
			k = sortOrder.get(i);
			switch(k)
			{
			case 1:
				n = i;
				break;
			default:
				break;
			}
		}
		if(n < sortOrderCnt)
		{
			// title 以降を削除
			for(int i = sortOrderCnt - 1;i >= n + 1;i--)
			{
				sortOrder.remove(i);
			}
		}
		else
		{
			// title がない場合は追加
			sortOrder.add(1);
		}
	
		return sortOrder;
	}
	
	/**
	 * The parameter shadows the field; the rows go into the list passed in. It queries id, path,
	 * artist and album of music rows in makeSortString order and keeps those whose path extUsable
	 * accepts, as flat rows. It returns the number kept.
	 */
	private int makeAllPlayList(ArrayList<RowExpand> coll, int editOrderNum)
	{
		int cnt = 0;
		
		// coll=null -> データ作成
		if(coll == null)
			coll = new ArrayList<RowExpand>();
		else
		{
			// coll != null の場合はdata 削除
			int n = coll.size();
			for(int i = n - 1;i >= 0;i--)
			{
				coll.remove(i);
			}
		}

		// 全リスト作成のみ
		final Uri mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		final String [] proj = {
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.ALBUM };
		final String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";

		String order = makeSortString();
		Cursor cur;

		// クエリ取り出し
		cur = getContentResolver().query(mediaUri, proj, selection, null, order);

		if(cur != null)
		{
			if(forms == null)
				forms = new audioForms(playerInterface);
			if(forms != null)
			{
				while(cur.moveToNext())
				{
					// Column indexes follow proj: 0 is _ID, 1 is DATA, 2 is ARTIST and 3 is ALBUM.
					if(forms.extUsable(cur.getString(1)))
					{
						cnt++;
						coll.add(new RowExpand(RowExpand.parseIntFromStr(cur.getString(0)), RowExpand.strcpy(cur.getString(2)) , RowExpand.strcpy(cur.getString(3)), this ));
					}
				}
			}
			cur.close();
		}

		// 保存済みリストの曲に check を付ける
		if(cnt > 0)
		{
			songOrder lists = new songOrder();
			
			lists.loadOrder(editOrderNum);
			
			int n = lists.getIDlength();
			if(n >= 0)
			{
				// A stored list of at most one entry whose first id is -1 means all songs are
				// checked.
				if(n <= 1 && lists.getIDbyNumReal(0) == -1)
				{
					// 全曲
					for(int i = 0;i < cnt;i++)
					{
						RowExpand r = coll.get(i);
						if(r != null)
						{
							r.setChecked(true);
						}
					}
				}
				else
				{
					// Sorts the stored IDs so each row can use a binary search. For example,
					// stored [30,7,12] becomes [7,12,30]; row id 12 is found and checked, id 8 is
					// not.
					int[] lsts = lists.getOrder();
					Arrays.sort(lsts);

					for(int i = cnt - 1;i >= 0;i--)
					{
						RowExpand r = coll.get(i);
						if(r != null)
						{
							int id = r.getID();
							if(id >= 0)
							{
								int num = Arrays.binarySearch(lsts, id);
								if(num >= 0)
									r.setChecked(true);
							}
						}
					}
					lsts = null;		// null代入しておく
				}
			}
		}
		else
		{
			// no song exist
			if(forms == null)
				forms = new audioForms(playerInterface);
			String no_song_list_str=getString(R.string.no_song_list_str1) + forms.getFormStr() + getString(R.string.no_song_list_str2);
			// With no songs a single row with id -1 carries the message; cnt stays 0, so the
			// caller skips tree building.
			coll.add(new RowExpand(-1, no_song_list_str));
		}

		return cnt;
	}

	/**
	 * The new thread only posts the work to handler, created in onCreate, so the build runs on the
	 * main thread after this method returns and the progress dialog is already up. If the dialog
	 * is not showing, nothing is built. readAll is not read.
	 */
	private void playbackListSort(ArrayList<RowExpand> coll, boolean readAll)
	{
		pblsColl = coll;
		NoMake = false;

		progress = new progressDLg(this, "Creating Playback List", R.drawable.ic_menu_list_l);
		final ProgressDialog dialog = progress.show();
		if(dialog.isShowing())
		{
			new Thread()
	        {
	            @Override
	            public void run()
	            {
	                handler.post(new Runnable()
	                {
	                    public void run()
	            		{
	                    	
	                    	// 全リスト作成のみ
							if(pblsColl == null || NoMake == false)
							{
								if(pblsColl == null){
									pblsColl = new ArrayList<RowExpand>();
								}
								else if(pblsColl.size() > 0)
								{
									// ソート初回以外は、CH保存　しておく
									saveList(editOrderNum, ListNameStr);
									pblsColl.clear();
								}
										
								int cnt = makeAllPlayList(pblsColl, editOrderNum);
								
								if(cnt > 0)
								{
		            				// 楽曲ソートを行う
		            				playbackExecListSort(pblsColl);
								}
							}
                        
							NoMake = true;
                            if(dialog.isShowing())
                                dialog.dismiss();
                            if(songListView != null)
                            {
                                songListView.invalidateViews();
                            }
	            		}
	                });
	            }
	        }.start();
		}
	}


	/*
	 * /////////////////////////////////////////////////////////////////
	 * 楽曲ソート/level 設定 etc
	 */
	private void playbackExecListSort(ArrayList<RowExpand> coll)
	{
		int[] ids;
		int cnt = 0;
		
		// 第一階層が残っている場合
		if(coll != null && coll.size() > 0)
		{
			RowExpand w = coll.get(0);
			if(w != null)
			{
				ArrayList<RowExpand> c = w.getChildren();
				if(c != null)
				{
					w.deleAllChild();
					coll.remove(0);
				}
			}
		}
		
		// 一度 rowexpand リストの平坦なコピーを作る
		ArrayList<RowExpand> wcoll = convertRowexpandToTaira(coll);
		int n = wcoll.size();
		ids = new int[n];
		if(ids == null)
			return;
		for(int i = 0;i < n;i++)
		{
			RowExpand w = wcoll.get(i);
			if(w != null)
				ids[cnt++] = i;
		}

		// 既存データ削除 -> coll を使い回す
		for(int i = coll.size() - 1;i >= 0;i--)
		{
			coll.remove(i);
		}

		ArrayList<Integer> sortOrder = makeSortLayers();
		int sortOrderCnt;
		if(sortOrder != null)
			sortOrderCnt = sortOrder.size();
		else
			sortOrderCnt = 0;
		if(sortOrderCnt > 0)
		{
			int k;
			levelsClass[] levids;
			
			// 一番上の　全て再生　generate
			int rootLevel = 1;
			RowExpand[] ps = null;
			ps = new RowExpand[sortOrderCnt];
			ps[0] = new RowExpand(-1, null, null, this, getString(R.string.playback_list_all_str), 1);
			ps[0].setExpand(true);
			coll.add(ps[rootLevel - 1]);

			// カウンター用 class 作成
			levids = new levelsClass[sortOrderCnt];
			for(int i = 0;i < sortOrderCnt;i++)
			{
				levids[i] = new levelsClass();
				levids[i].cnt = 0;
			}
			
			// levels setting
			for(int i = 0;i < cnt;i++)
			{
				// Grouping only merges consecutive songs with equal keys, so it relies on the
				// query already being ordered by the same sort keys.
				RowExpand w = wcoll.get(ids[i]);
				int id = w.getID();
				String idArtist = w.getArtist();
				String idAlbum = w.getAlbum();

				for(int level = rootLevel;level <= sortOrderCnt;level++)
				{
					// カウントが更新された場合は、子要素も更新する
					RowExpand child = null;
					k = sortOrder.get(level - 1);
					switch(k)
					{
					case 0:
						// A new artist node is made when the level's count is 0 (first song, or
						// parent just changed) or the artist differs. cnt is tested first, so the
						// still-null Artist is not read on the first song. Resetting the next
						// level's count forces a new child under the new parent. For example, with
						// layers [0,2,1] and songs (A,X),(A,X),(A,Y),(B,X): A and X are created
						// once, Y is added under A, and B gets its own new X.
						if(levids[level - 1].cnt == 0 || levids[level - 1].Artist.equals(idArtist) == false)
						{
							levids[level - 1].cnt++;
							levids[level - 1].Artist = idArtist;
							// makeSortLayers always ends with title, so artist and album are never
							// the last layer and ps[level] stays within bounds.
							if(level < sortOrderCnt)
								levids[level].cnt = 0;
							child = new RowExpand(id, idArtist, idAlbum, this, RowExpand.DATA_FOR_ARTIST);
							ps[level] = child;
						}
						break;
					case 1:
						// Every song becomes a title leaf and keeps its checked state from the
						// flat row.
						child = new RowExpand(id, idArtist, idAlbum, this, RowExpand.DATA_FOR_TITLE);
						child.setChecked(w.getChecked());
						break;
					case 2:
						if(levids[level - 1].cnt == 0 || levids[level - 1].Album.equals(idAlbum) == false)
						{
							levids[level - 1].cnt++;
							levids[level - 1].Album = idAlbum;
							if(level < sortOrderCnt)
								levids[level].cnt = 0;
							child = new RowExpand(id, idArtist, idAlbum, this, RowExpand.DATA_FOR_ALBUM);
							ps[level] = child;
						}
						break;
					default:
						break;
					}
					if(child != null)
					{
						child.setLevel(level);
						// Nodes of the first level are also root-level rows of coll, beside the
						// "all" root.
						if(level == rootLevel) coll.add(child);
						ps[level - 1].addChild(child);
					}
				}
			}
		}

		ids = null;
	}

	/*
	 *  ----------------------
	 *  for rowexpand 疑似変換
	 */
	private class IdsClass
	{
		int id;
		String Artist;
		String Album;
		boolean checked;
		int dataFor;
	}

	/**
	 * Per-layer state: the last artist or album seen and how many nodes were made since the parent
	 * changed.
	 */
	private class levelsClass
	{
		int cnt;
		String Artist;
		String Album;
	}

	/**
	 * Flattens the tree depth-first and builds a fresh row for each entry with its id, artist,
	 * album, kind and check. It returns null when coll is empty or no row has a non-negative id.
	 */
	private ArrayList<RowExpand> convertRowexpandToTaira(ArrayList<RowExpand> coll)
	{
		ArrayList<RowExpand> ocoll = null;
		int cnt = 0;

		// IDSの配列数取得
		int n = conv2RowexpandGetAllcnt(coll);
		if(n <= 0)
			return ocoll;
		IdsClass[] ids = new IdsClass[n];
		cnt = conv2RowexpandToIds(coll, ids, 0);
		
		// ID class を配列にDUMP
		if(cnt > 0)
		{
			ocoll = new ArrayList<RowExpand>();
			for(int i = 0;i < cnt;i++)
			{
				RowExpand r =
					new RowExpand(ids[i].id, ids[i].Artist, ids[i].Album, PlayList.this, ids[i].dataFor);
				r.setChecked(ids[i].checked);
				ocoll.add(r);
			}
		}

		return ocoll;
	}
	
	/**
	 * Pre-order walk writing from index cnt and returning the next free index. Rows with negative
	 * ids are not stored, but their children are still visited. ids must be sized with
	 * conv2RowexpandGetAllcnt.
	 */
	private int conv2RowexpandToIds(ArrayList<RowExpand> coll, IdsClass[] ids, int cnt)
	{
		int n = 0;
		
		if(coll != null)
			n = coll.size();
		for(int i = 0;i < n;i++)
		{
			RowExpand r = coll.get(i);
			if(r != null)
			{
				ids[cnt] = new IdsClass();
				ids[cnt].id = r.getID(); 
				if(ids[cnt].id >= 0)
				{
					ids[cnt].Artist = r.getArtist();
					ids[cnt].Album = r.getAlbum();
					ids[cnt].checked = r.getChecked();
					ids[cnt].dataFor = r.getDataFor();
					cnt++;
				}
				ArrayList<RowExpand> c = r.getChildren();
				if(c != null)
				{
					cnt = conv2RowexpandToIds(c, ids, cnt);
				}
			}
		}
		
		return cnt;
	}

	/**
	 * Counts every entry of the list and all its descendants, null and negative-id rows included,
	 * so the count is an upper bound for conv2RowexpandToIds. For example, a root with two artists
	 * of three titles each gives 1 + 2 + 6 = 9.
	 */
	private int conv2RowexpandGetAllcnt(ArrayList<RowExpand> coll)
	{
		int cnt = 0;

		if(coll != null)
		{
			int n = coll.size();
			if(n <= 0)
				return cnt;
			cnt += n;
			for(int i = 0;i < n;i++)
			{
				RowExpand r = coll.get(i);
				if(r != null)
				{
					ArrayList<RowExpand> c = r.getChildren();
					if(c != null)
					{
						cnt += conv2RowexpandGetAllcnt(c);
					}
				}
			}
		}

		return cnt;
	}
	
	// ##################################################################
	// その他
	// ##################################################################
	private void errorDialog(String errorMsg)
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.menu_eq_dialog_error_str));
		dlg.setMessage(errorMsg);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {
		}});

		dlg.show();
	}

	// ソート順変更後にリストを作り直す
	private class APchangedPBorder
	extends changedPBorder
	{
		
		APchangedPBorder(int forWahat)
		{
			super(forWahat);
		}
		
		/**
		 * Receives the order picked in the sort dialog. Only when set accepts it is the order
		 * saved and the tree rebuilt with NoMake cleared.
		 */
		public void finish(int[] order)
		{
			APchangedPBorder cpbo = new APchangedPBorder(1);
			if(cpbo != null)
			{
				if(cpbo.set(order) == true)
				{
					cpbo.save();
					NoMake = false;
					playbackListSort(coll, false);
				}
			}
		}
	}
	
	private class ChangeListReceiver
	extends BroadcastReceiver
	{
		public void onReceive(Context cont, Intent intent)
		{
			String action = intent.getAction();
			// A finished media scan triggers a rebuild with the new song set. ALL_FINISHED closes
			// this screen. Theme changes (MENU_BACKGROUND_COLOR) also restyle the menu views kept in vg and menus.
			if("jp.taldatia.superloudtrial.ACTION_MUSIC_SCANNER_FINISHED".equals(action))
			{
				// Emptied before listChange so the rebuild skips saving the old checks and reloads
				// them from the stored list.
				coll.clear();
				NoMake = false;
				listChange();
			}
			else if("jp.taldatia.superloudtrial.ACTION_ALL_FINISHED".equals(action))
				finish();
			else if("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM".equals(action))
			{
				// Missing extras arrive as -1.
				int cmdId = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_ID", -1);
				int param = intent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_PARAM", -1);
				setSettingParam(cmdId, param);
			}
		}
	}

	/**
	 * A theme change reloads the parameters and restyles the screen together with the kept menu
	 * view and items; the two parameter commands only reload the parameters.
	 */
	private void setSettingParam(int cmdId, int param)
	{
		switch(cmdId)
		{
		case envConst.MENU_BACKGROUND_COLOR:	// theme
			envGEQ.getParameters();
			designCommon.changeActivityDesign(this, param, handler, vg, menus);
			break;
		case envConst.SERVICE_PARAMETER:
		case envConst.CHANGED_PARAMETER:
			envGEQ.getParameters();
			break;
		default:
			break;
		}
	}

	/*
	 * メニュー背景のデザインを設定するための Factory
	 */
	private void ensureInflaterFactory()
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		android.view.LayoutInflater.Factory orgFactory = inflater.getFactory();
		if(orgFactory == null)
		{
			android.view.LayoutInflater.Factory factory = new LayoutInflater.Factory()
			{ 
					public View onCreateView(String name, Context context, AttributeSet attrs)
					{ 
						if (name.equals("com.android.internal.view.menu.IconMenuView"))
						{ 
							try
							{ 
								Class<?> klass = getClassLoader().loadClass("com.android.internal.view.menu.IconMenuView"); 
								Constructor<?> constructor = klass.getConstructor(new Class[]{Context.class, AttributeSet.class}); 
								Object view = constructor.newInstance(context, attrs); 
								vg = ((ViewGroup)view);
								designCommon.setMenuBgDesign(vg, envGEQ.getBackgroundDesign());
							
								return vg;
							} 
							catch (ClassNotFoundException e) {e.printStackTrace();}
							catch (SecurityException e) {e.printStackTrace();}
							catch (NoSuchMethodException e) {e.printStackTrace();}
							catch (IllegalArgumentException e) {e.printStackTrace();}
							catch (InstantiationException e) {e.printStackTrace();}
							catch (IllegalAccessException e) {e.printStackTrace();}
							catch (InvocationTargetException e) {e.printStackTrace();}
						} 
						return null; 
					} 
			}; 
			inflater.setFactory(factory);			
		}
	}
}
