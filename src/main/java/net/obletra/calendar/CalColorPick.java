/*
 * An activity with three sliders for red, green and blue, each ranging 0 to 255, that shows their
 * mix as the background of a text view. The static color field works both ways: onCreate reads it
 * to place the sliders, and setColor writes the chosen mix back to it before closing. Each
 * slider's listener calls updateColor, which rebuilds the color from all three sliders at once.
 */
package net.obletra.calendar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class CalColorPick extends Activity {

	/**
	 * Shared between openings of the activity: read in onCreate to seed the sliders and written by
	 * setColor on exit; until set it is 0, so the sliders start at zero.
	 */
	public static int color;
	private SeekBar sr, sg, sb;
	private TextView tc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.cal_color_pick);

		sr=(SeekBar)findViewById(R.id.seek_r);
		sg=(SeekBar)findViewById(R.id.seek_g);
		sb=(SeekBar)findViewById(R.id.seek_b);
		tc=(TextView)findViewById(R.id.cal_color);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			public void onStartTrackingTouch(SeekBar seekBar) {


			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				updateColor();
			}
		});

		sr.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			public void onStartTrackingTouch(SeekBar seekBar) {


			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				updateColor();

			}


		}
				);

		sg.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			public void onStartTrackingTouch(SeekBar seekBar) {


			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				updateColor();

			}
		}
				);
		// The maximum must be 255 before setProgress runs, because with the SeekBar default of 100
		// a channel such as 200 would be clamped to 100.
		sr.setMax(255);
		sg.setMax(255);
		sb.setMax(255);

		// Each setProgress fires its listener, so updateColor runs with channels not yet set;
		// after red alone, green and blue still read 0 until the next two calls.
		sr.setProgress(Color.red(color));
		sg.setProgress(Color.green(color));
		sb.setProgress(Color.blue(color));
		tc.setBackgroundColor(color);

	}



	/**
	 * Reads all three sliders rather than just the one that moved, so any single change yields the
	 * full color; the return value lets setColor store it.
	 */
	public int updateColor()
	{
		int rc = Color.rgb(sr.getProgress(), sg.getProgress(), sb.getProgress());
		tc.setBackgroundColor(rc);

		return rc;
	}

	/**
	 * Takes a View so it can act as a click handler, and stores the current mix in the static
	 * field before finishing so it can be read after the activity closes.
	 */
	public void setColor(View view)
	{

		color=updateColor();
		this.finish();
	}
}
