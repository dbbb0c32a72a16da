/*
 * Wraps a database Cursor with a lock flag and a use counter. close() clears the lock, closes the
 * cursor, nulls it and resets the counter, so a second call does nothing.
 */
package jp.taldatia.superloudtrial;

import android.database.Cursor;

public class CursorMng {
	public Cursor cursor = null;
	public int useCnt = 0;
	public boolean nowLock = false;
	
	CursorMng(Cursor c,boolean initlock){
		this.cursor = c;
		useCnt = 0;
		nowLock = initlock;
	}
	
	public void setLock(boolean initlock){
		nowLock = initlock;
	}
		
	//Lockを解除してからCloseする。
	public void close(){
		if(cursor != null){
			nowLock = false;
			if(nowLock == false){
				cursor.close();
				cursor = null;
				useCnt = 0;
			}
		}
	}
	
}
