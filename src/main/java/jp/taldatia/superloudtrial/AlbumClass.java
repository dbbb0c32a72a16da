package jp.taldatia.superloudtrial;

/**
 * An idAlbum above 0 means the art path is not resolved yet; AlbumAdapter.setImage clears it after
 * lookup.
 */
class AlbumClass {
	// Audio.Media内のAlbumArtは、そのままだとstringのUriではなく画像idなので、　MediaStore.Audio.Albumsからの「美しい」Uri取得用
	// Audio.Media.ALBUM_ID と Audio.Albums._ID が同値だったとき、Audio.Albums.ALBUM_ART で美しい画像UriStringを取得してみる 
	int    idAlbum;
	String AlbumArt;
	String Album;
	String Artist;
}
