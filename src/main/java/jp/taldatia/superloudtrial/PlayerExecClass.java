/*
 * Keeps a first-in first-out queue of player command records. getNew makes a blank record tied to
 * this instance, add appends it to a list created on first use, and getFirstAndRemove takes
 * records from the front in the order they were added.
 */
package jp.taldatia.superloudtrial;

import java.util.ArrayList;

/********************************************************************
*
* PlayerExecClass.java
*
********************************************************************/

class PlayerExecClass
{
	class PlayerCmdClass
	{
		public int			Keycode = 0;
		/**
		 * Starts at -1, while the other fields start at zero or false.
		 */
		public int			SongID = -1;
		public int			SongTimePos = 0;
		public boolean		SongForPrev = false;
	}

	private ArrayList<PlayerCmdClass>	pem = null;

/********************************************************************/
// getNew
// [入力]				無し
// [出力] PlayerCmdClass (PlayerCmdClass)	生成したPlayerCmdClass
//
// メモリを生成して返す
/********************************************************************/
	public PlayerCmdClass getNew()
	{
		PlayerCmdClass	rtn;

		rtn = new PlayerCmdClass();

		return rtn;
	}

/********************************************************************/
// add
// [入力] pc			(PlayerCmdClass)	pemに追加して良い PlayerCmdClassのメモリ
// [出力]				真偽			(boolean)
//
// メモリを実行リストに追加する。
/********************************************************************/
	public boolean add(PlayerCmdClass pc)
	{
		boolean			rtn;

		if( pem == null )
		{
			pem = new ArrayList<PlayerCmdClass>();
			if( pem == null )
			{
				return false;
			}
		}
		// ArrayList.add returns true, so the result is true whenever this line runs.
		rtn = pem.add(pc);

		return rtn;
	}

/********************************************************************/
// getFirstAndRemove
// [入力]				無し
// [出力] PlayerCmdClass (PlayerCmdClass)	先頭のPlayerCmdClass
//
// 先頭を取得して取得対象から消す
/********************************************************************/
	public PlayerCmdClass getFirstAndRemove()
	{
		PlayerCmdClass	rtn = null;
		int				cnt;

		if( pem != null )
		{
			cnt = pem.size();
			if( cnt > 0 )
			{
				rtn = pem.get(0);
				pem.remove(0);
			}
		}

		// Null when nothing was ever added or the queue is empty.
		return rtn;
	}
}
