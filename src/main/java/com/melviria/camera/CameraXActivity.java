/*
 * Full-screen camera that takes one photo for CameraManager. onCreate asks for the camera
 * permission, then on Android Q and below for write-external-storage, with
 * onRequestPermissionsResult continuing the same chain; a denial at any step calls
 * sendPermissionDeniedToUnity and finishes. Once allowed, createCameraXView inflates the layout,
 * watches display rotation and resolves the ProcessCameraProvider, after which bindCamera attaches
 * preview and capture use cases for the chosen lens. A capture tap saves a JPEG into MediaStore
 * and reports its Uri under a random UUID key; errors, back press and a missing provider report
 * null. Picture results all go through sendResultToUnity, which also finishes the activity.
 */
package com.melviria.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.melviria.commonlibs.PermissionUtil;

import java.util.Hashtable;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class CameraXActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Used inside the listener callbacks and cleared in onDestroy.
     */
    Activity _Activity = this;

    /**
     * The request codes tell onRequestPermissionsResult which step of the permission chain just
     * answered.
     */
    public static final int REQUEST_CAMERA_CODE = 1001;
    public static final int REQUEST_WRITEEXTERNALSTORAGE_CODE = 1002;

    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private ImageCapture imageCapture;
    private Preview preview;
    private DisplayManager displayManager;
    /**
     * Null until the provider future completes on the main executor; bindCamera reports a failure
     * if it is still null.
     */
    private ProcessCameraProvider cameraProvider;
    private DisplayManager.DisplayListener displayListener;
    /**
     * Replaced by the back-camera check once the provider is ready, then toggled by the switch
     * button.
     */
    private int lensFacing = CameraSelector.LENS_FACING_BACK;
    /**
     * Set by the first capture; blocks further captures and back presses.
     */
    private boolean takingPicture = false;
    private PreviewView previewView;

    private static final double RATIO_4_3_VALUE = 4.0 / 3.0;
    private static final double RATIO_16_9_VALUE = 16.0 / 9.0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        _Activity = this;

        checkCameraPermission();
    }

    /**
     * Asking and previously denied both lead to a system request; disabled means no request is
     * made, so the denial is reported at once.
     */
    private void checkCameraPermission()
    {
        //Überprüfen, ob wir die nötigen CameraPermissions haben
        PermissionUtil.checkPermission(_Activity, Manifest.permission.CAMERA,new PermissionUtil.PermissionAskListener() {
            @Override
            public void onPermissionAsk() {
                String[] permissionRequest = {Manifest.permission.CAMERA};

                PermissionUtil.requestPermissions(_Activity, permissionRequest, REQUEST_CAMERA_CODE);
            }

            @Override
            public void onPermissionPreviouslyDenied() {
                String[] permissionRequest = {Manifest.permission.CAMERA};

                PermissionUtil.requestPermissions(_Activity, permissionRequest, REQUEST_CAMERA_CODE);
            }

            @Override
            public void onPermissionDisabled() {
                CameraManager.getInstance().sendPermissionDeniedToUnity();

                _Activity.finish();
            }

            @Override
            public void onPermissionGranted() {
                checkWriteExternalPermission();
            }
        });
    }

    private  void checkWriteExternalPermission()
    {
        // On Q and below the storage permission must also be granted before the camera opens;
        // newer versions go straight to the view.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            PermissionUtil.checkPermission(_Activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionUtil.PermissionAskListener() {
                @Override
                public void onPermissionAsk() {
                    String[] permissionRequest = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                    PermissionUtil.requestPermissions(_Activity, permissionRequest, REQUEST_WRITEEXTERNALSTORAGE_CODE);
                }

                @Override
                public void onPermissionPreviouslyDenied() {
                    String[] permissionRequest = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                    PermissionUtil.requestPermissions(_Activity, permissionRequest, REQUEST_WRITEEXTERNALSTORAGE_CODE);
                }

                @Override
                public void onPermissionDisabled() {
                    CameraManager.getInstance().sendPermissionDeniedToUnity();

                    _Activity.finish();
                }

                @Override
                public void onPermissionGranted() {
                    // Nun erstellen wir die Kamera im Fullscreen
                    createCameraXView();
                }
            });
        }
        else
        {
            // Nun erstellen wir die Kamera im Fullscreen
            createCameraXView();
        }

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        _Activity = null;

        // The listener exists only if createCameraXView ran, so a close after a permission denial
        // has nothing to unregister.
        if(displayManager != null && displayListener != null)
        {
            displayManager.unregisterDisplayListener(displayListener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array counts as a denial, as does any non-granted first result.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
        {
            CameraManager.getInstance().sendPermissionDeniedToUnity();

            //Permission not granted, so just close the Activity
            _Activity.finish();
        }
        else
        {
            // The camera grant moves on to the storage check; the storage grant opens the camera.
            if(requestCode == REQUEST_CAMERA_CODE)
            {
                checkWriteExternalPermission();
            }
            else if(requestCode == REQUEST_WRITEEXTERNALSTORAGE_CODE)
            {
                // Nun erstellen wir die Kamera im Fullscreen
                createCameraXView();
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.btnCapture)
        {
            takePicture();
        }
        else if (v.getId() == R.id.btnCameraSwitch)
        {
            // The switch button is enabled only when both lenses exist, so the toggle always
            // targets an available lens; bindCamera rebuilds the use cases for it.
            lensFacing = lensFacing == CameraSelector.LENS_FACING_FRONT ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT;
            bindCamera();
        }
    }

    @Override
    public void onBackPressed()
    {
        // While a capture is saving, its callback reports and finishes.
        if (takingPicture)
        {
            return;
        }

        // Reports a cancel (null) after the default back handling.
        super.onBackPressed();

        sendResultToUnity(null);
    }

    private void createCameraXView()
    {
        // The layout is inflated only after the permissions, so no preview surface exists before
        // camera access is granted.
        setContentView(R.layout.activity_camerax);

        previewView = findViewById(R.id.previewView);

        findViewById(R.id.btnCapture).setOnClickListener(this);
        findViewById(R.id.btnCameraSwitch).setOnClickListener(this);

        displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        if(displayManager != null)
        {
            displayListener = new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int displayId) {
                }

                @Override
                public void onDisplayChanged(int displayId)
                {
                    // Keeps the capture's target rotation in step with the display after binding,
                    // so saved photos follow the current orientation.
                    synchronized (this){
                        if(imageCapture != null)
                            imageCapture.setTargetRotation(_Activity.getWindowManager().getDefaultDisplay().getRotation());
                    }
                }

                @Override
                public void onDisplayRemoved(int displayId) {
                }
            };

            // A null handler delivers the callbacks on the calling thread's looper.
            displayManager.registerDisplayListener(displayListener, null);
        }

        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The listener runs only after the future completes, so get() returns without
                    // blocking.
                    cameraProvider = cameraProviderFuture.get();
                    // Back lens preferred; devices without one fall back to the front lens.
                    lensFacing = hasBackCamera() ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT;
                    updateCameraSwitchButton();
                    bindCamera();
                }
                catch (ExecutionException | InterruptedException ignored)
                {
                    // No errors need to be handled for this in Future.
                    // This should never be reached.
                }
                catch (CameraInfoUnavailableException cameraInfoUnavailableException)
                {
                    // Without camera info there is nothing to bind, so the activity reports null
                    // and closes.
                    sendResultToUnity(null);
                }
            }
        }, ContextCompat.getMainExecutor(this));
    }

    @SuppressLint("RestrictedApi")
    private void bindCamera()
    {
        int aspectRatio;
        // Android R and later read the window bounds; older versions use the default display's
        // metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            final Rect bounds = getWindowManager().getCurrentWindowMetrics().getBounds();
            aspectRatio = getAspectRatio(bounds.width(), bounds.height());
        }
        else
        {
            final DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            aspectRatio = getAspectRatio(metrics.widthPixels, metrics.heightPixels);
        }

        final int rotation = getWindowManager().getDefaultDisplay().getRotation();

        // Reached if the provider was never obtained; reports null and finishes instead of
        // binding.
        if (cameraProvider == null)
        {
            sendResultToUnity(null);
            return;
        }

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build();
        preview = new Preview.Builder()
                .setTargetAspectRatio(aspectRatio)
                .setTargetRotation(rotation)
                .build();
        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setTargetAspectRatio(aspectRatio)
                .setTargetRotation(rotation)
                .build();

        // Unbinding first lets a lens switch replace the previous use cases; binding to this
        // lifecycle stops the camera when the activity is destroyed.
        cameraProvider.unbindAll();
        cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);

        // The surface provider is attached after binding so frames flow into the preview view.
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
    }

    private void takePicture()
    {
        // takingPicture is never reset because every capture result finishes the activity, so one
        // picture is taken per launch. A tap before the camera is bound does nothing.
        if (takingPicture || imageCapture == null)
        {
            return;
        }

        takingPicture = true;

        long timestamp = System.currentTimeMillis();
        ContentValues contentValues = new ContentValues();
        // The display name is the capture time in milliseconds.
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, timestamp);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");

        ImageCapture.Metadata metadata = new ImageCapture.Metadata();
        // For the front lens the saved image is marked as horizontally reversed.
        metadata.setReversedHorizontal(lensFacing == CameraSelector.LENS_FACING_FRONT);

        // Saving into the MediaStore images collection means the result is a content Uri that
        // CameraManager can later read or delete.
        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions
                .Builder(
                getContentResolver(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                contentValues)
                .setMetadata(metadata)
                .build();
        imageCapture.takePicture(
                outputFileOptions,
                ContextCompat.getMainExecutor(this),
                new ImageCapture.OnImageSavedCallback()
                {
                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults)
                    {
                        // One entry under a random UUID key; the callback runs on the main
                        // executor and finishes the activity.
                        Hashtable<String, Uri> pictures = new Hashtable<>();
                        Uri destinationUri = outputFileResults.getSavedUri();
                        pictures.put(UUID.randomUUID().toString(), destinationUri);

                        sendResultToUnity(pictures);
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException exception)
                    {
                        // we return null since we have an exception
                        sendResultToUnity(null);
                    }
                });

        // Shutter effect: a white overlay appears 50 ms after the tap, and at 150 ms the preview
        // is unbound and the overlay removed, leaving the preview stopped while the save
        // completes.
        previewView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                previewView.setForeground(new ColorDrawable(Color.WHITE));

                previewView.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        cameraProvider.unbind(preview);
                        previewView.setForeground(null);
                    }
                }, 100);
            }
        }, 50);
    }

    /**
     * Picks whichever supported ratio is nearer the screen's long side over its short side, so
     * orientation does not matter. Example: 1080×2400 gives 2.22, which is 0.89 from 4:3 and 0.44
     * from 16:9, so 16:9; 1200×1600 gives 1.33, so 4:3. A tie goes to 4:3.
     */
    private int getAspectRatio(int width, int height)
    {
        double previewRatio = (double) Math.max(width, height) / Math.min(width, height);
        if (Math.abs(previewRatio - RATIO_4_3_VALUE) <= Math.abs(previewRatio - RATIO_16_9_VALUE))
        {
            return AspectRatio.RATIO_4_3;
        }
        return AspectRatio.RATIO_16_9;
    }

    /**
     * False before the provider exists, so the lens choice then falls back to the front.
     */
    private boolean hasBackCamera() throws CameraInfoUnavailableException
    {
        return cameraProvider != null
                && cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
    }

    private boolean hasFrontCamera() throws CameraInfoUnavailableException
    {
        return cameraProvider != null
                && cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
    }

    /**
     * Enabled only when both lenses exist; a failed lookup disables it.
     */
    private void updateCameraSwitchButton()
    {
        View button = findViewById(R.id.btnCameraSwitch);

        if (button != null)
        {
            try
            {
                button.setEnabled(hasBackCamera() && hasFrontCamera());
            }
            catch (CameraInfoUnavailableException e)
            {
                button.setEnabled(false);
            }
        }
    }

    /**
     * Forwards the map, or null for no picture, and closes the activity.
     */
    private void sendResultToUnity(Hashtable<String, Uri> pictures)
    {
        CameraManager.getInstance().sendPictureResultToUnity(pictures);
        _Activity.finish();
    }
}
