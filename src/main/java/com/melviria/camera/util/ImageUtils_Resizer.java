package com.melviria.camera.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

public class ImageUtils_Resizer 
{

    /**
     * Creates the directory if needed, writes the scaled image, and returns a File for the written
     * path. IOException from writing propagates.
     */
    public static File getScaledImage(
            int maxWidthOrHeight, int quality, Bitmap.CompressFormat compressFormat,
            String imageDirectoryPath, String imageName, File sourceFile
    ) throws IOException {
        // Create the target directory if missing
        File directory = new File(imageDirectoryPath);
        if (!directory.exists()) {
            directory.mkdirs();
         }

        // Build the output file path
        String outputFilePath = FileUtils.getOutputFilePath(compressFormat, imageDirectoryPath, imageName, sourceFile);

        // Scale file and save to the specified directory
        FileUtils.writeBitmapToFile(    getScaledBitmap(maxWidthOrHeight,sourceFile),
                                        compressFormat,
                                        quality,
                                        outputFilePath
                                    );

        // Return scaled file
        return new File(outputFilePath);
    }


    /**
     * Only the bounds are read first; the image is then decoded subsampled by the largest power of
     * two that keeps it at least the target size. The longer side becomes maxWidthOrHeight:
     * 4000x3000 at 1024 gives 1024x768, and 3000x4000 gives 768x1024. Smaller images are enlarged:
     * 800x600 gives 1024x768. A square image takes the else branch.
     */
    public static Bitmap getScaledBitmap(int maxWidthOrHeight, File sourceFile) {
        // Read the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), bmOptions);

        int actualWidth = bmOptions.outWidth;
        int actualHeight = bmOptions.outHeight;
        // Aspect ratio of the source image
        float widthRatio = (float) actualWidth / (float) actualHeight;

        int scaledWidth = 0;
        int scaledHeight = 0;

        // The longer side is scaled to maxWidthOrHeight
        if (actualWidth > actualHeight) {
            scaledWidth = maxWidthOrHeight;
            scaledHeight = Math.round(scaledWidth / widthRatio);
        } else {
            scaledHeight = maxWidthOrHeight;
            // Dividing by 1/widthRatio equals multiplying by it: 1024 * 0.75 = 768.
            scaledWidth = Math.round(scaledHeight / (1.0f / widthRatio));
        }

        bmOptions.inSampleSize = 1;
        while (actualWidth / (bmOptions.inSampleSize * 2) >= scaledWidth
                && actualHeight / (bmOptions.inSampleSize * 2) >= scaledHeight) {
            bmOptions.inSampleSize *= 2;
        }
        bmOptions.inJustDecodeBounds = false;
        Bitmap scaledBitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), bmOptions);

        // Filtering is on for smoother results when scaling.
        Bitmap result = Bitmap.createScaledBitmap(scaledBitmap, scaledWidth, scaledHeight, true);
        if (result != scaledBitmap) {
            scaledBitmap.recycle();
        }
        return result;
    }
}
