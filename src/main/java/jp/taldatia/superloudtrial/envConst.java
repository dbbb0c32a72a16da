/*
 * Collects the app's shared constants: broadcast action strings, mode and option codes, waveform
 * timer periods, view and menu IDs, and panel colors. Every member is a public static final field,
 * so other classes read them as envConst.NAME without making an instance. Numeric codes that feed
 * switch statements must stay compile-time constants and must be unique within any one switch. The
 * color fields come from method calls, so they cannot be used as case labels.
 */
package jp.taldatia.superloudtrial;

import android.graphics.Color;

public class envConst
{
	/**
	 * Every string in this block is the package name followed by the constant's own name, which
	 * keeps these actions apart from other apps' actions. Intents match actions by exact text, so
	 * changing a value breaks any sender or receiver that still uses the old text.
	 */
	public static final String ACTION_MUSIC_UNMOUNTED = "jp.taldatia.superloudtrial.ACTION_MUSIC_UNMOUNTED";
	public static final String ACTION_ALL_FINISHED = "jp.taldatia.superloudtrial.ACTION_ALL_FINISHED";
	public static final String ACTION_MAIN_FIRST = "jp.taldatia.superloudtrial.ACTION_MAIN_FIRST";
	public static final String ACTION_MAIN_FINISHED = "jp.taldatia.superloudtrial.ACTION_MAIN_FINISHED";
	public static final String ACTION_MUSIC_SCANNER_FINISHED = "jp.taldatia.superloudtrial.ACTION_MUSIC_SCANNER_FINISHED";
	public static final String ACTION_RELOAD_SONG_LIST = "jp.taldatia.superloudtrial.ACTION_RELOAD_SONG_LIST";
	public static final String ACTION_SETTING_PARAM = "jp.taldatia.superloudtrial.ACTION_SETTING_PARAM";
	public static final String ACTION_SETTING_PARAM_ID = "jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_ID";
	public static final String ACTION_SETTING_PARAM_PARAM = "jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_PARAM";
	public static final String ACTION_SETTING_PARAM_PARAM2 = "jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_PARAM2";
	public static final String ACTION_ALBUM_ART_RESIZE = "jp.taldatia.superloudtrial.ACTION_ALBUM_ART_RESIZE";
	public static final String ACTION_EQMODE_POPUP = "jp.taldatia.superloudtrial.ACTION_EQMODE_POPUP";
	public static final String ACTION_SERVICE_CHANGED_SID = "jp.taldatia.superloudtrial.ACTION_SERVICE_CHANGED_SID";
	public static final String ACTION_SERVICE_CHANGED_SID_ID = "jp.taldatia.superloudtrial.ACTION_SERVICE_CHANGED_SID_ID";
	public static final String ACTION_SERVICE_CHANGED_SID_PLAYING = "jp.taldatia.superloudtrial.ACTION_SERVICE_CHANGED_SID_PLAYING";
	public static final String ACTION_SERVICE_SET_EQ_PARAM = "jp.taldatia.superloudtrial.ACTION_SERVICE_SET_EQ_PARAM";
	public static final String ACTION_SERVICE_STARTED = "jp.taldatia.superloudtrial.ACTION_SERVICE_STARTED";
	public static final String ACTION_SERVICE_STOPED = "jp.taldatia.superloudtrial.ACTION_SERVICE_STOPED";
	public static final String ACTION_SERVICE_EXPIRED = "jp.taldatia.superloudtrial.ACTION_SERVICE_EXPIRED";
	public static final String ACTION_SERVICE_PLAY = "jp.taldatia.superloudtrial.ACTION_SERVICE_PLAY";
	public static final String ACTION_SERVICE_STOP = "jp.taldatia.superloudtrial.ACTION_SERVICE_STOP";
	public static final String ACTION_SERVICE_RESTART = "jp.taldatia.superloudtrial.ACTION_SERVICE_RESTART";
	public static final String ACTION_SERVICE_NEXT = "jp.taldatia.superloudtrial.ACTION_SERVICE_NEXT";
	public static final String ACTION_SERVICE_PREVIOUS = "jp.taldatia.superloudtrial.ACTION_SERVICE_PREVIOUS";
	public static final String ACTION_SERVICE_RESET_POS = "jp.taldatia.superloudtrial.ACTION_SERVICE_RESET_POS";
	public static final String ACTION_SERVICE_PARAM_SONG_PLAYING = "jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_PLAYING";
	public static final String ACTION_SERVICE_PARAM_SONG_FOR_PREV = "jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_FOR_PREV";
	public static final String ACTION_SERVICE_PARAM_SONG_DURATION = "jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_DURATION";
	public static final String ACTION_SERVICE_PARAM_SONG_LOADPOS = "jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_LOADPOS";
	public static final String ACTION_SERVICE_PARAM_SONG_TIMEPOS = "jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_TIMEPOS";
	public static final String ACTION_SERVICE_PARAM_SONG_USE_TIME = "jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_USE_TIME";
	public static final String ACTION_SERVICE_PARAM_SONG_ID = "jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_ID";
	public static final String ACTION_SERVICE_PARAM_SONG_RESET = "jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_SONG_RESET";
	public static final String ACTION_SERVICE_PARAM_USE = "jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_USE";
	public static final String ACTION_SERVICE_PARAM_WIDGET_KIND = "jp.taldatia.superloudtrial.ACTION_SERVICE_PARAM_WIDGET_KIND";
	public static final String ACTION_SERVICE_UPDATE_WIDGET = "jp.taldatia.superloudtrial.ACTION_SERVICE_UPDATE_WIDGET";
	public static final String ACTION_SERVICE_CURSONG_INFO_REQUEST = "jp.taldatia.superloudtrial.ACTION_SERVICE_CURSONG_INFO_REQUEST";
	public static final String ACTION_SERVICE_CURSONG_INFO_BC = "jp.taldatia.superloudtrial.ACTION_SERVICE_CURSONG_INFO_BC";
	public static final String ACTION_SERVICE_CURSONG_INFO_START = "jp.taldatia.superloudtrial.ACTION_SERVICE_CURSONG_INFO_START";
	public static final String ACTION_SERVICE_CURSONG_INFO_STOP = "jp.taldatia.superloudtrial.ACTION_SERVICE_CURSONG_INFO_STOP";
	public static final String ACTION_SONG_PLAY = "jp.taldatia.superloudtrial.ACTION_SONG_PLAY";
	public static final String ACTION_SONG_PREVIOUS = "jp.taldatia.superloudtrial.ACTION_SONG_PREVIOUS";
	public static final String ACTION_SONG_NEXT = "jp.taldatia.superloudtrial.ACTION_SONG_NEXT";
	public static final String ACTION_SONG_WIDGET = "jp.taldatia.superloudtrial.ACTION_SONG_WIDGET";

	/**
	 * Market-scheme URI that is handed to the store; its package id is not this app's package, so
	 * it opens a different listing.
	 */
	public static final String MARKET_URI = "market://details?id=jp.taldatia.superloudaurora";

	public static final int EQ_ALGORYTHEM_CFO = 0;
	public static final int EQ_ALGORYTHEM_DB = 1;

	/**
	 * Symmetric gain range in decibels: from -12.0 to 12.0 the span is 24 dB, and a linear slider
	 * over it puts 0 dB at the exact midpoint.
	 */
	public static final double minDecibel = -12.0;
	public static final double maxDecibel = 12.0;

	public static final int eqDivideCnt = 10;
	public static final String eqNameDefault = "Normal";
	public static final boolean noiseCancelerUse = true;
	/**
	 * The default waveform count of 32 is a quarter of the maximum of 128; a default above 128
	 * would exceed the cap.
	 */
	public static final int WAVES_LAYER_MAX = 3;
	public static final int WAVES_CNT_MAX = 128;
	public static final int WAVES_CNT_DEF = 32;
	public static final boolean WAVES_VIEW_STEREO = true;
	/**
	 * The color-2 codes, the color codes and the position codes all reuse the values 0 to 2, so a
	 * value's meaning depends on which group it is compared with. Mixing two groups in one switch
	 * gives duplicate case labels and does not compile.
	 */
	public static final int WAVES_DRAWING_COLOR2_BLUE = 0;
	public static final int WAVES_DRAWING_COLOR2_RED = 1;
	public static final int WAVES_DRAWING_COLOR2_BLACK = 2;
	public static final int WAVES_DRAWING_COLOR_0 = 0;
	public static final int WAVES_DRAWING_COLOR_1 = 1;
	public static final int WAVES_DRAWING_COLOR_2 = 2;
	public static final int WAVES_DRAWING_COLOR_OFF = 3;
	public static final int WAVES_DRAWING_POSITION_TOP = 0;
	public static final int WAVES_DRAWING_POSITION_CENTER = 1;
	public static final int WAVES_DRAWING_POSITION_BOTTOM = 2;
	/**
	 * Timer periods in milliseconds: 50 ms is 20 ticks per second and 500 ms is 2. FAST equals
	 * MS_0, DEF_NORM equals MS_1, and SLOW and DEF_SLOW both equal MS_8.
	 */
	public static final long WAVES_TIMER_MS_FAST = 50;
	public static final long WAVES_TIMER_MS_DEF_NORM = 100;
	public static final long WAVES_TIMER_MS_SLOW = 500;
	public static final long WAVES_TIMER_MS_DEF_SLOW = 500;
	/**
	 * MS_0 to MS_7 rise in 50 ms steps from 50 to 400, but MS_8 jumps by 100 to 500. An index n
	 * therefore maps to 50 * (n + 1) only for n up to 7.
	 */
	public static final long WAVES_TIMER_MS_0 = 50;
	public static final long WAVES_TIMER_MS_1 = 100;
	public static final long WAVES_TIMER_MS_2 = 150;
	public static final long WAVES_TIMER_MS_3 = 200;
	public static final long WAVES_TIMER_MS_4 = 250;
	public static final long WAVES_TIMER_MS_5 = 300;
	public static final long WAVES_TIMER_MS_6 = 350;
	public static final long WAVES_TIMER_MS_7 = 400;
	public static final long WAVES_TIMER_MS_8 = 500;
	/**
	 * Limiter codes run from 0 to 3, and 0 means the limiter is not used.
	 */
	public static final int EQ_DYNAMIC_LIMITER_NO_USE = 0;
	public static final int EQ_DYNAMIC_LIMITER_NORMAL = 1;
	public static final int EQ_DYNAMIC_LIMITER_MIDDLE = 2;
	public static final int EQ_DYNAMIC_LIMITER_POWERFUL = 3;

	/**
	 * EQmodeDefault and EQmodeSharp both equal 0, so the default mode is the sharp one, and a
	 * switch cannot list both as case labels.
	 */
	public static final int EQmodeDefault = 0;
	public static final int EQmodeSharp = 0;
	public static final int EQmodeStandard = 1;
	public static final int EQmodeFast = 2;
	/**
	 * The album-art resize, view-mode, audio-cache and RES_AUTO codes each run from 0 to 2 and
	 * overlap in value, so only the context in which a value is read tells them apart.
	 */
	public static final int ALBUM_ART_RESIZE_NONE = 0;
	public static final int ALBUM_ART_RESIZE_JUST_NARROW = 1;
	public static final int ALBUM_ART_RESIZE_JUST_WIDE = 2;
	public static final int SONG_LIST_VIEW = 0;
	public static final int SONG_LIST_ART_VIEW = 1;
	public static final int ALBUM_ART_VIEW = 2;
	public static final int USE_AUDIO_CHACHE_NO = 0;
	public static final int USE_AUDIO_CHACHE_FOR_SPEED = 1;
	public static final int USE_AUDIO_CHACHE_FOR_LOWUSE_CPU = 2;
	public static final int RES_AUTO_OFF_NUM = 0;
	public static final int RES_AUTO_ONE_NUM = 1;
	public static final int RES_AUTO_ALL_NUM = 2;

	public static final int CENTER_VIEW_CMD_MIN = 0;
	public static final int CENTER_VIEW_CMD_MAX = 2;

	/**
	 * These IDs come from generated resource fields and are used as switch case labels. That
	 * compiles only while the R fields are compile-time constants, as they are in an application
	 * module.
	 */
	public static final int PLAYER_SETTING_INFO = 				R.id.settingTop;
	public static final int PLAYER_EQ_PRESET = 	 					R.id.eq_preset;
	public static final int PLAYER_EQ_COMMAND = 	 				R.id.eq_command;
	public static final int PLAYER_EQ_ANALYZER = 				R.id.analyzerTop;
	public static final int PLAYER_TUMAMI_CENTER = 				R.id.center_volumeTop;
	public static final int PLAYER_TUMAMI_VOLUME = 				R.id.master_volumeTop;

	public static final int MENU_PLAYBACK_CHANGE = 			R.id.playbacklist_btn;
	public static final int MENU_EQ_MODE = 					R.id.eq_mode;
	public static final int MENU_PLAY_SHUFFLE = 		R.id.opt_shuffle;
	public static final int MENU_PLAY_AUTO_NEXT = 		R.id.opt_auto;
	/**
	 * Fixed menu numbers sit beside resource-based IDs; when both kinds share one switch, a number
	 * equal to a resource ID would be a duplicate case label.
	 */
	public static final int MENU_PLAYBACK_ARTIST = 			47;
	public static final int MENU_PLAYBACK_ALBUM = 			48;
	public static final int MENU_PLAYBACK_EDIT = 			49;
	public static final int MENU_PLAYBACK_SEARCH = 			50;
	public static final int MENU_SLEEP_TIMER = 					R.id.sleep_timer;
	public static final int MENU_ALBUMART_RESIZE = 			73;
	public static final int MENU_BACKGROUND_COLOR = 		114;
	public static final int MENU_BACKGROUND_COLOR_BLUE = 	115;
	public static final int MENU_BACKGROUND_COLOR_RED = 	116;
	public static final int MENU_BACKGROUND_COLOR_BLACK = 	117;
	public static final int MENU_HEADSET_PLUG_INOUT = 		105;
	public static final int MENU_LOCK_SCREEN = 				106;
	public static final int MENU_PLAYBACK_SONGS = 			70;
	public static final int MENU_CENTER_VIEW = 				67;
	public static final int MENU_SD_SCAN = 					121;
	public static final int MENU_HELP = 					15;
	public static final int MENU_EXIT = 					60;

	/**
	 * The codes in the 300s, 500s, 600s and 700s all lie above every fixed menu number here, since
	 * those stay below 200, so none of them coincide.
	 */
	public static final int CHANGED_EQ_MODE_POS = 				501;

	public static final int LIST_VIEW_ORDER = 							R.id.sort_btn;
	public static final int LIST_SAVE_AS = 											304;
	public static final int LIST_DELETE = 											306;

	/**
	 * Button IDs from the layout; expired matches its clicks against INFORMATION_END and BUY_NOW.
	 */
	public static final int TRYAL_START = 											R.id.start_btn;
	public static final int INFORMATION_END = 									R.id.close_btn;
	public static final int BUY_NOW = 													R.id.buy_btn;
	public static final int INFO_QUALITY = 											R.id.quality_btn;
	public static final int INFO_BUY_NOW = 											R.id.buy_now_btn;

	public static final int OTHER_PARAMETER = 					701;
	public static final int SERVICE_PARAMETER = 				702;
	public static final int CHANGED_PARAMETER = 				703;

	public static final int MENU_PLAYER = 							601;

	/**
	 * Color.rgb returns an opaque packed ARGB int. Because these values come from method calls,
	 * the fields are set when the class initializes and are not compile-time constants.
	 */
	public static final int MAIN_VIEW_BACKGROUND_COLOR = Color.rgb( 66,  66,  66);
	public static final int PEQ_VIEW_BACKGROUND_COLOR = Color.rgb( 90,  90,  90);
	public static final int PANEL_LINE_LIGHT_COLOR = Color.rgb(128, 128, 128);
	public static final int PANEL_LINE_SHADOW_COLOR = Color.rgb( 64,  64,  64);
	/**
	 * An alpha of 0 makes this fully transparent whatever the RGB part is. The alpha of 168 out of
	 * 255 in CHECK3_SOME_ON_COLOR is about 66% opaque.
	 */
	public static final int GEQ_BAR_VIEW_BACKGROUND_COLOR = Color.argb(0,   0,  0,  0);
	public static final int CHECK3_SOME_ON_COLOR = Color.argb(168, 192, 128, 64);
}
