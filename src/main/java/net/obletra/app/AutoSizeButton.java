package net.obletra.app;

import android.content.Context;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button that shrinks its text by 1 px per layout pass until the wrapped text fits its current
 * height.
 */
public class AutoSizeButton extends AppCompatButton {

    public AutoSizeButton(Context context) {
        super(context);

    }

    public AutoSizeButton(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public AutoSizeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float maxWidth = getWidth();
        float maxHeight = getHeight();

        // The size is zero before the first layout, so there is nothing to fit yet.
        if (maxWidth < 1 || maxHeight < 1) {
            // will reach this on the initial call when you inflate your view
            return;
        }

        CharSequence text = getText();
        TextPaint textPaint = getPaint();
        float textHeight = 0;
        int start = 0;
        int lines = 0;
        // Counts wrapped lines by how many characters fit maxWidth per break. Empty text gives 0
        // lines and height 0.
        while (start < text.length()) {
            start += textPaint.breakText(text, start, text.length(), true, maxWidth, null);
            lines++;
        }
        // The line height holds the spacing between lines: 3 lines of height 20 give 60.
        textHeight = lines * getLineHeight();

        if (textHeight > maxHeight) {
            // shrink the text size by 1 pixel unit
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() - 1f);

            // since after changing the text size of the view
            // our current button and textView sizes also changed
            // so we request layout to get accurate calculations
            measureHandler.post(requestLayout);
        }
    }

    private Handler measureHandler = new Handler(); // no need to declare looper
    private Runnable requestLayout = new Runnable() {

        @Override
        public void run() {
            requestLayout();
        }
    };


}
