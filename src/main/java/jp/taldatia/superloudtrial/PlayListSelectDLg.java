/*
 * Shows the names of song order lists in a single-choice dialog and hands the chosen list's order
 * number to change. The constructor reads order numbers once from songOrder and fixes the names.
 * show can be called again; each call rebuilds the adapter and dialog, starting on the entry whose
 * name matches. lists and ordernums share indexes, which lets the chosen row map back to its order
 * number.
 */
package jp.taldatia.superloudtrial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;

import java.util.ArrayList;

/********************************************************************
*
* PlayListSelectDLg.java
*
********************************************************************/

public class PlayListSelectDLg {

	private ArrayList<String>	lists = null;
	/**
	 * Index into lists of the current choice, shared with the click listeners.
	 */
	private int curnumnum = 0;
	private boolean	NeedSpecial = false;
	private PlayListSelectAdapter listAdap = null;

	//---------[設定項目]--------------//
	private Context			context;
	private int[]			ordernums = null;
	private int				TitleRes = 0;

/********************************************************************/
// コンストラクタ
// [入力] cont			(Context)		コンテキスト
// [入力] titleRes		(int)			タイトルリソース
// [入力] needSpecial	(boolean)		特殊リスト不要の場合True
/********************************************************************/
	PlayListSelectDLg(Context cont, int titleRes, boolean needSpecial)
	{
		context = cont;
		TitleRes = titleRes;
		NeedSpecial = needSpecial;

		int				i;
		int				cnt = 0;
		songOrder		songorder = new songOrder();

		ordernums = songorder.getOrderNums(NeedSpecial);
		if( ordernums == null )
		{
			// With no numbers, the dialog offers a single entry for a fresh list number.
			ordernums = new int[1];
			ordernums[0] = songorder.getNewListNum();
		}
		// Only the leading non-negative numbers are used; the first negative ends the list, so {3,
		// 0, -1, 5} gives two entries.
		for( i = 0; i < ordernums.length; i++ )
		{
			if( ordernums[i] >= 0 )
			{
				cnt++;
			}
			else
			{
				break;
			}
		}

		lists = new ArrayList<String>();
		for( i = 0; i < cnt; i++ )
		{
			lists.add(songorder.inqOrderListName(ordernums[i]));
		}
	}

/********************************************************************/
// show
// [入力] listName		(String)		リスト名
// [出力]				無し
/********************************************************************/
	public void show(String listName)
	{
		curnumnum = 0;

		if( listName != null )
		{
			int i, cnt = lists.size();
			String str;
			// There is no break, so if names repeat the last match wins; with no match the first
			// row stays chosen.
			for( i = 0; i < cnt; i++ )
			{
				str = lists.get(i);
				if( (str != null) && (listName.compareTo(str) == 0) )
				{
					curnumnum = i;
				}
			}
		}

		listAdap = new PlayListSelectAdapter(context, lists, curnumnum, Color.rgb(255,255,255), Color.rgb(32, 32, 32), Color.argb(128, 128, 128, 164));

		AlertDialog.Builder dlg = new AlertDialog.Builder(context);

		dlg.setIcon(R.drawable.ic_menu_list_l);
		dlg.setTitle(context.getString(TitleRes));
		dlg.setCancelable(true);

		dlg.setSingleChoiceItems(listAdap, curnumnum,
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int indexSelected)
				{
					curnumnum = indexSelected;
					// The adapter must be invalidated so the highlight moves to the tapped row.
					listAdap.setSelection(curnumnum);
					listAdap.notifyDataSetInvalidated();
				}
		});

		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// The same index picks the order number, since lists was filled from ordernums
					// in order.
					int editOrderNum = ordernums[curnumnum];

					// change has an empty body in this class, so OK only closes the dialog unless
					// a subclass overrides it.
					change(editOrderNum);
				}
		});

		dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
		});

		dlg.show();
	}

/********************************************************************/
// change
// [入力] editOrderNum	(int)			順番号
// [出力]				無し
/********************************************************************/
	public void change(int editOrderNum)
	{
	}
}
