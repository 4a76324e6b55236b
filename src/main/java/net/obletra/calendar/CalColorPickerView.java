/*
 * A custom view that draws a hue and saturation wheel with a vertical value slider to its right,
 * and keeps the selection in colorHSV as hue, saturation and value. onSizeChanged sets the wheel
 * radius from the width, renders the wheel into a bitmap and lays out the slider rectangles.
 * onDraw paints the bitmap, the slider and both pointers, and onTouchEvent turns touches on the
 * wheel or slider into HSV and reports them to the callback activity. Value is held twice, as
 * colorHSV[2] and as the pointer position mValuePoint, and onDraw recomputes the first from the
 * second.
 */
package net.obletra.calendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view which allows the user to select a color from a color wheel and a value slider.
 */
public class CalColorPickerView extends View {
	private Paint mColorWheelPaint;
	private Paint mValueSliderPaint;
	private Paint mAlphaSliderPaint;
	private Paint mAlphaBgPaint;
	private Paint mBackgroundPaint;

	private Bitmap mColorWheelBitmap;
	private RectF  mColorRect;

	private RectF  mAlphaRect;
	private RectF  mValueRect;

	/**
	 * Y position of the value pointer in view pixels; -1 means not yet placed, and onDraw then
	 * moves it to the middle of the slider.
	 */
	private float mValuePoint = -1;

	private float mAlphaPoint = -1;

	private Paint mColorPointerPaint;
	private Paint mValuePointerPaint;

	private RectF mColorPointerCoords;

	private float mPadding;

	/**
	 * Set to 35% of the view width in onSizeChanged; touches within this distance of the center
	 * count as wheel touches.
	 */
	private int mColorWheelRadius;


	private RectF mOuterWheelRect;

	/**
	 * Stays null until setCallback is called; while it is null, touch handling skips the
	 * notification.
	 */
	private ColorPickerActivity mCallback = null;
	private float DPI;


	/**
	 * Hue in degrees from 0 to 360, then saturation and value from 0 to 1; starts as white.
	 * onRestoreInstanceState replaces this array object rather than copying into it.
	 */
	public float[] colorHSV = new float[]{0f, 0f, 1f};


	/**
	 * Alpha from 0 to 255, set only through setColor and passed on to the callback with each
	 * touch.
	 */
	public int alpha = 255;


	public CalColorPickerView(Context context) {
		super(context);;
		init(); }


	public CalColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}


	public CalColorPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}


	/*
	 * Initialize the paints that we need to draw with.
	 */
	private void init(){

		mBackgroundPaint = new Paint();
		mBackgroundPaint.setColor(Color.DKGRAY);

		mColorPointerPaint = new Paint();
		mColorPointerPaint.setStyle(Paint.Style.STROKE);
		mColorPointerPaint.setStrokeWidth(2);
		// Draws the wheel pointer as a half-transparent black ring.
		mColorPointerPaint.setARGB(0x80, 0, 0, 0);

		mValuePointerPaint = new Paint();
		mValuePointerPaint.setStyle(Paint.Style.STROKE);
		mValuePointerPaint.setStrokeWidth(2);
		mValuePointerPaint.setColor(Color.WHITE);

		mColorWheelPaint = new Paint();
		mColorWheelPaint.setAntiAlias(true);
		mColorWheelPaint.setDither(true);

		mValueSliderPaint = new Paint();
		mValueSliderPaint.setAntiAlias(true);
		mValueSliderPaint.setDither(true);

		mAlphaBgPaint = new Paint();
		mAlphaBgPaint.setAntiAlias(true);
		mAlphaBgPaint.setDither(true);

		mAlphaSliderPaint = new Paint();
		mValueSliderPaint.setAntiAlias(true);
		mValueSliderPaint.setDither(true);

		mOuterWheelRect = new RectF();

		mColorPointerCoords = new RectF();

		DPI = getResources().getDisplayMetrics().densityDpi;
	}


	/**
	 * Forces a square view using the smaller of the two offered sizes, so an offer of 600 by 900
	 * measures as 600 by 600; onSizeChanged relies on this when it derives everything from the
	 * width.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){

		int height = MeasureSpec.getSize(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);

		int min = Math.min(width, height);

		setMeasuredDimension(min, min);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		int cX = getWidth()/2;
		int cY = getHeight()/2;

		// The bitmap is twice the radius on each side, so offsetting it by the radius centers it
		// on the view.
		canvas.drawBitmap(mColorWheelBitmap, cX - mColorWheelRadius, cY - mColorWheelRadius, null);

		// The slider shades from black at the top to the current hue and saturation at full value
		// at the bottom, so the top of the slider means value 0.
		float[] valueHsv = new float[]{colorHSV[0], colorHSV[1], 1f};

		LinearGradient vlg = new LinearGradient(mOuterWheelRect.right + mPadding, mOuterWheelRect.top - mPadding,
				mOuterWheelRect.right + mPadding, mOuterWheelRect.bottom + mPadding, Color.BLACK, Color.HSVToColor(valueHsv),
				Shader.TileMode.REPEAT);
		mValueSliderPaint.setShader(vlg);

		// The value is the pointer's fraction of the way down the slider; for example top 45,
		// height 510 and pointer 300 give (300-45)/510 = 0.5.
		colorHSV[2] = (mValuePoint - mValueRect.top) / mValueRect.height();

		canvas.drawRect(mValueRect, mValueSliderPaint);

		if(mValuePoint == -1) {
			mValuePoint = mValueRect.top + mValueRect.height()/2.0f;
		}

		// The pointer is a 2-pixel-tall bar that reaches 1 pixel past each side of the slider.
		canvas.drawRect(new RectF(mValueRect.left-1, mValuePoint-1, mValueRect.right+1,mValuePoint+1) , mValuePointerPaint);

		float mhue=(float) Math.toRadians(colorHSV[0]);
		// The minus signs place hue h at h+180 degrees on screen, which matches both the wheel
		// bitmap and the atan2 mapping in onTouchEvent; hue 0 sits left of center and hue 90 sits
		// above it.
		int x=(int)(-Math.cos(mhue)*colorHSV[1]*mColorWheelRadius);
		int y=(int)(-Math.sin(mhue)*colorHSV[1]*mColorWheelRadius);
		// The pointer diameter is 7.5% of the radius; with a radius of 210 it is 15.75 pixels.
		float pointerWidth = mColorWheelRadius*(7.5f/100f);
		float pointerHalfWidth = pointerWidth/2;
		mColorPointerCoords.set((int)(x + cX - pointerHalfWidth), (int)(y + cY - pointerHalfWidth), ((int)(x + cX - pointerHalfWidth)) + pointerWidth, ((int)(y + cY - pointerHalfWidth))+pointerWidth);
		canvas.drawOval(mColorPointerCoords, mColorPointerPaint);

	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){

		int cx = w / 2;
		int cy = h / 2;

		// Everything is scaled from the width alone. For w = 600 this gives a center of 300, a
		// radius of 210 and a wheel box from 90 to 510, and a padding of 45 then puts the value
		// slider at x 532 to 577 and y 45 to 555.
		int radius = (int) (0.35 * w);
		mColorWheelRadius = radius;
		mOuterWheelRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

		// The wheel bitmap is rendered again on every size change, since its size depends on the
		// radius.
		mColorWheelBitmap = renderColorWheel(mColorWheelRadius*2, mColorWheelRadius*2);

		mPadding =  (float) (w * 0.075);
		mValueRect = new RectF(mOuterWheelRect.right + ((int)(mPadding / 2)),
				mOuterWheelRect.top - mPadding,
				mOuterWheelRect.right + ((int)(mPadding / 2)) + mPadding,
				mOuterWheelRect.top - mPadding + (mOuterWheelRect.bottom + mPadding - (mOuterWheelRect.top - mPadding)));

		// The pointer is set from colorHSV[2] here and in setColor; onDraw reads the value back
		// from the pointer.
		mValuePoint = mValueRect.top + (colorHSV[2] / 1) * mValueRect.height();
		
		// The mirror image of the value slider, placed on the left side of the wheel.
		mAlphaRect = new RectF(mOuterWheelRect.left - ((int)(mPadding / 2) + mPadding) ,
				mOuterWheelRect.top- mPadding,
				mOuterWheelRect.left - ((int)(mPadding / 2)),
				mOuterWheelRect.top - mPadding + (mOuterWheelRect.bottom + mPadding - (mOuterWheelRect.top - mPadding))
				);

		// Alpha 255 puts the point at the top of the rectangle and alpha 0 at the bottom.
		mAlphaPoint = mAlphaRect.bottom -  mAlphaRect.height() * ((float)alpha/(float)255);

	}


	/**
	 * Creates a bitmap of the color wheel for the colors specified.
	 * 
	 * @param w Width of the output bitmap.
	 * @param h Height of the output bitmap.
	 * @return The bitmap with the wheel drawn.
	 */
	private Bitmap renderColorWheel(int w, int h) {
		Bitmap wheelBitmap=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// Uses 13 stops: 12 hues 30 degrees apart, plus one more to close the sweep.
		int colorarray[]=new int[13];
		float[] hsv=new float[] {0,1,1};
		for(int i=0;i<13;i++)
		{
			// Starts at hue 180 at sweep angle 0 (the right side), so i = 6 gives hue 0 on the
			// left, as onDraw and onTouchEvent expect.
			hsv[0]=(180+i*(360/12))%360;
			int color = Color.HSVToColor(hsv);
			colorarray[i]=color;
		}
		colorarray[12] = colorarray[0]; // close the circle

		// Null positions spread the 13 stops evenly around the circle.
		SweepGradient sweepGradient= new SweepGradient(w/2f, h/2f, colorarray , null);

		// fade towards white at the center
		RadialGradient radialGradient = new RadialGradient(w/2f, h/2f, mColorWheelRadius, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);

		// SRC_OVER lays the radial shader over the sweep, so the white center fades to pure hues
		// at the rim; this matches saturation being the distance from the center divided by the
		// radius.
		ComposeShader composeShader=new ComposeShader(sweepGradient, radialGradient, PorterDuff.Mode.SRC_OVER);
		mColorWheelPaint.setShader(composeShader);
		Canvas canvas = new Canvas(wheelBitmap);
		canvas.drawCircle(w/2f, h/2f, mColorWheelRadius, mColorWheelPaint);
		
		return wheelBitmap;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			int touchX = (int)event.getX();
			int touchY = (int)event.getY();
			int x = touchX - getWidth()/2; // move to center
			int y = touchY - getHeight()/2;// move to center

			double r = Math.sqrt(x*x+y*y);

			// The wheel is tested first, so a touch that lies both inside the radius and inside
			// the slider rectangle counts as a wheel touch.
			if (r <= mColorWheelRadius){

				double angle = Math.atan2(y, x);

				// atan2 returns -180 to 180 degrees, and adding 180 maps it to the 0 to 360 hue
				// range.
				float hue = (float) (Math.toDegrees(angle)+180);
				colorHSV[0] = hue;

				float r01 = (float) (r / (double)mColorWheelRadius);
				colorHSV[1] = Math.max(0f, Math.min(1f, r01));
				colorHSV[2] = 1f;

				// A wheel touch resets the value to full. The pointer goes one pixel above the
				// bottom, so the next onDraw computes a value just under 1; with a height of 510
				// it is 509/510, about 0.998.
				mValuePoint = mValueRect.bottom - 1;

				invalidate();
			} else if (touchX >= mValueRect.left && touchX <= mValueRect.right
					&& touchY >= mValueRect.top && touchY <= mValueRect.bottom) {
				// the value slider is hit-tested with view coordinates
				float height = mValueRect.height();

				// The raw touchY is used because mValueRect is in view coordinates, unlike the
				// centered x and y used for the wheel.
				mValuePoint = touchY;
				colorHSV[2] = (mValuePoint - mValueRect.top) / height;

				invalidate();
			}


			// Runs on every down or move event, even one outside both areas; in that case it
			// reports the unchanged values.
			if (mCallback != null) {
				mCallback.updateColor(colorHSV, alpha);
			}

			// Returning true on ACTION_DOWN keeps the later move events coming to this view; all
			// other actions go to the superclass.
			return true;
		}

		return super.onTouchEvent(event);
	}


	/**
	 * Set a new color and alpha value for this view.
	 * 
	 * @param color The new color.
	 * @param alpha The new alpha value.
	 */
	public void setColor( int color, int alpha){

		// Fills colorHSV in place; once laid out the pointer is placed from the value here,
		// since onDraw recomputes value from the pointer.
		Color.colorToHSV(color, colorHSV);
		this.alpha = alpha;
		// mValueRect stays null until the first layout; in that case onSizeChanged places the
		// pointer from colorHSV[2] later.
		if (mValueRect != null) {
			mValuePoint = mValueRect.top + colorHSV[2] * mValueRect.height();
		}

		invalidate();
	}

	/**
	 * @return The current color selected by the user, as an <code>int</code>.
	 */
	public int getColor() {
		// Uses only the HSV values, so the returned color is always fully opaque whatever alpha
		// holds.
		return Color.HSVToColor(colorHSV);
	}


	@Override
	protected Parcelable onSaveInstanceState() {
		// Wraps the superclass state under "super" next to the HSV array, so
		// onRestoreInstanceState can unwrap it.
		Bundle b = new Bundle();
		b.putFloatArray("color", colorHSV);
		b.putParcelable("super", super.onSaveInstanceState());
		return b;
	}


	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle){
			Bundle b = (Bundle) state;
			// Takes the restored array as the new colorHSV object; anyone still holding the
			// earlier array, such as the preview, keeps the old values.
			this.colorHSV = b.getFloatArray("color");
			super.onRestoreInstanceState(b.getParcelable("super"));
		}
		else
			super.onRestoreInstanceState(state);
	}

	/**
	 * Sets the activity that is notified of color changes.
	 * @param callback
	 */
	public void setCallback(ColorPickerActivity callback) {
		mCallback = callback;
	}

}
