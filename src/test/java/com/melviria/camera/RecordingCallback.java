/*
 * Stores each callback's argument in arrival order, so tests can assert what Unity's side would
 * have received.
 */
package com.melviria.camera;

import java.util.ArrayList;
import java.util.List;

/** Keeps what Unity's side would receive. */
class RecordingCallback implements AndroidCameraCallback {
    final List<String> results = new ArrayList<>();
    final List<String> pictures = new ArrayList<>();
    /**
     * Counts PermissionDeniedCallback calls, which carry no argument.
     */
    int denials;

    @Override
    public void PictureCallback(String pictureKeys) {
        results.add(pictureKeys);
    }

    @Override
    public void PermissionDeniedCallback() {
        denials++;
    }

    @Override
    public void GetPictureCallback(String base64pic) {
        pictures.add(base64pic);
    }
}
