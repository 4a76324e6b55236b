package net.obletra.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * ImageSpan drawn centred on the line's text instead of sitting on its baseline or bottom.
 */
public class CenteredImageSpan extends ImageSpan
{
	public CenteredImageSpan(Drawable drawable)
	{
		super(drawable);
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
	{
		Drawable b = getDrawable();
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// Middle of the text around the baseline y, less half the image height.
		int transY = (y + fm.descent + y + fm.ascent) / 2 - b.getBounds().bottom / 2;
		canvas.save();
		canvas.translate(x, transY);
		b.draw(canvas);
		canvas.restore();
	}
}
