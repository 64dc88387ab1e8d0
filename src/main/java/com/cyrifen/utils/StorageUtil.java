package com.cyrifen.utils;

import java.io.File;
import java.util.Locale;

/**
 * The app's file cache: covers and voice files under the application cache folder.
 */
public class StorageUtil {

    /**
     * Returns <cacheDir>/<folderName>/<name>, where name is the url with every character outside
     * [A-Za-z0-9._-] replaced by '_'. The same url always gives the same file.
     */
    public static String getCachePath(String folderName, String url) {
        String name = String.valueOf(url).replaceAll("[^A-Za-z0-9._-]", "_");
        File folder = new File(BaseUtils.getContext().getCacheDir(), folderName);
        return new File(folder, name).getPath();
    }

    /**
     * Deletes everything inside the cache folder; the folder itself stays.
     */
    public static void clearCache() {
        File[] files = BaseUtils.getContext().getCacheDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            delete(file);
        }
    }

    /**
     * The total size of the cache folder as text, e.g. "0B", "12.3KB", "1.5MB".
     */
    public static String getCacheSizeString() {
        double size = sizeOf(BaseUtils.getContext().getCacheDir());
        if (size < 1024) {
            return (long) size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        int unit = -1;
        while (size >= 1024 && unit < units.length - 1) {
            size = size / 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", size, units[unit]);
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
