/*
 * Runs the common helpers inside a Robolectric activity. It checks the permission checker's four
 * callback branches as the camera permission moves from first request to refusal, then rationale,
 * then grant. It checks that a runtime permission request reaches the system with its permissions
 * and request code. It also checks that a content URI built for a cache file reads back that
 * file's bytes. Each test builds its own activity.
 */
package com.melviria.commonlibs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CommonLibsTest {
    /**
     * Robolectric leaves this permission ungranted until a test grants it, so it can be walked
     * through every state.
     */
    private static final String CAMERA = Manifest.permission.CAMERA;

    private static String check(Activity activity) {
        // The one-element array lets the anonymous listener record which branch ran; it stays
        // "none" if no callback runs before check returns.
        final String[] branch = {"none"};
        PermissionUtil.checkPermission(activity, CAMERA, new PermissionUtil.PermissionAskListener() {
            @Override
            public void onPermissionAsk() {
                branch[0] = "ask";
            }

            @Override
            public void onPermissionPreviouslyDenied() {
                branch[0] = "previously denied";
            }

            @Override
            public void onPermissionDisabled() {
                branch[0] = "disabled";
            }

            @Override
            public void onPermissionGranted() {
                branch[0] = "granted";
            }
        });
        return branch[0];
    }

    @Test
    public void checkPermissionTellsWhereThePermissionStands() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Order matters here: the first check must answer "ask" and record that the permission was
        // asked, so the same denied state with no rationale answers "disabled" the second time.
        assertEquals("ask", check(activity));
        assertFalse(PreferencesUtil.isFirstTimeAskingPermission(activity, CAMERA));
        assertEquals("disabled", check(activity));

        // A denied permission with the rationale flag set is the previously denied case.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertEquals("previously denied", check(activity));

        // Once granted, the rationale flag set above no longer decides the answer.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertEquals("granted", check(activity));
    }

    @Test
    public void requestPermissionsAsksTheSystem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionUtil.requestPermissions(activity, new String[] {CAMERA}, 7);
        // Robolectric records the request instead of showing a dialog, so the permissions array
        // and code 7 can be read back.
        assertArrayEquals(new String[] {CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void fileProviderUriOpensToTheFile() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = new File(activity.getCacheDir(), "note.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("picture".getBytes(StandardCharsets.UTF_8));
        }
        Uri uri = FileHelper.getUriForFile(activity, "com.torririo.optimusapp.fileprovider", file);
        assertEquals("content", uri.getScheme());
        // Reading through the content resolver, not the File, proves the URI resolves to the same
        // bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals("picture", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
