/*
 * Lets the user pick one or more images and reports their Uris to CameraManager. onCreate reads
 * the picture limit and, below Android 13, makes sure READ_EXTERNAL_STORAGE is granted, with
 * onRequestPermissionsResult continuing after a request. openPicker launches the system photo
 * picker on 13 and later, or a document chooser otherwise, choosing the single or multiple request
 * code from the limit. onActivityResult takes lasting read access to each chosen Uri, keys it by a
 * random UUID, caps the count at the limit, reports the map and finishes; cancel and back report
 * null.
 */
package com.melviria.camera;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.melviria.commonlibs.PermissionUtil;

import java.util.Hashtable;
import java.util.UUID;

public class ImagePickerActivity extends Activity
{
    /**
     * The request code tells onActivityResult whether to look for several items or one.
     */
    public static final int PICK_SINGLE_PICTURE_CODE = 1046;
    public static final int PICK_MULTIPLE_PICTURE_CODE = 1047;
    public static final int REQUEST_PERMISSION_EXTERNAL = 1001;

    /**
     * Static, so a launch without extras keeps the previous launch's limit; an extras bundle
     * without the key gives 0, which takes the single-picture path.
     */
    private static int _PictureLimit = 1;

    Activity _Activity = this;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        _Activity = this;

        //Let us checkout the PictureLimit which we get from UnityPlayer
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            _PictureLimit = extras.getInt("pictureLimit");

        // The Android 13 photo picker needs no storage permission, so only older versions check
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        {
            //Check the permissions before we handle that
            int permission_status = ContextCompat.checkSelfPermission(_Activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            // A granted permission goes straight to the picker.
            if (permission_status == PackageManager.PERMISSION_DENIED)
            {
                //Überprüfen, ob wir die nötigen Storage-Permissions haben
                PermissionUtil.checkPermission(_Activity, Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionUtil.PermissionAskListener() {
                    @Override
                    public void onPermissionAsk() {
                        String[] permissionRequest = {Manifest.permission.READ_EXTERNAL_STORAGE};

                        PermissionUtil.requestPermissions(_Activity, permissionRequest, REQUEST_PERMISSION_EXTERNAL);
                    }

                    @Override
                    public void onPermissionPreviouslyDenied() {
                        String[] permissionRequest = {Manifest.permission.READ_EXTERNAL_STORAGE};

                        PermissionUtil.requestPermissions(_Activity, permissionRequest, REQUEST_PERMISSION_EXTERNAL);
                    }

                    @Override
                    public void onPermissionDisabled() {
                        // No request can be made, so the denial is reported and the activity
                        // closes.
                        CameraManager.getInstance().sendPermissionDeniedToUnity();

                        _Activity.finish();
                    }

                    @Override
                    public void onPermissionGranted() {
                        openPicker();
                    }
                });
            }
            else
            {
                openPicker();
            }
        }
        else
        {
            openPicker();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        _Activity = null;
    }

    private void openPicker()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            Intent pickerIntent = new Intent();
            pickerIntent.setType("image/*");
            // The system photo picker; it returns Uris with read access granted.
            pickerIntent.setAction(MediaStore.ACTION_PICK_IMAGES);
            if (_PictureLimit > 1)
            {
                // Clamped to the system maximum and stored back, so onActivityResult caps with the
                // same value. Example: a limit of 200 where the system maximum is 100 becomes 100.
                int maxPickImageLimit = MediaStore.getPickImagesMaxLimit();
                _PictureLimit = Math.min(_PictureLimit, maxPickImageLimit);
                pickerIntent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, _PictureLimit);
                pickerIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                pickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(pickerIntent, PICK_MULTIPLE_PICTURE_CODE);
            }
            else
            {
                // A limit of 1 or less omits the max extra and asks for a single image.
                startActivityForResult(pickerIntent, PICK_SINGLE_PICTURE_CODE);
            }
        }
        else
        {
            Intent pickerIntent = new Intent();
            pickerIntent.setType("image/*");
            pickerIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            // The persistable flag lets takePersistableUriPermission succeed on the returned
            // document Uris.
            pickerIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            pickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (_PictureLimit > 1)
            {
                // Allowing multiple sets no count, so onActivityResult trims the selection to the
                // limit.
                pickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(pickerIntent, PICK_MULTIPLE_PICTURE_CODE);
            }
            else
                startActivityForResult(pickerIntent, PICK_SINGLE_PICTURE_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Returns without reporting or finishing.
        if (permissions == null || grantResults == null)
        {
            // Activity in trouble
            return;
        }

        // Any answer other than a grant, including an empty array, is reported as a denial.
        if ((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            openPicker();
        }
        else
        {
            CameraManager.getInstance().sendPermissionDeniedToUnity();

            //Permission not granted, so just close the Activity
            _Activity.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancel or a missing result Intent reports null.
        if (resultCode == RESULT_OK && data != null)
        {
            Hashtable<String, Uri> pictureList = new Hashtable<>();

            if (requestCode == PICK_MULTIPLE_PICTURE_CODE)
            {
                // Several selections arrive in ClipData; a single selection in multiple mode can
                // arrive only through getData.
                ClipData clipData = data.getClipData();

                if (clipData != null)
                {
                    //user has multiple selections
                    int countClipData = clipData.getItemCount();

                    // Example: a limit of 3 with 5 images selected keeps the first 3.
                    if(countClipData > _PictureLimit )
                        countClipData = _PictureLimit;

                    for (int i = 0; i < countClipData; ++i)
                    {
                        ClipData.Item clipDataItem = clipData.getItemAt(i);

                        if ( clipDataItem != null ) {
                            Uri clipDataItemUri = clipDataItem.getUri();
                            // Persistable read access keeps the Uri readable after this activity
                            // finishes, when CameraManager loads it.
                            getContentResolver().takePersistableUriPermission(clipDataItemUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            pictureList.put(UUID.randomUUID().toString(), clipDataItemUri);
                        }
                    }
                }
                else
                {
                    //user has single selection
                    Uri selectedImage = data.getData();
                    if (selectedImage != null)
                    {
                        getContentResolver().takePersistableUriPermission(selectedImage, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        pictureList.put(UUID.randomUUID().toString(), selectedImage);
                    }
                }
            }
            else if (requestCode == PICK_SINGLE_PICTURE_CODE)
            {

                // A single pick arrives through getData.
                Uri selectedPictureUri = data.getData();
                getContentResolver().takePersistableUriPermission(selectedPictureUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                pictureList.put(UUID.randomUUID().toString(), selectedPictureUri);
            }

            // An empty map is still passed; CameraManager reports it as an empty string.
            CameraManager.getInstance().sendPictureResultToUnity(pictureList);
        }
        else
        {
            CameraManager.getInstance().sendPictureResultToUnity(null);
        }

        _Activity.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is handled on key down: report null, close, and consume the event.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            CameraManager.getInstance().sendPictureResultToUnity(null);
            // Consumed here, so onBackPressed does not report a second time.
            _Activity.finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed()
    {
        // Finishes, then reports null to CameraManager.
        super.onBackPressed();

        //Finish the ImagePickerActivity
        _Activity.finish();

        CameraManager.getInstance().sendPictureResultToUnity(null);
    }
}
