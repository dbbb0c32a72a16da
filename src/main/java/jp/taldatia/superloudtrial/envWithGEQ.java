/*
 * Keeps the player's settings (equalizer bands, boost and filters, display sizes and colours,
 * playback and headset options, the visualiser and channel volumes) in instance fields and saves
 * them to the private SharedPreferences file "SuperLoudTrial". The Context and Handler
 * constructors call envWithGEQSub, which sets defaults (some depend on CPU and device version
 * data) and then calls getParameters to load stored values over them. Setters change the fields in
 * memory, and saveParameters writes them all back in one commit. CPU data sits in static fields
 * that every instance shares. Static readData and writeData read and write single strings in any
 * named preference file using the same prefID marker.
 */
package jp.taldatia.superloudtrial;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Settings holder. Build one through a constructor, read or change values with the getters and
 * setters, and call saveParameters to persist them; nothing is written until that call.
 */
public class envWithGEQ {
	//**************************************************************************************
	//SuperLoudを作成する上で個別に設定するパラメータ
	//**************************************************************************************
    private static final long prefID = 123456;		// 誤動作を防止するためのID saveParameters() や getParameters()で照合

	/**
	 * Fallback for eqBarViewWithSnow when getParameters finds no stored value.
	 */
	public static final boolean defWaveWithSnow = false;	// Equalizerの可視化を粉雪にしておきたい場合はtrue

	//**************************************************************************************

	private static final int Smode = 0;

	/**
	 * Static CPU data shared by every instance. getCPUInfo fills it, and getParameters also seeds
	 * the architecture and speed from their stored copies.
	 */
	private static int CPUarchitecture = 0;
	private static int CPUspeed = 0;
	private static int CPUcapacitySpeed = 0;
	private static boolean ManifactureSharp = false;
	/**
	 * Set once cpuinfo has been queried; getCPUInfo still queries again while the speed or
	 * architecture looks low or unknown.
	 */
	private static boolean CPUchecked = false;
	/**
	 * File name used by the instance methods; the static readData and writeData take their own
	 * file name as a parameter.
	 */
	private final String prefName = "SuperLoudTrial";	// Preferenceセーブ時の名前
	/**
	 * Threshold that useAlbumArtBusy compares with CPUcapacitySpeed.
	 */
	private final int ALBUMART_EXHIBIT_CPU_MIN = 800;		// AlbumArtを表示・拡大伸縮するCPU最低速度(MHz) ==> これ以下の場合画像を明示的に示さない。

	/**
	 * Selectors for the (Context, int) constructor, each naming the single stored value that
	 * constructor loads.
	 */
	public static final int DefaultPlayerForControllerprefID = 10001;
	public static final int CurrentSongID = 10002;
	public static final int AlbumArtResizeNum = 10003;
	public static final int BGsolidColor = 10004;
	private final String eqModeTagStr = "eqMode3";										// 保存時のKey値 
	private final String eqBoostTagStr = "eqBoost3";									// 保存時のKey値 
	private final String VerNullStr = "0.0.0";
	private final String playAllSongsTagStr = "playAllSongs2";							// 保存時のKey値
	/**
	 * Older boolean flag. When getParameters finds it true it forces audio cache mode 1, and
	 * saveParameters removes the "useAudioChache2" key, so after a save the int key below takes
	 * over.
	 */
	private final String useAudioChacheTagOldStr = "useAudioChache2";	// 保存時のKey値 ※Old
	private final String useAudioChacheTagStr = "useAudioChache7";		// 保存時のKey値
	private final String eqBarTimerMSStr = "eqBarTimerMS6";								// 保存時のKey値
	private final String eqBarViewColorStr = "eqBarViewColor2";							// 保存時のKey値
	private final String eqBarViewColor2Str = "eqBarViewColorNum";						// 保存時のKey値
	private final String useSilenceDetectionStr = "useSilenceDetection";				// 保存時のKey値
	private final String SilenceDetectionSecondStr = "SilenceDetectionSecond";			// 保存時のKey値
	private final String dynamicLimiterStr = "dynamicLimiter2";							// 保存時のKey値
	private final String curSongIdStr = "lastSongID";									// 保存時のKey値
	private final String AlbumArtResizeStr = "AlbumArtResize2";							// 保存時のKey値
	private final String BGsolidColorStr = "BGsolidColor";										// 保存時のKey値

	/**
	 * Saved as 5000, because doubles are stored multiplied by 1000.
	 */
	private final double eqBoostDef = 5.0;				// Equalizerブーストのデフォルト値
	private final int dynamicLimiterDef = 1;						// Equalizerサチレータのデフォルト値 (0: off, 1:アルゴリズム1,  2:アルゴリズム2)
	private final boolean lowcutFilterDef = true;									// Equalizer低音カットフィルタのデフォルト値
	private final boolean highcutFilterDef = true;								// Equalizer高音カットフィルタのデフォルト値
	private final boolean algorythemDef = false;									// Equalizer高音の余韻を何とかするアルゴリズムのデフォルト値

	/**
	 * Default for SplaybackListAreaX.
	 */
	private final int HSCROLL_RIGHT_POS = 2000;

	
	private int SsongID;
	private String SeqName;
	private int SeqMode;
	
	private double SeqBoost;
	private int SdynamicLimiter;
	private boolean SlowcutFilter;
	private boolean ShighcutFilter;
	private boolean Salgorythem;

	/**
	 * Number of equalizer bands. It sizes Shzs and Svalues and bounds every loop that saves, loads
	 * or copies them.
	 */
	private long SdivideCnt;
	/**
	 * Centre frequency of each band, one entry per band up to SdivideCnt.
	 */
	private long[] Shzs;
	private double[] Svalues;			// Equalizerの各帯域のDBをdouble(単位dB) (%値ではない)
	private double SminDecibel;
	private double SmaxDecibel;
	private boolean SopenGEQ;

	private Context Scontxt = null;

	private int Scent;
	private int SCurTitleColor;
	private int STitleTxtSize;
	private int SArtistTxtSize;
	private int SAlbumTxtSize;
	private int SAlbumArtResize;
	private int SbackgroundDesign;
	private int SplaybackListAreaX;

	private String SmainActivityVerStr;

	private boolean SCenterViewCmdAutoReturn = false;
	private boolean SCenterViewUse = false;
	private boolean SAlbumListSortByArtist = true;
	private boolean SAlbumListBigArt = false;
	private boolean SBGsolidColor = false;
	
	private double SVolumeLeft;
	private double SVolumeRight;

	private int SplayAllSongs;
	private boolean SplayShuffle;
	private boolean SuseSilenceDetection;
	private long SSilenceDetectionSecond;
	private boolean SuseStatusBar;
	private boolean SuseHeadsetPlugIn;
	private boolean SuseHeadsetPlugOut;
	private boolean SuseLockScreen;
	private int SuseAudioChache;
	/**
	 * Audio cache mode a fresh install falls back to. It is 1 unless envWithGEQSub works it out
	 * from device data.
	 */
	private int useAudioChacheDef;
	private boolean useAudioChacheUse;
	private boolean SnoiseCanceler;
	
	private int SeqBarDivCnt;	// Equalizerの可視化で使う(使いそう)変数
	private int SeqBarViewColor;
	private int SeqBarViewColor2;
	private long SeqBarTimerMS;	// Equalizerの可視化で使う(使いそう)変数
	private long SeqBarTimerMSdef;	// Equalizerの可視化で使う(使いそう)変数
	private int eqBarViewColorDef;
	private boolean SeqBarViewStereo;
	private boolean SeqBarViewBackground;
	private boolean SeqBarViewGraphDBenh;
	private boolean SeqBarViewWithSnow;
	private boolean SdefaultPlayerForController;

	/**
	 * Stored by envWithGEQSub; nothing else in this class uses it.
	 */
	private Handler handler = null;
	
	//=============================================
	envWithGEQ(Context contxt) {
		SsongID = -1;
		SCenterViewCmdAutoReturn = false;
		SCenterViewUse = false;
		SAlbumListSortByArtist = true;
		SAlbumListBigArt = false;
		SBGsolidColor = false;
		useAudioChacheDef = 1;
		useAudioChacheUse = true;
		SdefaultPlayerForController = true;

		envWithGEQSub(contxt, null);
	}
	
	/**
	 * Loads just one stored value, chosen by prefid. envWithGEQSub is not called, so Scontxt stays
	 * null and saveParameters, getParameters and getSongFileNameByID do nothing on this instance.
	 * All other fields keep the values assigned above or Java's zero/null/false.
	 */
	envWithGEQ(Context contxt, int prefid) {
		SsongID = -1;
		SCenterViewCmdAutoReturn = false;
		SCenterViewUse = false;
		SAlbumListSortByArtist = true;
		SAlbumListBigArt = false;
		SBGsolidColor = false;
		useAudioChacheDef = 1;
		useAudioChacheUse = true;
		SdefaultPlayerForController = true;

		SharedPreferences pref = contxt.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		if (pref.getInt("prefID", (int)prefID) == prefID){		// preferenceで保存された値であることを確認してから値を取り出すテスト
			switch(prefid) {
				case DefaultPlayerForControllerprefID:
					SdefaultPlayerForController = pref.getBoolean("defaultPlayerForController", true);
					break;
				case CurrentSongID:
					SsongID = pref.getInt("lastSongID", SsongID);
					break;
				case AlbumArtResizeNum:
					// The fallback is SAlbumArtResize as it stands, which is 0 here because
					// envWithGEQSub never ran.
					SAlbumArtResize = pref.getInt(AlbumArtResizeStr, SAlbumArtResize);
					break;
				case BGsolidColor:
					SBGsolidColor = pref.getBoolean(BGsolidColorStr, false);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Same setup as the Context-only constructor, but keeps the given Handler.
	 */
	envWithGEQ(Context contxt, Handler handl) {
		SsongID = -1;
		SCenterViewCmdAutoReturn = false;
		SCenterViewUse = false;
		SAlbumListSortByArtist = true;
		SAlbumListBigArt = false;
		SBGsolidColor = false;
		useAudioChacheDef = 1;
		useAudioChacheUse = true;
		SdefaultPlayerForController = true;

		envWithGEQSub(contxt, handl);
	}

	/**
	 * Scontxt must be set before getCPUInfo, which hands it to cpuinfo. Every default must be
	 * assigned before getParameters at the end; otherwise the defaults would overwrite the loaded
	 * values.
	 */
	private void envWithGEQSub(Context contxt, Handler handl) {
		int version = 0;
		Scontxt = contxt;
		handler = handl;
			DeviceId devid = new DeviceId();
			version = devid.getVersion();
			getCPUInfo();
			boolean CPUspeedLow = false;
			// A device counts as slow only when both hold. For example, 600 MHz with architecture
			// 6 is slow, while 600 MHz with architecture 7 is not.
			if (CPUspeed <= 600 && CPUarchitecture < 7) {
				CPUspeedLow = true;
			}
			
			// Picked in order: version 8 gives 1; otherwise a slow CPU gives 2; otherwise a
			// nonzero capacity under 900 gives 1; anything else gives 0. For example, version 10,
			// not slow, capacity 800 gives 1, and a capacity of 0 gives 0.
			useAudioChacheDef = (version == 8) ? 1
				:			((CPUspeedLow == true) ? 2
				:		((CPUcapacitySpeed < 900) && (CPUcapacitySpeed != 0) ? 1
				:		0));
			useAudioChacheUse = true;
			eqBarViewColorDef = 1;
			SeqBarDivCnt = envConst.WAVES_CNT_DEF;
			SeqBarViewStereo = true;
			SeqBarViewBackground = false;
			SeqBarViewGraphDBenh = false;
			SeqBarViewWithSnow = false;
			SeqBarTimerMSdef = envConst.WAVES_TIMER_MS_DEF_NORM;
			// The slower timer and colour 3 also become the defaults getParameters uses when their
			// keys are absent.
			if (CPUspeedLow == true) {	// もしすごくCPUが遅ければ可視化を更に遅くする
				SeqBarTimerMSdef = envConst.WAVES_TIMER_MS_DEF_SLOW;
				eqBarViewColorDef = 3;	// この場合にはデフォルトのバーは解りやすい単色表示
			}
			SeqBarViewColor = eqBarViewColorDef;
			SeqBarViewColor2 = 0;
			SeqBarTimerMS = SeqBarTimerMSdef;
			SdefaultPlayerForController = true;
		
		SsongID = -1;
		
		this.SeqName = envConst.eqNameDefault;
		SopenGEQ = false;

		SplayAllSongs = envConst.RES_AUTO_ALL_NUM;
		SplayShuffle = false;
		SnoiseCanceler = true;
		SuseAudioChache = useAudioChacheDef;
		Scent = 1;
		SCurTitleColor = Color.rgb(255, 255, 255);
		STitleTxtSize = 15;
		SArtistTxtSize = 14;
		SAlbumTxtSize = 14;
		// Right-edge x position of the playlist while it is scrolled sideways, taken from
		// HSCROLL_RIGHT_POS (2000).
		SplaybackListAreaX = HSCROLL_RIGHT_POS;		// プレイリストのX軸表示位置（横スクロールしているときのRight基準座標))

		SAlbumArtResize = envConst.ALBUM_ART_RESIZE_JUST_NARROW;				// AlbumArtのサイズ決定フラグ
		SbackgroundDesign = envConst.MENU_BACKGROUND_COLOR_BLUE;
		this.SmainActivityVerStr = this.VerNullStr;
		
		this.SeqMode = Smode;
		SeqBoost = eqBoostDef;
		SdynamicLimiter = dynamicLimiterDef;
		SlowcutFilter = lowcutFilterDef;
		ShighcutFilter = highcutFilterDef;
		Salgorythem = algorythemDef;
		
		SuseSilenceDetection = true;
		SSilenceDetectionSecond = 3;
		SuseStatusBar = true;
		SuseHeadsetPlugIn = false;
		SuseHeadsetPlugOut = true;
		SuseLockScreen = false;
		this.SdivideCnt = envConst.eqDivideCnt;
		this.SminDecibel = envConst.minDecibel;
		this.SmaxDecibel = envConst.maxDecibel;
		this.SVolumeLeft = 1.0;
		this.SVolumeRight = 1.0;
		// Sized by SdivideCnt. The ten fixed frequencies, 32 Hz to 16000 Hz doubling each step,
		// are filled in only when there are at least ten bands; any other entry stays 0 until
		// stored values load.
		this.Shzs = new long[(int)this.SdivideCnt];
		if (this.SdivideCnt >= 10) {
			this.Shzs[0] = 32;
			this.Shzs[1] = 64;
			this.Shzs[2] = 125;
			this.Shzs[3] = 250;
			this.Shzs[4] = 500;
			this.Shzs[5] = 1000;
			this.Shzs[6] = 2000;
			this.Shzs[7] = 4000;
			this.Shzs[8] = 8000;
			this.Shzs[9] = 16000;
		}
		this.Svalues = new double[(int)this.SdivideCnt];
		for (int i = 0; i < this.SdivideCnt; i++) {
			this.Svalues[i] = 0;
		}
		// Must run last so that stored values replace the defaults set above.
		getParameters();


	}
	
	/**
	 * Queries cpuinfo whenever no check has run, or the speed is 600 or less, or the architecture
	 * or speed is 0. Slow or unknown readings are therefore re-read on each call rather than kept.
	 */
	private void getCPUInfo() {
		if ((CPUchecked == false) || (CPUspeed <= 600) || (CPUarchitecture == 0) || (CPUspeed == 0)) {
			cpuinfo cpui = new cpuinfo(Scontxt);	// cpu情報をcpuinfoクラスで取り出す
			if (cpui != null) {
				CPUarchitecture = cpui.GetCPUarchitecture();
				CPUspeed = cpui.getCPUspeed();
				// Integer division drops any remainder, so a reading of 1,512,000 becomes 1512.
				CPUcapacitySpeed = cpui.ReadCPUmaxFreqInt(0)/1000;
				ManifactureSharp = cpui.IsManifactureSharp();
				CPUchecked = true;
			}
		}
	}

	/**
	 * Returns true unless the capacity speed reaches ALBUMART_EXHIBIT_CPU_MIN. For example, 1000
	 * gives false, while 799 or an unread 0 gives true. Runs getCPUInfo first if no check has
	 * happened yet.
	 */
	public boolean useAlbumArtBusy() {
		boolean useBusy = true;
		if (CPUchecked == false) {
			getCPUInfo();
		}
		if (CPUcapacitySpeed >= ALBUMART_EXHIBIT_CPU_MIN)
			useBusy = false;
		Log.i("CPUcapacitySpeed","CPUcapacitySpeed "+Integer.toString(CPUcapacitySpeed)+"Mhz, useAlbumArtBusy "+(useBusy ? "True":"False"));
		return useBusy;
	}



	
	/**
	 * Does nothing without a Context. Otherwise it removes older keys, writes the prefID marker
	 * and every setting, and commits all of it synchronously; the result of commit is ignored.
	 */
	public void saveParameters() {
		if (Scontxt != null) {
			SharedPreferences pref = Scontxt.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			int i;
			String s;

			SharedPreferences.Editor editor = pref.edit();
			// Removing the old "eqBoost" key matters to getParameters: once it is gone, the 100000
			// fallback there sends the read to "eqBoost3".
			editor.remove("eqBoost");
			editor.remove("playAllSongs");
			editor.remove("eqBarViewColor");
			editor.remove("useAudioChache");
			editor.remove("useAudioChache3");
			editor.remove("useAudioChache2");
			editor.remove("AlbumArtResize");
			
			editor.putInt("prefID", (int)prefID);							// preferenceで保存された値であることを確認してから値を取り出すテスト
			editor.putInt("dynamicLimiter2", this.SdynamicLimiter);
			editor.putBoolean("lowcutFilter", this.SlowcutFilter);				// Boolean値
			editor.putBoolean("highcutFilter", this.ShighcutFilter);				// Boolean値
			editor.putBoolean("algorythem", this.Salgorythem);				// Boolean値
			// Multiplied by 1000 and cast to int, which truncates toward zero. For example, 5.0
			// becomes 5000 and 1.2345 becomes 1234, so anything past three decimals is lost.
			editor.putInt("eqBoost3", (int)(this.SeqBoost * 1000));
			editor.putInt("minDecibel", (int)(this.SminDecibel * 1000));	// ÷1000することでdBになる
			editor.putInt("maxDecibel", (int)(this.SmaxDecibel * 1000));	// ÷1000することでdBになる
			editor.putInt("divideCnt", (int)this.SdivideCnt);
			// Both loops read SdivideCnt entries, so Shzs and Svalues must hold at least that
			// many.
			for (i=0; i<this.SdivideCnt; i++) {
				s = "hzs" + String.valueOf(i);
				editor.putInt(s, (int)this.Shzs[i]);
			}
			for (i=0; i<this.SdivideCnt; i++) {
				s = "values" + String.valueOf(i);
				editor.putInt(s, (int)(this.Svalues[i]*1000));	// ÷1000することでdBになる
			}
			// Same key as curSongIdStr, which getParameters reads.
			editor.putInt("lastSongID", this.SsongID);
			
			editor.putString("EqName", this.SeqName);
			editor.putInt("centerViewNum", this.Scent);
			editor.putInt("CurTitleColor", this.SCurTitleColor);
			editor.putInt("TitleTxtSize", this.STitleTxtSize);
			editor.putInt("ArtistTxtSize", this.SArtistTxtSize);
			editor.putInt("AlbumTxtSize", this.SAlbumTxtSize);
			editor.putInt(AlbumArtResizeStr, this.SAlbumArtResize);
			editor.putInt("backgroundDesign", this.SbackgroundDesign);
			editor.putBoolean("CenterViewCmdAutoReturn", SCenterViewCmdAutoReturn);
			editor.putBoolean("CenterViewUse", SCenterViewUse);
			editor.putBoolean("AlbumListSortByArtist", SAlbumListSortByArtist);
			editor.putBoolean("AlbumListBigArt", SAlbumListBigArt);
			editor.putBoolean(BGsolidColorStr, SBGsolidColor);
			editor.putInt("playbackListAreaX", this.SplaybackListAreaX);
			editor.putString("mainActivityVerStr", this.SmainActivityVerStr);
			
			editor.putInt(eqModeTagStr, this.SeqMode);
			editor.putInt(playAllSongsTagStr, this.SplayAllSongs);
			editor.putBoolean("playShuffle", this.SplayShuffle);
			editor.putBoolean("noiseCanceler", this.SnoiseCanceler);
			editor.putInt(useAudioChacheTagStr, this.SuseAudioChache);
			editor.putBoolean("openGEQ", this.SopenGEQ);
			
			editor.putBoolean(useSilenceDetectionStr, this.SuseSilenceDetection);
			editor.putLong(SilenceDetectionSecondStr, this.SSilenceDetectionSecond);
			editor.putBoolean("useStatusBar", this.SuseStatusBar);
			editor.putBoolean("useHeadsetPlugIn", this.SuseHeadsetPlugIn);
			editor.putBoolean("useHeadsetPlugOut", this.SuseHeadsetPlugOut);
			editor.putBoolean("useLockScreen", this.SuseLockScreen);
			
			editor.putInt(eqBarViewColorStr, this.SeqBarViewColor);
			editor.putInt(eqBarViewColor2Str, this.SeqBarViewColor2);
			editor.putLong(eqBarTimerMSStr, this.SeqBarTimerMS);
			editor.putInt("eqBarDivCnt", this.SeqBarDivCnt);
			editor.putBoolean("eqBarViewStereo", SeqBarViewStereo);
			editor.putBoolean("eqBarViewBackground", SeqBarViewBackground);
			editor.putBoolean("eqBarViewGraphDBenh", SeqBarViewGraphDBenh);
			editor.putBoolean("eqBarViewWithSnow", SeqBarViewWithSnow);
			editor.putBoolean("defaultPlayerForController", SdefaultPlayerForController);
			// CPU data is stored so that a later getParameters can start from it; there, CPUspeed
			// keeps the larger of the live and stored speeds.
			editor.putInt("CPUarchitecture", CPUarchitecture);
			editor.putInt("CPUspeed", CPUspeed);
			
			// Volumes use the same ×1000 int scaling; for example, 0.75 is stored as 750 and reads
			// back as 0.75.
			editor.putInt("VolumeLeft", (int)(this.SVolumeLeft * 1000));
			editor.putInt("VolumeRight", (int)(this.SVolumeRight * 1000));

			editor.commit();
		}
	}

	public void setSongID(int songID) {
		this.SsongID = songID;
	}

	public void setCenterViewNum(int centerViewNum) {
		this.Scent = centerViewNum;
	}

	public void setCurTitleColor(int CurTitleColor) {
		this.SCurTitleColor = CurTitleColor;
	}

	public void setTitleTxtSize(int TitleTxtSize) {
		this.STitleTxtSize = TitleTxtSize;
	}

	public void setArtistTxtSize(int ArtistTxtSize) {
		this.SArtistTxtSize = ArtistTxtSize;
	}

	public void setAlbumTxtSize(int AlbumTxtSize) {
		this.SAlbumTxtSize = AlbumTxtSize;
	}

	public void setAlbumArtResize(int AlbumArtResize) {
		this.SAlbumArtResize = AlbumArtResize;
	}

	public void setBackgroundDesign(int backgroundDesign) {
		this.SbackgroundDesign = backgroundDesign;
	}

	public void setCenterViewCmdAutoReturn(boolean CenterViewCmdAutoReturn) {
		this.SCenterViewCmdAutoReturn = CenterViewCmdAutoReturn;
	}

	public void setUseCenterView(boolean CenterViewUse) {
		this.SCenterViewUse = CenterViewUse;
	}

	public void setAlbumListSortByArtist(boolean AlbumListSortByArtist) {
		this.SAlbumListSortByArtist = AlbumListSortByArtist;
	}

	public void setAlbumListUseBigArt(boolean AlbumListBigArt) {
		this.SAlbumListBigArt = AlbumListBigArt;
	}

	public void setPlaybackListAreaX(int playbackListAreaX) {
		this.SplaybackListAreaX = playbackListAreaX;
	}

	public void setPlayAllSongs(int playAllSongs) {
		this.SplayAllSongs = playAllSongs;
	}

	public void setPlayShuffle(boolean playShuffle) {
		this.SplayShuffle = playShuffle;
	}

	public void setNoiseCanceler(boolean noiseCanceler) {
		this.SnoiseCanceler = noiseCanceler;
	}

	public void setUseAudioChache(int useAudioChache) {
		this.SuseAudioChache = useAudioChache;
	}

	public void setUseSilenceDetection(boolean useSilenceDetection) {
		this.SuseSilenceDetection = useSilenceDetection;
	}

	public void setSilenceDetectionSecond(long SilenceDetectionSecond) {
		this.SSilenceDetectionSecond = SilenceDetectionSecond;
	}

	public void setUseStatusBar(boolean useStatusBar) {
		this.SuseStatusBar = useStatusBar;
	}

	public void setUseHeadsetPlugIn(boolean useHeadsetPlugIn) {
		this.SuseHeadsetPlugIn = useHeadsetPlugIn;
	}

	public void setUseHeadsetPlugOut(boolean useHeadsetPlugOut) {
		this.SuseHeadsetPlugOut = useHeadsetPlugOut;
	}

	public void setUseLockScreen(boolean useLockScreen) {
		this.SuseLockScreen = useLockScreen;
	}

	public void setEqBoost(double eqBoost) {
		this.SeqBoost = eqBoost;
	}

	public void setEqDynamicLimiter(int dynamicLimiter) {
		this.SdynamicLimiter = dynamicLimiter;
	}

	public void setEqLowCutFilter(boolean lowcutFilter) {
		this.SlowcutFilter = lowcutFilter;
	}

	public void setEqHighCutFilter(boolean highcutFilter) {
		this.ShighcutFilter = highcutFilter;
	}

	public void setEqAlgorythem(boolean algorythem) {
		this.Salgorythem = algorythem;
	}

	public void setEqBarViewColor(int eqBarViewColor) {
		this.SeqBarViewColor = eqBarViewColor;
	}

	public void setEqBarViewColor2(int eqBarViewColor2) {
		this.SeqBarViewColor2 = eqBarViewColor2;
	}

	public void setEqBarTimerMS(long eqBarTimerMS) {
		this.SeqBarTimerMS = eqBarTimerMS;
	}

	public void setEqBarDivCnt(int eqBarDivCnt) {
		this.SeqBarDivCnt = eqBarDivCnt;
	}

	public void setEqBarViewStereo(boolean eqBarViewStereo) {
		this.SeqBarViewStereo = eqBarViewStereo;
	}

	public void setEqBarViewBackground(boolean eqBarViewBackground) {
		this.SeqBarViewBackground = eqBarViewBackground;
	}

	public void setEqBarViewGraphDBenh(boolean eqBarViewGraphDBenh) {
		this.SeqBarViewGraphDBenh = eqBarViewGraphDBenh;
	}

	public void setEqBarViewWithSnow(boolean eqBarViewWithSnow) {
		this.SeqBarViewWithSnow = eqBarViewWithSnow;
	}
	
	public void setBGsolidColor(boolean BGsolidColor) {
		this.SBGsolidColor = BGsolidColor;
	}
	
	public void setDefaultPlayerForController(boolean defaultPlayerForController) {
		this.SdefaultPlayerForController = defaultPlayerForController;
	}

	public void setMainActivityVerStr(String mainActivityVerStr) {
		this.SmainActivityVerStr = mainActivityVerStr;
	}

	public void setEQname(String eqName) {
		this.SeqName = eqName;
	}

	/**
	 * Copies the first SdivideCnt entries into a new array, so later changes to the caller's array
	 * do not show here. A shorter input throws ArrayIndexOutOfBoundsException, and extra entries
	 * are ignored.
	 */
	public void setEQvalues(double[] values) {
		this.Svalues = new double[(int)this.SdivideCnt];
		for (int i = 0; i < this.SdivideCnt; i++) {
			this.Svalues[i] = values[i];
		}
	}

	/**
	 * Same copy rule as setEQvalues, for the band frequencies.
	 */
	public void setEQhzs(long[] hzs) {
		this.Shzs = new long[(int)this.SdivideCnt];
		for (int i = 0; i < this.SdivideCnt; i++) {
			this.Shzs[i] = hzs[i];
		}
	}

	public void setEQmode(int eqMode) {
		this.SeqMode = eqMode;
	}

	public void setEQopenGEQ(boolean openGEQ) {
		this.SopenGEQ = openGEQ;
	}

	public void setVolumeLR(double VolumeLeft, double VolumeRight) {
		this.SVolumeLeft = VolumeLeft;
		this.SVolumeRight = VolumeRight;
	}


	
	
	/**
	 * Does nothing without a Context or when a different prefID is stored. Most keys fall back to
	 * the current field value, so missing keys keep the defaults from envWithGEQSub, but some fall
	 * back to fixed defaults instead and reset whatever a setter put there.
	 */
	public void getParameters() {
		if (Scontxt != null) {
			SharedPreferences pref = Scontxt.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			int i;
			String s;
			
			if (pref.getInt("prefID", (int)prefID) == prefID){		// preferenceで保存された値であることを確認してから値を取り出すテスト

				// The old key is read first, with 100000 (100.0) marking it as missing. When the
				// result is 100.0 or 4.0, "eqBoost3" is used instead, defaulting to 5.0. For
				// example, an old stored 6000 gives 6.0 and is kept, while a stored 4000 is
				// replaced.
				this.SeqBoost = pref.getInt("eqBoost", 100000)/1000.0;	// 旧キーの値が無い(100000)場合は新しいキーから取り出す
				if (this.SeqBoost == 100.0 || this.SeqBoost==4.0) {
					this.SeqBoost = pref.getInt("eqBoost3", 5000)/1000.0;

				}
			
				// Fallbacks are scaled up by 1000 to match the stored form, then the division
				// restores dB. For example, -12.5 dB is stored as -12500.
				this.SminDecibel = pref.getInt("minDecibel", (int)(this.SminDecibel*1000))/1000.0;	// 1000倍して保存してあるので、取り出す際には1000で割る
				this.SmaxDecibel = pref.getInt("maxDecibel", (int)(this.SmaxDecibel*1000))/1000.0;	// 1000倍して保存してあるので、取り出す際には1000で割る
				this.SdivideCnt = pref.getInt("divideCnt", (int)this.SdivideCnt);
				// The arrays are allocated only when null, so an existing array must already hold
				// the stored band count. A count of 0 or less skips the frequencies and levels
				// entirely.
				if (this.SdivideCnt > 0) {	// SdivideCntが正の場合はhzsとvaluesのデータも取り出す
					if (this.Shzs == null) {
						this.Shzs = new long[(int)this.SdivideCnt];
					}
					for (i=0; i<this.SdivideCnt; i++) {
						s = "hzs" + String.valueOf(i);
						this.Shzs[i] = pref.getInt(s, (int)this.Shzs[i]);
					}
					if (this.Svalues == null) {
						this.Svalues = new double[(int)this.SdivideCnt];
					}
					for (i=0; i<this.SdivideCnt; i++) {
						s = "values" + String.valueOf(i);
						this.Svalues[i] = pref.getInt(s, (int)(this.Svalues[i]*1000))/1000.0;
																					// 1000倍して保存してあるので、取り出す際には1000で割る
					}
				}
				
				this.SsongID = pref.getInt(curSongIdStr, this.SsongID);
				
				this.SeqName = pref.getString("EqName", this.SeqName);
				this.Scent = pref.getInt("centerViewNum", this.Scent);
				this.SCurTitleColor = pref.getInt("CurTitleColor", this.SCurTitleColor);
				this.STitleTxtSize = pref.getInt("TitleTxtSize", this.STitleTxtSize);
				this.SArtistTxtSize = pref.getInt("ArtistTxtSize", this.SArtistTxtSize);
				this.SAlbumTxtSize = pref.getInt("AlbumTxtSize", this.SAlbumTxtSize);
				this.SAlbumArtResize = pref.getInt(AlbumArtResizeStr, this.SAlbumArtResize);
				this.SbackgroundDesign = pref.getInt("backgroundDesign", this.SbackgroundDesign);
				this.SCenterViewCmdAutoReturn = pref.getBoolean("CenterViewCmdAutoReturn", SCenterViewCmdAutoReturn);
				this.SCenterViewUse = pref.getBoolean("CenterViewUse", SCenterViewUse);
				this.SAlbumListSortByArtist = pref.getBoolean("AlbumListSortByArtist", SAlbumListSortByArtist);
				this.SAlbumListBigArt = pref.getBoolean("AlbumListBigArt", SAlbumListBigArt);
				this.SBGsolidColor = pref.getBoolean(BGsolidColorStr, SBGsolidColor);
				this.SplaybackListAreaX = pref.getInt("playbackListAreaX", this.SplaybackListAreaX);
				this.SmainActivityVerStr = pref.getString("mainActivityVerStr", this.SmainActivityVerStr);
				
				this.SeqMode = pref.getInt(eqModeTagStr, this.SeqMode);

				// Falls back to dynamicLimiterDef rather than the current value, as the three
				// filter flags below do with their own defaults.
				this.SdynamicLimiter = pref.getInt(dynamicLimiterStr, dynamicLimiterDef);
				this.SlowcutFilter = pref.getBoolean("lowcutFilter", lowcutFilterDef);				// Boolean値
				this.ShighcutFilter = pref.getBoolean("highcutFilter", highcutFilterDef);				// Boolean値
				this.Salgorythem = pref.getBoolean("algorythem", algorythemDef);				// Boolean値
				
				this.SopenGEQ = pref.getBoolean("openGEQ", this.SopenGEQ);
				
				this.SplayAllSongs = pref.getInt(playAllSongsTagStr, envConst.RES_AUTO_ALL_NUM);
				this.SplayShuffle = pref.getBoolean("playShuffle", false);
				this.SnoiseCanceler = pref.getBoolean("noiseCanceler", true);
				// A true old flag wins and sets mode 1. Otherwise the int key is read, falling
				// back to the default worked out in envWithGEQSub.
				if (pref.getBoolean(useAudioChacheTagOldStr, false)) {
					this.SuseAudioChache = 1;
				} else {
					this.SuseAudioChache = pref.getInt(useAudioChacheTagStr, useAudioChacheDef);
				}
				
				this.SuseSilenceDetection = pref.getBoolean(useSilenceDetectionStr,this.SuseSilenceDetection);
				this.SSilenceDetectionSecond = pref.getLong(SilenceDetectionSecondStr, this.SSilenceDetectionSecond);
				this.SuseStatusBar = pref.getBoolean("useStatusBar", this.SuseStatusBar);
				this.SuseHeadsetPlugIn = pref.getBoolean("useHeadsetPlugIn", this.SuseHeadsetPlugIn);
				this.SuseHeadsetPlugOut = pref.getBoolean("useHeadsetPlugOut", this.SuseHeadsetPlugOut);
				this.SuseLockScreen = pref.getBoolean("useLockScreen", this.SuseLockScreen);
				
				// Colour and timer fall back to the defaults envWithGEQSub chose from CPU speed,
				// so a slow device without stored values gets colour 3 and the slow timer.
				this.SeqBarViewColor = pref.getInt(eqBarViewColorStr, eqBarViewColorDef);
				this.SeqBarViewColor2 = pref.getInt(eqBarViewColor2Str, 0);
				this.SeqBarTimerMS = pref.getLong(eqBarTimerMSStr, this.SeqBarTimerMSdef);
				this.SeqBarDivCnt = pref.getInt("eqBarDivCnt", envConst.WAVES_CNT_DEF);
				this.SeqBarViewStereo = pref.getBoolean("eqBarViewStereo", true);
				this.SeqBarViewBackground = pref.getBoolean("eqBarViewBackground", false);
				this.SeqBarViewGraphDBenh = pref.getBoolean("eqBarViewGraphDBenh", false);
				this.SeqBarViewWithSnow = pref.getBoolean("eqBarViewWithSnow", defWaveWithSnow);
				
				this.SVolumeLeft = pref.getInt("VolumeLeft", 1000)/1000.0;			// 1000倍して保存してあるので、取り出す際には1000で割る 
				this.SVolumeRight = pref.getInt("VolumeRight", 1000)/1000.0;	// 1000倍して保存してあるので、取り出す際には1000で割る
				this.SdefaultPlayerForController = pref.getBoolean("defaultPlayerForController", true);
				
				// Architecture is replaced by the stored value, or 0 when none is stored, while
				// speed keeps the larger of the two. getCPUInfo then re-queries if either is still
				// 0 or the speed is 600 or less. For example, a stored architecture of 0 always
				// leads to a fresh query.
				CPUarchitecture = pref.getInt("CPUarchitecture", 0);
				int cs = pref.getInt("CPUspeed", 0);
				if (CPUspeed < cs)
					CPUspeed = cs;
				getCPUInfo();
			
			}
		}
	}
	
	// このクラス(envWithGEQ)に入っている値を返す

	
	public double getMinDecibel() {
		return this.SminDecibel;
	}
	public double getMaxDecibel() {
		return this.SmaxDecibel;
	}
	public long getDivideCnt() {
		return this.SdivideCnt;
	}
	/**
	 * Hands out the internal array itself, not a copy, so changes made through it reach the next
	 * saveParameters. getValues does the same.
	 */
	public long[] getHzs() {
		return this.Shzs;
	}
	public double[] getValues() {
		return this.Svalues;
	}
	public int getSongID() {
		return this.SsongID;
	}
	public String getEqName() {
		return this.SeqName;
	}
	public String getMainActivityVerStr() {
		return this.SmainActivityVerStr;
	}

	public int getCenterViewNum() {
		return this.Scent;
	}
	
	public int getCurTitleColor() {
		return this.SCurTitleColor;
	}

	public int getTitleTxtSize() {
		return this.STitleTxtSize;
	}

	public int getArtistTxtSize() {
		return this.SArtistTxtSize;
	}

	public int getAlbumTxtSize() {
		return this.SAlbumTxtSize;
	}

	public int getAlbumArtResize() {
		return this.SAlbumArtResize;
	}

	public int getBackgroundDesign() {
		return this.SbackgroundDesign;
	}

	public boolean getCenterViewCmdAutoReturn() {
		return this.SCenterViewCmdAutoReturn;
	}

	public boolean getUseCenterView() {
		return this.SCenterViewUse;
	}

	public boolean getAlbumListSortByArtist() {
		return this.SAlbumListSortByArtist;
	}

	public boolean getAlbumListUseBigArt() {
		return this.SAlbumListBigArt;
	}

	public int getPlaybackListAreaX() {
		return this.SplaybackListAreaX;
	}

	public int getEQmode() {
		return this.SeqMode;
	}

	public boolean getEQopenGEQ() {
		return this.SopenGEQ;
	}

	public int getEqBarViewColor() {
		return this.SeqBarViewColor;
	}

	public int getEqBarViewColor2() {
		return this.SeqBarViewColor2;
	}

	public long getEqBarTimerMS() {
		return this.SeqBarTimerMS;
	}

	public int getEqBarDivCnt() {
		return this.SeqBarDivCnt;
	}

	public boolean getEqBarViewStereo() {
		return this.SeqBarViewStereo;
	}

	public boolean getEqBarViewBackground() {
		return this.SeqBarViewBackground;
	}

	public boolean getEqBarViewGraphDBenh() {
		return this.SeqBarViewGraphDBenh;
	}

	public boolean getEqBarViewWithSnow() {
		return this.SeqBarViewWithSnow;
	}
	
	public boolean getBGsolidColor() {
		return this.SBGsolidColor;
	}

	public boolean getDefaultPlayerForController() {
		return this.SdefaultPlayerForController;
	}

	public int getCPUarchitecture() {
		return this.CPUarchitecture;
	}

	public int getCPUspeed() {
		return this.CPUspeed;
	}

	public boolean getManifactureSharp() {
		return this.ManifactureSharp;
	}

	public int getPlayAllSongs() {
		return this.SplayAllSongs;
	}

	public boolean getPlayShuffle() {
		return this.SplayShuffle;
	}

	public boolean getNoiseCanceler() {
		return this.SnoiseCanceler;
	}

	public int getUseAudioChache() {
		return this.SuseAudioChache;
	}

	/**
	 * The value chosen in envWithGEQSub, or 1 for an instance built by the (Context, int)
	 * constructor.
	 */
	public int getUseAudioChacheDefault() {
		return this.useAudioChacheDef;
	}

	public boolean getUseAudioChacheUse() {
		return this.useAudioChacheUse;
	}

	public boolean getUseSilenceDetection() {
		return this.SuseSilenceDetection;
	}

	public long getSilenceDetectionSecond() {
		return this.SSilenceDetectionSecond;
	}

	public boolean getUseStatusBar() {
		return this.SuseStatusBar;
	}

	public boolean getUseHeadsetPlugIn() {
		return this.SuseHeadsetPlugIn;
	}

	public boolean getUseHeadsetPlugOut() {
		return this.SuseHeadsetPlugOut;
	}

	public boolean getUseLockScreen() {
		return this.SuseLockScreen;
	}

	public double getEqBoost() {
		return this.SeqBoost;
	}

	public int getEqDynamicLimiter() {
		return this.SdynamicLimiter;
	}

	public int getEqDynamicLimiterDefault() {
		return this.dynamicLimiterDef;
	}

	public boolean getEqLowCutFilter() {
		return this.SlowcutFilter;
	}

	public boolean getEqLowCutFilterDefault() {
		return this.lowcutFilterDef;
	}

	public boolean getEqHighCutFilter() {
		return this.ShighcutFilter;
	}

	public boolean getEqHighCutFilterDefault() {
		return this.highcutFilterDef;
	}

	public boolean getEqAlgorythem() {
		return this.Salgorythem;
	}

	public boolean getEqAlgorythemDefault() {
		return this.algorythemDef;
	}

	public double getVolumeLeft() {
		return this.SVolumeLeft;
	}

	public double getVolumeRight() {
		return this.SVolumeRight;
	}
	
	/**
	 * Looks up the external audio media row whose _ID equals ID and returns its DATA column. It
	 * returns an empty string for a negative ID, a missing Context, a null cursor or no matching
	 * row, and it closes the cursor whenever one was returned.
	 */
	public String getSongFileNameByID(int ID) {
		String fname = "";
		if ((ID >= 0) && (Scontxt != null)) {
			Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			String[] projection = {MediaStore.Audio.Media.DATA};
			String selection = MediaStore.Audio.Media._ID + " = " + Long.toString(ID);
			Cursor cursor = Scontxt.getContentResolver().query(media, projection, selection, null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					fname = cursor.getString(0); // Column index for Media.DATA
			  	}
			  	cursor.close();
			}
		}
		return fname;
	}

	/**
	 * Reads one string from the named file only when its prefID check passes. Both a missing key
	 * and a stored empty string come back as null, so callers cannot tell them apart.
	 */
	static public String readData(Context contxt, String prefName, String tagStr) {
		String rtn = null;
		SharedPreferences pref = contxt.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.getInt("prefID", (int)prefID) == prefID){		// preferenceで保存された値であることを確認してから値を取り出すテスト
				rtn = pref.getString(tagStr, "");
				if (rtn.equals(""))
					rtn = null;
			}
		}
		return rtn;
	}

	/**
	 * Writes the prefID marker with the value so that a later readData on the same file passes its
	 * check. Returns the result of commit, or false when no Context or editor is available.
	 */
	static public boolean writeData(Context contxt, String prefName, String tagStr, String data) {
		boolean rtn = false;	// 成功時はtrue
		if (contxt != null) {
			SharedPreferences pref = contxt.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("prefID", (int)prefID);								// preferenceで保存された値であることを確認してから値を取り出すテスト
					editor.putString(tagStr, data);
					rtn = editor.commit();
				}
			}
		}			
		return rtn;
	}


}
