/*
 * Extends the calendar colour wheel so that every touch-down or drag, once the wheel itself has
 * handled it, is passed on as colorHSV and alpha to the ColorPickerActivity given to setCallback;
 * with no callback set, touches only move the wheel.
 */
package net.obletra.imagemanipulation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import net.obletra.calendar.CalColorPickerView;

/**
 * The calendar's colour wheel, reporting its changes to this module's ColorPickerActivity.
 */
public class ColorPickerView extends CalColorPickerView {

	private ColorPickerActivity mCallback = null;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		if (mCallback != null && (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)) {
			mCallback.updateColor(colorHSV, alpha);
		}
		return handled;
	}

	public void setCallback(ColorPickerActivity callback) {
		mCallback = callback;
	}
}
