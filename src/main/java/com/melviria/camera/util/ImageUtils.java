/*
 * Converts images for the Unity host activity. ResizeImage and ResizeBitmap write a temporary
 * JPEG, pass it to Resizer and return the resized file's bytes, or null on failure.
 * SaveImageToGallery keeps the bitmap in the static _Bitmap while the storage permission is
 * checked, and saveImageToGallery inserts it into MediaStore and clears it.
 * LoadBase64PictureFromUri decodes a content Uri, correcting EXIF orientation below API 28. It can
 * optionally resize to 1024, then hands base64 text to the callback. Every method that uses
 * UnityPlayer.currentActivity needs it set.
 */
package com.melviria.camera.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import com.melviria.camera.AndroidCameraCallback;
import com.melviria.commonlibs.PermissionUtil;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ImageUtils {
    // Permission write external storage
    public static final int REQUEST_PERMISSION_WRITE_EXTERNAL = 2;

    /**
     * Holds the bitmap waiting for a gallery save across the asynchronous permission request. A
     * new SaveImageToGallery call replaces any bitmap still waiting.
     */
    private static Bitmap _Bitmap;

    /**
     * Re-encodes the decoded base64 image as JPEG at the given quality into one fixed file on
     * external storage, which each call overwrites. It then resizes that file to the target length
     * and returns the result's bytes.
     */
    public static byte[] ResizeImage(String base64, int length, int quality) {
        try {
            // Calls the StrictMode method by reflection. Any failure, such as the method being
            // absent, is printed and ignored, and the resize still goes ahead.
            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
            m.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
        // If the bytes are not a decodable image, bitmap is null, so the compress call below
        // throws NullPointerException, which the IOException handler does not catch.
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        byte[] buffer;
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytestream);
        File file = new File(
                Environment.getExternalStorageDirectory() +
                        File.separator + "temporary_file.jpg");
        try {
            try (FileOutputStream fo = new FileOutputStream(file)) {
                fo.write(bytestream.toByteArray());
                fo.flush();
            }
            // Resize image
            File convFile = new Resizer(UnityPlayer.currentActivity).setTargetLength(length).setQuality(quality).setOutputFormat("JPEG").setSourceImage(file).getResizedFile();
            buffer = new byte[(int) convFile.length()];
            try (FileInputStream fin = new FileInputStream(convFile)) {
                fin.read(buffer);
            }
        } catch (IOException e) {
            // On a write or read failure, a long toast shows the message on the Unity activity and
            // the method returns null, so callers must check for null.
            Toast.makeText(UnityPlayer.currentActivity, "Exception 2: " + e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return null;
        }
        return buffer;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to tmp_img.jpg in the app's internal files
     * directory, overwriting it each call. That file is resized to the given length at quality 100
     * and its bytes are returned. Any exception is logged under the context's class name and
     * yields null.
     */
    public static byte[] ResizeBitmap(Context context, Bitmap bitmap, int resize) {
        File tmpFile = null;
        File outputDir = context.getFilesDir(); //create temp file in internal storage
        try {
            tmpFile = new File(outputDir, "tmp_img.jpg");
            try (OutputStream out = new FileOutputStream(tmpFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            }
            File convFile = new Resizer(context).setTargetLength(resize).setQuality(100).setOutputFormat("JPEG").setSourceImage(tmpFile).getResizedFile();
            byte[] buffer = new byte[(int) convFile.length()];
            try (FileInputStream fin = new FileInputStream(convFile)) {
                fin.read(buffer);
            }
            return buffer;
        } catch (Exception e) {
            Log.e(context.getClass().getSimpleName(), "Error writing bitmap", e);
            return null;
        }
    }

    // Save image into gallery
    public static void SaveImageToGallery(Bitmap bitmap) {
        // Stored before the permission check because the grant can arrive later through the
        // activity, which then calls saveImageToGallery to read this field.
        _Bitmap = bitmap;
        // Check Android permission
        PermissionUtil.checkPermission(UnityPlayer.currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionUtil.PermissionAskListener() {
            @Override
            public void onPermissionAsk() {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // A first request and a request after an earlier denial are handled the same way,
                // both using request code 2.
                PermissionUtil.requestPermissions(UnityPlayer.currentActivity, permissions, REQUEST_PERMISSION_WRITE_EXTERNAL);
            }
            @Override
            public void onPermissionPreviouslyDenied() {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                PermissionUtil.requestPermissions(UnityPlayer.currentActivity, permissions, REQUEST_PERMISSION_WRITE_EXTERNAL);
            }
            @Override
            public void onPermissionDisabled() {
                Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(), "Sie haben der App den Zugriff auf Ihre Fotogallerie verweigert!", Toast.LENGTH_LONG).show();
                // The permission is turned off for good, so the pending bitmap is dropped and a
                // later grant cannot save it.
                _Bitmap = null;
            }
            @Override
            public void onPermissionGranted() {
                // The permission is already held, so the bitmap is saved at once in this call.
                saveImageToGallery();
            }
        });
    }

    /**
     * Also called by the Unity activity once the storage permission is granted. Does nothing when
     * no bitmap is pending, so a second grant callback cannot save twice. Names have one-second
     * resolution, so two saves in the same second share a title.
     */
    public static void saveImageToGallery() {
        if (_Bitmap != null) {
            // The timestamp uses the default locale, and fileName serves as both the title and the
            // description of the MediaStore entry.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String fileName = "IMG_" + sdf.format(new Date());
            // Create image in general gallery
            String url = MediaStore.Images.Media.insertImage(UnityPlayer.currentActivity.getContentResolver(), _Bitmap, fileName, fileName);
            Toast.makeText(UnityPlayer.currentActivity, "Das Bild wurde erfolgreich unter " + url + " gespeichert", Toast.LENGTH_LONG).show();
            _Bitmap = null;
        }
    }

    /**
     * Decodes the image behind the Uri, releases a persisted read grant if one is held, and
     * encodes the result to base64. Optionally it resizes to a 1024 target first. The callback is
     * called exactly once, with an empty string when decoding returns null or throws IOException.
     */
    public static void LoadBase64PictureFromUri(Uri uri, boolean resizeFile, AndroidCameraCallback callback) {
        Bitmap bitmap = null;
        String base64Picture = "";
        try {
            // API levels above O_MR1, that is 28 and up, decode through ImageDecoder. Older levels
            // read the bitmap from MediaStore and fix its rotation with modifyOrientation.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                ImageDecoder.Source source = ImageDecoder.createSource(UnityPlayer.currentActivity.getContentResolver(), uri);
                bitmap = ImageDecoder.decodeBitmap(source);
            } else {
                bitmap = MediaStore.Images.Media.getBitmap(UnityPlayer.currentActivity.getContentResolver(), uri);
                if (bitmap != null) {
                    // modifyOrientation may recycle its input, so only the returned bitmap is
                    // kept.
                    bitmap = modifyOrientation(UnityPlayer.currentActivity, bitmap, uri);
                }
            }
            if (bitmap != null) {
                // Release Uri Permission
                if (checkStorageReadPermission(uri)) {
                    UnityPlayer.currentActivity.getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                byte[] buffer;
                // Resize file
                if (resizeFile) {
                    // If ResizeBitmap returns null, encodeToString throws NullPointerException,
                    // which is caught below, so the callback receives an empty string.
                    buffer = ResizeBitmap(UnityPlayer.currentActivity, bitmap, 1024);
                } else {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    buffer = byteArrayOutputStream.toByteArray();
                    byteArrayOutputStream.flush();
                    byteArrayOutputStream.close();
                }
                // The bitmap is freed once its bytes are in buffer and is not used after this.
                bitmap.recycle();
                try {
                    base64Picture = Base64.encodeToString(buffer, Base64.DEFAULT);
                } catch(NullPointerException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException  e) {
            // An empty result is passed to the callback
        }
        callback.GetPictureCallback(base64Picture);
    }

    // Whether a persisted read permission exists for the Uri
    private static boolean checkStorageReadPermission(Uri uri) {
        // Scans every persisted grant and stops at the first one whose Uri compares equal and
        // which allows reading.
        boolean release = false;
        List<UriPermission> list = UnityPlayer.currentActivity.getContentResolver().getPersistedUriPermissions();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getUri().compareTo(uri) == 0) {
                if (list.get(i).isReadPermission()) {
                    release = true;
                    break;
                }
            }
        }
        return release;
    }

    /**
     * If EXIF cannot be read, orientation stays normal and the input is returned unchanged.
     * When a new bitmap is made, the input is recycled, so callers must use only the returned
     * bitmap.
     */
    public static Bitmap modifyOrientation(Context context, Bitmap bitmap, Uri imageUri) throws IOException {
        // Starts as normal so that a failed EXIF read leaves the image as it is.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        InputStream input = null;
        try {
            input = context.getContentResolver().openInputStream(imageUri);
            ExifInterface ei = new ExifInterface(input);
            orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            Log.e("NATIVELIB", "Error in modifyOrientation: " + e.getMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) { }
            }
        }
        Matrix matrix = new Matrix();
        // Because setRotate comes before preScale, each mirror applies first and the rotation
        // after it. Rotate 180 plus a horizontal mirror gives the vertical flip, and -90 is the
        // same turn as 270.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.preScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.preScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(-90);
                matrix.preScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(90);
                matrix.preScale(-1.0f, 1.0f);
                break;
            default:
                // Normal, undefined and any other orientation values return the input bitmap
                // itself, unrotated.
                return bitmap;
        }
        try {
            Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap can return the same instance, so the input is recycled only when a
            // distinct bitmap was made.
            if (bmRotated != bitmap) {
                bitmap.recycle();
            }
            return bmRotated;
        } catch (OutOfMemoryError exception) {
            // Without the memory for a rotated copy, the original is returned unrotated and is not
            // recycled.
            Log.e("NATIVELIB", "Error in rotateBitmap: " + exception.toString());
            return bitmap;
        }
    }
}
