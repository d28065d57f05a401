/*
 * Builds output paths for converted images and writes a bitmap to a file in a chosen compression
 * format.
 */
package com.melviria.camera.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class FileUtils {

    public static String getOutputFilePath(
            Bitmap.CompressFormat compressFormat,
            String imageDirectoryPath,
            String imageName,
            File sourceFile
    ) {
        // Cleanup output file path
        String fileName = sourceFile.getName();
        // The extension is the format name lower-cased with Locale.US, so it does not change with
        // the device locale: JPEG gives .jpg and PNG gives .png.
        String extension = "." + compressFormat.name().toLowerCase(Locale.US).replace("jpeg", "jpg");
        String outputFileName;
        // With no imageName, the source file name is reused with only its last extension replaced:
        // photo.tmp.png with JPEG gives photo.tmp.jpg, and raw gives raw.jpg.
        if (imageName == null) {
            int lastPeriodIndex = fileName.lastIndexOf('.');
            if (lastPeriodIndex == -1) {
                outputFileName = fileName + extension;
            } else {
                outputFileName = fileName.substring(0, lastPeriodIndex) + extension;
            }
        } else {
            outputFileName = imageName + extension;
        }
        return imageDirectoryPath + File.separator + outputFileName;
    }

    public static void writeBitmapToFile(Bitmap scaledBitmap,
                                         Bitmap.CompressFormat compressFormat, int quality, String outputFilePath) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outputFilePath);
            scaledBitmap.compress(compressFormat, quality, out);
        } finally {
            // If opening the stream throws, out stays null and the exception propagates with
            // nothing to close. Otherwise the stream is flushed and closed even when compress
            // throws.
            if (out != null) {
                out.flush();
                out.close();
            }
        }
    }

}
