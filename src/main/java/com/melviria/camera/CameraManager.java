/*
 * Single shared object that launches either the CameraX capture activity or the image picker
 * activity and then holds the resulting pictures as a map from key to content Uri. OpenCamera and
 * OpenPicker clear the map, store the scale and save flags, and start an activity only when no
 * launch of that kind is outstanding. The activities finish by calling sendPictureResultToUnity or
 * sendPermissionDeniedToUnity, which report the map's keys to PictureCallback and clear the
 * pending intents so a later launch is allowed. GetPicture is then called once per key to load
 * that picture through ImageUtils with the stored scale flag and callback.
 */
package com.melviria.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.melviria.camera.util.ImageUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class CameraManager
{
    /**
     * Created on the first getInstance call and reused by every static entry point and both
     * activities.
     */
    private static CameraManager _instance;
    /**
     * Non-null while a capture launch is outstanding; blocks a second launch until a result method
     * resets it.
     */
    private static Intent _CameraIntent;
    /**
     * Same launch guard as _CameraIntent, for the picker.
     */
    private static Intent _ChooserIntent;
    /**
     * Keys are the random UUID strings the activities generate; entries are removed as GetPicture
     * delivers them.
     */
    private Map<String, Uri> _Pictures;

    private boolean _ScalePicture = false;

    /**
     * When false, getPicture deletes each delivered picture from the content resolver after
     * handing it to ImageUtils.
     */
    private boolean _SavePicture = false;

    private CameraManager(){}

    public static CameraManager getInstance()
    {
        if(_instance == null)
            _instance = new CameraManager();
        return _instance;
    }

    /**
     * Set only when an activity is actually launched, so a call made while one is pending keeps
     * the earlier callback.
     */
    AndroidCameraCallback _CameraCallback = null;

    public static void OpenCamera(AndroidCameraCallback callback, boolean savePicture, boolean scalePicture )
    {
        getInstance().openCamera(callback, savePicture, scalePicture);
    }

    public static void OpenPicker(AndroidCameraCallback callback, int pictureLimit, boolean scalePicture)
    {
        getInstance().openPicker(callback, pictureLimit, scalePicture);
    }

    public static boolean GetPicture(String key)
    {
        return getInstance().getPicture(key);
    }

    private void openCamera(AndroidCameraCallback callback, boolean savePicture, boolean scalePicture)
    {
        // Clearing first drops keys from an earlier result that were never fetched.
        initPictureDictionary();

        _ScalePicture = scalePicture;
        _SavePicture = savePicture;

        // A call while a capture launch is pending still updates the flags above but starts
        // nothing.
        if (_CameraIntent == null)
        {
            _CameraCallback = callback;
            Activity activity = UnityPlayer.currentActivity;
            Bundle bundle = new Bundle();
            bundle.putBoolean("savePicture", savePicture);

            _CameraIntent = new Intent(activity, CameraXActivity.class);
            _CameraIntent.putExtras(bundle);
            activity.startActivity(_CameraIntent);
        }
    }

    private void openPicker(AndroidCameraCallback callback, int pictureLimit, boolean scalePicture) {
        initPictureDictionary();

        _ScalePicture = scalePicture;
        // Forced true so getPicture never deletes an image the user picked.
        _SavePicture = true;

        if (_ChooserIntent == null) {

            _CameraCallback = callback;
            Activity activity = UnityPlayer.currentActivity;
            Bundle bundle = new Bundle();
            bundle.putInt("pictureLimit", pictureLimit);

            _ChooserIntent = new Intent(activity, ImagePickerActivity.class);
            _ChooserIntent.putExtras(bundle);
            activity.startActivity(_ChooserIntent);
        }
    }

    private boolean getPicture(String key)
    {
        // Returns false for an unknown or already fetched key, or before any launch; each key
        // delivers at most once because it is removed below.
        if(_Pictures != null && _Pictures.containsKey(key))
        {
            Uri pictureUri = _Pictures.get(key);
            // The loaded image goes to the stored callback; the boolean result only says whether
            // the key existed.
            ImageUtils.LoadBase64PictureFromUri(pictureUri, _ScalePicture, _CameraCallback);

            _Pictures.remove(key);

            if(!_SavePicture) {
                UnityPlayer.currentActivity.getContentResolver().delete(pictureUri, null, null);
            }
            return true;
        }
        return false;
    }

    private void initPictureDictionary()
    {
        if (_Pictures != null)
            _Pictures.clear();
        else
            _Pictures = new Hashtable<String, Uri>();
    }

    /**
     * A null list keeps the current map, which the launch just cleared, so cancels and errors
     * report an empty string. Example: one capture gives a one-entry map, reported as a JSON array
     * holding that single UUID string.
     */
    public void sendPictureResultToUnity(Hashtable<String, Uri> pictureList)
    {
        if(pictureList != null)
            _Pictures = pictureList;

        if (_Pictures != null && _Pictures.size() > 0 )
        {
            if(_CameraCallback != null)
            {
                Set<String> keys = _Pictures.keySet();
                JSONArray jsonKeys = new JSONArray(keys);

                _CameraCallback.PictureCallback(jsonKeys.toString());
            }
        }
        else
        {
            if(_CameraCallback != null)
            {
                // An empty string, not an empty JSON array, means no pictures; an empty map from
                // the picker lands here too.
                _CameraCallback.PictureCallback("");
            }
        }

        // Clearing both guards lets the next OpenCamera or OpenPicker start an activity.
        _CameraIntent    = null;
        _ChooserIntent   = null;
    }

    public void sendPermissionDeniedToUnity()
    {
        if(_CameraCallback != null)
        {
            // The listener gets an empty picture result first, then the denial.
            _CameraCallback.PictureCallback("");
            _CameraCallback.PermissionDeniedCallback();
        }

        _CameraIntent    = null;
        _ChooserIntent   = null;
    }
}
