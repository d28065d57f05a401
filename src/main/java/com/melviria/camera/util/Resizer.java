package com.melviria.camera.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

/**
 * Writes a picture with its longer side scaled to a target length, in a given format and
 * quality, into the app's own storage.
 */
public class Resizer {
    private int targetLength;
    private int quality;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private File sourceImage;
    private final String outputDirPath;

    public Resizer(Context context) {
        outputDirPath = context.getFilesDir().getAbsolutePath() + File.separator + "resized";
    }

    public Resizer setTargetLength(int targetLength) {
        this.targetLength = targetLength;
        return this;
    }

    public Resizer setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    /**
     * @param format the name of a Bitmap.CompressFormat, such as "JPEG"
     */
    public Resizer setOutputFormat(String format) {
        this.compressFormat = Bitmap.CompressFormat.valueOf(format);
        return this;
    }

    public Resizer setSourceImage(File sourceImage) {
        this.sourceImage = sourceImage;
        return this;
    }

    /**
     * The file keeps the source's name with the format's extension, so a later call for the same
     * source overwrites it.
     */
    public File getResizedFile() throws IOException {
        return ImageUtils_Resizer.getScaledImage(targetLength, quality, compressFormat, outputDirPath, null, sourceImage);
    }
}
