/*
 * Checks two wallpaper bitmap helpers against a fixed desired wallpaper size. wallpaper() sets the
 * size that the shadowed WallpaperManager reports. red() and redJpeg() build solid red inputs,
 * either in memory or as a JPEG file. Each test feeds these inputs to the helper's sample-size,
 * load, scale, pad and colour methods, then checks sizes and chosen pixels, where a pixel value of
 * 0 marks transparent padding.
 */
package io.ralvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * NATIVE graphics mode makes compress, decode and getPixel work on real pixel data, and the Config
 * shadow replaces the WallpaperManager shadow for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperBitmapsTest.DesiredSize.class)
public class WallpaperBitmapsTest {

    /** Gives the wallpaper size that Robolectric reports as 0. */
    @Implements(WallpaperManager.class)
    public static class DesiredSize extends ShadowWallpaperManager {
        /**
         * These fields are static, so the values set by wallpaper() reach whichever shadow
         * instance serves the manager, and a manager obtained earlier reports the new size too.
         */
        static int width;
        static int height;

        @Implementation
        protected int getDesiredMinimumWidth() {
            return width;
        }

        @Implementation
        protected int getDesiredMinimumHeight() {
            return height;
        }
    }

    /**
     * The shadow reads the fields on each call, so a test can change size partway through, as the
     * first test does with 1440 by 2560.
     */
    WallpaperManager wallpaper(int width, int height) {
        DesiredSize.width = width;
        DesiredSize.height = height;
        return WallpaperManager.getInstance(RuntimeEnvironment.getApplication());
    }

    static Bitmap red(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    /**
     * Lossy JPEG at quality 90 is why assertColor allows a difference of 2; each call overwrites
     * the same image.jpg in the app's files folder.
     */
    static String redJpeg(int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "image.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            red(width, height).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /**
     * Fills only the out fields that a bounds-only decode would set, so calculateInSampleSize can
     * be tried without any image.
     */
    static BitmapFactory.Options bounds(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return options;
    }

    static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }

    static void assertColor(int red, int green, int blue, int pixel) {
        assertEquals(red, Color.red(pixel), 2);
        assertEquals(green, Color.green(pixel), 2);
        assertEquals(blue, Color.blue(pixel), 2);
    }

    @Test
    public void libraryLoadsScalesPadsAndGreys() throws Exception {
        LibraryWallpaperBitmaps library = new LibraryWallpaperBitmaps();
        WallpaperManager manager = wallpaper(1080, 1920);
        // An image of 2000 by 2000 against 1080 by 1920 is expected to give 2; the 4000 by 3000
        // JPEG then loads at 1000 by 750, a quarter on each side.
        assertEquals(2, library.calculateInSampleSize(bounds(2000, 2000), manager));
        Bitmap loaded = library.loadBitmap(redJpeg(4000, 3000), manager);
        assertSize(1000, 750, loaded);

        manager = wallpaper(1440, 2560);
        // Scaling by height gives 2560 / 2000 = 1.28, so a width of 1000 becomes 1280.
        assertSize(1280, 2560, library.scaleBitmap(red(1000, 2000), "height", manager));

        // The image is centred unscaled: (1440 - 1000) / 2 = 220 and (2560 - 2000) / 2 = 280 give
        // the red corner, and column 219 is transparent padding.
        Bitmap padded = library.prepareBitmap(red(1000, 2000), manager);
        assertEquals(1440, padded.getWidth());
        assertEquals(Color.RED, padded.getPixel(220, 280));
        assertEquals(0, padded.getPixel(219, 280));
        assertSize(1440, 2560, library.prepareBitmap(red(1640, 2560), manager));
        // An image 3000 high fills all 2560 rows but keeps the 220 columns of padding on the left.
        Bitmap tall = library.prepareBitmap(red(1000, 3000), manager);
        assertEquals(Color.RED, tall.getPixel(220, 2559));
        assertEquals(0, tall.getPixel(219, 0));

        // The later check that loaded is still red shows the conversion leaves its input
        // unchanged.
        Bitmap grey = library.ConvertToGrayscale(loaded);
        assertColor(54, 54, 54, grey.getPixel(10, 10));
        assertColor(255, 0, 0, loaded.getPixel(10, 10));
    }

    @Test
    public void library2LoadsScalesWithinSizePadsAndSepias() throws Exception {
        LibraryWallpaperBitmaps2 library = new LibraryWallpaperBitmaps2();
        WallpaperManager manager = wallpaper(1080, 1920);
        // An image of 4000 by 3000 against 1080 by 1920 is expected to give 4, so the load comes
        // out 1000 wide.
        assertEquals(4, library.calculateInSampleSize(bounds(4000, 3000), manager));
        Bitmap loaded = library.loadBitmap(redJpeg(4000, 3000), manager);
        assertEquals(1000, loaded.getWidth());

        // Autofill gives 1080 / 2000 = 0.54, so a height of 1000 becomes 540.
        assertSize(1080, 540, library.scaleBitmap(red(2000, 1000), "autofill", manager));

        // (1080 - 1000) / 2 = 40 and (1920 - 1000) / 2 = 460 place the centred red square; a
        // 2000-pixel square gives null instead.
        Bitmap padded = library.prepareBitmap(red(1000, 1000), manager);
        assertEquals(Color.RED, padded.getPixel(40, 460));
        assertEquals(0, padded.getPixel(39, 460));
        assertNull(library.prepareBitmap(red(2000, 2000), manager));
        // A 2000 by 1000 image reaches the right edge at column 1079, while rows above 460 stay
        // transparent.
        Bitmap wide = library.prepareBitmap(red(2000, 1000), manager);
        assertEquals(Color.RED, wide.getPixel(1079, 460));
        assertEquals(0, wide.getPixel(0, 459));

        // Sepia of the loaded red pixel is expected to be near 100, 89, 69.
        assertColor(100, 89, 69, library.ConvertToSepia(loaded).getPixel(10, 10));
    }
}
