package net.obletra.fileselector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

/**
 * Shows the cover art embedded in an MP3 file, or the music icon when it has none.
 */
public class MP3ThumbnailLoader extends ImageLoader {

	public MP3ThumbnailLoader(Context context) {
		super(context);
	}

	@Override
	Bitmap decode(String path) {
		byte[] art = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			art = retriever.getEmbeddedPicture();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (art == null) {
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_mp3);
		}
		return BitmapFactory.decodeByteArray(art, 0, art.length);
	}
}
