/*
 * Keeps the stored activation period in step with the device clock and records how far the clock
 * has been set backwards. firstActCheck parses the activation file's two timestamps and shifts
 * both so the first equals the current time, then rewrites the file. It then stores the current
 * time and a zero accumulator in SharedPreferences. secondActCheck compares the current time with
 * that stored time, adds a damped gap to the accumulator when the clock has gone backwards, and
 * always stores the new time. getActSa reads the accumulator back. The nested actcc holds the
 * parsed values and does all file and preference input and output, using actf for paths and
 * directories.
 */
package jp.taldatia.superloudtrial;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class actc {
	// ***** Shared Preference Name & Mode
	private final String	prefName = "SuperLoudTrial.t";
	private final int		Smode = Context.MODE_PRIVATE;
	// ***** Shared Preference grp & key
	private final String	actcCDstr = "actccd";
	private final String	actcSAstr = "actcsa";
	// ***** class data instence
	private Context		scontx = null;
	/**
	 * Supplies the activation file path and directory creation; each public method checks it
	 * before creating an actcc.
	 */
	private actf			licFile = null;
	
	actc(Context ctx){
		scontx = ctx;
		licFile = new actf();
	}
	
	  // **********************************************/
	  // *** Activ Check 1st Processing
	  // **********************************************/
	public void firstActCheck(){
		if( licFile != null ){
			// **** チェックＣクラスを作成
			actcc act = new actcc( scontx, licFile ); 
			if( act != null ){
				// **** Actf を読み込む
				if( act.loadActf() ){
					// Example: if the file holds acc at T and exp at T plus 30 days, and now is T
					// plus 5 days, then sd is 5 days, acc becomes now and exp becomes now plus 30
					// days, so the span is kept.
					long ad = timeFromStr( act.acc );
					long ed = timeFromStr( act.exp );
					long nd = timeNow();
					// **** 時間補正
					long sd = nd - ad;
					// **** 日付補正
					ad += sd;
					ed += sd;
					// time2Str keeps whole seconds only, so the rewritten times drop their
					// milliseconds.
					act.acc = time2Str( ad );
					act.exp = time2Str( ed );
					// **** 書き直し
					act.saveActf();
					// **** チェッククラスにも書き込む
					act.saveActc( nd, 0 );
				}
			}
		}
	}
	
	  // **********************************************/
	  // *** Activ Check 2nd Processing
	  // **********************************************/
	public void secondActCheck(){
		if( licFile != null ){
			// **** チェックＣクラスを作成
			actcc act = new actcc( scontx, licFile ); 
			if( act != null ){
				// *** ＡＣＴＣデータの読み込み
				if( act.loadActc() ){
					long nd = timeNow();
					// **** ＡＣＴＣデータ内の時間より現在時間が遅れているかチェック
					if( nd < act.cd ){
						// **** 遅れていた場合
						long sa = act.cd - nd;
						// A gap above 86400 keeps 86400 plus half the excess; for example, 100000
						// becomes 86400 + (13600 / 2) = 93200.
						if( sa > (24 * 60 * 60) ){
							sa -= (24 * 60 * 60);
							sa /= 2;
							sa += (24 * 60 * 60);
						}
						// The gap adds to the total from earlier checks, so repeated rollbacks
						// accumulate.
						act.sad += sa;
					}
					// Runs on every check, even when the clock moved forward, so the next check
					// compares against this one.
					act.saveActc( nd, act.sad );
				}
			}
		}
	}
	
	  // **********************************************/
	  // *** Activ Error Cancel 数 の　取得
	  // **********************************************/
	public long getActSa(){
		// Stays 0 when the preferences cannot be read or hold no value.
		long sa = 0;
		if( licFile != null ){
			// **** チェックＣクラスを作成
			actcc act = new actcc( scontx, licFile ); 
			if( act != null ){
				// *** ＡＣＴＣデータの読み込み
				if( act.loadActc() ){
					sa = act.sad;
				}
			}
		}
		return sa;
	}
	
	  // **********************************************/
	  // *** 現在時間（long形）の取得
	  // **********************************************/
	private long timeNow(){
		// Milliseconds since the epoch; the null check cannot fail after new, so this is always
		// the current time.
		long	ndt = 0;
		Date	date1 = new Date();
		if( date1 != null ){
			ndt = date1.getTime();
		}
		return ndt;
	}
	
	  // **********************************************/
	  // *** 現在時間（long dl）を日付にして（String）で返す
	  // **********************************************/
	private String time2Str( long dl ){
		// The Date getters use the local time zone, giving a fixed 19-character text in the layout
		// that timeFromStr parses back.
		String	rtn = null;
		Date date1 = new Date();
		if( date1 != null ){
			date1.setTime( dl );
			int y = date1.getYear() + 1900;
			int m = date1.getMonth() + 1;
			int d = date1.getDate();
			int h = date1.getHours();
			int mm = date1.getMinutes();
			int s = date1.getSeconds();
			rtn = String.format( "%04d/%02d/%02d %02d:%02d:%02d", y, m, d, h, mm, s );
		}
		return rtn;
	}
	
	  // **********************************************/
	  // *** （String）を読み込み日付にして（long形）で返す
	  // **********************************************/
	private long timeFromStr( String ds ){
		long rtn = 0;
		if( ds != null ){
			char[] cs = ds.toCharArray(); 
			int dsLen = (cs != null ? cs.length : 0);
			// Null or shorter text gives 0; the offsets 0, 5, 8, 11, 14 and 17 skip the
			// separators.
			if( dsLen >= 19 ){
				// Starts from the current time, and fields not set below, such as milliseconds,
				// keep that value in the result.
				Date date1 = new Date();
				if( date1 != null ){
					int y = convNum( cs, 0, 4 );
					int m = convNum( cs, 5, 2 );
					int d = convNum( cs, 8, 2 );
					int h = convNum( cs, 11, 2 );
					int mm = convNum( cs, 14, 2 );
					int s = convNum( cs, 17, 2 );
					date1.setYear( y - 1900 );
					date1.setMonth( m - 1 );
					date1.setDate( d );
					date1.setHours( h );
					date1.setMinutes( mm );
					date1.setSeconds( s );
					rtn = date1.getTime();
				}
			}
		}
		return rtn;
	}
	
	  // **********************************************/
	  // *** char列を数値に変換
	  // **********************************************/
	private int convNum( char[] cs, int s, int cnt ){
		int rtn = 0;
		if( cs != null ){
			// Each character is taken as a digit by subtracting '0'; for example, '0','7' gives
			// 0*10+7 = 7.
			for( int i = s; i < (s + cnt); ++i ){
				rtn *= 10;
				rtn += (cs[ i ] - 0x30);
			}
			return rtn;
		}
		return rtn;
	}
	
	  // **********************************************/
	  // *** ファイルの読み込み（オンライン用）
	  // **********************************************/
	private String loadOnlineStrFile( String fname ){
		// Returns the whole file as text in the platform default charset, or null if it cannot be
		// opened, is empty or fails to read.
		String	rtn = null;
		FileInputStream in;
		int len;
		try {
			in = new FileInputStream( fname );
			// Uses available() as the size and reads once, so only what one read returns is kept.
			len = in.available();
			if( len > 0 ){
				byte[]	buffer;
				
				buffer = new byte[ len ];
				if( buffer != null ){
					try {
						//read to buffer
						len = in.read( buffer, 0, len );
						if( len == -1 ){
							buffer = (byte[])null;
						}
					} catch (IOException e) {
					        buffer = (byte[])null;
					}
					if( buffer != null ){
						rtn = new String( buffer );
					}
				}
			}
			try {
				in.close();
			} catch (IOException e) {
			}
		} catch (IOException e) {
		}
		return rtn;
	}
	
	  // **********************************************/
	  // *** ファイルの保存（オンライン用）
	  // **********************************************/
	private boolean saveOnlineStrFile( String fname, String datas ){
		// datas must not be null; returns false when the directory cannot be made, the data is
		// empty, or opening or writing fails.
		boolean rtn = false;
		byte[] data = datas.getBytes();
		
		// **** ディレクトリの存在チェックと保存
		String parent = licFile.getParentPath( fname );
		// Creates any missing parent directories through actf before the file is opened.
		if( !licFile.chkAndMakedir( parent ) ){
			// **** ディレクトリの存在しない場合
		}else{
			// **** ディレクトリ存在および、存在させた場合
			
			// **** データの保存
			if( data != null && data.length > 0 ){
				// **** データがある場合
				FileOutputStream out;	
				try {
			        out = new FileOutputStream( fname );
				} catch (IOException e) {
				        out = (FileOutputStream)null;
				}
				if( out != null ){
					rtn = true;
					try {
				        out.write( data );
					} catch (IOException e) {
					        rtn = false;
					}
					try {
				        out.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return rtn;
	}
	
	
	/**
	 * Holds one load or save cycle: acc, exp, ver and k come from the activation file, and cd and
	 * sad from the preferences, using the outer class's names and file helpers.
	 */
	class actcc{
		private Context		scontx = null;
		private actf			licFile = null;
		
		public String		acc = null;
		public String		exp = null;
		public String		ver = null;
		public String		k = null;
		
		public long			cd = 0;
		public long			sad = 0;
		
		actcc( Context ctx, actf file ){
			scontx = ctx;
			licFile = file;
		}
		
		  // **********************************************/
		  // *** Actiuration Data からのデータ取得
		  // **********************************************/
		public boolean loadActf(){
			boolean	rtn = false;
			// **** 実体データをまず取得
			String fname = licFile.getActivDataFname( scontx );
			// An empty path from getActivDataFname fails to open and gives null, so loading
			// returns false.
			String datas = loadOnlineStrFile( fname );
			if( datas != null ){
				// Layout: acc at 0 to 18, separator at 19, exp at 20 to 38, separator at 39, then
				// version:key from 40; the length must exceed 46.
				int	datasLen = datas.length();
				// *** データ処理 ***
				if( datasLen > 46 ){
					// **** YYYY/MM/DD HH:MM:SS
					acc = datas.substring( 0, 19 );
					// ***** YYYY/MM/DD HH:MM:SS
					exp = datas.substring( 20, 39 );
					// **** バージョン
					String s = datas.substring( 40 );
					if( s != null ){
						int n = s.indexOf( ':' );
						// Needs a non-empty version before the first ':'; the key may be empty.
						if( n > 0 ){
							ver = s.substring( 0, n );
							k = s.substring( n + 1 );
							rtn = true;
						}
					}
				}
			}
			return rtn;
		}
		
		  // **********************************************/
		  // *** Actiuration Data へのデータ保存
		  // **********************************************/
		public boolean saveActf(){
			// Writes only when all four fields are set, in the same layout that loadActf reads.
			boolean	rtn = false;
			// **** データ作成
			if( acc != null && exp != null && ver != null && k != null ){
				// **** YYYY/MM/DD HH:MM:SS-YYYY/MM/DD HH:MM:SS-version:key
				String datas = acc + "-" + exp + "-" + ver + ":" + k;
				// **** 実体データ（多重化しない）
				String fname = licFile.getActivDataFname( scontx );
				rtn = saveOnlineStrFile( fname, datas );
			}
			return rtn;
		}
		
		  // **********************************************/
		  // *** チェック専用 Shared Preference File からのデータ取得
		  // **********************************************/
		public boolean loadActc(){
			boolean	rtn = false;
			if( scontx != null ){
				SharedPreferences pref = scontx.getSharedPreferences( prefName, Smode );
				if(  pref != null ){
					// Missing keys read as 0 and still return true, so a first run looks like a
					// check time of 0.
					cd = pref.getLong( actcCDstr, 0 );
					sad = pref.getLong( actcSAstr, 0 );
					rtn = true;
				}
			}
			return rtn;
		}
		
		  // **********************************************/
		  // *** チェック専用 Shared Preference File へのデータ保存
		  // **********************************************/
		public boolean saveActc( long nowdl, long sa ){
			boolean	rtn = false;
			if( scontx != null ){
				SharedPreferences pref = scontx.getSharedPreferences( prefName, Smode );
				if(  pref != null ){
					SharedPreferences.Editor editor = pref.edit();
					if(  editor != null ){
						// Updates the fields as well as the stored values so the object matches
						// what was saved; commit writes synchronously and gives the result.
						cd = nowdl;
						editor.putLong( actcCDstr, cd );
						sad = sa;
						editor.putLong( actcSAstr, sad );
						rtn = editor.commit();
					}
				}
			}
			return rtn;
		}
		
	}

}
