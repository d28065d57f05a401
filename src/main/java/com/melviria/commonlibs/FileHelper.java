/*
 * Wraps FileProvider so callers get a content Uri for a local file under the given authority.
 */
package com.melviria.commonlibs;

import android.app.Activity;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileHelper {
    public static Uri getUriForFile(Activity context, String authorities, File file) {
        return FileProvider.getUriForFile(context, authorities, file);
    }
}
