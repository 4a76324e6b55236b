/*
 * Sizes and caches icon and picture bitmaps, and turns chat message text with double-bracket
 * markup into a SpannableStringBuilder carrying images, clickable buttons, links, search
 * highlights and text styles. Numbered icons go through getSmall, getTiny or getLarge into
 * getIcon, which reads icon_<id>_<big|small>.png under SIMPBackgroundService.main_path or asks
 * SIMPBackgroundService.downloadIcon for it and returns null. In that case getSpannableString
 * shows the shared deadIcon placeholder instead. setSmallSize and setLargeSize must run first:
 * until they do, the icon sizes stay 0, getIcon returns null and deadIcon is null. Picture files
 * go through getDims and getImage or loadScaled, which fit them to limits, turn them upright from
 * EXIF and can write a PNG thumbnail keyed by a uid.
 */
package net.obletra.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// store information
// width, height, uniqueid (for chat), bitmap
public class ImageCache {

    /**
     * Read only by getIcon for tiny icons, which are sized mainLineHeight + 10 pixels. At its
     * starting value of 0 that gives 10.
     */
    public static int mainLineHeight = 0;
    /**
     * Placeholder drawn by getSpannableString for every [[I#n]] tag whose icon could not be
     * loaded. It is null until setSmallSize builds it, and each setSmallSize call replaces it.
     */
    public static BitmapDrawable deadIcon = null;

    /**
     * Stays 0 until setSmallSize stores a rounded size. getIcon returns null while the size it
     * needs is 0.
     */
    public int iconSmallSize = 0;
    public int iconLargeSize = 0;

    /**
     * Plain accessor. getIcon reads it for icons that are neither big nor tiny.
     */
    public int iconGetSmallSize(Context ct) throws Exception, OutOfMemoryError
    {
        return(iconSmallSize);
    }

    public int iconGetLargeSize(Context ct) throws Exception, OutOfMemoryError
    {
        return(iconLargeSize);
    }

    /**
     * Stores the value unchanged and echoes it back. Clamping and rounding happen in setSmallSize
     * and setLargeSize.
     */
    public int iconSetSmallSize(Context ct,int size) throws Exception, OutOfMemoryError
    {
        iconSmallSize = size;
        return(size);
    }

    public int iconSetLargeSize(Context ct,int size) throws Exception, OutOfMemoryError
    {
        iconLargeSize = size;
        return(size);
    }

    /**
     * Derives the small icon size from a line height and rebuilds deadIcon at half that size. A
     * failure from the resource decode propagates to the caller.
     */
    public void setSmallSize(int s,Context ct) throws Exception, OutOfMemoryError
    {
        // Keeps the size within 16..128 before rounding, so 200 becomes 128 and 5 becomes 16.
        if(s < 16) s = 16;
        if(s > 128) s = 128;

        int smallLineHeight = s;

        // Round to nearest 4
        smallLineHeight += 3;
        // Integer division makes this a round up to a multiple of 4. For example, 30 becomes 33,
        // then 8, then 32, while 32 stays 32.
        smallLineHeight /= 4;
        smallLineHeight *= 4;

        s = smallLineHeight;

        Bitmap icon = BitmapFactory.decodeResource(ct.getResources(), R.drawable.exlamation);
        int width = icon.getWidth();
        int height = icon.getHeight();

        // Keeps the placeholder's aspect ratio. A 24x32 resource gives 0.75.
        double ratio = (double) width / height;

        // The placeholder is half the line height. With s = 32 and ratio 0.75 it becomes 12x16.
        height = s / 2;
        width = (int) (ratio * (double) height);
        icon = Bitmap.createScaledBitmap( icon, width, height, false);
        // ImageSpan measures and draws from the drawable's bounds, so setBounds is what gives the
        // placeholder its size on screen.
        deadIcon = new BitmapDrawable(icon);
        deadIcon.setBounds(0,0,width,height);

        iconSetSmallSize(ct,s);
    }

    /**
     * Unlike setSmallSize, this has no upper clamp before rounding. Failures from storing the size
     * go to SIMPBackgroundService.sendBugReport instead of being thrown.
     */
    public void setLargeSize(int s, Context ct)
    {
        if(s < 16) s = 16;
        int largeLineHeight = s;

        // Round to nearest 4
        largeLineHeight += 3;
        largeLineHeight /= 4;
        largeLineHeight *= 4;

        // Sizes above 320 are capped at 320, and all others are shrunk by 1.25. For example, 100
        // stays 100 after rounding and becomes 80, and 400 becomes 320.
        if(largeLineHeight > 320) largeLineHeight = 320;
        else largeLineHeight = (int) ( (double) largeLineHeight / 1.25 );

        s = largeLineHeight;
        try {
            iconSetLargeSize(ct, s);
        }catch(Exception e) { SIMPBackgroundService.sendBugReport(ct,e); }
        catch(OutOfMemoryError e) { SIMPBackgroundService.sendBugReport(ct,e); }
    }

    // load an image scaled to a height, caching a thumbnail when a uid is given
    static BitmapDrawable loadScaled(String s, int height, String uid)  throws Exception, OutOfMemoryError
    {
        // Returns null when the file is missing or cannot be decoded. Otherwise it returns a
        // drawable exactly height pixels tall (before rotation), with bounds already set.
        BitmapDrawable mScaled;
        File f = new File(s);
        if(!f.exists())  return(null);

        BitmapFactory.Options o = new BitmapFactory.Options();

        // The bounds-only decode fills o.outWidth and o.outHeight without allocating pixels, so md
        // is null after it.
        o.inJustDecodeBounds = true;

        Bitmap md = BitmapFactory.decodeFile(s,o);

        // A height of 0 or above 440 means 440.
        if(height > 440) height = 440;
        if(height == 0) height = 440;
        File fx = null;
        // uid must not be null. A non-empty uid selects a thumbnail file named by uid and height,
        // so each requested height has its own file. A hit is returned as is, because it was saved
        // already scaled and rotated.
        if(!uid.equals(""))
        {
            fx = new File( SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/thumbnails/2_thumb_"+uid+"_"+Integer.toString(height)+".png");
            if(fx.exists())
            {
                BitmapDrawable bm = new BitmapDrawable(fx.getAbsolutePath());
                return(bm);
            }

        }

        // The sample size is source height over target height, so a 2000 px tall photo at 440
        // gives 4. BitmapFactory treats any value of 1 or below as 1.
        int samples = o.outHeight / height;
        if (samples <= 0) samples = 0;

        o.inJustDecodeBounds = false;
        o.inSampleSize = samples;
        // RGB_565 uses half the memory of ARGB_8888 but drops transparency.
        o.inPreferredConfig = Bitmap.Config.RGB_565;

        // Up to eight attempts are made, and each OutOfMemoryError raises the sample size by one.
        // A decode that returns null without throwing also ends the loop, and the method then
        // returns null.
        for(int i=0;i<8;i++) {
            try{ md = BitmapFactory.decodeFile(s,o); break; } catch(OutOfMemoryError e) { md = null; o.inSampleSize++; }
        }

        if(md == null) return(null);

        // Only the ratio of these is used, so sampling does not change the result.
        int dimensionX = o.outWidth;
        int dimensionY = o.outHeight;

        int maxY = height;
        double delta;
        delta = (double) dimensionX / (double) dimensionY;

        int newDimY = maxY;
        // Width follows the aspect ratio. A 3000x2000 source at height 440 gives delta 1.5 and a
        // 660x440 bitmap.
        int newDimX = (int) ((double) maxY * delta);

        Bitmap bm = Bitmap.createScaledBitmap( md, newDimX, newDimY, true);
        if(bm == null) return(null);

        // createScaledBitmap can hand back the same bitmap when the size already matches, so md is
        // recycled only when a new one was made.
        if(md != bm) md.recycle();

        // get the image orientation
        ExifInterface exif = new ExifInterface(s);
        // A file without an orientation tag reads as ORIENTATION_NORMAL and is left as it is.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        // UNDEFINED, NORMAL and FLIP_HORIZONTAL get no change. TRANSPOSE and ROTATE_270 get 270
        // degrees, ROTATE_90 and TRANSVERSE get 90, and ROTATE_180 and FLIP_VERTICAL get 180. Only
        // rotation is applied; no mirror is.
        if ((orientation != ExifInterface.ORIENTATION_UNDEFINED) &&
                (orientation != ExifInterface.ORIENTATION_NORMAL) &&
                (orientation != ExifInterface.ORIENTATION_FLIP_HORIZONTAL)) {
            int degree = 90;
            if ((orientation == ExifInterface.ORIENTATION_TRANSPOSE) ||
                    (orientation == ExifInterface.ORIENTATION_ROTATE_270))
                degree = 270;
            if ((orientation == ExifInterface.ORIENTATION_ROTATE_90) ||
                    (orientation == ExifInterface.ORIENTATION_TRANSVERSE))
                degree = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                degree = 180;
            if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL)
                degree = 180;

            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            // A 90 or 270 degree rotation swaps the sides, so 660x440 becomes 440x660. The bounds
            // below are therefore read from the final bitmap, not from newDimX and newDimY.
            Bitmap newBitmap = Bitmap.createBitmap(bm, 0, 0, newDimX, newDimY, matrix, true);

            // save the rotated bitmap as bm
            if (bm != newBitmap) bm.recycle();
            bm = newBitmap;
        }

        mScaled = new BitmapDrawable(bm);
        mScaled.setBounds(0,0,bm.getWidth(),bm.getHeight());

        // The thumbnail is written after scaling and rotation, which is why a later hit on it can
        // skip both. PNG is lossless, so the quality value 90 has no effect.
        if(!uid.equals("")) {
            FileOutputStream out = new FileOutputStream( fx.getAbsolutePath() );
            bm.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
        }
        return(mScaled);
    }

    /**
     * Counts every placeholder placed by getSpannableString. It is only ever incremented.
     */
    public static int deadCount = 0;

    /**
     * Picks a pixel size, then either requests a missing file and returns null, or decodes the
     * file and scales it to the user's percentage. Decode failures and OutOfMemoryError are caught
     * and also give null.
     */
    BitmapDrawable getIcon(int id,Context ct, boolean big,boolean tiny) throws Exception, OutOfMemoryError
    {
        BitmapDrawable bmp = null;
        int size = 0;

        // Big icons use the large size, tiny ones use mainLineHeight + 10, and all others use the
        // small size. A size of 0 means the sizes have not been set yet.
        if(big) size = iconGetLargeSize(ct);
        else if(tiny) size = mainLineHeight + 10;
        else size = iconGetSmallSize(ct);
        if(size == 0) return(null);

        String stSize = "big";
        // Tiny icons share the "small" file and differ only in the size they are scaled to.
        if(!big) stSize = "small";

        String filename = SIMPBackgroundService.main_path + "icon_" + Integer.toString(id) + "_" + stSize + ".png";

        // Load if exists
        File f = new File( filename );
        // A missing file starts a download with iter 0 for big and 1 otherwise, then returns null.
        // getSmall and getTiny store that null, so their next call tries again.
        if( !f.exists() ) {
            int iter = 0;
            if(!big) iter = 1;
            SIMPBackgroundService.downloadIcon( id, size, 1,iter);
            return(null);
        }else{
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();

                o.inPreferredConfig = Bitmap.Config.RGB_565;
                o.inSampleSize = 1;
                o.inJustDecodeBounds = true;

                // First pass: the bounds-only decode through the content resolver fills
                // o.outWidth. The stream is closed in finally even if the decode throws.
                InputStream in = ct.getContentResolver().openInputStream(Uri.fromFile(new File(filename)));
                try { BitmapFactory.decodeStream(in, null, o); } finally { in.close(); }
                o.inJustDecodeBounds = false;

                int nScale;
                // wait until the user's scale settings are loaded
                while(SIMPBackgroundService.currentSIMPUser.simpletSmallScale == 0) Thread.sleep(50);
                if(big) nScale = SIMPBackgroundService.currentSIMPUser.simpletLargeScale;
                else
                {
                    // nScale is a percentage. Tiny icons ignore the user settings and use 100.
                    if(tiny) nScale = 100;
                    else nScale = SIMPBackgroundService.currentSIMPUser.simpletSmallScale;
                }

                // Target height in pixels. A size of 40 with a scale of 150 gives 60.
                int nSize = (int) ((double) size * (double) nScale / 100.0);

                // Samples by width. A 240 px wide file with nSize 60 decodes at a quarter size
                // before the exact scale below.
                o.inSampleSize = (int) (o.outWidth / nSize);
                if (o.inSampleSize < 1) o.inSampleSize = 1;

                in = ct.getContentResolver().openInputStream(Uri.fromFile(new File(filename)));
                Bitmap b;
                try { b = BitmapFactory.decodeStream(in, null, o); } finally { in.close(); }

                int newHeight = nSize;

                // Height is fixed at nSize and width follows the decoded aspect ratio.
                double ratio = (double) nSize / (double) b.getHeight();
                int newWidth = (int) ((double) b.getWidth() * ratio);

                // When the screen width is known, wide icons are held to 85% of it, with the
                // height shrunk by the same ratio. With dwidth 400 the cap is 340, so 500x60
                // becomes 340x40.
                if (ActivityViewConvoList.dwidth > 0) {
                    if (newWidth > (int) ((double) ActivityViewConvoList.dwidth * 0.85)) {
                        int s = (int) ((double) ActivityViewConvoList.dwidth * 0.85);
                        ratio = (double) s / (double) newWidth;
                        newWidth = s;
                        newHeight = (int) ((double) newHeight * ratio);
                    }
                }
                Bitmap nb = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
                bmp = new BitmapDrawable(nb);
                bmp.setBounds(0,0,newWidth,newHeight);
                if(b != nb) b.recycle();
            }catch(Exception e)
            {
                Log.e("ICON","FAILED TO LOAD!");
                e.printStackTrace();
            }
            catch(OutOfMemoryError e)
            {

            }
        }
        return( bmp );
    }

    /**
     * One entry per icon id, with a drawable slot for each of the three sizes. getSmall and
     * getTiny return null at once for an entry marked dead.
     */
    public class IconCache
    {
        public int id;
        BitmapDrawable small;
        BitmapDrawable large;
        BitmapDrawable tiny;
        boolean dead;
    }

    /**
     * Searched linearly by id. getLarge does not use it.
     */
    public ArrayList<IconCache> cache = new ArrayList<IconCache>();

    /**
     * Finds or creates the entry for id and returns its small drawable, loading it through getIcon
     * only while the slot is empty.
     */
    BitmapDrawable getSmall(int id,Context ct) throws Exception, OutOfMemoryError
    {
        IconCache c = null;
        // find icon cache entry
        for (int i = 0; i < cache.size(); i++) {
            if(cache.get(i).id == id) { c = cache.get(i); break; }
        }
        // The entry is added before loading, so an id appears in the list even when its icon is
        // still downloading.
        if(c == null) {
            c = new IconCache();
            c.id = id;
            c.small = c.large = c.tiny = null;
            c.dead = false;
            cache.add(c);
        }

        if(c.dead) return(null);
        if(c.small != null) return(c.small);
        c.small = getIcon(id,ct,false,false);
        return(c.small);
    }

    /**
     * Same lookup as getSmall, but fills the tiny slot. That slot is loaded from the small file at
     * the tiny size.
     */
    BitmapDrawable getTiny(int id,Context ct) throws Exception, OutOfMemoryError
    {
        IconCache c = null;
        // find icon cache entry
        for (int i = 0; i < cache.size(); i++) {
            if(cache.get(i).id == id) { c = cache.get(i); break; }
        }
        if(c == null) {
            c = new IconCache();
            c.id = id;
            c.small = c.large = c.tiny = null;
            c.dead = false;
            cache.add(c);
        }

        if(c.dead) return(null);
        if(c.tiny != null) return(c.tiny);
        c.tiny = getIcon(id,ct,false,true);
        return(c.tiny);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test, so a path like
     * main/../x is rejected. Requiring the separator after the base also rejects a sibling folder
     * whose name merely starts with the same text, and rejects the base folder itself. An
     * IOException counts as outside.
     */
    private static boolean isInMainPath(String path)
    {
        try {
            String base = new File(SIMPBackgroundService.main_path).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return(target.startsWith(base + File.separator));
        } catch (java.io.IOException e) {
            return(false);
        }
    }

    /**
     * Sets bounds to the intrinsic size times half of size times SIMPBackgroundService.scale. For
     * example, a 20x10 image with size 6 and scale 1.5 gives asize 3 and bounds 90x45.
     */
    static BitmapDrawable getGeneric(String path,int size) throws Exception, OutOfMemoryError
    {
        BitmapDrawable b = new BitmapDrawable(path);
        float half = (float)( size / 2 );
        // size / 2 is integer division before the cast, so 5 gives 2.0, and 1 gives 0, which is
        // raised to 1.0.
        float asize =  (float) ( size / 2 );
        if(asize <= 1.0f) asize = 1.0f;

        int newW = b.getIntrinsicWidth();
        int newH = b.getIntrinsicHeight();

        newW = (int) ((float) newW * asize * SIMPBackgroundService.scale);
        newH = (int) ((float) newH * asize * SIMPBackgroundService.scale);

        // If either side works out to 0, the bounds are left as they are.
        if(!(newH == 0 || newW == 0))
            b.setBounds(0, 0, newW, newH);


        return(b);
    }

    BitmapDrawable getLarge(int id,Context ct) throws Exception, OutOfMemoryError
    {
        // Skips IconCache, so every call decodes from disk or requests a download again.
        return(getIcon(id,ct,true,false));
    }

    static class itemCache
    {
        /**
         * Entries in items are matched by file in isInCache and removeFromCache, and by uid in
         * clearCacheItem.
         */
        public long uid;
        public int width;
        public int height;
        public String file;
        public Bitmap image;
    }

    public static ArrayList<itemCache> items = new ArrayList<itemCache>();



    public static void clearCacheItem(long uid) throws Exception, OutOfMemoryError
    {
        // Walks backwards so a removal does not shift the entries still to be visited.
        for(int i=items.size()-1;i>=0;i--)
        {
            if(items.get(i).uid == uid) items.remove(i);
        }

        // Deletes the same 4_thumb_<uid>.png file that getImage writes, so the next getImage for
        // that uid decodes the source again.
        File fx = new File( SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/thumbnails/4_thumb_"+uid+".png");
        if(fx.exists()) fx.delete();
    }

    public static String getFile(String path) throws Exception, OutOfMemoryError
    {
        // Keeps only the bare file name. For example, "a|/sd/pics/x.png" gives "x.png", and a
        // string without "|" or "/" comes back unchanged.
        String file = path;
        int locpos = file.lastIndexOf("|");
        if(locpos >= 0) file = file.substring(locpos+1);
        locpos = file.lastIndexOf("/");
        if(locpos >= 0) file = file.substring(locpos+1);
        return(file);
    }

    public static String getPath(String path) throws Exception, OutOfMemoryError
    {
        String file = path;
        // Drops only what precedes the last "|". For example, "a|/sd/pics/x.png" gives
        // "/sd/pics/x.png".
        int locpos = file.lastIndexOf("|");
        if(locpos >= 0) file = file.substring(locpos+1);
        return(file);
    }


    // get image but on height
    public static Bitmap getImageHeight(String path,int heght, int uuid) throws Exception, OutOfMemoryError
    {
        // Width 0 makes getDims fit the picture by height alone. The int id is widened to the long
        // uid.
        return(getImage(path,0,heght,uuid));
    }

    public static Bitmap getImage(String path,int width,int uuid) throws Exception, OutOfMemoryError
    {
        // With height 0, getDims fits by width whatever the picture's orientation.
        return(getImage(path,width,0,uuid));
    }

    public static boolean isInCache(String path) throws Exception, OutOfMemoryError
    {
        // Matching is on the bare file name, so two paths in different folders with the same name
        // count as one entry.
        String actualFile = getFile(path);
        for(int i=0;i<items.size();i++)
        {
            itemCache itm = items.get(i);
            if(itm.file.equals(actualFile)) { return(true); }
        }
        return(false);
    }

    public static void removeFromCache(String p) throws Exception, OutOfMemoryError
    {
        String actualFile = getFile(p);
        for(int i=items.size()-1;i>=0;i--)
        {
            itemCache itm = items.get(i);
            if(itm.file.equals(actualFile)) { items.remove(i); }
        }
    }

    public static void clearCache() throws Exception
    {
        // Empties the in-memory list only. Thumbnail files on disk are kept.
        items.clear();
    }

    public static class Dims
    {
        int width; int height;
    }

    /**
     * Any failure, including OutOfMemoryError, yields 0x0 instead of an exception. Small pictures
     * are enlarged as well as large ones shrunk: 100x50 becomes about 483x241.
     */
    public static Dims getDims(String path,int width,int height)
    {
        try {
            Dims d = new Dims();
            d.width = 0;
            d.height = 0;
            double ratio;
            String actualPath = getPath(path);

            // Limits are 483x366; the longer side is fitted (the other side when its limit is 0),
            // so 1000x500 gives 483x241 and 600x900 gives 244x366.
            if(width > 483) width = 483;
            if(height > 366) height = 366;

            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(actualPath,o);
            // BitmapFactory reports -1 for outHeight when the file cannot be decoded, and the
            // result is then 0x0.
            if(o.outHeight == -1) return d;

            // With a width limit but a height of 0, a portrait is fitted by width and can exceed
            // 366. For example, 600x900 at width 483 gives 483x724. When both limits are 0 the
            // ratio is infinite and the result is 0x0.
            if(width == 0 || (height != 0 && o.outHeight > o.outWidth)) ratio = (double) o.outHeight / (double) height;
            else ratio = (double) o.outWidth / (double) width;
            d.height = (int) ( ((double) o.outHeight) / ratio );
            d.width = (int) ( ((double) o.outWidth) / ratio );

            return(d);
        }catch(Exception e)
        {

        }catch(OutOfMemoryError e)
        {

        }
        Dims d = new Dims();
        d.width = 0;
        d.height = 0;
        return(d);
    }


    /**
     * Returns null when the picture cannot be measured or decoded. Otherwise it returns a bitmap
     * scaled to getDims' size and turned upright. With a uid above 0, that bitmap is saved as a
     * thumbnail and reused on later calls.
     */
    public static Bitmap getImage(String path,int width,int height,long uid) throws Exception, OutOfMemoryError
    {


        String actualPath = getPath(path);
        String actualFile = getFile(path);

        if(width > 483) width = 483;
        if(height > 366) height = 366;

        Dims d = getDims(actualPath,width,height);

        // if image can't be opened, return
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = false;
        o.inPreferredConfig = Bitmap.Config.RGB_565;
        o.inPurgeable = true;

        // A 0 width from getDims means unreadable or failed, so nothing is decoded.
        if(d.width == 0) return(null);

        width = d.width;
        height = d.height;

        // o was never used for a bounds decode, so outHeight is 0 here and the sample size starts
        // at 1. Only the retries below raise it.
        int samples = o.outHeight / height;
        if (samples < 1) samples = 1;

        o.inSampleSize = samples;

        File fx = null;

        // A stored thumbnail is returned as decoded, without scaling or rotation, because it was
        // saved after both. OutOfMemoryError raises the sample size for up to two more tries.
        if(uid > 0) {
            fx = new File( SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/thumbnails/4_thumb_"+uid+".png");
            if(fx.exists())
            {
                Bitmap bm = null;
                try{bm = BitmapFactory.decodeFile(fx.getAbsolutePath(),o); }catch(Exception e){bm=null;} catch(OutOfMemoryError e){
                    try {
                        o.inSampleSize += 1;
                        bm = BitmapFactory.decodeFile(fx.getAbsolutePath(), o);
                    } catch (Exception e2) {
                        bm = null;
                    } catch (OutOfMemoryError e2)
                    {
                        try
                        {
                            o.inSampleSize += 1;
                            bm = BitmapFactory.decodeFile(fx.getAbsolutePath(), o);
                        }catch(Exception e3){bm=null;}catch(OutOfMemoryError e3){bm=null;}
                    }
                }

                if(bm != null)
                {
                    itemCache itm = new itemCache();
                    itm.width = width;
                    itm.height = height;
                    itm.file = actualFile;
                    itm.image = bm;

                    return(bm);
                }
            }
        }



        Bitmap myBitmap = null;
        // The first decode is followed by up to two retries, each one step coarser. If all three
        // run out of memory, myBitmap stays null and null is returned.
        try{ myBitmap = BitmapFactory.decodeFile(actualPath,o); } catch(OutOfMemoryError e) {
            try {
                o.inSampleSize += 1;
                myBitmap = BitmapFactory.decodeFile(actualPath, o);
            } catch (OutOfMemoryError e2) {
                try {
                    o.inSampleSize += 1;
                    myBitmap = BitmapFactory.decodeFile(actualPath, o);
                } catch (OutOfMemoryError e3) {
                }
            }
        }
        if(myBitmap == null) return(null);

        // calculate width / height
        itemCache itm = new itemCache();
        itm.width = width;
        itm.height = height;
        itm.file = actualFile;

        // Scales to the exact fitted size without filtering. Any sampling from the retries is
        // undone here.
        myBitmap = Bitmap.createScaledBitmap(myBitmap, width, height, false);

        // get the image orientation
        ExifInterface exif = new ExifInterface(actualPath);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        // Same orientation mapping as loadScaled: mirrors are ignored, and the three rotations
        // become 90, 180 or 270 degrees.
        if ((orientation != ExifInterface.ORIENTATION_UNDEFINED) &&
                (orientation != ExifInterface.ORIENTATION_NORMAL) &&
                (orientation != ExifInterface.ORIENTATION_FLIP_HORIZONTAL))
        {
            int degree = 90;
            if ((orientation == ExifInterface.ORIENTATION_TRANSPOSE) ||
                    (orientation == ExifInterface.ORIENTATION_ROTATE_270))
                degree = 270;
            if ((orientation == ExifInterface.ORIENTATION_ROTATE_90) ||
                    (orientation == ExifInterface.ORIENTATION_TRANSVERSE))
                degree = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                degree = 180;
            if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL)
                degree = 180;

            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.postRotate(degree);
            Bitmap newBitmap = Bitmap.createBitmap(myBitmap, 0, 0, width, height, matrix, true);

            myBitmap = newBitmap;
        }

        itm.image = myBitmap;
        itm.width = width;
        itm.height = height;

        // The thumbnail holds the rotated bitmap, which is why the cached path above skips EXIF
        // handling.
        if(uid > 0) {
            FileOutputStream out = new FileOutputStream( fx.getAbsolutePath() );
            myBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
        }

        return(itm.image);
    }

    // avoid constant changing of span
    static public String extract(String html, String tag, SpannableStringBuilder sb) throws Exception, OutOfMemoryError
    {
        // Removes every occurrence of tag from both html and sb, keeping their offsets in step,
        // but only when they start the same length. Otherwise html comes back untouched. For
        // example, "a<br>b" with tag "<br>" gives "ab" in both.
        int tagLength = tag.length();

        if(html.length() != sb.length()) return(html);

        while(html.indexOf(tag) != -1) {
            // Find start of tag
            int k = html.indexOf(tag);
            sb.replace(k, k + tagLength, "");
            html = html.replaceFirst(tag, "");
        }
        return (html);
    }

    public static SpannableStringBuilder getSpannableString(final Context ct, final String t, final boolean big, final String chatID, final ObjectChatMessage m2, final int flags) throws Exception, OutOfMemoryError
    {
        // The search text is empty, so no highlighting is done.
        return( getSpannableString(ct,t,big,"",chatID,m2,flags) );
    }

    public static SpannableStringBuilder getSpannableString(final Context ct, final String t, final boolean big, final String chatID, final ObjectChatMessage m2) throws Exception, OutOfMemoryError
    {
        // Flags 0 means normal-size icons and no limit on buttons.
        return(getSpannableString(ct,t,big,"",chatID,m2,0));
    }

    public static SpannableStringBuilder getSpannableString(final Context ct, final String t, final boolean big,final String _search,final String chatID, final ObjectChatMessage m2,final int flags) throws Exception, OutOfMemoryError
    {
        // Flag bit 1 selects tiny icons for [[I#n]] tags, and bit 2 blanks out buttons from the
        // sixth onward. Every span offset below comes from t or r, which are the same string. That
        // stays valid only because each replacement in ss keeps its length.
        boolean fixedLine = false;
        boolean firstFour = false;
        if( (flags & 1) > 0) fixedLine = true;
        if( (flags & 2) > 0) firstFour = true;
        String r = t;
        // Used in message listings
        String[] swords = _search.split(" ");

        SpannableStringBuilder ss = new SpannableStringBuilder(r);
        // Strip out [[button..]]
        if( (!chatID.equals("0") && !chatID.equals("")) || !t.contains("[[button") )
        {

            Pattern p9;
            Matcher match;


            if( (!chatID.equals("0") && !chatID.equals("")) )
            {
                int buttonCount=0;
                String imageRegex = "\\[\\[(.*?)\\]\\]";
                // The non-greedy pattern takes each [[...]] in turn, with group 1 the text between
                // the brackets. Only groups starting with "button" are handled here.
                p9 = Pattern.compile(imageRegex);
                match = p9.matcher(t);

                while(match.find())
                {
                    String obj = match.group(1);
                    if(obj.startsWith("button"))
                    {
                        buttonCount++;
                        // blank out buttons beyond the first ones
                        if(firstFour && buttonCount >= 6)
                        {
                            // The span starts at the match's "[[" and the +4 covers both bracket
                            // pairs; for "hi [[button src=x]]" it runs from 3 to 3+12+4=19.
                            int buttonStart = match.start();
                            int buttonEnd = (obj.length()+buttonStart+4);
                            char zeroChar = (char) 0;
                            // new char[n] is n zero characters, which become spaces. Replacing
                            // with the same length leaves every later offset in ss unchanged.
                            String placeHolder = new String(new char[buttonEnd - buttonStart]).replace(zeroChar, ' ');
                            ss.replace( buttonStart, buttonEnd, placeHolder );
                            continue;
                        }

                        boolean centered = false;
                        String src = "";
                        String click_src = "";
                        String width = "";
                        String message = "";
                        String post_message = "";
                        String toast = "";
                        String post_toast = "";
                        String url = "";
                        String txt = "";
                        String srchash = "";
                        boolean disable_all = false;
                        boolean hide = false;

                        // split on spaces that are not inside quotes
                        String[] sargs = obj.split("\\s(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
                        for(String xt : sargs)
                        {
                            // "width=50%" gives ["width","50%"]. A bare flag such as "hide" gives
                            // an empty value. A value that itself contains "=" splits into more
                            // than two parts, so its variable stays empty.
                            String[] sargs2 = xt.split("=");

                            if(sargs2.length == 0) continue;
                            String variable = "";
                            if(sargs2.length == 2) variable = sargs2[1];
                            String type = sargs2[0];

                            variable = variable.replace("\"","");

                            if(type.equals("src")) { src = variable; }
                            if(type.equals("clicksrc")) { click_src = variable; }
                            if(type.equals("url")) { url = variable; }
                            if(type.equals("width")) { width = variable; }
                            if(type.equals("txt")) { txt = variable; }
                            if(type.equals("message")) { message = variable; }
                            if(type.equals("post_message")) { post_message = variable; }
                            if(type.equals("toast")) { toast = variable; }
                            if(type.equals("post_toast")) { post_toast = variable; }
                            if(type.equals("hide")) hide = true;
                            if(type.equals("disable_all")) disable_all = true;
                            if(type.equals("center")) centered = true;
                            if(type.equals("srchash")) srchash = variable;
                        }

                        // While SIMPBackgroundService.downloadCounter is above 0, any button with
                        // an http src or clicksrc replaces the whole result with a wait message.
                        if(SIMPBackgroundService.downloadCounter > 0)
                        {
                            if(src.startsWith("http")) return(new SpannableStringBuilder("Please wait; downloading content..."));
                            if(click_src.startsWith("http")) return(new SpannableStringBuilder("Please wait; downloading content..."));
                        }

                        // A remote image is read from its local copy,
                        // interactive_<chatID>_<srchash>.png under main_path.
                        if(src.startsWith("http")) src = SIMPBackgroundService.main_path + "interactive_"+chatID+"_"+srchash + ".png";

                        int buttonStart = match.start();
                        // match.start is at the opening "[[" and the +4 covers both bracket pairs,
                        // so the span hides the whole tag.
                        int buttonEnd = (obj.length()+buttonStart+4);

                        // images for buttons are only read from the app's own folder
                        if(!src.equals("") && !isInMainPath(src))
                        {
                            // Blanked with spaces of equal length, as for surplus buttons, so no
                            // image is read from outside main_path.
                            char zeroChar = (char) 0;
                            String placeHolder = new String(new char[buttonEnd - buttonStart]).replace(zeroChar, ' ');
                            ss.replace( buttonStart, buttonEnd, placeHolder );
                            continue;
                        }

                        // Final copies are needed for the anonymous click handler below.
                        final String _message = message;
                        final String _post_message = post_message;
                        final String _toast = toast;
                        final String _post_toast = post_toast;
                        final boolean _disable_all = disable_all;
                        final String _width = width;
                        final String _click_src = click_src;
                        final String _src = src;
                        final String _obj = obj;
                        final String _url = url;
                        final boolean _hidden = hide;

                        // The width defaults to 1. "%" is stripped before parsing, so "10%" gives
                        // 10, or 30 when big. A non-numeric width throws NumberFormatException out
                        // of this method.
                        int adwidth = 1;
                        if( !width.equals("") )
                        {
                            width = width.replace("%","");
                            adwidth = Integer.parseInt(width);
                        }
                        if(big) adwidth = adwidth * 3;

                        BitmapDrawable b = getGeneric(src, adwidth);

                        // Check if has text
                        if(!txt.equals(""))
                        {
                            SpannableString span = new SpannableString( txt );
                            ss.setSpan(span, buttonStart, buttonEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }else {
                            if (centered && !big) {
                                CenteredImageSpan span = new CenteredImageSpan(b);
                                ss.setSpan(span, buttonStart, buttonEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else {
                                ImageSpan span = new ImageSpan(b, ImageSpan.ALIGN_BOTTOM);
                                ss.setSpan(span, buttonStart, buttonEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                        // On a click, a message is sent by storing it in
                        // ActivityViewConvo.SIMPMessage and broadcasting "traitelSIMPIM", and
                        // takes precedence over a toast. A url then opens in a viewer activity,
                        // with authorizedResume and skipHint set first.
                        ClickableSpan sp = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {


                                if(!_message.equals(""))
                                {
                                    ActivityViewConvo.SIMPMessage = _message;
                                    if(_hidden) ActivityViewConvo.SIMPHide = true;
                                    ct.sendBroadcast(new Intent("traitelSIMPIM"));
                                } else if(!_toast.equals(""))
                                {
                                    Toast a = Toast.makeText(ct,_toast,Toast.LENGTH_LONG);
                                    a.show();
                                }


                                 if(!_url.equals(""))
                                {
                                    SIMPBackgroundService.authorizedResume = true;
                                    ActivityViewConvo.skipHint = true;
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
                                    ct.startActivity(browserIntent);
                                }


                                 boolean postAction = false;
                                if(!_post_message.equals("")) postAction = true;
                                if(!_post_toast.equals("")) postAction = true;
                                if(!_click_src.equals("")) postAction = true;

                                // Rebuilds the button text for after the click. clicksrc becomes
                                // src; the post_ message and toast replace the originals when
                                // either is given; width, disable_all and hide carry over. url,
                                // center, txt and srchash are dropped. For example, `button
                                // src="a.png" clicksrc="b.png" message="yes"` becomes `button
                                // src="b.png" message="yes" `.
                                if(postAction)
                                {
                                    // replace message with message and toast!
                                    String newPost = "";

                                    newPost = "button ";
                                    if(!_click_src.equals("")) newPost += "src=\""+_click_src+"\" ";
                                    else newPost += "src=\""+_src+"\" ";


                                    if(_post_message.equals("") && _post_toast.equals(""))
                                    {
                                        if(!_message.equals("")) newPost += "message=\""+_message+"\" ";
                                        if(!_toast.equals("")) newPost += "toast=\""+_toast+"\" ";
                                    } else {
                                        if(!_post_message.equals("")) newPost += "message=\""+_post_message+"\" ";
                                        if(!_post_toast.equals("")) newPost += "toast=\""+_post_toast+"\" ";
                                    }




                                    if(!_width.equals("")) newPost += "width=\""+_width+"\" ";
                                    if(_disable_all) newPost += "disable_all ";
                                    if(_hidden) newPost += "hide ";

                                    // _obj excludes the brackets, so the [[ ]] around it stay and
                                    // the new text still parses as a button.
                                    m2.Message = m2.Message.replace(_obj,newPost);

                                    if(!_post_message.equals(""))
                                    {
                                        // A post message replaces the whole message text,
                                        // including the rebuilt button, both in m2 and in the
                                        // matching chat's lookup entry.
                                        m2.Message = _post_message;

                                        for(int i=0;i<SIMPBackgroundService.currentSIMPUser.chats.size();i++)
                                        {
                                            if(SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID.equals(chatID))
                                            {
                                                ObjectChatMessage m3 = SIMPBackgroundService.currentSIMPUser.chats.get(i).lookup.get( m2.messageID );
                                                m3.Message = _post_message;
                                                Log.e("PM","SETTING POST MESSAGE");
                                            }
                                        }
                                        Log.e("PM","SETTING POST MESSAGE B");

                                        SIMPBackgroundService.sendAction( m2.messageID,chatID,1,"0");
                                    }

                                    Log.e("PM","END CLICK ACTION");
                                    // Saves the conversation, then sends the action together with
                                    // the Context.
                                    SIMPBackgroundService.saveData( SIMPBackgroundService.DataType.CONVO, chatID);
                                    SIMPBackgroundService.sendAction( m2.messageID,chatID,1,"0",ct);
                                }

                                // The popup reference is cleared after dismissing, so a second
                                // click does not dismiss it again.
                                if(ActivityViewConvo.popUp != null)
                                {
                                    ActivityViewConvo.popUp.dismiss();
                                    ActivityViewConvo.popupText = null; ActivityViewConvo.onReplaceView = null;
                                    ActivityViewConvo.popUp = null;
                                }

                            }
                        };
                        // The click span covers the same range as the image or text span, so
                        // tapping the image triggers it.
                        ss.setSpan(sp, buttonStart, buttonEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

            }

            // Process search

            if(swords.length > 0)
            {
                // skip empty entries
                for(int j=0;j<swords.length;j++)
                {
                    // Empty words from repeated spaces are skipped.
                    if(swords[j].equals("") || swords[j].length() == 0) continue;
                    for(int i=0;i<r.length();i++)
                    {
                        if( (r.length()-i)<swords[j].length() ) continue;
                        // Only the text is lowercased, so "hello" matches "HeLLo", while a search
                        // word containing capitals matches nothing. Every position is tested, so
                        // overlapping matches are each highlighted.
                        if( r.substring(i,i+swords[j].length()).toLowerCase().equals(swords[j]) )
                        {
                            ss.setSpan(new BackgroundColorSpan(Color.YELLOW), i,i+swords[j].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        }
                    }
                }
            }

            for(int k=0;k<3;k++)
            {
                String type = "http://";
                if(k == 1) type = "https://";
                if(k == 2) type = "www.";

                int urlPos = -1;
                while(true)
                {
                    urlPos = r.indexOf(type,urlPos+1);

                    if(urlPos == -1) break;
                    int endPos = urlPos;
                    // A link runs to the next space or to the end of the text. Other whitespace
                    // such as a newline does not end it.
                    while(endPos < r.length())
                    {
                        String compareSet = r.substring(endPos,endPos+1);
                        if(compareSet.equals(" ")) break;
                        endPos++;
                    }

                    final String teurl = r.substring(urlPos,endPos);

                    String fullUrl = teurl;

                    if(k == 2) fullUrl = "http://"+teurl;

                    final String url = fullUrl;

                    ClickableSpan sp = new ClickableSpan()
                    {
                        @Override
                        public void onClick(View widget) {
                            SIMPBackgroundService.authorizedResume = true;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            ct.startActivity(intent);
                        }

                    };
                    ss.setSpan(sp, urlPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            // Begin icon process
            for (int i = 0; i < r.length() - 4; i++) {
                // Tags starting in the last four positions are not scanned, which loses nothing
                // because the shortest tag, "[[I#]]", is six characters long.
                String tagStart = r.subSequence(i, i + 4).toString();
                String img;

                if (tagStart.equals("[[I#")) {
                    final String b = r.subSequence(i + 4, r.length()).toString();

                    int loc = b.indexOf("]]");
                    if (loc >= 0) {
                        img = b.substring(0, loc);
                        // For "[[I#12]]", img is "12" and the span covers all eight characters of
                        // the tag.
                        final String tag = "[[I#" + img + "]]";
                        int id = 0;

                        try {
                            // A non-numeric id throws, and the catch below leaves the tag as plain
                            // text.
                            id = Integer.parseInt(img);

                            BitmapDrawable md;

                            // Icons may block here, since getIcon waits for the user's scale
                            // settings.
                            if(big)
                                md = SIMPBackgroundService.iCache.getLarge(id, ct);
                            else if(!fixedLine)
                                md = SIMPBackgroundService.iCache.getSmall(id, ct);
                            else
                                md = SIMPBackgroundService.iCache.getTiny(id, ct);

                            if (md != null) {
                                ImageSpan span = new ImageSpan(md,0);
                                ss.setSpan( span, i, i+tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            } else {
                                // Covers both a missing file, which is still being downloaded, and
                                // an icon size that has not been set.
                                deadCount++;
                                ImageSpan span = new ImageSpan( deadIcon,0 );
                                ss.setSpan( span, i, i+tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        } catch (Exception e) {
                        }

                    }
                }
            }
        } else
        {
            // contains buttons - not for users
            int end = t.indexOf("[[button");
            return(new SpannableStringBuilder(t.subSequence(0,end) + " (Interactive Message)"));
        }

        // The style markers stay in the text, and only group 1 between them is styled. "." does
        // not cross line breaks, so a tag pair spanning lines is not matched.
        // SPAN_EXCLUSIVE_INCLUSIVE extends the style to text typed at its end.
        Matcher match = Pattern.compile("\\[\\[b\\]\\](.+?)\\[\\[/b\\]\\]").matcher(r);
        while (match.find())
        {
            int i = match.start(1);
            int j = match.end(1);
            StyleSpan bss = new StyleSpan(Typeface.BOLD);

            ss.setSpan(bss,i,j, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        match = Pattern.compile("\\[\\[i\\]\\](.+?)\\[\\[/i\\]\\]").matcher(r);
        while (match.find())
        {
            int i = match.start(1);
            int j = match.end(1);
            StyleSpan bss = new StyleSpan(Typeface.ITALIC);

            ss.setSpan(bss,i,j, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        match = Pattern.compile("\\[\\[strong\\]\\](.+?)\\[\\[/strong\\]\\]").matcher(r);
        while (match.find())
        {
            int i = match.start(1);
            int j = match.end(1);
            StyleSpan bss = new StyleSpan(Typeface.BOLD);

            ss.setSpan(bss,i,j, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        match = Pattern.compile("\\[\\[em\\]\\](.+?)\\[\\[/em\\]\\]").matcher(r);
        while (match.find())
        {
            int i = match.start(1);
            int j = match.end(1);
            StyleSpan bss = new StyleSpan(Typeface.ITALIC);

            ss.setSpan(bss,i,j, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        match = Pattern.compile("\\[\\[u\\]\\](.+?)\\[\\[/u\\]\\]").matcher(r);
        while (match.find())
        {
            int i = match.start(1);
            int j = match.end(1);
            UnderlineSpan bss = new UnderlineSpan();

            ss.setSpan(bss,i,j, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        match = Pattern.compile("\\[\\[s\\]\\](.+?)\\[\\[/s\\]\\]").matcher(r);
        while (match.find())
        {
            int i = match.start(1);
            int j = match.end(1);
            StrikethroughSpan bss = new StrikethroughSpan();

            ss.setSpan(bss,i,j, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        // Group 1 holds the colour attributes and group 2 the text they apply to. Each attribute
        // takes the seven characters starting at the first "#" after its keyword. For example,
        // "[[color foreground=#FF0000]]hi[[/color]]" colours "hi" with #FF0000.
        match = Pattern.compile("\\[\\[color (.+?)\\]\\](.+?)\\[\\[/color\\]\\]").matcher(r);
        while (match.find())
        {
            try
            {
                int i = match.start(1);
                int j = match.end(1);
            int k = match.start(2);
            int l = match.end(2);
            String colour = r.substring(i,j);
            System.out.println(colour);
            if(colour.contains("foreground"))
            {
                // A short or malformed value makes substring or Color.parseColor throw. The catch
                // below logs it and skips only this match.
                String colour2 = colour.substring(colour.indexOf("#",colour.indexOf("foreground")),colour.indexOf("#",colour.indexOf("foreground"))+7);
                ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor(colour2));
                ss.setSpan(span,k,l, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
                // Foreground and background are checked separately, so one tag can set both.
                if(colour.contains("background"))
                {
                    String colour2 = colour.substring(colour.indexOf("#",colour.indexOf("background")),colour.indexOf("#",colour.indexOf("background"))+7);
                    BackgroundColorSpan span = new BackgroundColorSpan(Color.parseColor(colour2));
                    ss.setSpan(span,k,l, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        return(ss);
    }

}
