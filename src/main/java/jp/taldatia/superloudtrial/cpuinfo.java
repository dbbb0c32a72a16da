package jp.taldatia.superloudtrial;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * CPU facts for envWithGEQ, read from /proc/cpuinfo and cpufreq. Every value is 0 when it cannot
 * be read. The context may be null.
 */
public class cpuinfo {
	public cpuinfo(Context context) {
	}

	/**
	 * ARM architecture level from the "CPU architecture" line: "7" gives 7, "5TEJ" 5, "AArch64" 8.
	 */
	public int GetCPUarchitecture() {
		int arch = 0;
		String s = readCpuinfo("CPU architecture");
		if (s != null) {
			if (s.startsWith("AArch64")) return 8;
			int i = 0;
			while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
			try {
				arch = Integer.parseInt(s.substring(0, i));
			} catch (Exception e) { }
		}
		return arch;
	}

	/**
	 * Speed in MHz as /proc/cpuinfo gives it (its BogoMIPS line, whole part).
	 */
	public int getCPUspeed() {
		int speed = 0;
		try {
			speed = (int)Double.parseDouble(readCpuinfo("bogomips"));
		} catch (Exception e) { }
		return speed;
	}

	/**
	 * Maximum frequency of the given CPU in kHz.
	 */
	public int ReadCPUmaxFreqInt(int cpuNo) {
		return readInt("/sys/devices/system/cpu/cpu" + cpuNo + "/cpufreq/cpuinfo_max_freq");
	}

	public boolean IsManifactureSharp() {
		return "SHARP".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * Value after the colon of the first /proc/cpuinfo line starting with key (any case), or null.
	 */
	private String readCpuinfo(String key) {
		String rtn = null;
		try {
			BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while (rtn == null && (line = br.readLine()) != null) {
				int c = line.indexOf(':');
				if (line.regionMatches(true, 0, key, 0, key.length()) && c >= 0) rtn = line.substring(c + 1).trim();
			}
			br.close();
		} catch (Exception e) { }
		return rtn;
	}

	private int readInt(String path) {
		int rtn = 0;
		try {
			BufferedReader br = new BufferedReader(new FileReader(path));
			rtn = Integer.parseInt(br.readLine().trim());
			br.close();
		} catch (Exception e) { }
		return rtn;
	}
}
