package net.obletra.calendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * This view displays the selected color and overlays a checkered
 * background to reflect the current alpha value of the selected color.
 */
public class CalColorPreviewView extends View {

	/** The HSV color array that contains the current color. */
	private float[] mHSV = null;

	/**
	 * Alpha 0..255 combined with mHSV when drawing.
	 */
	private int mAlpha;



	/** The bitmap that contains the checkered background pattern. */
	private Bitmap mBackgroundBitmap;
	float DPI;

	public CalColorPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);

		DPI = getResources().getDisplayMetrics().densityDpi;

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Nothing is drawn until setHSVA supplies a color; the checker bitmap comes from
		// onSizeChanged.
		if (mHSV != null) {
			Paint paint = new Paint();

			// Draw the background
			canvas.drawBitmap(mBackgroundBitmap, 0, 0, paint);

			// Draw the color
			paint.setColor(Color.HSVToColor(mAlpha, mHSV));

			canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
		}
	}

	@Override
	protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

		Paint paint = new Paint();

		mBackgroundBitmap = Bitmap
				.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(mBackgroundBitmap);

		RectF r = new RectF(0, 0, newWidth, newHeight);

		paint.setColor(Color.GRAY);
		c.drawRect(r, paint);

		// Draw the check board
		float rectangleSize = DPI * 0.02f;
		// Each tile is 2% of densityDpi in pixels, e.g. 320 dpi gives 6.4 px, so a 100 px width
		// needs ceil(15.6) = 16 columns, with the last one clipped.
		int width = (int)Math.ceil(r.width() / rectangleSize);
		int height = (int)Math.ceil(r.height() / rectangleSize);

		paint.setColor(Color.DKGRAY);


		// Dark tiles where x + y is even, over the gray fill, form the checkerboard.
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// Check if we need to draw a rectangle on this tile
				if ((x + y) == 0 || (x + y) % 2 == 0) {
					float left = r.left + x * rectangleSize;
					float top = r.top + y * rectangleSize;
					RectF rect = new RectF(left, top, left + rectangleSize, top + rectangleSize);


					// Make sure we do not go outside of the image bounds
					if (rect.bottom > r.bottom) {
						rect.bottom = r.bottom;
					}
					if (rect.right > r.right) {
						rect.right = r.right;
					}

					c.drawRect(rect, paint);
				}
			}
		}

	}

	/**
	 * Set the new color and alpha value to display.
	 * @param hSV
	 */
	public void setHSVA(float[] hSV, int alpha) { 
		// Keeps the caller's array itself, so later changes to it appear on the next redraw.
		mHSV = hSV;
		mAlpha = alpha;
		invalidate();
	}
}
