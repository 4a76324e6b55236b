/*
 * An activity that hosts the wheel picker and the preview. It reads a starting HSV color, a
 * caption, an alpha and a flag for showing the label fields from the intent extras, and seeds both
 * views with them. While the user picks, the picker calls updateColor to refresh the preview;
 * finish copies the picker's HSV into the static selcolor and the label text into the static
 * selLabel, where they can be read after the activity closes.
 */
package net.obletra.calendar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ColorPickerActivity extends Activity implements View.OnClickListener{

	private CalColorPickerView mColorPicker;
	private CalColorPreviewView mColorPreview;
	private Button mDoneBtn;
	private TextView mCaptionTxt;

	private String mCaption;
	public float[] mSelectedColor = null;
	/**
	 * Kept when "alpha" is absent from the extras.
	 */
	public int mAlpha = 0XFFFFFFFF;
	/**
	 * Written only in finish, as an opaque color built from the picker's HSV.
	 */
	public static int selcolor;
	public static String selLabel = "";
	EditText editLabel; TextView txtLabel;

	/*
	 * onCreate
	 * Initialize the interface once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		boolean createLabel = false;
		if(mSelectedColor == null){
			Bundle extras = getIntent().getExtras();
			if(extras != null){
				mSelectedColor = extras.getFloatArray("initialColor");
				mCaption = extras.getString("caption");
				mAlpha = extras.getInt("alpha", mAlpha);
				// Without the "withtext" extra the label field and its caption are hidden.
				createLabel = extras.getBoolean("withtext",false);
			}
		}
		

		setContentView(R.layout.cal_activity_colorpick);

		editLabel=(EditText)findViewById(R.id.editLabel);
		txtLabel=(TextView)findViewById(R.id.txtLabel);
		if(createLabel==false){
			editLabel.setVisibility(View.GONE);
			txtLabel.setVisibility(View.GONE);
		
		}
		mDoneBtn = (Button) findViewById(R.id.btnDone);
		mDoneBtn.setOnClickListener(this);

		mColorPreview = (CalColorPreviewView) findViewById(R.id.colorPreview);

		mColorPicker = (CalColorPickerView) findViewById(R.id.colorPicker);
		// Registered before setColor, but the picker's setColor does not call back, which is why
		// the preview is seeded separately below.
		mColorPicker.setCallback(this);

		mCaptionTxt = (TextView) findViewById(R.id.captionTxt);
		mCaptionTxt.setText(mCaption);

		// Initalize the color of the color pickers
		mColorPicker.setColor( Color.HSVToColor(mSelectedColor),mAlpha);
		// The preview gets the extras array itself, while the picker copies the color into its own
		// colorHSV through colorToHSV.
		mColorPreview.setHSVA(mSelectedColor, mAlpha);
	}
	
	@Override
	public void finish() {
		// Reads the picker's live HSV array, so the result reflects the last touch; mAlpha is not
		// included.
		selcolor = Color.HSVToColor(mSelectedColor= mColorPicker.colorHSV);
		// The label is read even when its field is hidden; in that case it is whatever text the
		// field holds.
		this.selLabel = editLabel.getText().toString();
		
		super.finish();
	}

	public void updateColor(float[] hsv, int alpha) {
		mSelectedColor = hsv;
		mAlpha = alpha;
		mColorPreview.setHSVA(mSelectedColor, mAlpha);
	}

	@Override
	public void onClick(View v) {
		// The Done button is the only view that registers this listener, so a tap on it closes the
		// activity through finish.
		finish();
	}
}
