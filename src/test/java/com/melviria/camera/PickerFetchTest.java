/*
 * Checks the picker's key-and-fetch flow. OpenPicker starts ImagePickerActivity, the system
 * picker's answer becomes a JSON array of keys sent to PictureCallback, and GetPicture turns a key
 * into base64 JPEG text delivered through GetPictureCallback. Pictures come from app files exposed
 * through a FileProvider or from MediaStore inserts. The tests also cover the pick limit and
 * scaling, cancel and back, a key fetching only once, deletion of an unsaved camera shot on fetch,
 * and ImageUtils.ResizeImage.
 */
package com.melviria.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.melviria.camera.util.ImageUtils;
import com.melviria.commonlibs.FileHelper;
import com.melviria.unityview.UnityViewManagerTest;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickerFetchTest {
    private final RecordingCallback callback = new RecordingCallback();

    /**
     * The launched host: OpenPicker's intent is read from it, and picture files are written to its
     * storage.
     */
    private Activity host;

    @Before
    public void setUp() {
        host = UnityViewManagerTest.launch();
    }

    @After
    public void tearDown() {
        // Resets CameraManager's shared state and the static current activity between tests, as
        // CameraCaptureTest does.
        CameraManager.getInstance().sendPictureResultToUnity(null);
        UnityPlayer.currentActivity = null;
    }

    private static Bitmap bitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Only the dimensions of these pictures are checked.
        bitmap.eraseColor(Color.BLUE);
        return bitmap;
    }

    /** A picture in the app's storage, handed out through the manifest's FileProvider. */
    private Uri pictureFile(String name, int width, int height) throws IOException {
        File file = new File(host.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap(width, height).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return FileHelper.getUriForFile(host, "com.torririo.optimusapp.fileprovider", file);
    }

    private Uri pictureInMediaStore(int width, int height) {
        // insertImage returns the new row's URI as a string, which is parsed back into a content
        // URI.
        return Uri.parse(MediaStore.Images.Media.insertImage(host.getContentResolver(), bitmap(width, height), "shot", "shot"));
    }

    /** Unity's OpenPicker call and Android's launch of the activity it starts. */
    private ImagePickerActivity openPicker(int limit, boolean scale) {
        CameraManager.OpenPicker(callback, limit, scale);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ImagePickerActivity.class.getName(), intent.getComponent().getClassName());
        // As in CameraCaptureTest, the recorded intent is built into the activity by hand.
        return Robolectric.buildActivity(ImagePickerActivity.class, intent).setup().get();
    }

    /** The system picker's answer. */
    private static void answer(ImagePickerActivity picker, int resultCode, Intent data) {
        // The picker is expected to ask the system photo picker for a result, and the answer is
        // delivered against that same intent.
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());
        shadowOf(picker).receiveResult(pick, resultCode, data);
    }

    private List<String> keys() throws Exception {
        // Exactly one PictureCallback must have arrived, and its JSON array of keys is unpacked in
        // order.
        assertEquals(1, callback.results.size());
        JSONArray array = new JSONArray(callback.results.get(0));
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            keys.add(array.getString(i));
        }
        return keys;
    }

    private Bitmap fetched(int index) {
        // Decodes the base64 text of the index-th GetPictureCallback back into a bitmap.
        byte[] jpeg = Base64.decode(callback.pictures.get(index), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void singlePickGivesOneKeyThatFetchesOnce() throws Exception {
        ImagePickerActivity picker = openPicker(1, false);
        // A limit of one sends no maximum extra, which leaves the system photo picker in
        // single-pick mode.
        assertFalse(shadowOf(picker).peekNextStartedActivityForResult().intent.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX));
        // A single pick answers with the URI in the intent's data alone, without ClipData.
        answer(picker, Activity.RESULT_OK, new Intent().setData(pictureFile("a.jpg", 400, 300)));
        assertTrue(picker.isFinishing());

        String key = keys().get(0);
        // With scaling off, the first fetch returns the picture at its own 400x300 size. The same
        // key then fails, and so does an unknown one.
        assertTrue(CameraManager.GetPicture(key));
        assertEquals(400, fetched(0).getWidth());
        assertEquals(300, fetched(0).getHeight());
        assertFalse(CameraManager.GetPicture(key));
        assertFalse(CameraManager.GetPicture("unknown"));
    }

    @Test
    public void multiplePickIsCappedAtTheLimitAndFetchesScaled() throws Exception {
        ImagePickerActivity picker = openPicker(2, true);
        // A limit above one is passed as the maximum extra.
        assertEquals(2, shadowOf(picker).peekNextStartedActivityForResult().intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));
        // Three pictures are answered against a limit of two, and only two keys are expected.
        ClipData clip = ClipData.newRawUri("pictures", pictureFile("a.jpg", 300, 400));
        clip.addItem(new ClipData.Item(pictureFile("b.jpg", 300, 400)));
        clip.addItem(new ClipData.Item(pictureFile("c.jpg", 300, 400)));
        Intent data = new Intent();
        data.setClipData(clip);
        answer(picker, Activity.RESULT_OK, data);

        List<String> keys = keys();
        assertEquals(2, keys.size());
        assertTrue(CameraManager.GetPicture(keys.get(0)));
        // With scaling on, a 300x400 picture comes back at 768x1024: the longer side, 400, reaches
        // 1024, and the shorter follows at 300 × 1024 / 400 = 768.
        assertEquals(768, fetched(0).getWidth());
        assertEquals(1024, fetched(0).getHeight());
    }

    @Test
    public void cancelAndBackReportEmpty() {
        // A cancel reports one empty string.
        answer(openPicker(1, false), Activity.RESULT_CANCELED, null);
        assertEquals(List.of(""), callback.results);

        ImagePickerActivity picker = openPicker(3, false);
        // Back on a picker still waiting for the system answer reports a second empty string and
        // finishes the picker.
        picker.onBackPressed();
        assertEquals(List.of("", ""), callback.results);
        assertTrue(picker.isFinishing());
    }

    private boolean inMediaStore(Uri uri) {
        try (Cursor cursor = host.getContentResolver().query(uri, null, null, null, null)) {
            // A row counts as present when the query returns at least one.
            return cursor != null && cursor.getCount() > 0;
        }
    }

    @Test
    public void onlyAnUnsavedCameraShotIsDeletedOnFetch() throws Exception {
        Uri shot = pictureInMediaStore(40, 30);
        // The activity that OpenCamera starts is never built. Instead, the capture result is
        // handed to CameraManager directly below, keyed by "shot".
        CameraManager.OpenCamera(callback, false, false);
        // As CameraXActivity reports a saved capture.
        Hashtable<String, Uri> captured = new Hashtable<>();
        captured.put("shot", shot);
        CameraManager.getInstance().sendPictureResultToUnity(captured);
        // The key is the table's own key, so fetching "shot" returns the 40x30 picture and,
        // because it is an unsaved camera shot, deletes its MediaStore row.
        assertTrue(CameraManager.GetPicture("shot"));
        assertEquals(40, fetched(0).getWidth());
        assertFalse(inMediaStore(shot));

        // A picture chosen through the picker fetches the same way but keeps its row. Its key is
        // the first one in the second PictureCallback.
        Uri picked = pictureInMediaStore(40, 30);
        answer(openPicker(1, false), Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(CameraManager.GetPicture(new JSONArray(callback.results.get(1)).getString(0)));
        assertTrue(inMediaStore(picked));
    }

    @Test
    public void resizeImageScalesTheLongerSide() {
        // Both orientations of a 4:3 picture go through a target length of 200 at quality 80. The
        // longer side, 400, becomes 200, so 400x300 gives 200x150 and 300x400 gives 150x200.
        for (int[] size : new int[][] {{400, 300}, {300, 400}}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap(size[0], size[1]).compress(Bitmap.CompressFormat.JPEG, 90, out);
            // ResizeImage takes base64 text and returns raw JPEG bytes.
            byte[] jpeg = ImageUtils.ResizeImage(Base64.encodeToString(out.toByteArray(), Base64.DEFAULT), 200, 80);
            Bitmap resized = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertEquals(size[0] * 200 / 400, resized.getWidth());
            assertEquals(size[1] * 200 / 400, resized.getHeight());
        }
    }
}
