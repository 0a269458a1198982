/*
 * Turns an image file into a wallpaper-sized bitmap based on the WallpaperManager's desired
 * minimum size. loadBitmap decodes the file subsampled, scaleBitmap resizes it by one of four
 * modes, and prepareBitmap centers or crops it onto a canvas of exactly that size. Two filters
 * produce grayscale or sepia copies. The class keeps no state, so each method takes the manager as
 * an argument and can be called on its own.
 */
package io.ralvozo;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

public class LibraryWallpaperBitmaps {
    public static final String LOG_NAME = "WallpaperBitmaps Library: ";
    public static final String LOG_PROV = "LibWallBitLog";

    /**
     * calculateInSampleSize compares the image against 1.5 times the desired size rather than the
     * size itself.
     */
    public static final double multiplier = 1.5;

    public LibraryWallpaperBitmaps() {
    }
    
    public Bitmap loadBitmap(String imagePath, WallpaperManager wallpaperManager) {
        // Load a bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // This first decode reads only the dimensions into outWidth and outHeight and allocates no
        // pixels; the second decode applies the sample size computed from them. decodeFile returns
        // null if the file cannot be decoded.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bmOptions);
        // Get the right sample size
        bmOptions.inSampleSize = calculateInSampleSize(bmOptions, wallpaperManager);
        bmOptions.inPreferQualityOverSpeed = true;
        // Finally decode the bitmap
        bmOptions.inJustDecodeBounds = false;
        // inMutable makes the returned bitmap editable, for example by a Canvas.
        bmOptions.inMutable = true;
        Bitmap bm = BitmapFactory.decodeFile(imagePath, bmOptions);

        return bm;
    }

    /**
     * Returns only 1, 2 or 4. With a desired size of 1440x2560 the limits are 2160x3840. A
     * 4000x3000 image exceeds 2160 but not 4320 in width, giving 2; a 5000x3000 image exceeds 4320
     * and gives 4, as does any larger image.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, WallpaperManager wallpaperManager) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;

        int reqHeight = (int) (wallpaperManager.getDesiredMinimumHeight() * multiplier);
        int reqWidth = (int) (wallpaperManager.getDesiredMinimumWidth() * multiplier);
        
        // Calculate inSampleSize
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            inSampleSize = 2;
        }
        if (height > reqHeight * 2 || width > reqWidth * 2) {
            inSampleSize = 4;
        }
        
        return inSampleSize;
    }
    
    /**
     * "height" and "width" match that side to the desired size and keep the aspect ratio: a
     * 1000x2000 bitmap with desired height 2560 gets factor 1.28 and becomes 1280x2560. "autofit"
     * matches the longer side and "autofill" the shorter one, treating a square as portrait. Any
     * other string leaves both sizes 0, which createScaledBitmap rejects with
     * IllegalArgumentException.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, String fitToFill, WallpaperManager wallpaperManager) {
        double heightBm = bitmap.getHeight();
        double widthBm = bitmap.getWidth();
        double desiredHeight = wallpaperManager.getDesiredMinimumHeight();
        double desiredWidth = wallpaperManager.getDesiredMinimumWidth();
        Bitmap newBitmap = null;
        double factor;
        double newWidth = 0;
        double newHeight = 0;
        
        if (fitToFill.equals("height")) {
            factor = desiredHeight / heightBm;
            newHeight = desiredHeight;
            newWidth = Math.round(widthBm * factor);
        } else if(fitToFill.equals("width")) {
            factor = desiredWidth / widthBm;
            newWidth = desiredWidth;
            newHeight = Math.round(heightBm * factor);
        } else if(fitToFill.equals("autofit")) {
            if(heightBm >= widthBm){
                factor = desiredHeight / heightBm;
                newHeight = desiredHeight;
                newWidth = Math.round(widthBm * factor);
            } else {
                factor = desiredWidth / widthBm;
                newWidth = desiredWidth;
                newHeight = Math.round(heightBm * factor);
            }
        } else if(fitToFill.equals("autofill")) {
            if(heightBm >= widthBm){
                factor = desiredWidth / widthBm;
                newWidth = desiredWidth;
                newHeight = Math.round(heightBm * factor);
            } else {
                factor = desiredHeight / heightBm;
                newHeight = desiredHeight;
                newWidth = Math.round(widthBm * factor);
            }
        }

        newBitmap = Bitmap.createScaledBitmap(bitmap, (int)newWidth, (int)newHeight, true);
        return newBitmap;
    }

    /**
     * A source smaller than the destination is centered on a new canvas. For example, 1000x2000
     * into 1440x2560 is placed at offset 220,280, and a side longer than the destination is
     * center-cropped. A larger source is center-cropped on one axis only. A source of exactly the
     * desired size is returned as the same instance.
     */
    public Bitmap prepareBitmap(Bitmap src, WallpaperManager wallpaperManager) {
        Bitmap dest;
        
        int srcHeight = src.getHeight();
        int srcWidth = src.getWidth();
        int destHeight = wallpaperManager.getDesiredMinimumHeight();
        int destWidth = wallpaperManager.getDesiredMinimumWidth();

        if (destWidth > srcWidth || destHeight > srcHeight) {
            // dx and dy are clamped at 0, so a side longer than the destination gets no offset.
            int dx = Math.max(0, destWidth - srcWidth);
            int dy = Math.max(0, destHeight - srcHeight);
            int dxo = dx / 2;
            int dyo = dy / 2;

            dest = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);

            // A side longer than the destination is center-cropped, so only its middle is read.
            int w = Math.min(srcWidth, destWidth);
            int h = Math.min(srcHeight, destHeight);
            int[] newPixels = new int[w * h];
            src.getPixels(newPixels, 0, w, (srcWidth - w) / 2, (srcHeight - h) / 2, w, h);
            dest.setPixels(newPixels, 0, w, dxo, dyo, w, h);
        } else if (srcWidth > destWidth || srcHeight > destHeight) {
            dest = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
            Rect destRect = new Rect(0, 0, destWidth, destHeight);
            Rect srcRect = new Rect();

            if (srcWidth > destWidth) {
                // Source Image is too large for Dest Image Width
                int overlap = (srcWidth - destWidth) / 2;
                srcRect = new Rect(overlap, 0, srcWidth - overlap, srcHeight);
            } else if (srcHeight > destHeight) {
                int overlap = (srcHeight - destHeight) / 2;
                srcRect = new Rect(0, overlap, srcWidth, srcHeight - overlap);
            }

            Canvas canvas = new Canvas(dest);
            canvas.drawBitmap(src, srcRect, destRect, null);
        } else {
            dest = src;
        }
        return dest;
    }

    /**
     * Works on a mutable ARGB_8888 copy, so bmpOriginal is left unchanged. The copy is drawn onto
     * itself through a saturation-0 filter, which removes color.
     */
    public Bitmap ConvertToGrayscale(Bitmap bmpOriginal) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0.0f);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        Bitmap bitmap = bmpOriginal.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setColorFilter(filter);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmap, 0.0F, 0.0F, paint);
        return bitmap;
    }

    /**
     * Same pipeline as ConvertToGrayscale, with a fixed color matrix in place of the saturation
     * one.
     */
    public Bitmap ConvertToSepia(Bitmap bmpOriginal) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.set(new float[] { 0.393F, 0.769F, 0.189F, 0.0F, 0.0F, 0.349F, 0.686F, 0.168F, 0.0F,
                0.0F, 0.272F, 0.534F, 0.131F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F,
                0.0F, 0.0F, 1.0F });
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        Bitmap bitmap = bmpOriginal.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setColorFilter(filter);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmap, 0.0F, 0.0F, paint);
        return bitmap;
    }

}
