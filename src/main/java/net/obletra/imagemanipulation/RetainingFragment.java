/*
 * Holds editor state in a fragment kept alive across configuration changes, so annotations,
 * drawing paths, border names, caches and UI flags survive activity recreation.
 * findOrCreateRetainingFragment returns the instance registered under a fixed tag, creating it on
 * first use. The annotation list is the shared model: selection queries scan it for the selected
 * flag, and editing, layering, duplicating and deleting work on it, then update activity controls
 * and invalidate the canvas. mEditingIndex ties keyboard editing to one list entry and is reset to
 * -1 when editing ends.
 */
package net.obletra.imagemanipulation;

import static net.obletra.imagemanipulation.MainActivity.mImageCanvas;
import static net.obletra.imagemanipulation.MainActivity.thisActivity;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.LruCache;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class RetainingFragment extends Fragment {

    /**
     * Tag used both to add the fragment and to find it again, so a recreated activity gets the
     * same instance.
     */
    private static final String TAG = "RetainingFragment";

    // instances which are retained across configurations
    public String imagePath;
    public LruCache<String, Bitmap> mRetainedCache;
    public String mMainImgPath = null;
    public String mBgImgPath = null;

    public boolean isBadDevice() { return true; }

    int mBorderIndex = 0;
    public CharSequence[] mBorderNames;

    public boolean mToolBarShown = false;
    public boolean mAddingAnnotation = false;
    public boolean mAddingSpeechBubbleAnnotation = false;
    public boolean mKeyboardIsTyping = false;
    public boolean mToolbarHidden = false;
    /**
     * Index into mAnnotations of the text annotation being typed into, or -1 when none.
     */
    public int mEditingIndex = -1;
    public float mNewAnnotationX;
    public float mNewAnnotationY;
    Bitmap mCachedCanvas;

    ArrayList<Annotation> mAnnotations;

    ArrayList<Path> mPath;
    ArrayList<Float> mLineWidth;
    ArrayList<Integer> mPathColors;

    ArrayList<Path> mUndonePath;
    ArrayList<Float> mUndoneLineWidth;
    ArrayList<Integer> mUndonePathColors;
    ArrayList<float[]> mVertsList;
    ArrayList<float[]> mUndoneVertsList;

    /**
     * Builds empty lists for annotations, paths, widths, colors, vertices and their undone
     * counterparts, and reads border asset names through the activity's asset manager, so
     * thisActivity must already be set.
     */
    public RetainingFragment()
    {
        AssetManager assetManager = thisActivity.getAssets();
        // Border names stay an empty array if the asset manager is missing or listing the borders
        // folder fails.
        this.mBorderNames = new String[0];
        try {
            if (assetManager != null)
                mBorderNames = assetManager.list("borders");
        } catch (IOException ignored) {}

        mAnnotations = new ArrayList<>();

        mPath = new ArrayList<>();
        mLineWidth = new ArrayList<>();
        mPathColors = new ArrayList<>();

        mUndonePath = new ArrayList<>();
        mUndoneLineWidth = new ArrayList<>();
        mUndonePathColors = new ArrayList<>();
        mVertsList = new ArrayList<>();
        mUndoneVertsList = new ArrayList<>();
    }

    /**
     * Returns the fragment already added under TAG, or creates one and commits its addition; the
     * commit is queued, not run at once.
     */
    public static RetainingFragment findOrCreateRetainingFragment(FragmentManager fm) {
        RetainingFragment fragment = (RetainingFragment) fm.findFragmentByTag(TAG);

        if(fragment == null) {
            fragment = new RetainingFragment();
            fm.beginTransaction().add(fragment, TAG).commit();
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps these fields alive when the activity is rebuilt on
        // rotation; without it every list would start empty again.
        setRetainInstance(true);
    }

    /**
     * Marks the toolbar hidden and the keyboard typing, opens the keyboard, appends the annotation
     * and makes its list position the editing index.
     */
    public void addTextAnnotation(TextAnnotation newTextAnnotation) {
        mToolbarHidden = true;
        mKeyboardIsTyping = true;
        thisActivity.toggleKeyBoard(true);
        mAnnotations.add(newTextAnnotation);
        this.mEditingIndex = mAnnotations.indexOf(newTextAnnotation);
    }

    /**
     * An index of -1 is ignored, so callers can pass a search result such as getSelectedTextIndex
     * directly.
     */
    public void enterEditMode(int index) {
        if (index != -1) {

            thisActivity.toggleToolBar(false, false);
            mToolbarHidden = true;
            mKeyboardIsTyping = true;
            thisActivity.toggleKeyBoard(true);
            this.mEditingIndex = index;
        }
    }

    /**
     * Ends typing: an edited annotation whose text is still empty is removed instead of being
     * selected, so blank text does not stay in the list. The toolbar is only restored if editing
     * had marked it hidden.
     */
    public void disableEditing() {
        mAddingAnnotation = false;

        mKeyboardIsTyping = false;
        thisActivity.toggleKeyBoard(false);

        if (this.mEditingIndex != -1) {

            if (((TextAnnotation) mAnnotations.get(this.mEditingIndex)).getText().equals("")) {
                mAnnotations.remove(this.mEditingIndex);
            } else {
                mAnnotations.get(this.mEditingIndex).select();
            }
            this.mEditingIndex = -1;
        }
        if (mToolbarHidden) {
            thisActivity.toggleToolBar(true, false);
            mToolbarHidden = false;
        }
    }

    public void updateColorButtons() {
        if (getSelectedTextIndex() != -1) {
            TextAnnotation lastTextAnnotation = (TextAnnotation) mAnnotations.get(getSelectedTextIndex());
            thisActivity.mFontColorBtn.setTextColor(lastTextAnnotation.getFontPaint().getColor());
            // Converting through HSV and back with alpha 255 drops the background color's alpha,
            // so a half-transparent 0x80FF0000 tints the button as opaque 0xFFFF0000.
            float[] hsv = new float[]{0.0f, 0.0f, 0.0f};
            Color.colorToHSV(lastTextAnnotation.getBackgroundPaint().getColor(), hsv);
            int copy = Color.HSVToColor(255, hsv);
            thisActivity.mBackGroundColorBtn.getBackground().setColorFilter(copy, PorterDuff.Mode.MULTIPLY);
        }
    }

    public Annotation getSelected() {
        for (Annotation a : mAnnotations) {
            if (a.selected) {
                return a;
            }
        }
        return null;
    }

    /**
     * Scans the whole list and keeps the last selected text annotation, so with several selected
     * the highest index wins; -1 if none.
     */
    public int getSelectedTextIndex() {
        TextAnnotation last = null;
        for (Annotation a : mAnnotations) {
            if (a instanceof TextAnnotation && a.selected) {
                last = ((TextAnnotation) a);
            }
        }
        if (last != null) {
            return mAnnotations.indexOf(last);
        } else {
            return -1;
        }
    }

    /**
     * Unlike the text search, this stops at the first selected image annotation.
     */
    public int getSelectedImageIndex() {
        ImageAnnotation first = null;
        for (Annotation a : mAnnotations) {
            if (a instanceof ImageAnnotation && a.selected) {
                first = ((ImageAnnotation) a);
                break;
            }
        }
        if (first != null) {
            return mAnnotations.indexOf(first);
        } else {
            return -1;
        }
    }

    /**
     * Deselects every annotation and hides the color, image menu and opacity controls that belong
     * to a selection.
     */
    public void deselectAll() {
        for (Annotation a : mAnnotations) {
            if (a instanceof TextAnnotation) {
                ((TextAnnotation) a).deselect();
            } else {
                ((ImageAnnotation) a).deselect();
            }
        }
        thisActivity.mColorBtnLayout.setVisibility(View.GONE);
        thisActivity.mImageAnnotationMenuBtn.setVisibility(View.GONE);
        thisActivity.mImageAnnotationOpacitySeekBar.setVisibility(View.GONE);
    }

    public void duplicateSelected()
    {
        Annotation selected = getSelected();
        // Deselecting before the copy is made and added leaves the copy as the only selected
        // annotation.
        deselectAll();

        if (selected != null) {
            // The copy is appended at the end of the list; copies that are neither image nor text
            // annotations are not added.
            Annotation duplicated = selected.duplicate();

            if (duplicated instanceof ImageAnnotation) {
                ImageAnnotation annotation = (ImageAnnotation) duplicated;
                mAnnotations.add(annotation);
                annotation.select();
            } else if (duplicated instanceof  TextAnnotation) {
                TextAnnotation txtAnnotation = (TextAnnotation) duplicated;
                mAnnotations.add(txtAnnotation);
                txtAnnotation.select();
            }
        }
    }

    /**
     * Swaps the selection one step toward the end of the list and reselects it at its new index.
     * If it is already last, nothing moves and the canvas flag drawOnTopOfAll is cleared instead;
     * with no selection, indexOf gives -1 and neither branch runs.
     */
    public void moveTopSelected()
    {
        Annotation selected = getSelected();
        int index = mAnnotations.indexOf(selected);

        if ( selected != null && index < mAnnotations.size()-1 ) {
            deselectAll();
            Collections.swap(mAnnotations, index, index+1);
            mAnnotations.get(index+1).select();
        }
        if ( selected != null && index == mAnnotations.size()-1 ) {
            mImageCanvas.drawOnTopOfAll = false;
            mImageCanvas.invalidate();
        }
    }

    /**
     * Mirror of moveTopSelected: one step toward the start of the list, and at index 0 it sets
     * drawOnTopOfAll instead of moving.
     */
    public void moveBottomSelected()
    {
        Annotation selected = getSelected();
        int index = mAnnotations.indexOf(selected);

        if ( selected != null && index != 0 ) {
            deselectAll();
            Collections.swap(mAnnotations, index, index-1);
            mAnnotations.get(index-1).select();
        }
        if ( selected != null && index == 0 ) {
            mImageCanvas.drawOnTopOfAll = true;
            mImageCanvas.invalidate();
        }
    }

    /**
     * Deselects first so selection controls are hidden even when nothing was selected, then
     * removes the selected annotation and redraws.
     */
    public void deleteSelected()
    {
        Annotation selected = getSelected();
        deselectAll();
        if (selected != null) {
            mAnnotations.remove(selected);
        }
        mImageCanvas.invalidate();
    }

    public void deleteAll()
    {
        deselectAll();

        // Removes from the front until the list is empty.
        while ( mAnnotations.size() > 0 ) {
            mAnnotations.remove(0);
        }
        mImageCanvas.invalidate();
    }

}
