/*
 * A dialog-style activity, centered and 40 pixels narrower than the screen, that receives a
 * CalendarEvent as the "eventobj" extra. It shows the slider position as hours and minutes, and OK
 * passes the event to Utility.EventEdited and then closes.
 */
package net.obletra.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

public class ConfirmMinutes extends Activity{
    public SeekBar sb;
    public CalendarEvent obj;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.confirm_minutes);
    WindowManager.LayoutParams params = this.getWindow().getAttributes();
    params.width = this.getWindowManager().getDefaultDisplay().getWidth() - 40;
    params.gravity = Gravity.CENTER;

    this.getWindow().setAttributes(params);
    
    Intent inte = getIntent();
    // The caller must have put the event as a Serializable under "eventobj".
    obj = (CalendarEvent) inte.getSerializableExtra("eventobj");
    
    sb = (SeekBar) findViewById(R.id.cfSeek);
    sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			TextView textView = (TextView) findViewById(R.id.cfDisplay);
			// Splits progress into whole hours and leftover minutes: 135 shows "2 hours and 15
			// minutes", and 45 shows "45 minutes".
			int minutes = progress;
			int hours = minutes / 60;
			minutes = minutes - hours * 60;
			if (hours == 0) textView.setText(minutes + " minutes");
			else textView.setText(hours + " hours and " + minutes + " minutes");
		}
	});
}
    public void okClick(View view)
	{
		Context context = this;
		try {
			// An IOException is only printed, and the activity still closes.
			Utility.EventEdited(obj, context);
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.finish();
	}
    }
