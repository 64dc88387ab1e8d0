package com.cyrifen.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileUtil {

    public static boolean renameFile(String fromPath, String toPath) {
        // renameTo reports failure as false rather than throwing.
        return new File(fromPath).renameTo(new File(toPath));
    }

    public static Uri getFileUri(Context context, String path) {
        return Uri.fromFile(new File(path));
    }
}
