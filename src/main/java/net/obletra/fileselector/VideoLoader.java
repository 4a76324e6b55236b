package net.obletra.fileselector;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

/**
 * Shows a frame of a video file as its thumbnail.
 */
public class VideoLoader extends ImageLoader {

	public VideoLoader(Context context) {
		super(context);
	}

	@Override
	Bitmap decode(String path) {
		return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
	}
}
