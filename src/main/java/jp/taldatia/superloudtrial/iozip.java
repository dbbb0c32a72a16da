/*
 * Extracts one named entry from a zip archive to a file, and deletes files. cut scans entries in
 * order, copies the first non-directory entry whose name equals srcFileSpec exactly to dstFileName
 * and stops; deleteFile removes a file when it exists.
 */
package jp.taldatia.superloudtrial;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class iozip {

	public Boolean cut(String zipFileName, 
						String srcFileSpec, 
						String dstFileName)
	{
		// False for any null or empty argument, a missing entry or any exception.
		Boolean rtn = false;

		if (zipFileName != null && zipFileName.length() > 0 
			&& srcFileSpec != null && srcFileSpec.length() > 0
			&& dstFileName != null && dstFileName.length() > 0)
		{
			ZipInputStream    zin  = null;
			FileOutputStream  fout = null;
			try {
				FileInputStream   fin  = new FileInputStream(zipFileName);
				zin  = new ZipInputStream(fin);
				ZipEntry          ze   = null;

				if (zin != null)
				{
					// Entry data is copied through this buffer in chunks of up to 1024 bytes until
					// read returns -1 at the end of the entry.
					byte[] buffer = new byte[1024];
				
					while ((ze = zin.getNextEntry()) != null)
					{ 
						if(ze.isDirectory())
						{
							;;
						}
						else
						{
							if (srcFileSpec.compareTo(ze.getName()) == 0)
							{
								fout = new FileOutputStream(dstFileName);
					         
								if (fout != null)
								{
									while(true)
									{
										int size = zin.read(buffer, 0, buffer.length);

										if(size == -1)
											break;
										
										fout.write(buffer, 0, size);
									}
									
									fout.close();
									fout = null;
									// Set only once the whole entry is written and the file closed.
									rtn = true;
								}
							}
							
							zin.closeEntry();
							
							if (rtn)
								break;
						}
					}
					
					zin.close();
					zin = null;
				}
			} catch(Exception e) {
				// A failed copy returns false; the streams left open are closed here.
				try { if (fout != null) fout.close(); } catch(Exception e2) { ; }
				try { if (zin != null) zin.close(); } catch(Exception e2) { ; }
			}
		}
		return rtn;
	}
	
	public boolean deleteFile(String fname)
	{
		boolean rtn = false;
		File file = new File(fname);

	    // ファイルが存在すれば削除処理を行う
	    if (file.exists()) {
	        // False both for a missing file and for a failed delete.
	        rtn = file.delete();
	    }
	    return(rtn);
	}
}
