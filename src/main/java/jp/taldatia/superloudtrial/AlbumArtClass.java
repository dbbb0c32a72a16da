/*
 * Album id paired with its album-art path, cached by AlbumArtsClass.
 */
package jp.taldatia.superloudtrial;

class AlbumArtClass {
	public int    idAlbum;                   // AlbumArtの一時保持用
	public String AlbumArt;
	public boolean checkedName = false;
	
	AlbumArtClass(int aid) {
		idAlbum = aid;
	}
}
