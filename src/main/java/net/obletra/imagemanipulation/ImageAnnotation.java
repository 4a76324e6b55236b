/*
 * Draws a bitmap as an annotation on the image canvas. The source image mImg is kept alongside
 * mScaledImage, a copy scaled to the current width and height, which is rebuilt whenever size or
 * source changes. draw paints that copy, rotated about a pinned origin or about its own centre.
 * Position and size are measured against the canvas size held in mOldCanvasW and mOldCanvasH,
 * which lets sizeChanged rescale them and lets the percentage getters, drawUnscaled and
 * serialization express them relative to any canvas. Touches either place the red-eye preview
 * through MainActivity or go through a press-and-release selection, after which the border
 * receives them, while per-pixel filters rewrite mImg.
 */
package net.obletra.imagemanipulation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class ImageAnnotation extends Annotation {
    private final Paint paint;

    private float mHeight;
    private float mWidth;
    /**
     * Canvas size against which x, y, mWidth and mHeight are measured; sizeChanged updates it, and
     * every percentage divides by it.
     */
    private float mOldCanvasW;
    private float mOldCanvasH;
    private String mKey;
    private Bitmap mImg;
    private Bitmap mScaledImage;
    private String assetType;

    /**
     * Hue, saturation and value that setColorMask passes to Color.HSVToColor.
     */
    public float colorMask[] = {0,0,0};
    /**
     * Opacity from 0 to 255, applied when drawing and shown as the opacity seek bar's progress on
     * selection.
     */
    public int alpha = 255;

    public ImageAnnotation(float x, float y, float width, float height, float oldCanvasWidth, float oldCanvasHeight, float rotation, Bitmap img, String key, ImageCanvas canvas, String ownerO) {
        super(x, y, canvas,ownerO);

        mImg = img;
        mWidth = width;
        mHeight = height;
        mKey = key;
        // The (int) casts truncate, so a width of 99.7 yields a 99 px scaled bitmap.
        mScaledImage = net.obletra.imagemanipulation.ImageCanvas.scaleBitmap(mImg, (int) mWidth, (int) mHeight, false, false);
        mOldCanvasW = oldCanvasWidth;
        mOldCanvasH = oldCanvasHeight;
        super.rotation = rotation;

        paint = new Paint();
    }

    public ImageAnnotation(float x, float y, float width, float height, float oldCanvasWidth, float oldCanvasHeight, Bitmap img, String key, ImageCanvas canvas,String ownerO) {
        this(x, y, width, height, oldCanvasWidth, oldCanvasHeight, 0, img, key, canvas,ownerO);


    }

    public void sizeChanged(float newCanvasWidth, float newCanvasHeight) {
        // Position and size scale per axis by the ratio of new to old canvas size. Example: an old
        // width of 800 and a new one of 400 give 0.5, so x 200 becomes 100 and width 300 becomes
        // 150.
        final float widthRatio = newCanvasWidth / mOldCanvasW;
        final float heightRatio = newCanvasHeight / mOldCanvasH;

        // adjust image size and location based on the new canvas size
        x *= widthRatio;
        mWidth *= widthRatio;

        y *= heightRatio;
        mHeight *= heightRatio;

        // scale the image
        mScaledImage = net.obletra.imagemanipulation.ImageCanvas.scaleBitmap(mImg, (int) mWidth, (int) mHeight, false, false);

        // Storing the new size makes later calls scale relative to it and leaves the percentages
        // unchanged by the resize.
        mOldCanvasW = newCanvasWidth;
        mOldCanvasH = newCanvasHeight;

        // imageCanvas is re-pointed at the canvas that MainActivity holds statically.
        this.imageCanvas = MainActivity.mImageCanvas;
    }

    @Override
    public float getWidth() {
        return mWidth;
    }
    public void setWidth(float width) {
        this.mWidth = width;
    }

    @Override
    public float getHeight() {
        return mHeight;
    }
    public void setHeight(float height) {
        this.mHeight = height;
    }

    @Override
    public void draw(Canvas canvas) {
        boolean rotated = false;
        if (rotation != 0) {
            canvas.save();
            // -1 on both axes means no pinned origin. While storeCurrentRotationOrigin has pinned
            // one, rotation pivots there; otherwise it pivots around the image centre.
            if (rotationOrigin.x != -1 && rotationOrigin.y != -1)
                canvas.rotate(rotation, rotationOrigin.x, rotationOrigin.y);
            else
                canvas.rotate(rotation, x + (mWidth / 2), y + (mHeight / 2));

            // save is paired with restore only when rotated, and the border is drawn before
            // restore, so it shares the image's rotation.
            rotated = true;
        }


        paint.setAlpha(alpha);
        canvas.drawBitmap(mScaledImage, x, y, paint);


        if (selected)
            border.draw(canvas);

        if (rotated)
            canvas.restore();
    }

    @Override
    public boolean onTouch(MotionEvent event) {

        // In red-eye mode the touch is checked first against the preview rectangle, then against
        // this image, and handled here before any selection logic.
        if(MainActivity.thisActivity.fixRedEyesEnabled){

            float rx = MainActivity.thisActivity.getRedEyesPreview().getX();
            float ry = MainActivity.thisActivity.getRedEyesPreview().getY();
            float rh = MainActivity.thisActivity.getRedEyesPreview().getHeight();
            float rw = MainActivity.thisActivity.getRedEyesPreview().getWidth();

            // Touches outside the preview fall through to the checks below; the empty branch does
            // nothing.
            if(event.getX() < rx || event.getX()   > rx + rw || event.getY() < ry || event.getY() > ry + rh){

            }else{
                //we clicked inside the red eyes rectangle

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Only the press fixes red eyes, and scaleImage rebuilds the displayed copy
                    // from mImg so the result shows. Moves and releases inside the rectangle are
                    // still consumed.
                    MainActivity.thisActivity.getRedEyesPreview().fixRedEyes();
                    scaleImage();
                    imageCanvas.invalidate();
                }

                return true;
            }


            //check if it is within this image, if so, then move the saved red eyes rectangle
            if(event.getX() < this.getX() || event.getX() > this.getX()+this.getWidth() || event.getY() < this.getY() || event.getY() > this.getY()+this.getHeight()){
                //it isnt, so leave the rectangle where it is
            }else{
                // This test uses the image's unrotated box. A touch inside it discards the saved
                // rectangle and reopens the preview at the touch point.
                MainActivity.thisActivity.setSavedRedEyesRect(null);
                MainActivity.thisActivity.showRedEyesPreview(event.getX(),event.getY());
                return true;
            }

            // When the preview's key is "Background", a touch anywhere also moves the preview
            // there.
            if(MainActivity.thisActivity.getRedEyesPreview().getmKey()=="Background"){
                MainActivity.thisActivity.setSavedRedEyesRect(null);
                MainActivity.thisActivity.showRedEyesPreview(event.getX(),event.getY());
                return true;
            }
        }



        if (!selected) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Selection needs both press and release inside the bounds. A press inside records
                // touchStart, and a press outside stores -1 and declines the event. Example: a
                // press inside followed by a release outside leaves the annotation unselected and
                // returns false.
                if (isPointInBounds(event.getX(), event.getY())) {
                    touchStartX = event.getX();
                    touchStartY = event.getY();
                    return true;
                } else {
                    touchStartX = -1;
                    touchStartY = -1;
                    return false;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // An annotation whose owner is not self_owner and is in lockedUsers cannot be
                // selected; other owners' unlocked annotations can.
                if (touchStartX != -1 && touchStartY != -1 && isPointInBounds(event.getX(), event.getY())) {
                    // annotations of other, locked users can't be selected
                    if(!owner.equals(MainActivity.self_owner) && MainActivity.lockedUsers.contains(owner)){
                        return false;
                    }

                    select();
                    touchStartX = -1;
                    touchStartY = -1;

                    return true;
                } else {
                    touchStartX = -1;
                    touchStartY = -1;
                    return false;
                }
            } else {
                return false;
            }
        } else {
            // Once selected, every event goes to the border, and its result is returned.
            return border.onTouch(event);
        }
    }

    @Override
    public void reset() {
        // After a rotation about a pinned origin, x and y shift so the image centre matches the
        // centre of the rotated rectangle's bounds. This lets draw later rotate about the centre
        // without moving the image, and the origin is then unpinned.
        if (rotationOrigin.x != -1 || rotationOrigin.y != -1) {
            RectF rect = AnnotationBorder.getBoundsOfRotatedRect(new RectF(x, y, x + mWidth, y + mHeight), rotationOrigin, rotation);

            x += rect.centerX() - (x + (mWidth / 2));
            y += rect.centerY() - (y + (mHeight / 2));

            rotationOrigin.x = -1;
            rotationOrigin.y = -1;
        }

        border.reset();
    }

    @Override
    public void fitInBounds(RectF newRect) {



        final float oldWidth = mWidth;
        final float oldHeight = mHeight;
        x = newRect.left;
        y = newRect.top;
        mWidth = newRect.width();
        mHeight = newRect.height();
        // A degenerate target rectangle is clamped: a width or height of 0 or less becomes 1, so
        // scaleBitmap always gets a positive size.
        if (mWidth <= 0)
            mWidth = 1;
        if (mHeight <= 0)
            mHeight = 1;

        // we don't want to recompute the bitmap if the size didn't actually change (i.e. the origin changed)
        if (mWidth != oldWidth || mHeight != oldHeight)
            mScaledImage = net.obletra.imagemanipulation.ImageCanvas.scaleBitmap(mImg, (int) mWidth, (int) mHeight, false, false);

        imageCanvas.invalidate();
    }

    public void scaleImage(){
        // The previous scaled copy is recycled before a new one is made from mImg, which stays
        // untouched.
        if (mScaledImage != null) {
            if (!mScaledImage.isRecycled())
                mScaledImage.recycle();
            mScaledImage = null;
        }
        mScaledImage = net.obletra.imagemanipulation.ImageCanvas.scaleBitmap(mImg, (int) mWidth, (int) mHeight, false, false);
    }

    /**
     * Example: x 200 on an 800 px reference canvas gives 0.25.
     */
    public float getPercentageX() {
        return x / mOldCanvasW;
    }

    public float getPercentageY() {
        return y / mOldCanvasH;
    }

    public float getPercentageWidth() {
        return mWidth / mOldCanvasW;
    }

    public float getPercentageHeight() {
        return mHeight / mOldCanvasH;
    }

    public void drawUnscaled(Canvas canvas) {
        // Percentages are mapped onto the target canvas, so 0.25 on a 2000 px canvas places x at
        // 500. Each call scales a new bitmap from mImg at that canvas's resolution and draws it
        // without rotation, using a fresh Paint, so alpha is not applied.
        final float x = getPercentageX() * canvas.getWidth();
        final float y = getPercentageY() * canvas.getHeight();
        final float w = getPercentageWidth() * canvas.getWidth();
        final float h = getPercentageHeight() * canvas.getHeight();

        Bitmap scaledUpImg = net.obletra.imagemanipulation.ImageCanvas.scaleBitmap(mImg, (int) w, (int) h, false, false);
        canvas.drawBitmap(scaledUpImg, x, y, new Paint());
    }

    public String getSerializableString() {
        // Stickers store absolute pixels plus the reference canvas size, while images store
        // percentages. One particular owner value gets extra ClickAction lines after its Image
        // line. Image records end with \r\n, and the sticker line does not.
        if (assetType == "stickers")
            return "Sticker:" + this.x + "," + this.y + "," + this.getWidth() + "," + this.getHeight() + "," + mOldCanvasW + "," + mOldCanvasH + "," + this.rotation + "," + this.owner + "," + this.mKey;
        else if (this.owner.equals("15550100123")) {
            return "Image:" + this.getPercentageX() + "," + this.getPercentageY() + "," + this.getPercentageWidth() + "," + this.getPercentageHeight() + "," + this.rotation + "," + this.owner + "," + this.mKey +
                    "\r\nClickAction:ReplaceImage," + this.mKey + "," + this.getPercentageX() + "," + this.getPercentageY() + "," + this.getPercentageWidth() + "," + this.getPercentageHeight() + "," + this.rotation + "," + this.owner + "," + "/data/data/com.example.chatapp/9894/thumbnails/m_1457060657_1457226830189.png" +
                    "\r\nClickAction:Toast,"+this.mKey+",short,Switched to happy face"+
                    "\r\nClickAction:IM,"+this.mKey+",hidden,Example of a hidden reply message"+
                    "\r\nClickAction:IM,"+this.mKey+",normal,Example of a normal IM"+
                    "\r\nClickAction:ReplaceImage,/data/data/com.example.chatapp/9894/thumbnails/m_1457060657_1457226830189.png," + this.getPercentageX() + "," + this.getPercentageY() + "," + this.getPercentageWidth() + "," + this.getPercentageHeight() + "," + this.rotation + "," + this.owner + "," + this.mKey+
                    "\r\nClickAction:Toast,/data/data/com.example.chatapp/9894/thumbnails/m_1457060657_1457226830189.png,short,Switched to Chain Saw"+
                    "\r\n";

        } else
            return "Image:" + this.getPercentageX() + "," + this.getPercentageY() + "," + this.getPercentageWidth() + "," + this.getPercentageHeight() + "," + this.rotation + "," + this.owner + "," + this.mKey + "\r\n";
    }

    @Override
    public void deselect(){
        // Unlike select, this does not call the superclass; it clears the flag and hides the image
        // controls.
        selected = false;
        MainActivity.thisActivity.mImageAnnotationMenuBtn.setVisibility(View.GONE);
        MainActivity.thisActivity.mImageAnnotationOpacitySeekBar.setVisibility(View.GONE);

        MainActivity.thisActivity.mMoveTopButton.setVisibility(View.GONE);
        MainActivity.thisActivity.mMoveBottomButton.setVisibility(View.GONE);
    }
    @Override
    public void select(){
        super.select();
        MainActivity.thisActivity.mImageAnnotationMenuBtn.setVisibility(View.VISIBLE);
        MainActivity.thisActivity.mImageAnnotationOpacitySeekBar.setVisibility(View.VISIBLE);
        // The seek bar is set to the current alpha so it shows this annotation's opacity.
        MainActivity.thisActivity.mImageAnnotationOpacitySeekBar.setProgress(alpha);

        MainActivity.thisActivity.mMoveTopButton.setVisibility(View.VISIBLE);
        MainActivity.thisActivity.mMoveBottomButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isPointInBounds(float pointX, float pointY) {
        // The touch point is rotated by -rotation about the centre into the image's unrotated
        // frame, then tested against the axis-aligned box. The comparisons are strict, so a point
        // exactly on an edge counts as outside.
        PointF pt = new PointF(pointX, pointY);
        PointF center = new PointF(x + (getWidth() / 2), y + (getHeight() / 2));
        pt = AnnotationBorder.getRotatedPoint(pt, center, -rotation);
        return (pt.x > x && pt.x < x + mWidth && pt.y > y && pt.y < y + mHeight);
    }

    @Override
    public Annotation duplicate() {
        float width = mWidth;
        float height = mHeight;
        float oldWidth = mOldCanvasW;
        float oldHeight = mOldCanvasH;
        float rot = rotation;

        Bitmap img = Bitmap.createBitmap(mImg);

        String key = mKey;

        // The duplicate is placed at 0,0 with the same size, reference canvas, rotation, key,
        // owner and asset type, and it is attached to MainActivity's canvas. alpha and colorMask
        // keep their defaults.
        ImageAnnotation duplicate = new ImageAnnotation(0, 0, width, height, oldWidth, oldHeight, rot, img, key, MainActivity.thisActivity.mImageCanvas,owner);

        duplicate.setAssetType(assetType);
        return duplicate;
    }

    @Override
    public void storeCurrentRotationOrigin() {
        // Pins the centre as rotation origin and records the size before rotation; reset later
        // uses the pinned origin and then clears it.
        rotationOrigin.x = x + (mWidth / 2);
        rotationOrigin.y = y + (mHeight / 2);
        preRotWidth = mWidth;
        preRotHeight = mHeight;
    }

    public void flipHorizontally(){
        Matrix m = new Matrix();
        // A scale of -1 on x mirrors left to right. createBitmap with this matrix gives a mirrored
        // source, and the scaled copy is rebuilt from it.
        m.preScale(-1, 1);
        mImg = Bitmap.createBitmap(mImg, 0, 0, mImg.getWidth(), mImg.getHeight(), m, false);
        scaleImage();
        imageCanvas.invalidate();
    }

    public void flipVertically(){
        Matrix m = new Matrix();
        m.preScale(1, -1);
        mImg = Bitmap.createBitmap(mImg, 0, 0, mImg.getWidth(), mImg.getHeight(), m, false);
        scaleImage();
        imageCanvas.invalidate();
    }

    public String getmKey() {
        return mKey;
    }

    public Bitmap getmImg() {
        return mImg;
    }

    public void setmImg( Bitmap img) {

        // The old source bitmap is recycled, so callers must not keep using it. mScaledImage is
        // not rebuilt here; scaleImage does that.
        if (mImg != null) {
            if (!mImg.isRecycled())
                mImg.recycle();
            mImg = null;
        }

        mImg = img;
    }

    public String getAssetType() {
        return assetType;
    }

    public void setAssetType(String assetType) {
        this.assetType = assetType;
    }


    public void setColorMask(){
        int imgW = mImg.getWidth();
        int imgH = mImg.getHeight();

        // colorMask is read as hue, saturation and value and turned into one RGB colour, whose
        // channels are added to every pixel.
        int color = Color.HSVToColor(colorMask);


        Bitmap res = Bitmap.createBitmap(imgW,imgH,mImg.getConfig());

        for(int x = 0; x < imgW;x++){
            for(int y = 0; y < imgH;y++){
                int pixel = mImg.getPixel(x,y);

                int pixelA = Color.alpha(pixel);

                int pixelR = Color.red(pixel);
                int pixelG = Color.green(pixel);
                int pixelB = Color.blue(pixel);

                //mask

                pixelR += Color.red(color);
                // Sums are clamped to 0..255: a pixel red of 200 plus a mask red of 100 gives 300,
                // which is stored as 255. Alpha is copied unchanged.
                if(pixelR > 255){
                    pixelR = 255;
                }else if(pixelR < 0){
                    pixelR = 0;
                }

                pixelG += Color.green(color);
                if(pixelG > 255){
                    pixelG = 255;
                }else if(pixelG < 0){
                    pixelG = 0;
                }

                pixelB += Color.blue(color);
                if(pixelB > 255){
                    pixelB = 255;
                }else if(pixelB < 0){
                    pixelB = 0;
                }

                int newPixel = Color.argb(pixelA,pixelR,pixelG,pixelB);

                res.setPixel(x,y,newPixel);
            }
        }

        // The result replaces mImg, so repeated calls add the mask on top of earlier results.
        mImg = res;

        mScaledImage.recycle();
        mScaledImage = null;

        mScaledImage = net.obletra.imagemanipulation.ImageCanvas.scaleBitmap(mImg, (int) mWidth, (int) mHeight, false, false);
    }

    public void autoColorBalance(){
        int imgW = mImg.getWidth();
        int imgH = mImg.getHeight();

        Bitmap res = Bitmap.createBitmap(imgW,imgH,mImg.getConfig());


        // Each channel is scaled by 255 divided by the matching channel of this target colour, so
        // a pixel equal to the target becomes white.
        String targetHex = "#F6FADE";
        int imgColor = Color.parseColor(targetHex);

        int targetR = Color.red(imgColor); //target red
        int targetG = Color.green(imgColor); //target green
        int targetB = Color.blue(imgColor); //target blue

        for(int x = 0; x < imgW;x++){
            for(int y = 0; y < imgH;y++){
                int pixel = mImg.getPixel(x,y);

                int pixelA = Color.alpha(pixel);

                int pixelR = Color.red(pixel);
                int pixelG = Color.green(pixel);
                int pixelB = Color.blue(pixel);

                //mask
                pixelR = (int) ((255f/targetR)*pixelR);
                // Example: with a target channel of 200, a value of 100 becomes (int)(1.275*100) =
                // 127, and values at or above the target clamp to 255.
                if(pixelR > 255){
                    pixelR = 255;
                }else if(pixelR < 0){
                    pixelR = 0;
                }

                pixelG = (int) ((255f/targetG)*pixelG);
                if(pixelG > 255){
                    pixelG = 255;
                }else if(pixelG < 0){
                    pixelG = 0;
                }

                pixelB = (int) ((255f/targetB)*pixelB);
                if(pixelB > 255){
                    pixelB = 255;
                }else if(pixelB < 0){
                    pixelB = 0;
                }

                int newPixel = Color.argb(pixelA,pixelR,pixelG,pixelB);

                res.setPixel(x,y,newPixel);
            }
        }

        mImg = res;

        // mImg is replaced first, so the scaled copy rebuilt here shows the balanced image on the
        // next draw.
        mScaledImage = net.obletra.imagemanipulation.ImageCanvas.scaleBitmap(mImg, (int) mWidth, (int) mHeight, false, false);
    }
}
