/*
 * Applies one of three colour themes (blue, red, black, keyed by envConst constants) to an
 * activity's background, two knob images, four buttons, a menu container and menu item icons, and
 * maps a theme plus a slot or command to a drawable id. The two thread-starting entry points only
 * post the real work to the given Handler, so the ...Rtn methods run on that handler's thread and
 * change views there. Background painting checks the stored solid-colour setting: solid fills the
 * view with a fixed colour, otherwise four quadrant images are decoded, scaled and stitched into
 * one screen-sized bitmap. Stitched bitmaps go into a static four-entry cache shared by all
 * callers, keyed by theme and screen size.
 */
package jp.taldatia.superloudtrial;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;

public class designCommon
{

	/* デザイン画像の解放 */
	public static void cleanupDesignCmdExec(Activity act)
	{

		/* 背景を解放 */
		ImageView iv = act.findViewById(R.id.bgImage);
		// Each lookup is null-checked, so a layout that lacks one of these views simply skips it.
		if(iv != null)iv.setImageDrawable(null);

		/* つみみ解放 */
		iv = act.findViewById(R.id.master_volume);
		if(iv != null)iv.setImageDrawable(null);
		iv = act.findViewById(R.id.center_volume);
		if(iv != null)iv.setImageDrawable(null);

	}

	/**
	 * The new thread does nothing but post backgroundDesignCmdRtn to handler, so the view changes
	 * happen on the handler's thread; with a null handler nothing is applied at all.
	 */
	public static void backgroundDesignCmdExec(final Activity act,final int param,final Handler handler)
	{

		new Thread()
		{
			@Override
			public void run()
			{
				if(handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{

							backgroundDesignCmdRtn(act,param);

						}
					});
				}
			}
		}.start();


	}

	/**
	 * Old images are cleared first so the previous drawables are let go before new ones are set; a
	 * param outside the three themes falls back to the blue knob and button resources.
	 */
	public static void backgroundDesignCmdRtn(Activity act,int param)
	{

		cleanupDesignCmdExec(act);

		/* 背景設定 */
		ImageView iv = act.findViewById(R.id.bgImage);
		if(iv != null)
		{
			setBackgroundDesign(act,iv,param);
		}

		/* つみみ設定 */
		iv = act.findViewById(R.id.master_volume);
		if(iv != null)iv.setImageResource(getTumamiDesign(param));
		iv = act.findViewById(R.id.center_volume);
		if(iv != null)iv.setImageResource(getTumamiDesign(param));

		/* ボタン色設定 */
		Button bt;
		bt = act.findViewById(R.id.playbacklist_btn);
		if(bt != null)bt.setBackgroundResource(getBtnDesign(param));
		bt = act.findViewById(R.id.eq_mode);
		if(bt != null)bt.setBackgroundResource(getBtnDesign(param));
		bt = act.findViewById(R.id.eq_preset);
		if(bt != null)bt.setBackgroundResource(getBtnDesign(param));
		bt = act.findViewById(R.id.eq_command);
		if(bt != null)bt.setBackgroundResource(getBtnDesign(param));

	}

	private static void setBackgroundDesign(Activity act,ImageView iv,int param)
	{

		if(iv != null)
		{
			// The solid-colour flag is read from the settings on every call, so a change saved
			// elsewhere takes effect at the next repaint.
			envWithGEQ envGEQ = new envWithGEQ(act,envWithGEQ.BGsolidColor);
			if(envGEQ != null)
			{
				if(envGEQ.getBGsolidColor() == false)
				{

					setBackgroundDesignBmp(act,iv,param);

				}
				else
				{

					setBackgroundDesignColor(act,iv,param);

				}
			}
		}

	}


	/* バックグラウンドカラータイプ */
	@SuppressWarnings("deprecation")
	private static void setBackgroundDesignColor(Activity act,ImageView iv,int param)
	{

		if(iv != null)
		{
			// A param outside the three themes leaves color at 0, which is fully transparent
			// rather than black.
			int color = 0;

			/* 固定色 */
			switch(param)
			{
			case envConst.MENU_BACKGROUND_COLOR_BLUE:
				color = Color.rgb(0x00,0x00,0x40);
				break;
			case envConst.MENU_BACKGROUND_COLOR_RED:
				color = Color.rgb(0x40,0x00,0x00);
				break;
			case envConst.MENU_BACKGROUND_COLOR_BLACK:
				color = Color.rgb(0x00,0x00,0x00);
				break;
			}

			iv.setBackgroundColor(color);
		}

	}

	/**
	 * Bitmap cache: four parallel arrays hold each entry's theme, width, height and bitmap, filled
	 * from index 0 up to bmpbmpCnt, oldest first.
	 */
	final private static int bmpbmpMax = 4;
	private static Bitmap bmpbmps[] = new Bitmap[bmpbmpMax];
	private static int bmpparams[] = new int[bmpbmpMax];
	private static int bmpws[] = new int[bmpbmpMax];
	private static int bmphs[] = new int[bmpbmpMax];
	private static int bmpbmpCnt = 0;
	/**
	 * When the cache is full, the oldest bitmap is dropped (not recycled: an open screen may still
	 * show it) and the rest shift down one slot. With a maximum of 4, the count drops to 3, entries
	 * 1..3 move to 0..2, and the new one goes in at index 3.
	 */
	private static boolean addBmpBmp(int param,int w,int h,Bitmap bmp)
	{

		boolean rtn = false;
		if(bmp != null)
		{
			if(bmpbmpCnt >= bmpbmpMax)
			{
				bmpbmpCnt--;
				for(int i = 0;i < bmpbmpCnt;i++)
				{
					bmpparams[i] = bmpparams[i + 1];
					bmpws[i] = bmpws[i + 1];
					bmphs[i] = bmphs[i + 1];
					bmpbmps[i] = bmpbmps[i + 1];
				}
			}
			bmpparams[bmpbmpCnt] = param;
			bmpws[bmpbmpCnt] = w;
			bmphs[bmpbmpCnt] = h;
			bmpbmps[bmpbmpCnt] = bmp;
			bmpbmpCnt++;
		}

		return rtn;

	}
	/**
	 * Scans newest to oldest and returns the first entry whose theme, width and height all match,
	 * or null; a rotated screen with swapped w and h is a different key.
	 */
	private static Bitmap getBmpBmp(int param,int w,int h)
	{

		Bitmap b = null;
		for(int i = bmpbmpCnt - 1;i >= 0;i--)
		{
			if(bmpparams[i] == param && bmpws[i] == w && bmphs[i] == h)
			{
				b = bmpbmps[i];
				break;
			}
		}

		return b;

	}

	/* バックグラウンドピクチャタイプ */
	@SuppressWarnings("deprecation")
	private static void setBackgroundDesignBmp(Activity act,ImageView iv,int param)
	{

		if(iv != null)
		{
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			// Uses the full display size, so the stitched image matches the screen and FIT_XY then
			// stretches it to the view's bounds.
			int w = act.getWindowManager().getDefaultDisplay().getWidth();
			int h = act.getWindowManager().getDefaultDisplay().getHeight();

	 		/* ピクセル変更 */
			Bitmap bmp;
			bmp = getBmpBmp(param,w,h);
			if(bmp == null)
			{
				// A fresh ARGB_8888 bitmap starts fully transparent, so any quadrant that fails to
				// decode stays see-through.
				bmp = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);

				if(bmp != null)
				{
					// The right and bottom parts take the odd pixel: for 1081x1921, sw=540 and
					// sh=960, so the quadrants are 540x960, 541x960, 540x961 and 541x961.
					int sw = w / 2;
					int sh = h / 2;
					copyBitmap(bmp,act,param,0,0,0,sw,sh);
					copyBitmap(bmp,act,param,1,sw,0,w - sw,sh);
					copyBitmap(bmp,act,param,2,0,sh,sw,h - sh);
					copyBitmap(bmp,act,param,3,sw,sh,w - sw,h - sh);

					// Only a fully built bitmap is cached; a later call with the same theme and
					// size reuses it without decoding anything.
					addBmpBmp(param,w,h,bmp);

				}
			}

			if(bmp != null)
			{
				iv.setImageBitmap(bmp);
			}
		}

	}

	private static void copyBitmap(Bitmap dstbmp,Activity act,int param,int position,int dstx,int dsty,int dstw,int dsth)
	{

		if(dstbmp != null)
		{
			/* ピクセル変更 */
			int res = getBgDesign(param,position);
			Bitmap sbmp = null;
			try
			{
				// OutOfMemoryError is caught so an image too large to decode just leaves its
				// quadrant empty instead of ending the app.
				sbmp = BitmapFactory.decodeResource(act.getResources(),res);
			}
			catch(OutOfMemoryError e)
			{
				sbmp = null;
			}
			if(sbmp != null)
			{
				/* 画面サイズとサイズが異なる場合 */
				if(dstw != sbmp.getWidth() || dsth != sbmp.getHeight())
				{

					/* 画面サイズに拡大・縮小する。*/
					Bitmap wkbmp;
					// Rescales to the exact target size so the getPixels below reads a full dstw
					// by dsth block; the unscaled source is recycled only when scaling produced a
					// new bitmap.
					wkbmp = Bitmap.createScaledBitmap(sbmp,dstw,dsth,true);
					if(wkbmp != null)
					{
						sbmp.recycle();
						sbmp = wkbmp;
					}

				}
				// Copies through an int array with stride dstw; a 540x960 quadrant needs 518,400
				// ints, about 2 MB, for a moment. The source is recycled before setPixels because
				// only the array is needed from then on.
				int[] pixels = new int[dstw * dsth];
				sbmp.getPixels(pixels,0,dstw,0,0,dstw,dsth);
				sbmp.recycle();
				dstbmp.setPixels(pixels,0,dstw,dstx,dsty,dstw,dsth);
			}
		}

	}

	private static int getBtnDesign(int param)
	{

		// A param outside the three themes keeps the blue button.
		int bg = R.drawable.button_blue2;
		switch(param)
		{
		case envConst.MENU_BACKGROUND_COLOR_BLUE:
			bg = R.drawable.button_blue2;
			break;
		case envConst.MENU_BACKGROUND_COLOR_RED:
			bg = R.drawable.button_red2;
			break;
		case envConst.MENU_BACKGROUND_COLOR_BLACK:
			bg = R.drawable.button_black2;
			break;
		}

		return bg;

	}

	private static int getTumamiDesign(int param)
	{

		int bg = R.drawable.tumami_blue;
		switch(param)
		{
		case envConst.MENU_BACKGROUND_COLOR_BLUE:
			bg = R.drawable.tumami_blue;
			break;
		case envConst.MENU_BACKGROUND_COLOR_RED:
			bg = R.drawable.tumami_red;
			break;
		case envConst.MENU_BACKGROUND_COLOR_BLACK:
			bg = R.drawable.tumami_black;
			break;
		}

		return bg;

	}

	public static int getBgDesign(int param)
	{

		return getBgDesign0(param);

	}
	/**
	 * Position 0 and any value other than 1 to 3 take the base image, while 1 to 3 pick the other
	 * quadrant images; an unknown param gives bg_blue for every position, since each helper falls
	 * back to it.
	 */
	public static int getBgDesign(int param,int position)
	{

		int bg = getBgDesign0(param);
		switch(position)
		{
		case 1:
			bg = getBgDesign1(param);
			break;
		case 2:
			bg = getBgDesign2(param);
			break;
		case 3:
			bg = getBgDesign3(param);
			break;
		default:
			break;
		}

		return bg;

	}
	private static int getBgDesign0(int param)
	{

		int bg = R.drawable.bg_blue;
		switch(param)
		{
		case envConst.MENU_BACKGROUND_COLOR_BLUE:
			bg = R.drawable.bg_blue;
			break;
		case envConst.MENU_BACKGROUND_COLOR_RED:
			bg = R.drawable.bg_red;
			break;
		case envConst.MENU_BACKGROUND_COLOR_BLACK:
			bg = R.drawable.bg_black;
			break;
		}

		return bg;

	}
	private static int getBgDesign1(int param)
	{

		int bg = R.drawable.bg_blue;
		switch(param)
		{
		case envConst.MENU_BACKGROUND_COLOR_BLUE:
			bg = R.drawable.bg_blue00001;
			break;
		case envConst.MENU_BACKGROUND_COLOR_RED:
			bg = R.drawable.bg_red00001;
			break;
		case envConst.MENU_BACKGROUND_COLOR_BLACK:
			bg = R.drawable.bg_black00001;
			break;
		}

		return bg;

	}
	private static int getBgDesign2(int param)
	{

		int bg = R.drawable.bg_blue;
		switch(param)
		{
		case envConst.MENU_BACKGROUND_COLOR_BLUE:
			bg = R.drawable.bg_blue00002;
			break;
		case envConst.MENU_BACKGROUND_COLOR_RED:
			bg = R.drawable.bg_red00002;
			break;
		case envConst.MENU_BACKGROUND_COLOR_BLACK:
			bg = R.drawable.bg_black00002;
			break;
		}

		return bg;

	}
	private static int getBgDesign3(int param)
	{

		int bg = R.drawable.bg_blue;
		switch(param)
		{
		case envConst.MENU_BACKGROUND_COLOR_BLUE:
			bg = R.drawable.bg_blue00003;
			break;
		case envConst.MENU_BACKGROUND_COLOR_RED:
			bg = R.drawable.bg_red00003;
			break;
		case envConst.MENU_BACKGROUND_COLOR_BLACK:
			bg = R.drawable.bg_black00003;
			break;
		}

		return bg;

	}

	public static int getMenuDesign(int param,int menuCmd)
	{

		// menuCmd may be either an envConst menu constant or a view id such as R.id.settingTop;
		// the quality button shares the help icon. Any unknown theme or command leaves the blue
		// edit-list icon.
		int bg = R.drawable.menu_elist_blue;
		switch(param)
		{
		case envConst.MENU_BACKGROUND_COLOR_BLUE:

			switch(menuCmd)
			{
			case envConst.MENU_PLAYBACK_EDIT:
				bg = R.drawable.menu_elist_blue;
				break;
			case envConst.MENU_PLAYBACK_SONGS:
				bg = R.drawable.menu_slist_blue;
				break;
			case envConst.MENU_PLAYBACK_ALBUM:
				bg = R.drawable.menu_album_blue;
				break;
			case envConst.MENU_PLAYBACK_ARTIST:
				bg = R.drawable.menu_artist_blue;
				break;
			case envConst.MENU_PLAYBACK_SEARCH:
				bg = R.drawable.menu_search_blue;
				break;
			case envConst.MENU_HELP:
			case R.id.quality_btn:
				bg = R.drawable.menu_help_blue;
				break;
			case R.id.settingTop:
				bg = R.drawable.menu_setting_blue;
				break;
			case R.id.playbacklist_btn:
				bg = R.drawable.menu_plist_blue;
				break;
			case R.id.sort_btn:
				bg = R.drawable.menu_sort_blue;
				break;
			case envConst.LIST_SAVE_AS:
				bg = R.drawable.menu_saveas_blue;
				break;
			case envConst.LIST_DELETE:
				bg = R.drawable.menu_delete_blue;
				break;
			case envConst.MENU_PLAYER:
				bg = R.drawable.menu_player_blue;
				break;
			}

			break;

		case envConst.MENU_BACKGROUND_COLOR_RED:

			switch(menuCmd)
			{
			case envConst.MENU_PLAYBACK_EDIT:
				bg = R.drawable.menu_elist_red;
				break;
			case envConst.MENU_PLAYBACK_SONGS:
				bg = R.drawable.menu_slist_red;
				break;
			case envConst.MENU_PLAYBACK_ALBUM:
				bg = R.drawable.menu_album_red;
				break;
			case envConst.MENU_PLAYBACK_ARTIST:
				bg = R.drawable.menu_artist_red;
				break;
			case envConst.MENU_PLAYBACK_SEARCH:
				bg = R.drawable.menu_search_red;
				break;
			case envConst.MENU_HELP:
			case R.id.quality_btn:
				bg = R.drawable.menu_help_red;
				break;
			case R.id.settingTop:
				bg = R.drawable.menu_setting_red;
				break;
			case R.id.playbacklist_btn:
				bg = R.drawable.menu_plist_red;
				break;
			case R.id.sort_btn:
				bg = R.drawable.menu_sort_red;
				break;
			case envConst.LIST_SAVE_AS:
				bg = R.drawable.menu_saveas_red;
				break;
			case envConst.LIST_DELETE:
				bg = R.drawable.menu_delete_red;
				break;
			case envConst.MENU_PLAYER:
				bg = R.drawable.menu_player_red;
				break;
			}

			break;

		case envConst.MENU_BACKGROUND_COLOR_BLACK:
			switch(menuCmd)
			{
			case envConst.MENU_PLAYBACK_EDIT:
				bg = R.drawable.menu_elist_black;
				break;
			case envConst.MENU_PLAYBACK_SONGS:
				bg = R.drawable.menu_slist_black;
				break;
			case envConst.MENU_PLAYBACK_ALBUM:
				bg = R.drawable.menu_album_black;
				break;
			case envConst.MENU_PLAYBACK_ARTIST:
				bg = R.drawable.menu_artist_black;
				break;
			case envConst.MENU_PLAYBACK_SEARCH:
				bg = R.drawable.menu_search_black;
				break;
			case envConst.MENU_HELP:
			case R.id.quality_btn:
				bg = R.drawable.menu_help_black;
				break;
			case R.id.settingTop:
				bg = R.drawable.menu_setting_black;
				break;
			case R.id.playbacklist_btn:
				bg = R.drawable.menu_plist_black;
				break;
			case R.id.sort_btn:
				bg = R.drawable.menu_sort_black;
				break;
			case envConst.LIST_SAVE_AS:
				bg = R.drawable.menu_saveas_black;
				break;
			case envConst.LIST_DELETE:
				bg = R.drawable.menu_delete_black;
				break;
			case envConst.MENU_PLAYER:
				bg = R.drawable.menu_player_black;
				break;
			}
			break;
		}

		return bg;

	}

	public static void setMenuBgDesign(ViewGroup vg,int param)
	{

		if(vg != null)
		{
			vg.setBackgroundResource(getMenuBgDesignResource(param));
		}

	}

	private static int getMenuBgDesignResource(int param)
	{

		int bg = R.drawable.menu_blue;
		switch(param)
		{
		case envConst.MENU_BACKGROUND_COLOR_BLUE:
			bg = R.drawable.menu_blue;
			break;
		case envConst.MENU_BACKGROUND_COLOR_RED:
			bg = R.drawable.menu_red;
			break;
		case envConst.MENU_BACKGROUND_COLOR_BLACK:
			bg = R.drawable.menu_black;
			break;
		}

		return bg;

	}

	/**
	 * horizontal picks the plain slider drawables, otherwise the _v variants; an unknown param
	 * gives the blue horizontal slider for both orientations.
	 */
	public static int getSliderBtnDesign(int param,boolean horizontal)
	{

		int bg = R.drawable.slider_blue;
		if(horizontal)
		{
			switch(param)
			{
			case envConst.MENU_BACKGROUND_COLOR_BLUE:
				bg = R.drawable.slider_blue;
				break;
			case envConst.MENU_BACKGROUND_COLOR_RED:
				bg = R.drawable.slider_red;
				break;
			case envConst.MENU_BACKGROUND_COLOR_BLACK:
				bg = R.drawable.slider_black;
				break;
			}
		}
		else
		{
			switch(param)
			{
			case envConst.MENU_BACKGROUND_COLOR_BLUE:
				bg = R.drawable.slider_blue_v;
				break;
			case envConst.MENU_BACKGROUND_COLOR_RED:
				bg = R.drawable.slider_red_v;
				break;
			case envConst.MENU_BACKGROUND_COLOR_BLACK:
				bg = R.drawable.slider_black_v;
				break;
			}
		}

		return bg;

	}

	/**
	 * Same handoff as backgroundDesignCmdExec: the thread only posts changeActivityDesignRtn to
	 * handler, and a null handler means no change.
	 */
	public static void changeActivityDesign(final Activity act,final int param,final Handler handler,final ViewGroup vg,final ArrayList<MenuItem> menus)
	{

		new Thread()
		{
			@Override
			public void run()
			{
				if(handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{

							changeActivityDesignRtn(act,param,vg,menus);

						}
					});
				}
			}
		}.start();


	}

	public static void changeActivityDesignRtn(Activity act,int param,ViewGroup vg,ArrayList<MenuItem> menus)
	{

		/* 背景、ボタン色などの設定 */
		backgroundDesignCmdRtn(act,param);

		/* メニューのデザイン */
		if(vg != null)
		{
			setMenuBgDesign(vg,param);
		}

		/* アイコン設定 */
		if(menus != null)
		{
		    int n = menus.size();
		    for(int i = 0;i < n;i++)
		    {
		    	MenuItem menui = menus.get(i);
		    	if(menui != null)
		    	{
			    	// The icon is chosen from the item's own id, so an item whose id getMenuDesign
			    	// does not match gets the blue edit-list icon.
			    	int id = menui.getItemId();
			    	menui.setIcon(getMenuDesign(param,id));
		    	}
		    }
		}

	}

}
