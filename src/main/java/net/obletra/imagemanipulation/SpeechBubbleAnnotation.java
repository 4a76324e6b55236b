/*
 * Draws a text annotation inside a nine-patch speech bubble image loaded from the speechBubbles
 * asset folder. The padding rect speechBubbleBounds is filled from the nine-patch in draw and then
 * reused by getBounds, getWidth, getHeight, fitInBounds and isPointInBounds, so before the first
 * draw those see zero padding. getBounds sizes the bubble from the widest text line, the line
 * count, margins and padding; draw stretches the nine-patch over that rect and lays the lines
 * inside it. Touch handling selects the bubble on a tap that starts and ends inside its rotated
 * bounds, then hands gestures to the border.
 */
package net.obletra.imagemanipulation;

import static net.obletra.imagemanipulation.MainActivity.mImageCanvas;
import static net.obletra.imagemanipulation.MainActivity.thisActivity;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import net.obletra.imagemanipulation.utils.NinePatchChunk;

public class SpeechBubbleAnnotation extends TextAnnotation {

    /**
     * Zero until draw copies the nine-patch padding into it; also passed to getBounds as the
     * padding argument.
     */
    private Rect speechBubbleBounds = new Rect();
    private NinePatchDrawable speechBubble9Patch;
    /**
     * Asset file name, kept so serialization and duplicate can load the same bubble again.
     */
    private String speechBubbleName;


    public SpeechBubbleAnnotation(float originX, float originY, float minWidth, float minHeight, float fontSize, ImageCanvas canvas, String speechBubble, String owner) {
        super(originX, originY, minWidth, minHeight, fontSize, canvas, owner);

        this.speechBubble9Patch = load9Patch(speechBubble);
        this.speechBubbleName = speechBubble;

    }

    public SpeechBubbleAnnotation(float originX, float originY, float minWidth, float minHeight, float fontSize, float rotation, ImageCanvas canvas, String speechBubble, String owner) {
        super(originX, originY, minWidth, minHeight, fontSize, rotation, canvas, owner);

        this.speechBubble9Patch = load9Patch(speechBubble);
        this.speechBubbleName = speechBubble;
    }

    /**
     * Newlines become __NEWLINE__ so the record stays on one line. After the SpeechBubble: prefix
     * come eight comma-separated fields ending with bubble name and owner, and the text is last,
     * so any commas inside it follow every fixed field.
     */
    @Override
    public String getSerializableString() {
        String serializableText = this.mText.replace("\n", "__NEWLINE__");
        String serializedData = "SpeechBubble:" + this.getPercentageX() + "," + this.getPercentageY() + "," + this.mBgPaint.getColor() + "," + this.mFontPaint.getColor() + "," + this.getPercentageFont() + "," + this.rotation + "," + this.speechBubbleName  + "," + this.owner + "," + serializableText;
        return serializedData;
    }

    /**
     * Decodes the asset and builds a drawable from the bitmap's nine-patch chunk, using the
     * paddings parsed from that chunk; returns null when the asset cannot be opened.
     */
    private NinePatchDrawable load9Patch(String name) {
        AssetManager assetManager = imageCanvas.getContext().getAssets();
        InputStream istr;
        Bitmap bitmap;
        Resources res = imageCanvas.getContext().getResources();
        try {
            istr = assetManager.open("speechBubbles/" + name);
            bitmap = BitmapFactory.decodeStream(istr);
            byte[] chunk = bitmap.getNinePatchChunk();
            NinePatchChunk c = NinePatchChunk.deserialize(chunk);
            return new NinePatchDrawable(res, bitmap, chunk, c.mPaddings, null);
        } catch (IOException ignored) {}
        return null;
    }

    /**
     * Rotation is applied to the whole canvas between save and restore, so bubble, text and border
     * turn together and later drawing on the canvas is unaffected.
     */
    @Override
    public void draw(Canvas canvas)
    {
        boolean didRotate = false;
        if (this.rotation != 0) {
            didRotate = true;
            canvas.save();

            // Rotate canvas relative to center point
            // If rotation origin was set, use that as the center, else use annotation center

            if (rotationOrigin.x != -1 && rotationOrigin.y != -1) { // rotate relative to last touched border point
                canvas.rotate(this.rotation, rotationOrigin.x, rotationOrigin.y);
            } else { // rotate relative to center of the annotation

                // rotate relative to the center of the annotation
                float dx = x + (getWidth() / 2);
                float dy = y + (getHeight() / 2);
                canvas.rotate(this.rotation, dx, dy);
            }
        }

        // 1. Set the nine patch bounds to the text bounds plus padding
        // Padding fetched as: Rect left/top/right/bottom
        speechBubble9Patch.getPadding(speechBubbleBounds);

        // Padding must be read before setBounds, because getBounds adds it to the rect's right and
        // bottom edges and draw uses it to offset the text.
        speechBubble9Patch.setBounds(this.getBounds(speechBubbleBounds));

        speechBubble9Patch.draw(canvas);

        // 2. Draw the text
        String[] tokens = mText.split("\n");
        for (int i = 0; i < tokens.length; i++)
        {

            String line = tokens[i];
            // Line i gets spacing times i, as the bubble's height allows for. With text size 20
            // and spacing 5, baselines sit at 20, 45 and 70, plus margin and top padding.
            float spacingStart = getLineSpacing() * i;
            canvas.drawText(line, x + getMargin() + speechBubbleBounds.left, y + getMargin() + (((float)i) * mFontPaint.getTextSize()) + spacingStart + mFontPaint.getTextSize() + speechBubbleBounds.top, mFontPaint);
        }

        if (selected) {
            this.border.draw(canvas);
        }

        if (didRotate) {
            canvas.restore();
        }
    }

    public Rect getBounds(Rect p) {
        int left   = (int) this.x;
        int top    = (int) this.y;

        String[] tokens = mText.split("\n");

        float minWidth = speechBubble9Patch.getMinimumWidth();

        for (String token : tokens)
        {
            float width = mFontPaint.measureText(token);
            if (width > minWidth)
            {
                minWidth = width;
            }
        }

        // split drops trailing empty strings, so a followed by a newline yields one token; the
        // extra line reserves height for the empty line being typed. Text made only of newlines
        // yields no tokens, lines stays 0 and the height falls back to one text size.
        int lines = tokens.length;
        if (lines != 0 && mText.endsWith("\n")) lines++;

        // Height is lines times text size plus one spacing gap between each pair of lines: 3 lines
        // at size 20 with spacing 5 give 60 + 10 = 70.
        float minHeight = mFontPaint.getTextSize();
        if (lines > 0) {
            minHeight = lines * mFontPaint.getTextSize();
            minHeight += (lines - 1) * (getLineSpacing());
        }

        int right  = (int) (left + getMargin() + getMargin() + minWidth) + p.left + p.right;
        int bottom = (int) (top  + getMargin() + getMargin() + minHeight + p.top  + p.bottom);

        return new Rect(left, top, right, bottom);
    }

    @Override
    public float getWidth() {
        // The larger of the bubble's minimum width with padding and margins and the text width
        // with padding, so short or empty text still shows the whole bubble image.
        return Math.max(this.speechBubble9Patch.getMinimumWidth() + speechBubbleBounds.left + speechBubbleBounds.right + getMargin() + getMargin(), super.getWidth() + speechBubbleBounds.left + speechBubbleBounds.right);
    }

    @Override
    public float getHeight() {
        // Same idea vertically, but the nine-patch minimum height is taken without adding padding.
        return Math.max(this.speechBubble9Patch.getMinimumHeight(), super.getHeight() + speechBubbleBounds.top + speechBubbleBounds.bottom);
    }

    /**
     * The background color button is hidden while a bubble is selected because draw fills with the
     * nine-patch, not the background paint; deselect shows it again.
     */
    @Override
    public void select() {
        super.select();
        thisActivity.mBackGroundColorBtn.setVisibility(View.GONE);
    }

    @Override
    public void deselect() {
        super.deselect();
        thisActivity.mBackGroundColorBtn.setVisibility(View.VISIBLE);
    }

    /**
     * The copy gets the same bubble, rotation, owner, text and colors but is created at 0,0, with
     * mOldCanvasW and mOldCanvasH as its minimum size.
     */
    @Override
    public Annotation duplicate() {

        float width = mOldCanvasW;
        float height = mOldCanvasH;
        float fontSize = mFontPaint.getTextSize();

        SpeechBubbleAnnotation duplicated = new SpeechBubbleAnnotation(0,0, width,height, fontSize, this.rotation, mImageCanvas, this.speechBubbleName, this.owner);
        duplicated.getFontPaint().setColor(this.mFontPaint.getColor());
        duplicated.getBackgroundPaint().setColor(this.mBgPaint.getColor());
        duplicated.setText(this.getText());

        return duplicated;
    }

    /**
     * Moves the annotation to the rect's corner and sets the font size so the text fills the rect
     * minus padding.
     */
    @Override
    public void fitInBounds(RectF rect)
    {
        this.x = rect.left;
        this.y = rect.top;

        // ensure that the bounded text fills the rectangle
        RectF textBounds = getBoundsOfText(); // we want the raw text size

        float availableWidth = rect.width() - speechBubbleBounds.left - speechBubbleBounds.right;
        float availableHeight =  rect.height() - speechBubbleBounds.top - speechBubbleBounds.bottom;

        // Fits the text inside the rect minus padding, limited by the tighter axis. Text 100x20 in
        // 300x40 of room gives min(3, 2) = 2. Empty text has zero width and keeps its size.
        float scale = Math.min(availableWidth / textBounds.width(), availableHeight / textBounds.height());

        float desiredWidth = textBounds.width() * scale;
        // desiredWidth divided by text width per unit of text size equals text size times scale:
        // text 100 wide at size 20 gives 5 per unit, and a scale of 2 gives 200 / 5 = 40.
        float widthToPixel = textBounds.width() / mFontPaint.getTextSize();

        if (textBounds.width() > 0) mFontPaint.setTextSize(desiredWidth / widthToPixel);
        // Bounds are recomputed after the size change so later layout uses the new size.
        mBounds = getBoundsOfText();

        imageCanvas = mImageCanvas;
        imageCanvas.invalidate();
    }

    /**
     * Unselected, a down inside the bounds is remembered and consumed so the matching up arrives;
     * the up selects only when that down was inside too, and the start point is reset to -1 either
     * way. Unconsumed events return false so other handlers can take them. Once selected, every
     * event goes to the border.
     */
    @Override
    public boolean onTouch(MotionEvent e) {
        if (!this.selected) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                // check if in bounds

                if (this.isPointInBounds(e.getX(), e.getY())) {

                    touchStartX = e.getX();
                    touchStartY = e.getY();

                    return true;

                } else {
                    touchStartX = -1;
                    touchStartY = -1;
                }
            } else if (e.getAction() == MotionEvent.ACTION_UP) {
                // select only if the touch started and ended inside the bounds
                if (touchStartX != -1 && touchStartY != -1 && isPointInBounds(e.getX(), e.getY())) {
                    this.select();
                    touchStartX = -1;
                    touchStartY = -1;
                    return true;
                }
                touchStartX = -1;
                touchStartY = -1;
            }
        } else {
            return this.border.onTouch(e);
        }
        return false;
    }

    /**
     * Rotates the touch by the negative rotation about the bubble's center, undoing the drawn
     * rotation, then tests it against the unrotated box from getBounds. The comparisons are
     * strict, so points on the edge count as outside.
     */
    @Override
    public boolean isPointInBounds(float touchX, float touchY) {

        PointF center = new PointF(x + (getWidth() / 2), y + (getHeight() / 2));

        PointF point = new PointF(touchX, touchY);

        // Rotate point with negative of annotation rotation angle to see if in bounds
        PointF translatedCoordinates = AnnotationBorder.getRotatedPoint(point, center, -this.rotation);

        // Do not use this.getWidth():
        // It will account for padding.
        Rect newBounds = this.getBounds(speechBubbleBounds);

        if (translatedCoordinates.x > x && translatedCoordinates.x < (x + newBounds.width())
                && translatedCoordinates.y > y && translatedCoordinates.y < (y + newBounds.height())) {
            return true;
        }
        return false;
    }
}
