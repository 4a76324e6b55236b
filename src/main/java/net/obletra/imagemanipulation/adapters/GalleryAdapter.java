/*
 * Lists asset images two per row as tappable thumbnails and reports a tapped image's file name to
 * a registered listener. The row count comes from leftPictList; each position may also show an
 * entry of rightPictList in the second button. Every thumbnail is decoded from the assets folder
 * named by assetType, downsampled to a square size taken from the first row's placeholder
 * drawable.
 */
package net.obletra.imagemanipulation.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import java.io.IOException;
import java.io.InputStream;

import net.obletra.imagemanipulation.R;

public class GalleryAdapter extends ArrayAdapter<String>{

	private OnStickerItemSelectedListener stickerItemListener;
	private LayoutInflater inflater;
	/**
	 * Integer.MIN_VALUE means the thumbnail size is not yet known; getView replaces it once and
	 * then reuses it for every row.
	 */
	private int dimension = Integer.MIN_VALUE;
	private final Context context;
	private final String[] leftPictList;
	private final String[] rightPictList;
	private String assetType;
	
	/**
	 * leftPictList is passed to ArrayAdapter, so it alone sets the row count; rightPictList may be
	 * shorter.
	 */
	public GalleryAdapter(Context context, String assetType, String[] leftPictList, String[] rightPictList) {
		super(context, R.layout.choose_sticker_dialog_item, leftPictList);
		this.context = context;
		this.leftPictList = leftPictList;
		this.rightPictList = rightPictList;
		this.assetType = assetType;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = inflater.inflate(R.layout.choose_sticker_dialog_item, parent, false);
		ImageButton btnLeft = (ImageButton) row.findViewById(R.id.leftImage);
		
		// Preview size is taken once from the placeholder drawable
		if(dimension == Integer.MIN_VALUE){
			dimension = Math.min(btnLeft.getDrawable().getMinimumWidth(), btnLeft.getDrawable().getMinimumHeight());
		}
		
		// The tag carries the file name so the shared click handler can report which image was
		// tapped.
		btnLeft.setImageBitmap(getImage(leftPictList[position], dimension, dimension));
		btnLeft.setTag(leftPictList[position]);
		final GalleryAdapter instance = this;
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setOnStickerItemSelectedListener must have been called before any tap, because
				// the listener is used here without a null check.
				instance.stickerItemListener.stickerSelected((String)v.getTag());
			}
		});
		
		// Positions past the end of rightPictList keep the right button exactly as the layout
		// inflated it.
		if (rightPictList.length > position) {
			ImageButton btnRight = (ImageButton) row.findViewById(R.id.rightImage);
			// An empty name marks an unused right slot, so its button is removed from the row
			// layout.
			if(!"".equals(rightPictList[position])){
				btnRight.setImageBitmap(getImage(rightPictList[position], dimension, dimension));
				btnRight.setTag(rightPictList[position]);
				btnRight.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						instance.stickerItemListener.stickerSelected((String)v.getTag());
					}
				});
			} else {
				btnRight.setVisibility(View.GONE);
			}
		}
		
		
		return row;
	}
	
	/**
	 * Returns null when the asset cannot be opened or read, since the IOException is caught and
	 * ignored.
	 */
	private Bitmap getImage(String file, int reqWidth, int reqHeight){
		Bitmap bit = null;
		InputStream is = null;
		try {

			is = context.getAssets().open(assetType + "/" + file);

			// First pass reads only the bounds to pick a sample size
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);

			options.inSampleSize = calculateInSampleSize(options, reqWidth,
					reqHeight);
			options.inJustDecodeBounds = false;
			// The bounds-only pass has already consumed the stream, so the asset is opened again
			// for the real decode.
			is.close();
			is = context.getAssets().open(assetType + "/" + file);
			bit = BitmapFactory.decodeStream(is, null, options);
		} catch (IOException e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return bit;
	}
	
	/**
	 * Returns the larger of the rounded width and height ratios, or 1 when the image fits.
	 * Example: a 400x300 image with a 100x100 request gives heightRatio 3 and widthRatio 4, so 4
	 * is chosen.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the larger ratio as inSampleSize value
			inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
		}

		return inSampleSize;
	}
	
	public void setOnStickerItemSelectedListener(OnStickerItemSelectedListener optionClickListener) {
		stickerItemListener = optionClickListener;
	}
	
	public interface OnStickerItemSelectedListener {
		public void stickerSelected(String path);
	}
}
