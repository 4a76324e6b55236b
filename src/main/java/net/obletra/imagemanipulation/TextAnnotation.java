/*
 * Draws a movable, rotatable box of multi-line text over the image: a semi-opaque background
 * rectangle sized from the measured lines plus margins, with the lines drawn top to bottom. Margin
 * and line gap are fixed fractions of the font size, so resizing the font scales the whole box.
 * mBounds caches the unrotated rectangle that getWidth, getHeight and the rotation pivot read, and
 * several methods refresh it after geometry changes. The last canvas size is remembered so
 * position and font can be expressed as fractions of it for rescaling, off-size drawing and
 * serialization. Touches select the box on a press and release inside it, and once it is selected
 * they go to its border.
 */
package net.obletra.imagemanipulation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class TextAnnotation extends Annotation {
  
  // Static class variables
  public static float BACKGROUND_ALPHA = .8f;
  /**
   * The margin on each side is 0.3 of the font size and the gap between lines is 0.1, so a 40px
   * font gets a 12px margin and 4px gaps.
   */
  public static float MARGIN_RATIO = .3f;
  public static float LINE_SPACING = .1f;
  protected String mText;
  public Paint mBgPaint;
  protected Paint mFontPaint;
  private boolean mIsEditing = false;
  // The bounds of the text annotation's rect without the rotation. Used for border drawing.
  protected RectF mBounds = null;
  private Paint mSelectionPaint;
  // The width and height of the canvas last time the annotation was drawn. Used to deal with scaling the annotation
  // when changing between portrait and landscape.
  protected float mOldCanvasW, mOldCanvasH;

  private String fontStyle;
  
  public TextAnnotation(float x, float y, float canvasWidth, float canvasHeight, float fontSize, float rotation, ImageCanvas canvas, String owner) {
    super(x, y, canvas, owner);
    mFontPaint = new Paint();
    mFontPaint.setTextSize(fontSize);
    mFontPaint.setColor(Color.BLACK);
    mFontPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    mBgPaint = new Paint();
    mBgPaint.setColor(Color.WHITE);
    mBgPaint.setAlpha((int)(BACKGROUND_ALPHA * 255));
    mText = "";
    mSelectionPaint = new Paint();
    mSelectionPaint.setColor(Color.DKGRAY);
    mSelectionPaint.setStrokeWidth(15);
    mSelectionPaint.setStyle(Paint.Style.STROKE);
    mOldCanvasW = canvasWidth;
    mOldCanvasH = canvasHeight;
    // With empty text, split yields one empty line, so the initial box is 2 margins wide and one
    // text size plus 2 margins tall.
    mBounds = getBoundsOfText();
    this.rotation = rotation;
    canvas.invalidate();
  }

  public TextAnnotation(float x, float y, float canvasWidth, float canvasHeight, float fontSize, ImageCanvas canvas, String owner) {
    this(x, y, canvasWidth, canvasHeight, fontSize, 0, canvas, owner);
  }
  
  public void draw(Canvas canvas) {
    boolean rotated = false;
    // Save the unrotated state of the canvas and rotate it
    if(rotation != 0) {
      canvas.save();
      rotated = true;
      // A stored origin (anything but -1) is used as the pivot; otherwise the box rotates about
      // the centre of its cached bounds.
      if(rotationOrigin.x != -1 && rotationOrigin.y != -1) {
        canvas.rotate(rotation, rotationOrigin.x, rotationOrigin.y);
      } else {
        canvas.rotate(rotation, x + (getWidth() / 2), y + (getHeight() / 2));
      }
    }
    
    RectF bounds = getBoundsOfText();
    canvas.drawRect(bounds, mBgPaint);
    // split drops trailing empty strings, so a trailing newline adds no drawn line, though
    // getBoundsOfText still reserves a row for it.
    String[] lines = mText.split("\n");
    for(int i = 0; i < lines.length; i++) {
      String line = lines[i];
      float linespacing = getLineSpacing() * i;
      canvas.drawText(line, x + getMargin(), y + getMargin() + (i * mFontPaint.getTextSize()) + linespacing + mFontPaint.getTextSize(), mFontPaint);
    }
    if(selected) {
      border.draw(canvas);
    }
    // Put the canvas back to its unrotated state
    if(rotated) {
      canvas.restore();
    }
  }
  
  // changes the scale of the annotation when the screen is changed. Key in making sure that annotations drawn in both
  // portrait and landscape look the same size
  public void sizeChanged(float newCanvasWidth, float newCanvasHeight) {
    
    // Scales only when both dimensions changed, as on a rotation: 1080x1920 to 1920x1080
    // multiplies x by 1920/1080, and y and font by 1080/1920. Otherwise the stored canvas size is
    // left as it was.
    if(!(mOldCanvasH == newCanvasHeight || newCanvasWidth == mOldCanvasW)) {
      float scaleRatio = newCanvasHeight / mOldCanvasH;
      x *= newCanvasWidth / mOldCanvasW;
      mFontPaint.setTextSize(mFontPaint.getTextSize() * scaleRatio);
      y *= scaleRatio;
      mOldCanvasW = newCanvasWidth;
      mOldCanvasH = newCanvasHeight;
    }
    mBounds = getBoundsOfText();
    // The canvas reference is re-read from the activity after a size change.
    imageCanvas = MainActivity.thisActivity.mImageCanvas;
  }
  
  @Override
  public boolean onTouch(MotionEvent event) {
    if(selected) {
      // While selected, every touch is handed to the border for moving, scaling or rotating.
      return border.onTouch(event);
    } else {
      // If the click down is in the annotation bounds, store the location for a potential drag.
      if(event.getAction() == MotionEvent.ACTION_DOWN) {
        if(isPointInBounds(event.getX(), event.getY())) {
          touchStartX = event.getX();
          touchStartY = event.getY();
          return true;
        } else {
          // -1 marks that no press began inside the box, so a later release cannot select it.
          touchStartX = -1;
          touchStartY = -1;
          return false;
        }
        
      }
      // If the click up is in the annotation bounds, select the anotation.
      else if(event.getAction() == MotionEvent.ACTION_UP) {
        if(touchStartX != -1 && touchStartY != -1 && isPointInBounds(event.getX(), event.getY())) {
          // Boxes owned by someone else who is in the locked set stay unselectable; the user's own
          // boxes never are.
          if(!owner.equals(MainActivity.self_owner) && MainActivity.lockedUsers.contains(owner)) {
            // The owner of this annotation is locked. Don't allow selecting it
            return false;
          }
          select();
          touchStartX = -1;
          touchStartY = -1;
          return true;
        }
        touchStartX = -1;
        touchStartY = -1;
        return false;
      }
      else {
        return false;
      }
    }
  }
  
  public void setEditing(boolean isEditing) {
    mIsEditing = isEditing;
  }
  
  public boolean getEditing() {
    return mIsEditing;
  }
  
  public String getText() {
    return mText;
  }
  
  public void setText(String text) {
    mText = text;
    imageCanvas.invalidate();
  }
  
  public Paint getFontPaint() {
    return mFontPaint;
  }
  
  public Paint getBackgroundPaint() {
    return mBgPaint;
  }
  
  // Returns the bounds of the text rectangle without taking into account rotation.
  public RectF getBoundsOfText() {
    float localx = x;
    float localy = y;
    String[] lines = mText.split("\n");
    float width = 0;
    for(String line : lines) {
      float lineWidth = mFontPaint.measureText(line);
      width = lineWidth > width ? lineWidth : width;
    }
    
    int numLines = lines.length;
    // A trailing newline gets its own empty row, so "ab\n" counts 2 lines. Text made only of
    // newlines splits to zero lines and falls back to one text size in height.
    if(lines.length != 0 && mText.endsWith("\n")) numLines++;

    float height = mFontPaint.getTextSize();
    if(numLines > 0) {
      // Three lines at 40px give 120 + 2×4 = 128, and the returned rect adds 2×12 of margin for
      // 152.
      height = (numLines * mFontPaint.getTextSize()) + ((numLines - 1) * getLineSpacing());
    }
    return new RectF(localx, localy, localx + width + 2 * getMargin(), localy + height + 2 * getMargin());
  }
  
  public float getMargin() {
    return MARGIN_RATIO * mFontPaint.getTextSize();
  }
  
  public float getLineSpacing() {
    return LINE_SPACING * mFontPaint.getTextSize();
  }

  /**
   * Returns the top y of the last row, where new typing lands; "ab\n" at 40px gives y+12+40+4 =
   * y+56, and empty text gives the first row at y+12.
   */
  public float getCursorRow() {
    String[] lines = mText.split("\n");
    float row = lines.length;
    if(lines.length != 0 && mText.endsWith("\n")) row++;
    row = row == 0 ? 1 : row;
    float linespacing = row > 1 ? (getLineSpacing() * (row - 1)) : 0;
    return y + getMargin() + ((row - 1) * mFontPaint.getTextSize()) + linespacing;
  }
  
  @Override
  public void reset() {
    mBounds = getBoundsOfText();
    // After rotating about a stored pivot, x and y shift so the box centre matches the centre of
    // the rotated box. The origin is then cleared so later rotation pivots on the box centre.
    if(rotationOrigin.x != -1 || rotationOrigin.y != -1) {
      RectF rotated = AnnotationBorder.getBoundsOfRotatedRect(new RectF(x, y, x + getWidth(), y + getHeight()), rotationOrigin, rotation);
      x += rotated.centerX() - (x + getWidth()/2);
      y += rotated.centerY() - (y + getHeight()/2);
      rotationOrigin.x = -1;
      rotationOrigin.y = -1;
    }
    border.reset();
  }
  
  // returns width without rotation
  @Override
  public float getWidth() {
    // The cache is filled lazily on first use if nothing has set it yet.
    if(mBounds == null) {
      mBounds = getBoundsOfText();
    }
    return mBounds.width();
  }
  
  // returns height without rotation
  @Override
  public float getHeight() {
    if(mBounds == null) {
      mBounds = getBoundsOfText();
    }
    return mBounds.height();
  }
  
  // Delete the last character in the text string.
  public void backspace() {
    // Empty text is left unchanged.
    if(mText.length() > 0) {
      int numchars = 1;
      if(mText.substring(mText.length()-1).equals("n") && mText.length() >= 2 && mText.substring(mText.length()-2).equals("\n")) {
        numchars = 2;
      }
      setText(mText.substring(0, mText.length()-numchars));
    }
  }
  
  /**
   * The trailing newline alone starts a new row for bounds and cursor, before any character is
   * typed on it.
   */
  public void enter() {
    setText(mText + "\n");
  }
  
  public void addCharacter(String letter) {
    setText(mText + letter);
  }
  
  @Override
  public void fitInBounds(RectF rect) {
    // The box is pinned to the target's top-left corner and then scaled by the smaller of the two
    // ratios, so it fits both ways.
    x = rect.left;
    y = rect.top;
    
    RectF bounds = getBoundsOfText();
    float widthRatio = rect.width() / bounds.width();
    float heightRatio = rect.height() / bounds.height();
    float ratio = widthRatio < heightRatio ? widthRatio : heightRatio;
    
    float fontsize = bounds.width() * ratio;
    // This reduces to font size × ratio; bounds 200x100 into 100x80 gives ratios 0.5 and 0.8, so a
    // 40px font becomes 20px.
    fontsize = fontsize / (bounds.width() / mFontPaint.getTextSize());
    
    mFontPaint.setTextSize(fontsize);
    imageCanvas = MainActivity.thisActivity.mImageCanvas;
    imageCanvas.invalidate();
    
    mBounds = getBoundsOfText();
  }
  
  /**
   * Fractions are relative to the canvas size stored at creation or at the last scaling in
   * sizeChanged.
   */
  public float getPercentageX() {
    return x / mOldCanvasW;
  }
  
  public float getPercentageY() {
    return y / mOldCanvasH;
  }
  
  public float getPercentageFont() {
    return mFontPaint.getTextSize() / mOldCanvasH;
  }
  
  // Draws the image to a canvas where the width and height do not correspond to the the width and height
  // for which the annotation was originally created.
  public void drawUnscaled(Canvas canvas) {
    
    // x=270 on a 1080-wide canvas is 0.25, which becomes 1000 on a 4000-wide output; font size
    // follows height only.
    float pX = getPercentageX();
    float x = pX * canvas.getWidth();
    
    float pY = getPercentageY();
    float y = pY * canvas.getHeight();
    
    float pFont = getPercentageFont();
    float font = pFont * canvas.getHeight();
    
    // A fresh paint carries only the colour and the computed size, leaving the live annotation's
    // paint untouched.
    Paint fontPaint = new Paint();
    fontPaint.setColor(mFontPaint.getColor());
    fontPaint.setTextSize(font);
    
    String[] lines = mText.split("\n");
    
    float width = 0;
    for(String line : lines) {
      float lineWidth = fontPaint.measureText(line);
      width = lineWidth > width ? lineWidth : width;
    }
    
    int numLines = lines.length;
    if(lines.length != 0 && mText.endsWith("\n")) numLines++;
    
    float lineSpacing = fontPaint.getTextSize() * LINE_SPACING;
    float margin = fontPaint.getTextSize() * MARGIN_RATIO;
    
    float height = font;
    if(numLines > 0) {
      height = (numLines * font) + ((numLines - 1) * lineSpacing);
    }
    RectF rect = new RectF(x, y, x + width + 2 * margin, y + height + 2 * margin);
    canvas.drawRect(rect, mBgPaint);
    
    for(int i = 0; i < lines.length; i++) {
      String line = lines[i];
      float linespacing = lineSpacing * i;
      canvas.drawText(line, x + margin, y + margin + (i * font) + linespacing + font, fontPaint);
    }
  }
  
  // Used for serialization
  public String getSerializableString() {
    // Newlines are swapped for a marker to keep the record on one line. Fields are comma-separated
    // in the order x, y, background colour, font colour, font fraction, rotation, owner, with the
    // text last.
    String text = mText.replace("\n", "__NEWLINE__");
    return "Text:" + getPercentageX() + "," + getPercentageY() + "," + mBgPaint.getColor() + "," + mFontPaint.getColor() + "," + getPercentageFont() + "," + rotation + "," + owner + "," + text;
  }
  
  @Override
  public void select() {
    super.select();
    // Selecting text shows the colour buttons and syncs them with this box's colours.
    MainActivity.thisActivity.mColorBtnLayout.setVisibility(View.VISIBLE);
    MainActivity.mRetainFragment.updateColorButtons();
    mBounds = getBoundsOfText();
  }
  
  @Override
  public void deselect() {
    selected = false;
    MainActivity.thisActivity.mColorBtnLayout.setVisibility(View.GONE);
  }
  
  @Override
  public boolean isPointInBounds(float x, float y) {
    // The touch is rotated back by -rotation about the box centre, then tested against the
    // unrotated rect; points on the edges count as outside.
    PointF point = new PointF(x, y);
    PointF origin = new PointF(this.x + (getWidth()/2), this.y + (getHeight()/2));
    PointF unrotatedPoint = AnnotationBorder.getRotatedPoint(point, origin, -rotation);
    RectF rect = getBoundsOfText();
    return unrotatedPoint.x > this.x && unrotatedPoint.x < this.x + rect.width()
        && unrotatedPoint.y > this.y && unrotatedPoint.y < this.y + rect.height();
  }
  
  @Override
  public Annotation duplicate() {
    // In constructor order, these locals carry the canvas width, canvas height, font size and
    // rotation; the copy starts at 0,0 with the same colours and text.
    float pFont = mOldCanvasW;
    float x = mOldCanvasH;
    float y = mFontPaint.getTextSize();
    float width = rotation;
    TextAnnotation dupl = new TextAnnotation(0, 0, pFont, x, y, width, MainActivity.thisActivity.mImageCanvas, owner);
    dupl.getFontPaint().setColor(mFontPaint.getColor());
    dupl.getBackgroundPaint().setColor(mBgPaint.getColor());
    dupl.setText(getText());
    return dupl;
  }

  public void cacheBounds() {
    mBounds = getBoundsOfText();
  }

  @Override
  public void storeCurrentRotationOrigin() {
    // Freezes the pivot at the current centre so draw keeps rotating about that point until reset
    // clears it.
    rotationOrigin.x = x + (getWidth() / 2);
    rotationOrigin.y = y + (getHeight() / 2);
  }

  public String getFontStyle() {
    return fontStyle;
  }

  /**
   * The style name is stored and returned only; nothing in this class reads it when drawing.
   */
  public void setFontStyle(String fontStyle) {
    this.fontStyle = fontStyle;
  }
}
