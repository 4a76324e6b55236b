package net.obletra.imagemanipulation;

import static net.obletra.imagemanipulation.MainActivity.mImageCanvas;
import static net.obletra.imagemanipulation.MainActivity.mRetainFragment;
import static net.obletra.imagemanipulation.MainActivity.thisActivity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/*
 * Annotation for instantly previewing enhanced photos
 */

// Annotation bounds will always match the bounds of the bitmap and cannot be adjusted by the user


public class PreviewAnnotation extends ImageAnnotation
{
    /**
     * Offset in the background bitmap where this preview's pixels are drawn and later restored.
     */
    float deltaX;
    float deltaY;
    private String key;

    public PreviewAnnotation(float originX, float originY, float boundsWidth, float boundsHeight, Bitmap b, String key, String owner) {
         super(originX, originY, boundsWidth, boundsHeight, boundsWidth, boundsHeight, 0, b, key, mImageCanvas, owner);
         this.key = key;
    }

    @Override
    public void deselect() {
        thisActivity.hideRedEyesPreview();
    }

    @Override
    public void select() {

    }

    @Override
    public boolean isPointInBounds(float x, float y) {
        // Every point misses, so touch hit tests never pick this annotation.
        return false;
    }

    public void fixRedEyes() {

        ImageAnnotation previewAnnotation = this;

        // Saved before the pixel loop so undoRedEyes can paint this region back at the same
        // offset.
        thisActivity.setSavedRedEyesRect(this.getmImg().copy(this.getmImg().getConfig(), true));
        thisActivity.setSavedRedEyesRectCoordinates(new PointF(deltaX, deltaY));

        for (int x = 0; x < this.getWidth(); ++x)
        {
            for (int y = 0; y < this.getHeight(); ++y)
            {

                int pixel = this.getmImg().getPixel(x, y);
                // The arithmetic shift makes a negative for alpha of 0x80 and up (0xff gives -1).
                // Color.argb shifts it left by 24 again, so the top byte comes back unchanged.
                int a = ((pixel & 0xff000000) >> 24);
                int r = ((pixel & 0x00ff0000) >> 16);
                int g = ((pixel & 0x0000ff00) >> 8);
                int b = ((pixel & 0x000000ff) >> 0);

                // (g + b) / 2 is integer division before widening, so g=31, b=40 gives 35.0. A
                // pixel is treated as red when r is more than 1.5 times that mean: r=200, g=100,
                // b=60 gives avg 80, ratio 2.5, and red becomes 80. With g=b=0, any r>0 gives an
                // infinite ratio and red becomes 0; r=0 gives NaN and no change.
                float avg = (g + b) / 2;

                if (r / avg > 1.5) {
                    this.getmImg().setPixel(x, y, Color.argb(a, (int)avg, g, b));
                }
            }
        }

        previewAnnotation.scaleImage();

        Bitmap bg = thisActivity.fixEyesImageAnnotation.getmImg();
        // Canvas needs a mutable bitmap. convertToMutable also recycles bg, so only newBG is used
        // from here on.
        Bitmap newBG = convertToMutable(bg);

        Canvas canvasOnBG = new Canvas(newBG);
        canvasOnBG.drawBitmap(previewAnnotation.getmImg(), deltaX, deltaY, null);

        thisActivity.fixEyesImageAnnotation.setmImg(newBG);
        // Only a background target resets flips, caches the result as "temp" and switches to the
        // apply/cancel buttons; other targets just get the undo button.
        if ("Background".equals(thisActivity.fixEyesImageAnnotation.getmKey())) {
            mImageCanvas.setBackgroundBitmap(newBG);

            mRetainFragment.mRetainedCache.put("temp", newBG);

            mImageCanvas.isHorizontallyFlipped = false;
            mImageCanvas.isVerticallyFlipped = false;

            thisActivity.hideRedEyesPreview();
            thisActivity.mApplyBtn.setVisibility(View.VISIBLE);
            thisActivity.mCancelBtn.setVisibility(View.VISIBLE);
            thisActivity.setButtonsEnabled(false);


        } else {
            thisActivity.showmUndoBtnRedEyes();
        }

    }

    public void undoRedEyes() {
        if (thisActivity.getSavedRedEyesRect() == null) {
            return;
        }

        Bitmap bg = thisActivity.fixEyesImageAnnotation.getmImg();
        Bitmap newBG = convertToMutable(bg);

        Canvas canvasOnBG = new Canvas(newBG);
        canvasOnBG.drawBitmap(thisActivity.getSavedRedEyesRect(), thisActivity.getSavedRedEyesRectCoordinates().x, thisActivity.getSavedRedEyesRectCoordinates().y, null);

        thisActivity.fixEyesImageAnnotation.setmImg(newBG);
        this.setmImg(thisActivity.getSavedRedEyesRect());

        if ("Background".equals(thisActivity.fixEyesImageAnnotation.getmKey())) {
            mImageCanvas.setBackgroundBitmap(newBG);
        }

        this.scaleImage();
        thisActivity.fixEyesImageAnnotation.scaleImage();


        mImageCanvas.invalidate();
        // Cleared so a second undo returns early at the null check.
        thisActivity.setSavedRedEyesRect(null);
    }

    public void setDeltaX(float x) {
        deltaX = x;
    }

    public void setDeltaY(float y) {
        deltaY = y;
    }


    /**
     * Copies the pixels through a memory-mapped temp file, so the source can be recycled before
     * its mutable replacement is allocated. Callers must not use the passed bitmap afterwards. On
     * I/O failure the error is only printed and imgIn is returned as it stood then.
     */
    public static Bitmap convertToMutable(Bitmap imgIn) {
        try {
            //this is the file going to use temporally to save the bytes.
            // This file will not be a image, it will store the raw byte data.
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + "temp.tmp");

            //Open an RandomAccessFile
            //Make sure you have added uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"
            //into AndroidManifest.xml file
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");

            // get the width and height of the source bitmap.
            int width = imgIn.getWidth();
            int height = imgIn.getHeight();
            // Size and config are read before recycle because the replacement bitmap is built from
            // them.
            Bitmap.Config type = imgIn.getConfig();

            //Copy the byte to the file
            //Assume source bitmap loaded using options.inPreferredConfig = Config.ARGB_8888;
            FileChannel channel = randomAccessFile.getChannel();
            // The mapping must hold every pixel byte: 100x50 ARGB_8888 has 400 row bytes, so 20000
            // bytes.
            MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes()*height);
            imgIn.copyPixelsToBuffer(map);
            //recycle the source bitmap, this will be no longer used.
            imgIn.recycle();
            System.gc();// try to force the bytes from the imgIn to be released

            //Create a new bitmap to load the bitmap again.
            imgIn = Bitmap.createBitmap(width, height, type);
            // copyPixelsToBuffer left the position at the end; without the rewind nothing would be
            // read back.
            map.position(0);
            //load it back from temporary
            imgIn.copyPixelsFromBuffer(map);
            //close the temporary file and channel, then delete that also
            channel.close();
            randomAccessFile.close();

            // delete the temp file
            file.delete();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return imgIn;
    }


}
