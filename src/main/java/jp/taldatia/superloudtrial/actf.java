/*
 * Finds and manages the activation file at shared_prefs/SuperLoudTrial1.ext2 under the app's data
 * directory. It creates missing parent directories one level at a time from the top down and
 * writes raw bytes. On a failed save it opens a mail composer with an error report. The context
 * used for that report is kept from the last call to getActivDataFname or deleteActivFiles.
 * deleteActivFiles passes each .ext or .ext2 file in that folder to iozip for deletion.
 */
package jp.taldatia.superloudtrial;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class actf {
	  private final String APP_ID = "SuperLoudTrial1";
	  private final String LICENSE_FNAME_DIR = "/shared_prefs/";
	  private final String LICENSE_FNAME_EXT = ".ext2";
	  /**
	   * Leading slash joins onto the data directory once getActivDataFname has removed any
	   * trailing slash.
	   */
	  private final String LICENSE_FNAME_LEAF = LICENSE_FNAME_DIR + APP_ID + LICENSE_FNAME_EXT;
	  
	  /**
	   * Set by getDataDir and the public context-taking methods; errorReportForSaveFile only
	   * starts an activity when this has been set.
	   */
	  private Context	scontx = null;
	  
	  public actf(){
	  }
	  
	    // *************************************
	    //* データディレクトリの取得
	    // *************************************
	  private String getDataDir( Context contx ){
		String	dname = null;
		scontx = contx;
		// *** Application情報の取得
		try{
		  PackageManager pkm = contx.getPackageManager();
		  // Any exception, such as an unknown package, leaves the result null.
		  ApplicationInfo ai = pkm.getApplicationInfo( contx.getPackageName(), 0 );
		  if( ai != null ){
		    dname = ai.dataDir;
		  }
		}catch( Exception e ){}
		return dname;
	  }
	  
	    // *************************************
	    //* 実際のアクティベーション情報の格納ファイル名を取得
	    // *************************************
	  public String getActivDataFname( Context contx ){
		scontx = contx;
		String	dname = getDataDir( contx );
		// Stays empty when the data directory is unknown or empty, and callers then fail to open
		// the file.
		String fname = "";
		if( dname != null ){
		  int n = dname.length();
		  if( n > 0 )
		  {
		    // Drops one trailing slash, so "/data/x/" and "/data/x" give the same path.
		    if(  dname.charAt( n - 1 ) == '/' ){
		      --n;
		      dname = dname.substring( 0, n );
		    }
		    fname = dname + LICENSE_FNAME_LEAF;
		  }
		}
		return fname;
	  }
	  
	    // *************************************
	    //* アクティベーション用のアプリIDを取得
	    // *************************************
	  public String getActivAppID(){
		return APP_ID;
	  }
	  
	    //* ファイル保存
	  public boolean saveFile( String fname, byte[] data ){
		FileOutputStream out;	
		String	parent;
		boolean rtn = false;
		
		// **** ディレクトリの存在チェックと保存
		parent = getParentPath( fname );
		// On failure, the report names the deepest ancestor that does exist, found by
		// chkAndexistdir.
		if( !chkAndMakedir( parent ) ){
			// **** ディレクトリの存在しない場合
		    String existDir = chkAndexistdir( parent );
		    String msg = "Error Cannot make Parent Dir : " + parent + "\n";
		    msg += "   existDir : " + existDir + " !";
		    errorReportForSaveFile( fname, data, msg );
		}else{
			// **** ディレクトリ存在および、存在させた場合
			
			// **** データの保存
			if( data == null || data.length <= 0 ){
				// **** データがない場合
			    errorReportForSaveFile( fname, data, "Error data.length <= 0!"  );
			}else{
				// **** データがある場合
				try {
			        out = new FileOutputStream( fname );
				} catch (IOException e) {
		            errorReportForSaveFile( fname, data, "Error FileOutputStream!"  );
			        out = (FileOutputStream)null;
				}
				if( out != null ){
					// Set before writing and cleared only if the write throws; a failed close does
					// not change it.
					rtn = true;
					try {
				        out.write( data );
					} catch (IOException e) {
			            errorReportForSaveFile( fname, data, "Error out.write!" );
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
	   * Builds an ACTION_SENDTO mail intent whose body lists the message, the path and the data
	   * length, with 0 for null data.
	   */
	  public void errorReportForSaveFile( String fname, byte[] data, String msg ){
	        String subject = "Lisence Data Save Error";
	        String outStr = "!!! " +  subject + " !!!\n\n";
	        	outStr += msg + "\n\n";
	        	outStr += "fname : " + fname + "\n\n";
	        	String s = ( (data == null)? "0" : Integer.toString( data.length ) );
	        	outStr += "data length : " + s + "\n\n";
	        Intent intent = new Intent();
	        if( intent != null ){
	        	intent.setAction(Intent.ACTION_SENDTO);
	        	intent.setData( Uri.parse( "mailto:support@app.example" ) );
	        	intent.putExtra( Intent.EXTRA_SUBJECT, subject );
	        	intent.putExtra( Intent.EXTRA_TEXT, outStr );
	        	if( scontx != null ){
	        		scontx.startActivity( intent );
	        	}
	        }
	  }
	  
	  /**
	   * Example: "a/b/c" gives "a/b", "/x" gives "", and text without a slash gives null.
	   */
	  public String getParentPath( String path ){
		String dname = null;
		if( path != null ){
		  int n = path.lastIndexOf( "/" );
		  if( n >= 0 ){
		    dname = path.substring( 0, n );
		  }
		}
		return dname;
	  }
	  
	    //* ディレクトリの有無をチェック
	    //* 存在しない場合は作成する
	  public boolean chkAndMakedir( String dname ){
	    // Null or empty paths count as existing, which ends the recursion at the root, since "/x"
	    // has the parent "". Ancestors are made first because makedir creates one level only.
	    File f;
	    String parent;
		boolean rtn = true;
		if( dname != null && dname.length() > 0 ){
		  f = new File( dname );
		  if( !f.exists() ){
		    rtn = false;
		    parent = getParentPath( dname );
		    if( chkAndMakedir( parent ) ){
		      rtn = makedir( dname );
		    }
		  }
		}
		return rtn;
	  }
	  
	    //* ディレクトリの有無をチェック
	  private String chkAndexistdir( String dname ){
	    // Returns the nearest existing ancestor, or "" when none is found.
	    File f;
	    String parent;
	    String rtn = "";
		if( dname != null && dname.length() > 0 ){
		  f = new File( dname );
		  if( !f.exists() ){
		    parent = getParentPath( dname );
		    rtn = chkAndexistdir( parent );
		  }else{
		    rtn = dname;
		  }
		}
		return rtn;
	  }
	  
	    //* ディレクトリの作成
	  private boolean makedir( String dname ){
	    File f;
		boolean rtn = false;
		f = new File( dname );
		if( f != null ){
		  // mkdir returns false if the directory already exists or its parent is missing.
		  rtn = f.mkdir();
		}
		return rtn;
	  }
	  
	    // *************************************
	    //* 拡張子が一致したファイルを検索して、見つかったものを削除
	    // *************************************
	  public void deleteActivFiles( Context contx ){
		  File[] filelist;
		  File directory, f;
		  String fname, s;
		  iozip iz;
		  
		  scontx = contx;
		  String	dname = getDataDir( contx );
		  dname += LICENSE_FNAME_DIR;
		  directory = new File( dname );
		  // *** ファイル一覧の取得
		  filelist = directory.listFiles();
		  if( filelist != null ){
			  // *** ファイルの削除
			  for (int i = 0; i < filelist.length; i++) {
				  f = filelist[i];
				  // Only regular files are checked, so directories in the folder are left alone.
				  if( f.isFile() ){
					  fname = f.getPath();
					  int n = (fname != null)? fname.length() : 0;
					  int nn = LICENSE_FNAME_EXT.length(); 
					  // A .ext suffix is tested first; otherwise the name is compared with the
					  // last LICENSE_FNAME_EXT.length() characters.
					  if( n > 4 && fname.substring( n - 4, n ).equals( ".ext" ) ){
						  iz = new iozip();
						  if( iz != null ){
							  iz.deleteFile( fname );
						  }
					  }else if( n > nn ){
						  s = fname.substring( n - nn, n );
						  if( s.equals( LICENSE_FNAME_EXT ) ){
							  iz = new iozip();
							  if( iz != null ){
								  iz.deleteFile( fname );
							  }
						  }
					  }
				  }
			  }
		  }
	  }

}
