package io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import io.ralvozo.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Turns an image file and saves the result as a JPEG file in a folder.
 */
public class ImageProcessor {
    private final String sourcePath;
    private final String folder;
    private final String fileName;

    public ImageProcessor(String sourcePath, String folder, String fileName) {
        this.sourcePath = sourcePath;
        this.folder = folder;
        this.fileName = fileName;
    }

    /**
     * Decodes the source with the given sample size (1 keeps the full size), applies matrix when
     * it is not null, then rotates by degrees, and writes folder/fileName as JPEG at
     * Constants.JPEG_COMPRESSION_LEVEL. The folder is created when missing. Returns false when the
     * source cannot be decoded or the file cannot be written.
     */
    public boolean processAndSaveImage(int sampleSize, Matrix matrix, int degrees) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap source = BitmapFactory.decodeFile(sourcePath, options);
        if (source == null) {
            return false;
        }
        Matrix transform = matrix == null ? new Matrix() : new Matrix(matrix);
        transform.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), transform, true);

        File dir = new File(folder);
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            return rotated.compress(Bitmap.CompressFormat.JPEG, Constants.JPEG_COMPRESSION_LEVEL, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
