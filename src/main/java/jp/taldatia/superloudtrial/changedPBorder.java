package jp.taldatia.superloudtrial;

/**
 * A sort order of the song lists: forWhat 0 for the play list, 1 for the edit and search lists.
 * Codes: 0 artist, 1 title, 2 album, 3 track, 4 time. It is loaded when made and saved in the
 * songOrder file sortorder0 or sortorder1. The sort dialog calls finish with the chosen order.
 */
public class changedPBorder {
	public int[] sortOrder = {0, 2, 3, 1, 4};
	private int ForWhat;

	public changedPBorder(int forWhat) {
		ForWhat = forWhat;
		int[] order = songOrder.loadInts("sortorder" + forWhat);
		if (order != null && order.length > 0) {
			sortOrder = order;
		}
	}

	public int[] get() {
		return sortOrder.clone();
	}

	/** Takes a copy of order; an empty order is refused. */
	public boolean set(int[] order) {
		if (order == null || order.length <= 0) {
			return false;
		}
		sortOrder = order.clone();
		return true;
	}

	public boolean save() {
		return songOrder.saveInts("sortorder" + ForWhat, sortOrder);
	}

	/** Called with the new order when the sort dialog's OK is pressed. */
	public void finish(int[] order) {
	}
}
