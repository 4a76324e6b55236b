/*
 * Draws free-hand strokes over an ImageView. Each touch event goes both to a Brush and to the
 * view's own touch_start, touch_move and touch_up, which build mPath with quadratic smoothing and,
 * on release, store it together with its stroke width. onDraw replays every stored stroke at its
 * own width, then draws the stroke in progress. Undo, Redo and clear move paths and widths between
 * two stacks, and starting a new stroke empties the redo stack. Finished strokes are also drawn
 * onto mCanvas, an offscreen canvas over the bitmap im, and the view's rendered output can be
 * written out as PNG.
 */
package net.obletra.imagemanipulation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import net.obletra.imagemanipulation.brushes.Brush;
import net.obletra.imagemanipulation.brushes.CircleBrush;

public class DrawView extends ImageView implements View.OnTouchListener {

    // drawing path
    private Path path;
    /**
     * Parallel lists: entry i of lineWidth is the stroke width of entry i of paths, and every add
     * and remove touches both so the indices stay aligned.
     */
    private ArrayList<Path> paths = new ArrayList<Path>();
    /**
     * Redo stack, kept in step with undonelineWidth in the same way as paths and lineWidth.
     */
    private ArrayList<Path> undonePaths = new ArrayList<Path>();
    private ArrayList<Float> lineWidth = new ArrayList<Float>();
    private ArrayList<Float> undonelineWidth = new ArrayList<Float>();

    private Bitmap im=null;
    // canvas drawing onto the image
    private Canvas mCanvas;

    // drawing path
    private Path mPath;

    // drawing and canvas paint
    private static Paint mPaint;

    private Brush currentBrush;

    private float mX, mY;
    /**
     * Minimum movement in pixels, on either axis, before a touch point is added to the path;
     * smaller jitters are ignored.
     */
    private static final float TOUCH_TOLERANCE = 4;


    public DrawView(Context context, AttributeSet attrs){
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);

        // The view listens to its own touches, so onTouch receives every gesture made on it.
        this.setOnTouchListener(this);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);

        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(6);
        mPath = new Path();


        // Placeholder 1x1 bitmap that gives mCanvas a target before onSizeChanged supplies the
        // real view size.
        im= Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        mCanvas = null;

        System.gc();

        currentBrush = new CircleBrush();
        mCanvas = new Canvas(im);
        mCanvas.drawColor(Color.TRANSPARENT);

    }

    @Override
    public void setImageBitmap (Bitmap bm){
        super.setImageBitmap(bm);
        im = bm;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Replaces im with a transparent bitmap of the new view size and points mCanvas at it, so
        // offscreen strokes line up with view coordinates.
        im = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        mCanvas = null;

        System.gc();

        mCanvas = new Canvas(im);
        mCanvas.drawColor(Color.TRANSPARENT);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        try {


            super.onDraw(canvas);
            // pi indexes lineWidth alongside the paths loop, which relies on the two lists having
            // equal length.
            int pi = 0;
            float oldWidth = getStrokeWidth();
            for (Path p : paths) {
                mPaint.setStrokeWidth(lineWidth.get(pi));
                canvas.drawPath(p, mPaint);
                pi++;
            }

            // The width is restored after the replay so the in-progress stroke, drawn next, uses
            // the width the user picked rather than the width of the last stored stroke.
            setStrokeWidth(oldWidth);
            canvas.drawPath(mPath, mPaint);
        }catch(Exception e){

        }
    }

    private void touch_start(float x, float y) {
        // Starting a new stroke empties the redo history, so Redo cannot bring back strokes undone
        // before this one.
        undonePaths.clear();
        undonelineWidth.clear();
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // The previous point becomes the control point and the midpoint to the new point
            // becomes the end point, which smooths the curve. Example: from (10,10), a move to
            // (20,10) passes the tolerance, adds a curve ending at (15,10), and mX becomes 20.
            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;
        }
    }
    private void touch_up(float x, float y) {
        // No accepted movement since the last point means a tap, and a 1 px line makes it leave a
        // visible dot. Otherwise the path is finished at the last accepted point, because the
        // curves stop at midpoints.
        if(x==mX && y==mY){
            touch_move(x, y);
            mPath.lineTo(x + 1, y);
        }else{
            mPath.lineTo(mX, mY);
        }
        // commit the path to our offscreen
        mCanvas.drawPath(mPath, mPaint);
        // The path and the current width are stored together; mPath then gets a fresh object so
        // later strokes do not change the stored one.
        paths.add(mPath);
        lineWidth.add(getStrokeWidth());

        mPath = new Path();


    }

    public void Undo(){
        if(paths.size()>0) {
            // The last stroke and its width are moved, not discarded, so Redo can restore them in
            // the reverse order of undoing.
            undonePaths.add(paths.remove(paths.size() - 1));
            undonelineWidth.add(lineWidth.remove(lineWidth.size() - 1));
            invalidate();
        }
    }
    public void Redo() {
        if(undonePaths.size()>0) {
            paths.add(undonePaths.remove(undonePaths.size() - 1));
            lineWidth.add(undonelineWidth.remove(undonelineWidth.size() - 1));
            invalidate();
        }
    }

    public boolean isUndoable(){
        return paths.size()>0;
    }

    public boolean isRedoable(){
        return undonePaths.size()>0;
    }

    public void clear(){
        // Strokes are taken from the end, so the first stroke ends up on top of the redo stack and
        // Redo restores strokes in their original order. Example: paths A,B,C give undonePaths
        // C,B,A, and Redo returns A first.
        while(paths.size()>0){
            undonePaths.add(paths.remove(paths.size() - 1));
            undonelineWidth.add(lineWidth.remove(lineWidth.size() - 1));
        }
        // The displayed image is replaced by a blank 100x100 bitmap, which im then also refers to.
        im= Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        setImageBitmap(im);
        invalidate();
    }

    public void setStrokeWidth(float width){

        mPaint.setStrokeWidth(width);

    }

    public float getStrokeWidth(){
        return mPaint.getStrokeWidth();
    }

    public Canvas getCanvas(){
        return  mCanvas;
    }

    public Bitmap getBitmap(){
        // The result is the view's drawing cache, so it captures what the view renders, image plus
        // strokes, rather than the bitmap im.
        buildDrawingCache();
        return getDrawingCache();
    }

    /**
     * Only the im reference changes; mCanvas and the displayed image keep their current bitmaps.
     */
    public void SetBitmapSize(int width, int height)
    {

        im = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

    }

    public void saveCanvas(String Filename){


        OutputStream fOut = null;


        try {
            fOut = new FileOutputStream(Filename);

            // Only FileNotFoundException is caught, and the stream is closed in finally whether or
            // not compression succeeds.
            getBitmap().compress(Bitmap.CompressFormat.PNG, 100, fOut);


        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }finally {
            if(fOut!=null){
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    public void deleteBitmap(){


        // After recycling, im can no longer be drawn onto or displayed.
        if (im != null) {
            im.recycle();
            System.gc();
        }

    }
    @Override
    public void finalize(){
        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void loadCanvas(String strURL){
    }


    @Override
    public boolean onTouch(View arg0, MotionEvent event) {
        if(event.getAction()==event.ACTION_DOWN){
            // Each gesture starts a new Path handed to the Brush, kept apart from mPath, which the
            // view's own touch handlers build.
            path = new Path();
            currentBrush.mouseDown(path,event.getX(),event.getY());
            touch_start(event.getX(), event.getY());
            invalidate();

        }else if(event.getAction()==event.ACTION_MOVE) {
            currentBrush.mouseMove(path, event.getX(), event.getY());
            touch_move(event.getX(), event.getY());
            invalidate();

        }else if(event.getAction()==event.ACTION_UP){
            currentBrush.mouseUp(path, event.getX(), event.getY());
            touch_up(event.getX(), event.getY());
            invalidate();


        }
        // Every event is consumed, including actions not handled here, so the view keeps receiving
        // the rest of each gesture.
        return true;

    }
}
