/*
 * A CheckBox aligned to the top with wrap-content size that can hold a RowExpand, set through
 * setLink and read back through getLink.
 */
package jp.taldatia.superloudtrial;

import android.content.Context;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;

public class Check3Box extends CheckBox {
	Check3Box(Context cont) {
		super(cont);
		setGravity(Gravity.TOP);
		setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
							      android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public RowExpand srw = null;
	public void setLink(RowExpand rw) {
		srw = rw;
		return;
	}
	public RowExpand getLink() {
		return srw;
	}
	
}
