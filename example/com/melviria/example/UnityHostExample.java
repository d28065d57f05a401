/*
 * Drives the app from its launcher entry as Unity's scripts would, and prints each answer: screen
 * and cutout sizes, the Unity view's bounds after margins are set, and the window's secure flag.
 * It then copies the pictures named in the pictures system property into app storage. It opens the
 * picker through CameraManager and answers the system picker with those pictures, or cancels when
 * there are none. Last, it checks that PictureCallback returned one key per picture and that each
 * key fetches. The callback fills the keys list that the final checks read, so the picker must be
 * answered before those checks run.
 */
package com.melviria.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.melviria.camera.AndroidCameraCallback;
import com.melviria.camera.CameraManager;
import com.melviria.camera.ImagePickerActivity;
import com.melviria.commonlibs.FileHelper;
import com.melviria.unityview.HSETUUnityPlayerActivity;
import com.melviria.unityview.UnityViewManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the host's part under Robolectric: Android's launcher starts the app, then the calls that
 * Unity's scripts make are made and what comes back is printed. The system picker is answered with
 * the picture files named in -Dpictures (comma-separated). A failed call fails the run.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Keys gathered from every PictureCallback, in arrival order, then compared with the number of
     * pictures handed to the picker.
     */
    private final List<String> keys = new ArrayList<>();

    private final AndroidCameraCallback callback = new AndroidCameraCallback() {
        @Override
        public void PictureCallback(String pictureKeys) {
            System.out.println("PictureCallback: " + pictureKeys);
            try {
                // An empty string reports that nothing was picked, so it is read as an empty array
                // instead of failing to parse.
                JSONArray array = new JSONArray(pictureKeys.isEmpty() ? "[]" : pictureKeys);
                for (int i = 0; i < array.length(); i++) {
                    keys.add(array.getString(i));
                }
            } catch (org.json.JSONException e) {
                // Turns a malformed key list into a failed run.
                throw new AssertionError(e);
            }
        }

        @Override
        public void PermissionDeniedCallback() {
            System.out.println("PermissionDeniedCallback");
        }

        @Override
        public void GetPictureCallback(String base64pic) {
            System.out.println("GetPictureCallback: " + base64pic.length() + " base64 characters");
        }
    };

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start and resume, so the Unity player exists
        // before any call below.
        HSETUUnityPlayerActivity activity = Robolectric.buildActivity(HSETUUnityPlayerActivity.class, launch).setup().get();
        System.out.println("Started " + launch.getComponent().getClassName() + "; current: " + (UnityPlayer.currentActivity == activity));

        System.out.println("Screen: " + UnityViewManager.GetScreenWidth_Unity() + "x" + UnityViewManager.GetScreenHeight_Unity());
        System.out.println("Notch: top " + UnityViewManager.GetNotchTop_Unity() + ", bottom " + UnityViewManager.GetNotchBottom_Unity()
                + ", left " + UnityViewManager.GetNotchLeft_Unity() + ", right " + UnityViewManager.GetNotchRight_Unity());

        UnityViewManager.SetMargins_Unity(10, 20, 30, 40);
        // Runs whatever the margin call posted to the main looper, so the bounds read next reflect
        // the new layout.
        shadowOf(activity.getMainLooper()).idle();
        // The Unity view is taken as the first child of the content frame.
        View unityView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Rect bounds = new Rect(unityView.getLeft(), unityView.getTop(), unityView.getRight(), unityView.getBottom());
        System.out.println("Margins 10, 20, 30, 40: Unity view at " + bounds.toShortString());

        UnityViewManager.BringToFront_Unity();
        UnityViewManager.SetPreventScreenshot(true);
        boolean secure = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        System.out.println("Screenshot prevention on: " + secure);

        // With no property, the default empty string splits into one blank name, which the check
        // below skips, so no pictures are given. For example, "a.jpg, b.jpg" gives "a.jpg" and "
        // b.jpg", and each is trimmed to a file path.
        String[] names = System.getProperty("pictures", "").split(",");
        List<Uri> pictures = new ArrayList<>();
        for (String name : names) {
            if (!name.isBlank()) {
                File source = new File(name.trim());
                // Copies each picture into the app's files directory so the FileProvider can hand
                // out a content URI for it. Files.copy throws if a file of that name is already
                // there, which fails the run.
                File copy = new File(activity.getFilesDir(), source.getName());
                Files.copy(source.toPath(), copy.toPath());
                pictures.add(FileHelper.getUriForFile(activity, "com.torririo.optimusapp.fileprovider", copy));
            }
        }

        // The limit is never below one, so with no pictures the picker still opens with a limit of
        // one and is then cancelled.
        CameraManager.OpenPicker(callback, Math.max(1, pictures.size()), false);
        // Robolectric records started activities without launching them. The intent OpenPicker
        // started is therefore taken from the host and built by hand, and the picker's own request
        // to the system picker is read the same way.
        Intent pickerStart = shadowOf(activity).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, pickerStart).setup().get();
        Intent systemPicker = shadowOf(picker).getNextStartedActivityForResult().intent;
        System.out.println("System picker: " + systemPicker.getAction() + " for " + pictures.size() + " picture(s)");
        if (pictures.isEmpty()) {
            // A cancel carries no data, and the expected key count is then zero.
            shadowOf(picker).receiveResult(systemPicker, Activity.RESULT_CANCELED, null);
        } else {
            // The first URI goes in both the data and the clip, because a multiple-pick answer
            // carries every picture in its ClipData.
            ClipData clip = ClipData.newRawUri("pictures", pictures.get(0));
            for (Uri uri : pictures.subList(1, pictures.size())) {
                clip.addItem(new ClipData.Item(uri));
            }
            Intent answer = new Intent().setData(pictures.get(0));
            answer.setClipData(clip);
            shadowOf(picker).receiveResult(systemPicker, Activity.RESULT_OK, answer);
        }

        if (keys.size() != pictures.size()) {
            throw new AssertionError("expected " + pictures.size() + " keys, got " + keys.size());
        }
        for (String key : keys) {
            // GetPicture returns false when a key doesn't fetch. A successful fetch arrives
            // through GetPictureCallback, which prints only the length.
            if (!CameraManager.GetPicture(key)) {
                throw new AssertionError("GetPicture(" + key + ") failed");
            }
        }
    }
}
