/*
 * Holds one settings row's id plus icon and label resource ids, all fixed at construction.
 */
package jp.taldatia.superloudtrial;

/*
 * Setting画面での行データ
 */
// 1行の表現
public class settingRow {
	private int id;
	private int icon;
	private int label;
	settingRow(int idfor,int iconfor,int labelfor) {
		id = idfor;
		icon = iconfor;
		label = labelfor;
	}
	public int getID() {
		return id;
	}
	public int getLabel() {
		return label;
	}
	public int getIcon() {
		return icon;
	}
}
