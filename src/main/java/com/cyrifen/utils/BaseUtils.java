package com.cyrifen.utils;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the static helpers. ZApplication calls init in onCreate.
 */
public class BaseUtils {

    private static Context context;

    public static void init(Application application) {
        context = application;
    }

    public static Context getContext() {
        return context;
    }
}
