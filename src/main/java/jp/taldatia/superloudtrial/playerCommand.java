/*
 * A command hook whose exec takes a resource id and does nothing.
 */
package jp.taldatia.superloudtrial;

public class playerCommand{
	public void exec(int resid) {
	}
}
