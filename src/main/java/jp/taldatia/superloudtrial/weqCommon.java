/*
 * Static helpers that wrap text in single quotes and double any embedded single quote, so it's
 * becomes 'it''s'.
 */
package jp.taldatia.superloudtrial;

public class weqCommon {
	public static String getStrWithoutQuatation(String strVal) {
		return strVal;
	}

	public static String getStrWithQuatation(String strVal) {
		return "'" + strVal + "'";
	}

	public static String getStrReplaceQuatation(String sBefore) {
		return sBefore.replaceAll("'", "''");
	}

	public static String getStrReplaceQuatationWithPN(String sBefore) {
		return getStrWithQuatation(getStrReplaceQuatation(sBefore));
	}

}
