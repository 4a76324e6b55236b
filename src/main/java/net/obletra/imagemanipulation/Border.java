/*
 * Loads up to eight border pieces (four corners, four sides) for a named border from assets on a
 * background task, then stretches them to fit the image canvas and paints them around its edges.
 * The constructor starts BorderLoaderTask. When it finishes, scaleBitmaps builds the fitted
 * copies, mLoaded is set and the canvas is invalidated, so draw and drawWithMargins paint nothing
 * until then. The fitted copies depend on the canvas bounds and border size at scaling time, so
 * scaleBitmaps must run again after either changes. drawUnscaled ignores those copies and sizes
 * the pieces from the target canvas itself.
 */
package net.obletra.imagemanipulation;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class Border {
	/**
	 * Each piece pairs the source bitmap from assets with a fitted copy built by scaleBitmaps. The
	 * draw methods test the source for null but paint the fitted copy, so a piece is skipped only
	 * when its asset failed to load.
	 */
	private Bitmap top, topTiled;
	private Bitmap right, rightTiled;
	private Bitmap bottom, bottomTiled;
	private Bitmap left, leftTiled;
	private Bitmap topLeft, topLeftScaled;
	private Bitmap topRight, topRightScaled;
	private Bitmap bottomRight, bottomRightScaled;
	private Bitmap bottomLeft, bottomLeftScaled;
	/**
	 * Written on the UI thread in onPostExecute after scaling, so the draw methods never see a
	 * loaded border without its fitted copies.
	 */
	boolean mLoaded = false;
	String mName;
	/**
	 * Supplies the paint and the border size; scaleBitmaps swaps it for MainActivity.mImageCanvas.
	 */
	ImageCanvas mCanvas;
	
	public Border(String name, ImageCanvas canvas) {
		mName = name;
		mCanvas = canvas;
		new BorderLoaderTask().execute(mName);
	}
	
	/**
	 * Same layout as draw, shifted inward by the margins on every edge. For example, with a canvas
	 * width of 500, a border of 20 and left_margin 10, the right strip and right corners start at
	 * x = 470.
	 */
	public void drawWithMargins(Canvas c, float left_margin, float top_margin) {
		Paint paint = mCanvas.mBitmapPaint;
		// The cast truncates the float size, so 12.7 becomes 12, and anything below 1 turns off
		// drawing.
		int border_width_no_margins = (int) mCanvas.mBorderSize;
		
		if (mLoaded == false || border_width_no_margins <= 0) {
			return;
		}
		
		// LEFT
		if (left != null) {
			// Sides start one border width in from the corner, so they fill the gap between the
			// corner squares.
			c.drawBitmap(leftTiled, 0.0f+left_margin, border_width_no_margins+top_margin, paint);
		}
		
		// RIGHT
		if (right != null) {
			c.drawBitmap(rightTiled, c.getWidth()-border_width_no_margins-left_margin, border_width_no_margins+top_margin, paint);
		}
		
		// TOP
		if (top != null) {
			c.drawBitmap(topTiled, border_width_no_margins+left_margin, 0.0f+top_margin, paint);
		}
		
		// BOTTOM
		if (bottom != null) {
			c.drawBitmap(bottomTiled, border_width_no_margins+left_margin, c.getHeight()-border_width_no_margins-top_margin, paint);
		}
		
		// TOP LEFT
		if (topLeft != null) {
			c.drawBitmap(topLeftScaled, 0.0f+left_margin, 0.0f+top_margin, paint);
		}
		
		// TOP RIGHT
		if (topRight != null) {
			c.drawBitmap(topRightScaled, c.getWidth()-border_width_no_margins-left_margin, 0.0f+top_margin, paint);
		}
		
		// BOTTOM LEFT
		if (bottomLeft != null) {
			c.drawBitmap(bottomLeftScaled, 0.0f+left_margin, c.getHeight()-border_width_no_margins-top_margin, paint);
		}
		
		// BOTTOM RIGHT
		if (bottomRight != null) {
			c.drawBitmap(bottomRightScaled, c.getWidth()-border_width_no_margins-left_margin, c.getHeight()-border_width_no_margins-top_margin, paint);
		}
	}
	
	public void draw(Canvas c) {
		Paint paint = mCanvas.mBitmapPaint;
		int border_width_no_margins = (int) mCanvas.mBorderSize;
		
		// Before loading finishes, the fitted copies are still null.
		if (mLoaded == false || border_width_no_margins <= 0) {
			return;
		}
		
		// TOP LEFT
		if (topLeft != null) {
			c.drawBitmap(topLeftScaled, 0.0f, 0.0f, paint);
		}
		
		// TOP RIGHT
		if (topRight != null) {
			c.drawBitmap(topRightScaled, c.getWidth()-border_width_no_margins, 0.0f, paint);
		}
		
		// BOTTOM LEFT
		if (bottomLeft != null) {
			c.drawBitmap(bottomLeftScaled, 0.0f, c.getHeight()-border_width_no_margins, paint);
		}
		
		// BOTTOM RIGHT
		if (bottomRight != null) {
			c.drawBitmap(bottomRightScaled, c.getWidth()-border_width_no_margins, c.getHeight()-border_width_no_margins, paint);
		}
		
		// LEFT
		if (left != null) {
			c.drawBitmap(leftTiled, 0.0f, border_width_no_margins, paint);
		}
		
		// RIGHT
		if (right != null) {
			c.drawBitmap(rightTiled, c.getWidth()-border_width_no_margins, border_width_no_margins, paint);
		}
		
		// TOP
		if (top != null) {
			c.drawBitmap(topTiled, border_width_no_margins, 0.0f, paint);
		}
		
		// BOTTOM
		if (bottom != null) {
			c.drawBitmap(bottomTiled, border_width_no_margins, c.getHeight()-border_width_no_margins, paint);
		}
	}
	
	/**
	 * Fits each side to the canvas bounds minus two corner squares, and each corner to a square
	 * one border width wide. For example, with bounds 600×800 and a border of 30, the left strip
	 * is 30×740 and the top strip 540×30.
	 */
	public void scaleBitmaps() {
		// Always scale against the activity's current image canvas
		mCanvas = MainActivity.mImageCanvas;
		int border_width = (int) mCanvas.mBorderSize;
		if (border_width <= 0) {
			return;
		}
		// Debug trace of the bounds the pieces are being fitted to.
		Log.d("Border fix", "onscaleBitmaps." + "width:" + mCanvas.mCanvasBounds.width() + " height:" + mCanvas.mCanvasBounds.height());
		
		// SIDES
		if (left != null) {
			leftTiled = ImageCanvas.scaleBitmap(left, border_width, (int) (mCanvas.mCanvasBounds.height()-(border_width*2)), false, false);
		}
		if (right != null) {
			rightTiled = ImageCanvas.scaleBitmap(right, border_width, (int) (mCanvas.mCanvasBounds.height()-(border_width*2)), false, false);
		}
		if (top != null) {
			topTiled = ImageCanvas.scaleBitmap(top, (int) (mCanvas.mCanvasBounds.width()-(border_width*2)), border_width, false, false);
		}
		if (bottom != null) {
			bottomTiled = ImageCanvas.scaleBitmap(bottom, (int) (mCanvas.mCanvasBounds.width()-(border_width*2)), border_width, false, false);
		}
		
		// CORNERS
		if (topLeft != null) {
			topLeftScaled = ImageCanvas.scaleBitmap(topLeft, border_width, border_width, false, false);
		}
		if (topRight != null) {
			topRightScaled = ImageCanvas.scaleBitmap(topRight, border_width, border_width, false, false);
		}
		if (bottomLeft != null) {
			bottomLeftScaled = ImageCanvas.scaleBitmap(bottomLeft, border_width, border_width, false, false);
		}
		if (bottomRight != null) {
			bottomRightScaled = ImageCanvas.scaleBitmap(bottomRight, border_width, border_width, false, false);
		}
	}
	
	/**
	 * Draws onto any canvas, using pieces sized from that canvas instead of the stored border
	 * size. The fitted copies are rebuilt on every call and kept only for that call.
	 */
	public void drawUnscaled(Canvas c) {
		boolean landscape = false;
		// A square canvas counts as portrait.
		if (c.getWidth() > c.getHeight()) {
			landscape = true;
		}
		
		// Set sizing for unscaled tiled borders
		int img_width = (int) (c.getWidth() * 0.075f);
		if (landscape == false) {
			img_width = (int) (c.getHeight() * 0.075f);
		}
		int img_height = img_width;
		// Canvases too small to give at least one pixel of thickness get no border.
		if (img_width <= 0) {
			return;
		}
				
		// Resize tiled borders
		Bitmap topLeft_unscaled = null;
		Bitmap topRight_unscaled = null;
		Bitmap bottomLeft_unscaled = null;
		Bitmap bottomRight_unscaled = null;
		Bitmap left_unscaled = null;
		Bitmap right_unscaled = null;
		Bitmap top_unscaled = null;
		Bitmap bottom_unscaled = null;
		if (topLeft != null) {
			topLeft_unscaled = ImageCanvas.scaleBitmap(topLeft, img_width, img_height, false, false);
		}
		if (topRight != null) {
			topRight_unscaled = ImageCanvas.scaleBitmap(topRight, img_width, img_height, false, false);
		}
		if (bottomLeft != null) {
			bottomLeft_unscaled = ImageCanvas.scaleBitmap(bottomLeft, img_width, img_height, false, false);
		}
		if (bottomRight != null) {
			bottomRight_unscaled = ImageCanvas.scaleBitmap(bottomRight, img_width, img_height, false, false);
		}
		if (left != null) {
			left_unscaled = ImageCanvas.scaleBitmap(left, img_width, c.getHeight()-(img_height*2), false, false);
		}
		if (right != null) {
			right_unscaled = ImageCanvas.scaleBitmap(right, img_width, c.getHeight()-(img_height*2), false, false);
		}
		if (top != null) {
			top_unscaled = ImageCanvas.scaleBitmap(top, c.getWidth()-(img_width*2), img_height, false, false);
		}
		if (bottom != null) {
			bottom_unscaled = ImageCanvas.scaleBitmap(bottom, c.getWidth()-(img_width*2), img_height, false, false);
		}

		// The paint comes from mCanvas even though drawing targets c.
		Paint paint = mCanvas.mBitmapPaint;

		//Draw sprites
		// TOP LEFT
		if (topLeft != null) {
			c.drawBitmap(topLeft_unscaled, 0, 0, paint);
		}
		
		// TOP RIGHT
		if (topRight != null) {
			c.drawBitmap(topRight_unscaled, c.getWidth()-img_width, 0, paint);
		}
		
		// BOTTOM LEFT
		if (bottomLeft != null) {
			c.drawBitmap(bottomLeft_unscaled, 0, c.getHeight()-img_height, paint);
		}
		
		// BOTTOM RIGHT
		if (bottomRight != null) {
			c.drawBitmap(bottomRight_unscaled, c.getWidth()-img_width, c.getHeight()-img_height, paint);
		}
		
		// LEFT
		if (left != null) {
			c.drawBitmap(left_unscaled, 0, img_height, paint);
		}
		
		// RIGHT
		if (right != null) {
			c.drawBitmap(right_unscaled, c.getWidth()-img_width, img_height, paint);
		}
		
		// TOP
		if (top != null) {
			c.drawBitmap(top_unscaled, img_width, 0, paint);
		}
		
		// BOTTOM
		if (bottom != null) {
			c.drawBitmap(bottom_unscaled, img_width, c.getHeight()-img_height, paint);
		}
	}
	
	
	/**
	 * doInBackground only decodes and stores the source bitmaps off the UI thread. Scaling and
	 * redraw are left to onPostExecute, which runs on the UI thread.
	 */
	class BorderLoaderTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			String name = params[0];
			
			// With no name nothing is loaded, yet onPostExecute still marks the border loaded, so
			// it simply draws nothing.
			if (name == null) {
				return null;
			}
			
			// The order here defines the slot indexes used in the assignment chain below.
			final String[] filenames = {"corner_top_left", "top", "corner_top_right", "right", "corner_bottom_right", "bottom", "corner_bottom_left", "left"};

			for (String filename : filenames) {
				
				AssetManager assetManager = MainActivity.thisActivity.getAssets();
				
				InputStream istr;
				Bitmap bitmap = null;
				// The cache key is the path relative to the borders asset folder, for example
				// name/top.png.
				String file = name + "/" + filename + ".png";
				bitmap = MainActivity.thisActivity.getBitmapFromMemCache(file);
				
				// Only a cache miss reads the asset, so pieces shared across Border instances are
				// decoded once.
				if (bitmap == null) {
					try {
						istr = assetManager.open("borders/" + file);
						bitmap = BitmapFactory.decodeStream(istr);
						istr.close();
					} catch (IOException e) {
						e.printStackTrace();

						// A missing asset leaves that slot null, so that piece is neither scaled
						// nor drawn.
						continue;

					}
				}

				// Add Bitmap to cache
				if ((bitmap != null) && (file != null)) {
					// Runs for cache hits too, putting the same bitmap back under its key.
					MainActivity.thisActivity.addBitmapToMemoryCache(file, bitmap);
				}
				
				// Place Bitmaps into proper slots
				if (filename.equals(filenames[0])) {
					topLeft = bitmap;
				}
				else if (filename.equals(filenames[1])) {
					top = bitmap;
				}
				else if (filename.equals(filenames[2])) {
					topRight = bitmap;
				}
				else if (filename.equals(filenames[3])) {
					right = bitmap;
				}
				else if (filename.equals(filenames[4])) {
					bottomRight = bitmap;
				}
				else if (filename.equals(filenames[5])) {
					bottom = bitmap;
				}
				else if (filename.equals(filenames[6])) {
					bottomLeft = bitmap;
				}
				else if (filename.equals(filenames[7])) {
					left = bitmap;
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Scaling must come before setting mLoaded so the draw triggered by invalidate finds
			// the fitted copies.
			scaleBitmaps();
			mLoaded = true;
			mCanvas.invalidate();
		}
	}
}
