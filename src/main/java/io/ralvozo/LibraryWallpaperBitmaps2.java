/*
 * Loads an image file at a reduced sample size, scales it toward the wallpaper size that
 * WallpaperManager reports as its desired minimum, fits it onto a canvas of exactly that size, and
 * can recolour it to grayscale or sepia. scaleBitmap and prepareBitmap take a bitmap such as the
 * one loadBitmap returns. Each step reads the desired size again from the WallpaperManager passed
 * in, so the same manager should be given to all of them. No state is kept between calls, and the
 * colour methods work on a copy and leave their input untouched.
 */
package io.ralvozo;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class LibraryWallpaperBitmaps2 {

    public static final String LOG_PROV = "LibWallBitLog";
    public static final String LOG_NAME = "WallpaperBitmaps Library: ";

    /**
     * Scales the desired wallpaper size up by half before a sample size is chosen, so a desired
     * 1000 pixels becomes a 1500-pixel threshold and the decoded image stays somewhat larger than
     * the target for scaleBitmap to shrink.
     */
    public static final double multiplier = 1.5d;

    public LibraryWallpaperBitmaps2() {

    }

    /**
     * Decodes the file in two passes. The first only reads its dimensions so calculateInSampleSize
     * can pick a divisor, and the second decodes the pixels at 1/1, 1/2 or 1/4 of each side.
     */
    public Bitmap loadBitmap(String filename, WallpaperManager wallpaperManager) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // First decode with inJustDecodeBounds=true to check dimensions
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no pixels are allocated and the call returns null; only
        // outWidth and outHeight in options are filled, which calculateInSampleSize reads next.
        BitmapFactory.decodeFile(filename, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, wallpaperManager);

        options.inPreferQualityOverSpeed = true;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inMutable = true;
        // This decode honours inSampleSize, and inMutable lets later code draw on or edit the
        // returned pixels; the call returns null if the file cannot be decoded.
        Bitmap smallerSample = BitmapFactory.decodeFile(filename, options);

        return smallerSample;
    }

    /**
     * Returns 1, 2 or 4, comparing against the desired minimum size times multiplier. Example:
     * desired 1000x1000 gives a 1500 threshold on each side. A 2000x1200 image exceeds it in width
     * only, so the result is 2; a 3500-pixel height also exceeds twice the threshold (3000), so
     * the result is 4. Either side exceeding is enough, and nothing above 4 is chosen however big
     * the image.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, WallpaperManager wallpaperManager) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        int reqHeight = (int) (wallpaperManager.getDesiredMinimumHeight() * multiplier);
        int reqWidth = (int) (wallpaperManager.getDesiredMinimumWidth() * multiplier);

        if (height > reqHeight || width > reqWidth) {
            inSampleSize = 2;
        }
        // Checked after the first test so that it overrides 2 with 4; reversing the order would
        // let a very large image fall back to 2.
        if (height > reqHeight * 2 || width > reqWidth * 2) {
            inSampleSize = 4;
        }

        return inSampleSize;
    }

    /**
     * Computes a target size from the bitmap's proportions and the aspect mode, then returns a
     * filtered, rescaled copy. Both sides are scaled by the same ratio and truncated to int at the
     * end. A mode string other than the four handled leaves both sizes at 0, which
     * createScaledBitmap rejects with IllegalArgumentException; a null mode throws
     * NullPointerException.
     */
    public Bitmap scaleBitmap(Bitmap sampleBitmap, String setWallAspect, WallpaperManager wallpaperManager) {
        double actualHeight = sampleBitmap.getHeight();
        double actualWidth = sampleBitmap.getWidth();
        double desiredHeight = wallpaperManager.getDesiredMinimumHeight();
        double desiredWidth = wallpaperManager.getDesiredMinimumWidth();
        double imgRatio = 1.0d;
        double newHeight = 0.0d;
        double newWidth = 0.0d;

        // the wallpaper aspect determines whether it fits height first, or attempts a compromise fit
        if (setWallAspect.equals("height")) {
            imgRatio = desiredHeight / actualHeight;
            newHeight = desiredHeight;
            newWidth = Math.round(actualWidth * imgRatio);
        } else if (setWallAspect.equals("width")) {
            imgRatio = desiredWidth / actualWidth;
            newHeight = Math.round(actualHeight * imgRatio);
            newWidth = desiredWidth;
        } else if (setWallAspect.equals("autofit")) {
            // autofit fits a portrait or square bitmap by height and a landscape one by width.
            if (actualHeight >= actualWidth) {
                imgRatio = desiredHeight / actualHeight;
                newHeight = desiredHeight;
                newWidth = Math.round(actualWidth * imgRatio);
            } else {
                imgRatio = desiredWidth / actualWidth;
                newHeight = Math.round(actualHeight * imgRatio);
                newWidth = desiredWidth;
            }
        } else if (setWallAspect.equals("autofill")) {
            // autofill does the reverse: a portrait or square bitmap is fitted by width, a
            // landscape one by height.
            if (actualHeight >= actualWidth) {
                imgRatio = desiredWidth / actualWidth;
                newHeight = Math.round(actualHeight * imgRatio);
                newWidth = desiredWidth;
            } else {
                imgRatio = desiredHeight / actualHeight;
                newHeight = desiredHeight;
                newWidth = Math.round(actualWidth * imgRatio);
            }
        }

        // Caps an oversized side at the desired size and shrinks the other side by the same
        // factor; the width is only checked when the height fits. Example: desired 1080x1920 and
        // an 800x600 bitmap in height mode give ratio 3.2 and a size of 2560x1920. The height fits
        // but the width exceeds, so percentage is 1080/2560 = 0.421875 and the result is 1080x810.
        if (newHeight > desiredHeight) {
            float percentage = (float) (desiredHeight / newHeight);
            newHeight = desiredHeight;
            newWidth *= percentage;
        } else if (newWidth > desiredWidth) {
            float percentage = (float) (desiredWidth / newWidth);
            newWidth = desiredWidth;
            newHeight *= percentage;
        }

        // scale the image to the computed size
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(sampleBitmap, (int) newWidth, (int) newHeight, true);

        return scaledBitmap;
    }

    /**
     * Centers a smaller bitmap on a transparent ARGB_8888 bitmap of the desired size, cropping the
     * middle of a side that is longer than the desired size. Returns the
     * input only when it matches the desired size exactly. A bitmap larger in both directions
     * gives null.
     */
    public Bitmap prepareBitmap(Bitmap sampleBitmap, WallpaperManager wallpaperManager) {
        Bitmap processedBitmap = null;
        int actualHeight = sampleBitmap.getHeight();
        int actualWidth = sampleBitmap.getWidth();
        int desiredHeight = wallpaperManager.getDesiredMinimumHeight();
        int desiredWidth = wallpaperManager.getDesiredMinimumWidth();
        // Example: desired 1080x1920 and a 1080x810 bitmap give deltaX 0 and deltaY (1920 - 810) /
        // 2 = 555, so the image fills rows 555 to 1364 and the bands above and below stay
        // transparent. A 1200x810 bitmap instead copies 1080 columns starting at x = 60.
        if (desiredWidth > actualWidth || desiredHeight > actualHeight) {
            int deltaX = Math.max(0, desiredWidth - actualWidth) / 2;
            int deltaY = Math.max(0, desiredHeight - actualHeight) / 2;

            processedBitmap = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);
            // A side longer than the target is center-cropped, so only its middle is read. The
            // stride is copyWidth because result holds only the copied rows.
            int copyWidth = Math.min(actualWidth, desiredWidth);
            int copyHeight = Math.min(actualHeight, desiredHeight);
            int[] result = new int[copyWidth * copyHeight];
            sampleBitmap.getPixels(result, 0, copyWidth, (actualWidth - copyWidth) / 2, (actualHeight - copyHeight) / 2,
                    copyWidth, copyHeight);
            processedBitmap.setPixels(result, 0, copyWidth, deltaX, deltaY, copyWidth, copyHeight);
        } else if (actualWidth <= desiredWidth && actualHeight <= desiredHeight) {
            // already exactly the desired size
            processedBitmap = sampleBitmap;
        }

        // Null when the bitmap is at least the desired size on both sides and larger on one of
        // them, so callers must check for it.
        return processedBitmap;
    }

    /**
     * Returns a mutable ARGB_8888 copy drawn through a zero-saturation colour matrix, which turns
     * each pixel grey while keeping its alpha.
     */
    public Bitmap ConvertToGrayscale(Bitmap original) {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        Bitmap b = original.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setColorFilter(filter);
        Canvas myCanvas = new Canvas(b);
        // Draws the copy onto its own canvas through the filter; the original bitmap is never
        // drawn on.
        myCanvas.drawBitmap(b, 0, 0, paint);
        return b;
    }

    /**
     * Uses the same copy-and-redraw steps as ConvertToGrayscale, with a fixed colour matrix in
     * place of desaturation.
     */
    public Bitmap ConvertToSepia(Bitmap original) {
        ColorMatrix colorMatrix = new ColorMatrix();
        // In the 4x5 layout, each of the first three rows gives a new red, green or blue as a
        // weighted sum of the old red, green and blue with no offset, and the fourth row passes
        // alpha through unchanged.
        colorMatrix.set(new float[]{.393f,.769f,.189f,0,0,.349f,.686f,.168f,0,0,.272f,.534f,.131f,0,0,  0,  0,  0,  1,0,  0,  0,  0,  0,  1,});
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        Bitmap b = original.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setColorFilter(filter);
        Canvas myCanvas = new Canvas(b);
        myCanvas.drawBitmap(b, 0, 0, paint);
        return b;
    }

}
