/*
 * Checks CameraXActivity from Unity's OpenCamera call through permission, camera binding, lens
 * switching, capture and back, using cameras registered with Robolectric's camera2 service. Each
 * test launches the host and lets OpenCamera start the activity. It then answers the camera
 * permission and waits until the activity's private ImageCapture, read by reflection, is bound to
 * its ProcessCameraProvider. Results land in a RecordingCallback, and every path that ends the
 * activity without a picture is expected to report exactly one empty string. CameraX binds on
 * other threads, so state is polled while the main looper is pumped.
 */
package com.melviria.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;
import android.util.Size;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.melviria.camera.databinding.ActivityCameraxBinding;
import com.melviria.unityview.UnityViewManagerTest;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CameraCaptureTest {
    /**
     * Records what the activity reports back through CameraManager. JUnit makes a new test
     * instance per test, so each test starts with an empty recorder.
     */
    private final RecordingCallback callback = new RecordingCallback();

    @After
    public void tearDown() throws Exception {
        // The provider outlives the test: a capture left pending would end in the next one.
        ProcessCameraProvider provider = ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get();
        // Polled through waitFor so the main looper keeps running while the shutdown completes.
        waitFor(provider.shutdownAsync()::isDone);
        // Sends a null result through CameraManager and drops the static current activity, so
        // nothing from this test reaches the next.
        CameraManager.getInstance().sendPictureResultToUnity(null);
        UnityPlayer.currentActivity = null;
    }

    /** Registers a camera with what CameraX needs to bind it. */
    private static void addCamera(String id, int lensFacing) {
        // The characteristics are lens direction, a backward-compatible limited-level device,
        // sensor orientation, one mode each for exposure, focus and white balance, no digital
        // zoom, and a table of output sizes.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // A 320x240 sensor matches the largest output size listed below.
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 320, 240));
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AE_MODE_ON});
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AF_MODE_OFF});
        shadow.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AWB_MODE_AUTO});
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 1f);
        // Android's internal formats: 0x21 JPEG (BLOB), 0x22 PRIVATE, 0x23 YUV.
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (int format : new int[] {0x21, 0x22, 0x23}) {
            // Each of the three formats offers 320x240 and 176x144, so preview and capture can
            // both find a size.
            map.addOutputSize(format, new Size(320, 240)).addOutputSize(format, new Size(176, 144));
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        Context context = RuntimeEnvironment.getApplication();
        // Adding to the shadowed camera2 service makes the camera visible when CameraX enumerates
        // cameras. Tests add their cameras before the activity is opened.
        shadowOf(context.getSystemService(android.hardware.camera2.CameraManager.class)).addCamera(id, characteristics);
    }

    /**
     * Pumps the main looper and sleeps 10 ms per round, for at most 1000 rounds (about ten
     * seconds), then fails if the condition still doesn't hold.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Reads a private field of CameraXActivity by reflection. A missing field fails the test
     * instead of surfacing a checked exception.
     */
    private static Object field(CameraXActivity activity, String name) {
        try {
            Field field = CameraXActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * True only once the activity holds an ImageCapture and the provider reports it bound. A null
     * field means nothing is bound yet.
     */
    private static boolean captureBound(CameraXActivity activity) {
        ImageCapture capture = (ImageCapture) field(activity, "imageCapture");
        ProcessCameraProvider provider = (ProcessCameraProvider) field(activity, "cameraProvider");
        return capture != null && provider.isBound(capture);
    }

    /** Unity's OpenCamera call, then Android's launch of the activity it starts. */
    private CameraXActivity openCamera() {
        // The intent that OpenCamera started is read from UnityPlayer.currentActivity, which the
        // launch sets.
        UnityViewManagerTest.launch();
        CameraManager.OpenCamera(callback, true, false);
        Intent intent = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        assertEquals(CameraXActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric doesn't start activities itself, so the recorded intent is built into a
        // CameraXActivity and taken to resumed.
        return Robolectric.buildActivity(CameraXActivity.class, intent).setup().get();
    }

    /** The user answers the camera permission dialog. */
    private static void answerPermission(CameraXActivity activity, boolean grant) {
        // The activity is expected to have asked for the camera permission alone.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        if (grant) {
            // The application's grant is set before the result arrives, so any later self-check by
            // the activity also sees it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        // Delivers the answer directly, with the request's own code so the activity recognises it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private CameraXActivity openGrantedCamera() throws InterruptedException {
        CameraXActivity activity = openCamera();
        answerPermission(activity, true);
        // Returns only after the capture use case is bound, so taps in the test reach a ready
        // camera.
        waitFor(() -> captureBound(activity));
        return activity;
    }

    @Test
    public void backCameraIsBoundAndTheSwitchTurnsToTheFrontOne() throws Exception {
        // With both lenses present, the back lens is expected first and the switch enabled.
        addCamera("0", CameraMetadata.LENS_FACING_BACK);
        addCamera("1", CameraMetadata.LENS_FACING_FRONT);
        CameraXActivity activity = openGrantedCamera();
        assertEquals(CameraSelector.LENS_FACING_BACK, field(activity, "lensFacing"));
        assertTrue(activity.findViewById(R.id.btnCameraSwitch).isEnabled());

        // The switch rebinds, and waiting on captureBound again lets the new binding finish before
        // the lens is checked.
        activity.findViewById(R.id.btnCameraSwitch).performClick();
        waitFor(() -> captureBound(activity));
        assertEquals(CameraSelector.LENS_FACING_FRONT, field(activity, "lensFacing"));
    }

    @Test
    public void aSingleFrontCameraIsBoundWithTheSwitchDisabled() throws Exception {
        // With only a front camera, the activity is expected to use it and to disable the switch.
        addCamera("1", CameraMetadata.LENS_FACING_FRONT);
        CameraXActivity activity = openGrantedCamera();
        assertEquals(CameraSelector.LENS_FACING_FRONT, field(activity, "lensFacing"));
        assertFalse(activity.findViewById(R.id.btnCameraSwitch).isEnabled());
    }

    @Test
    public void captureIsIssuedAndAFailedOneReportsEmpty() throws Exception {
        addCamera("0", CameraMetadata.LENS_FACING_BACK);
        CameraXActivity activity = openGrantedCamera();

        activity.findViewById(R.id.btnCapture).performClick();
        // Lets the click's main-thread work run so the capture is issued before back is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        // The capture is pending on the bound camera, and back waits for it; unbinding aborts it
        // into onError.
        activity.onBackPressed();
        // While the capture is pending, nothing is reported and the activity keeps running.
        assertTrue(callback.results.isEmpty());
        assertFalse(activity.isFinishing());

        ((ProcessCameraProvider) field(activity, "cameraProvider")).unbindAll();
        // The aborted capture reports one empty string and finishes the activity.
        waitFor(() -> !callback.results.isEmpty());
        assertEquals(List.of(""), callback.results);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapsBeforeTheCameraIsBoundCaptureNothingAndASwitchReportsEmpty() throws Exception {
        addCamera("0", CameraMetadata.LENS_FACING_BACK);
        CameraXActivity activity = openCamera();
        answerPermission(activity, true);

        // Permission is granted but binding isn't awaited, so this capture tap finds no bound
        // camera and reports nothing.
        activity.findViewById(R.id.btnCapture).performClick();
        assertTrue(callback.results.isEmpty());
        // A switch before binding reports empty at once and finishes the activity.
        activity.findViewById(R.id.btnCameraSwitch).performClick();
        assertEquals(List.of(""), callback.results);
        assertTrue(activity.isFinishing());
        // The provider's start is let finish before tearDown shuts it down.
        waitFor(() -> captureBound(activity));
    }

    @Test
    public void denialReportsEmptyThenPermissionDenied() {
        // Runs with no camera registered.
        CameraXActivity activity = openCamera();
        answerPermission(activity, false);
        // A denial reports one empty result and one PermissionDeniedCallback.
        assertEquals(List.of(""), callback.results);
        assertEquals(1, callback.denials);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bindingFindsTheLayoutsThreeViews() {
        CameraXActivity activity = openCamera();
        // Inflates the layout afresh through the generated binding, apart from the activity's own
        // views, and checks that each bound view sits directly under the root.
        ActivityCameraxBinding binding = ActivityCameraxBinding.inflate(activity.getLayoutInflater());
        assertSame(binding.getRoot(), binding.previewView.getParent());
        assertSame(binding.getRoot(), binding.btnCapture.getParent());
        assertSame(binding.getRoot(), binding.btnCameraSwitch.getParent());
    }

    @Test
    public void backReportsEmpty() throws Exception {
        addCamera("0", CameraMetadata.LENS_FACING_BACK);
        CameraXActivity activity = openGrantedCamera();
        // Back with no capture pending reports empty at once and finishes the activity.
        activity.onBackPressed();
        assertEquals(List.of(""), callback.results);
        assertTrue(activity.isFinishing());
    }
}
