/*
 * Image button with a fixed pixel size and solid background color, holding a RowExpand reference
 * that callers set and read back.
 */
package jp.taldatia.superloudtrial;

import android.content.Context;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class ExpandBox extends ImageButton {
	public RowExpand srw = null;

	ExpandBox(Context cont,int	albumArtBGcolor,int w,int h) {
			super(cont);
			setBackgroundColor(albumArtBGcolor);
			setLayoutParams(new LinearLayout.LayoutParams(w,h));
	}

	public void setLink(RowExpand rw) {
		srw = rw;
	}
	public RowExpand getLink() {
		return srw;
	}
}
