/*
 * Checks ImageUtils' gallery save in three permission states, and its EXIF orientation correction.
 * Saves are read back from MediaStore. The permission answer goes through the host's
 * onRequestPermissionsResult, which calls saveImageToGallery on a grant. Orientation is checked by
 * writing a JPEG with a red corner block and tagging its EXIF orientation. The test then sees
 * which corner the block lands in after modifyOrientation.
 */
package com.melviria.camera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.melviria.commonlibs.PreferencesUtil;
import com.melviria.unityview.UnityViewManagerTest;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    private Activity host;

    @Before
    public void setUp() {
        host = UnityViewManagerTest.launch();
    }

    @After
    public void tearDown() {
        // Drops the static current activity set by the launch, so the next test starts without a
        // host.
        UnityPlayer.currentActivity = null;
    }

    /** 40x20, blue, with a red 10x10 block at the stored top-left. */
    private static Bitmap picture() {
        // A landscape picture with a mark in one corner, so each turn or mirror puts the mark in a
        // distinguishable corner and gives a distinguishable size.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        return bitmap;
    }

    private int picturesInMediaStore() {
        // Counts every image row in external MediaStore, and a null cursor counts as none.
        try (Cursor cursor = host.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    @Test
    public void saveWithThePermissionHeldInsertsThePicture() throws Exception {
        // With the permission already held, the save happens at once and a toast shows the new
        // row's content URI.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImageUtils.SaveImageToGallery(picture());

        String toast = ShadowToast.getTextOfLatestToast().toString();
        String url = toast.replaceAll(".*(content://\\S+).*", "$1");
        Bitmap saved = ImageDecoder.decodeBitmap(ImageDecoder.createSource(host.getContentResolver(), Uri.parse(url)));
        // The saved picture keeps its 40x20 size.
        assertEquals(40, saved.getWidth());
        assertEquals(20, saved.getHeight());
    }

    @Test
    public void saveAskedFirstInsertsThePictureOnceGranted() {
        // Not held and never asked, so the save requests the permission and inserts nothing yet.
        ImageUtils.SaveImageToGallery(picture());
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(0, picturesInMediaStore());

        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant, passed with the request's own code, makes the host call saveImageToGallery,
        // which inserts the held picture.
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, picturesInMediaStore());
    }

    @Test
    public void saveRefusedForGoodShowsTheRefusalAndInsertsNothing() {
        // Marks the permission as asked before. Since it is not held and no rationale is due, this
        // is the refused-for-good state, so no dialog is requested.
        PreferencesUtil.firstTimeAskingPermission(host, Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        ImageUtils.SaveImageToGallery(picture());

        // The refusal is shown as a toast, matched by one word of its text.
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("verweigert"));
        assertNull(shadowOf(host).getLastRequestedPermission());
        assertEquals(0, picturesInMediaStore());
    }

    /** Where the red block lands after turning a picture stored with the given EXIF orientation. */
    private String redCorner(int orientation) throws Exception {
        File file = new File(host.getFilesDir(), "exif.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the red block close to pure red after compression.
            picture().compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        // Only the EXIF tag changes, and the stored pixels stay 40x20 with the block top-left.
        exif.saveAttributes();

        Bitmap turned = ImageUtils.modifyOrientation(host, BitmapFactory.decodeFile(file.getAbsolutePath()), Uri.fromFile(file));
        // Samples 5 px in from each corner, inside where the 10x10 block would sit after any turn.
        // It reports the first corner, in this order, whose red exceeds 200, together with the
        // result's size.
        int right = turned.getWidth() - 5;
        int bottom = turned.getHeight() - 5;
        String[] names = {"top-left", "top-right", "bottom-left", "bottom-right"};
        int[][] points = {{5, 5}, {right, 5}, {5, bottom}, {right, bottom}};
        for (int i = 0; i < points.length; i++) {
            if (Color.red(turned.getPixel(points[i][0], points[i][1])) > 200) {
                return names[i] + " " + turned.getWidth() + "x" + turned.getHeight();
            }
        }
        return "none";
    }

    @Test
    public void orientationTurnsAndMirrorsAsExifSays() throws Exception {
        // A 90° turn moves the top-left block to the top-right and swaps the size to 20x40.
        // Transpose mirrors across the main diagonal and leaves the block top-left. Transverse
        // mirrors across the other diagonal and sends it bottom-right.
        assertEquals("top-right 20x40", redCorner(ExifInterface.ORIENTATION_ROTATE_90));
        assertEquals("top-left 20x40", redCorner(ExifInterface.ORIENTATION_TRANSPOSE));
        assertEquals("bottom-right 20x40", redCorner(ExifInterface.ORIENTATION_TRANSVERSE));
    }
}
