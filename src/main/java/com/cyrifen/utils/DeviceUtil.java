/*
 * Static device queries: the Android id, total and usable bytes of the data partition, the
 * language and OS release, fullscreen for an activity, and screen size in pixels. The size getters
 * read the context that BaseUtils holds.
 */
package com.cyrifen.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.view.WindowManager;

import java.util.Locale;

public class DeviceUtil {

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Bytes of the data partition.
     */
    public static long getTotalRomSize() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // Block count times block size, both long, e.g. 1,000,000 blocks of 4096 bytes give
        // 4,096,000,000, which is beyond the int range.
        return statFs.getBlockCountLong() * statFs.getBlockSizeLong();
    }

    /**
     * Free bytes of the data partition.
     */
    public static long getAvailableRomSize() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // Counts only blocks available to apps, which may be fewer than the partition's free
        // blocks.
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
    }

    public static String getDeviceLanguage() {
        // Only the language code, such as "en"; the country part of the locale is dropped.
        return Locale.getDefault().getLanguage();
    }

    public static String getDeviceAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static void fullScreen(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static int getDeviceWidth() {
        // Needs BaseUtils.init to have run, or getContext returns null and this throws.
        return BaseUtils.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDeviceHeight() {
        return BaseUtils.getContext().getResources().getDisplayMetrics().heightPixels;
    }
}
