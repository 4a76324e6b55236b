/*
 * Shows an HSV colour picker with a live preview and caption, then returns the chosen colour to
 * the caller. onCreate reads the starting colour, alpha and caption from the launching intent and
 * seeds both views. The picker reports changes back through updateColor, which keeps the preview
 * in step. Every exit through finish, including the Done button, returns RESULT_OK with the
 * picker's current HSV array and alpha.
 */
package net.obletra.imagemanipulation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ColorPickerActivity extends Activity implements View.OnClickListener {

	public float[] mSelectedColor = null;
	public int mAlpha = -1;
	
	private ColorPickerView mColorPicker;
	private ColorPreviewView mColorPreview;
	private String mCaption;
	private TextView mCaptionTxt;
	private Button mDoneBtn;
	
	@Override
	public void finish() {
		// The result is read from the picker itself, not from the values last passed to
		// updateColor.
		mSelectedColor = mColorPicker.colorHSV;
		Intent i = new Intent();
		i.putExtra("color", mSelectedColor);
		i.putExtra("alpha", mColorPicker.alpha);
		setResult(RESULT_OK, i);
		super.finish();
	}
	
	/**
	 * Called by the picker view registered through setCallback.
	 */
	public void updateColor(float[] color, int alpha) {
		mSelectedColor = color;
		mAlpha = alpha;
		mColorPreview.setHSVA(color, alpha);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tablets are locked to landscape and phones to portrait.
		if (MainActivity.thisActivity.isTablet(MainActivity.thisActivity)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// On a new instance the field is still null, so the launching extras initialize colour,
		// caption and alpha.
		if (mSelectedColor == null) {
			Bundle b = getIntent().getExtras();
			mSelectedColor = b.getFloatArray("initialColor");
			mCaption = b.getString("caption");
			mAlpha = b.getInt("alpha");
		}

		setContentView(R.layout.activity_colorpick);

		mDoneBtn = (Button) findViewById(R.id.btnDone);
		mDoneBtn.setOnClickListener(this);

		mColorPreview = (ColorPreviewView) findViewById(R.id.colorPreview);

		mColorPicker = (ColorPickerView) findViewById(R.id.colorPicker);
		mColorPicker.setCallback(this);

		mCaptionTxt = (TextView) findViewById(R.id.captionTxt);
		mCaptionTxt.setText(mCaption);

		// Color.HSVToColor gives an opaque colour, so alpha is passed separately.
		final int initalColor = Color.HSVToColor(mSelectedColor);
		mColorPicker.setColor(initalColor, mAlpha);
		mColorPreview.setHSVA(mSelectedColor, mAlpha);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
