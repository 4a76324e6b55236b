package net.obletra.imagemanipulation;

import android.content.Context;
import android.util.AttributeSet;

import net.obletra.calendar.CalColorPreviewView;

/**
 * The calendar's colour preview, under the name this module's layout uses.
 */
public class ColorPreviewView extends CalColorPreviewView {

	public ColorPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
