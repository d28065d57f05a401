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
            int mMaxWidthOrHeight, int mQuality, Bitmap.CompressFormat mCompressFormat,
            String mImageDirectoryPath, String mImageName, File sourceFile
    ) throws IOException {
        // Create the target directory if missing
        File directory = new File(mImageDirectoryPath);
        if (!directory.exists()) {
            directory.mkdirs();
         }

        // Build the output file path
        String outputFilePath = FileUtils.getOutputFilePath(mCompressFormat, mImageDirectoryPath, mImageName, sourceFile);

        // Scale file and save to the specified directory
        FileUtils.writeBitmapToFile(    getScaledBitmap(mMaxWidthOrHeight,sourceFile),
                                        mCompressFormat,
                                        mQuality,
                                        outputFilePath
                                    );

        // Return scaled file
        return new File(outputFilePath);
    }


    /**
     * Only the bounds are read first; the image is then decoded subsampled by the largest power of
     * two that keeps it at least the target size. The longer side becomes mMaxWidthOrHeight:
     * 4000x3000 at 1024 gives 1024x768, and 3000x4000 gives 768x1024. Smaller images are enlarged:
     * 800x600 gives 1024x768. A square image takes the else branch.
     */
    public static Bitmap getScaledBitmap(int mMaxWidthOrHeight, File sourceFile) {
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

        // The longer side is scaled to mMaxWidthOrHeight
        if (actualWidth > actualHeight) {
            scaledWidth = mMaxWidthOrHeight;
            scaledHeight = Math.round(scaledWidth / widthRatio);
        } else {
            scaledHeight = mMaxWidthOrHeight;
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
