/*
 * Its constructor and both methods have empty bodies, so calls change nothing.
 */
package jp.taldatia.superloudtrial;

/*
 * 曲情報の文字の大きさ・色の変更
 */

public class songInfoChange  {
	public songInfoChange() {
	
	}
	/*
	 * 文字の大きさの変更記述
	 */
	public void changeTextSize() {
		
	}
	
	/*
	 * 文字色の変更記述
	 */
	public void changeTextColor() {
		
	}
}
