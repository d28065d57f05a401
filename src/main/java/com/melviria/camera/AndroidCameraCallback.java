/*
 * Callbacks through which the capture and picker flows report picture keys, denials and loaded
 * images.
 */
package com.melviria.camera;

public interface AndroidCameraCallback
{
    void PictureCallback(String pictureKeys);
    void PermissionDeniedCallback();
    void GetPictureCallback(String base64pic);
}
