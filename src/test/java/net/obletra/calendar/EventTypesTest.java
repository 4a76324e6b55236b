/*
 * Checks the event screen's list of types. Opening EVENTActivity creates the author's types file
 * with two types. The "+" button sends the user to ColorPickerActivity with a name field. The name
 * and colour it returns become a third stored type, which is selected and then removed through the
 * delete button's confirm dialog. The same controller is paused and resumed so the screen reloads
 * the types after the picker finishes.
 */
package net.obletra.calendar;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** Event types and their colours, picked in ColorPickerActivity and kept in the author's .cal.types file. */
@RunWith(RobolectricTestRunner.class)
public class EventTypesTest extends CalendarTestBase {

	@Test
	public void addedTypeIsStoredWithItsColourAndCanBeRemoved() throws Exception {
		// A controller is kept because the screen must be resumed later to pick up the new type.
		ActivityController<EVENTActivity> controller = Robolectric.buildActivity(EVENTActivity.class,
				new Intent(ct, EVENTActivity.class).putExtra("eventdate", "10-March-2027")).setup();
		settle();
		EVENTActivity a = controller.get();
		assertTrue(ct.getFileStreamPath("555.cal.types").exists());
		assertEquals(2, Type.loadTypes(ct).size());

		// "+" beside the type spinner opens the picker with a name field
		((ViewGroup) a.findViewById(R.id.btnDelType).getParent()).getChildAt(2).performClick();
		Intent pick = next(a);
		// withtext asks the picker to show its name field.
		assertTrue(pick.getBooleanExtra("withtext", false));
		ColorPickerActivity picker = start(ColorPickerActivity.class, pick);
		assertEquals(View.VISIBLE, picker.findViewById(R.id.editLabel).getVisibility());
		View wheel = picker.findViewById(R.id.colorPicker);
		long now = SystemClock.uptimeMillis();
		// One ACTION_DOWN at 80% of the width and half the height picks a colour on the wheel's
		// horizontal line, right of centre.
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
				wheel.getWidth() * 0.8f, wheel.getHeight() / 2f, 0));
		((EditText) picker.findViewById(R.id.editLabel)).setText("Gym");
		picker.findViewById(R.id.btnDone).performClick();
		assertTrue(picker.isFinishing());

		// back in the event screen the new type is stored, chosen, and gives its colour
		controller.pause().resume();
		settle();
		ArrayList<Type> types = Type.loadTypes(ct);
		assertEquals(3, types.size());
		Type gym = types.get(2);
		assertEquals("Gym", gym.getName());
		// right of the wheel's centre is hue 180: cyan
		assertTrue(Color.red(gym.getColor()) < 128 && Color.green(gym.getColor()) == 255 && Color.blue(gym.getColor()) == 255);
		assertEquals("Gym", ((Spinner) a.findViewById(R.id.etype)).getSelectedItem());
		// The colour swatch holds the chosen colour in its tag.
		assertEquals(gym.getColor(), a.findViewById(R.id.ecolor).getTag());
		// The name field is filled with the new type's name too.
		assertEquals("Gym", ((TextView) a.findViewById(R.id.ename)).getText().toString());

		a.findViewById(R.id.btnDelType).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// Confirming removes the selected type, which leaves the two defaults.
		assertEquals(2, Type.loadTypes(ct).size());
	}
}
