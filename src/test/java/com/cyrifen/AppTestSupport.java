package com.cyrifen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.cyrifen.features.home.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared steps of the tests: start the app as its launcher does, let its threads and the main
 * looper settle, and read what the stub log backend received.
 */
public class AppTestSupport {

    /** Starts MainActivity as the launcher does, the user having allowed the storage request. */
    public static ActivityController<MainActivity> startApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /** Lets background threads finish and runs what they posted to the main looper. */
    public static void settle() {
        settle(15);
    }

    public static void settle(int rounds) {
        for (int i = 0; i < rounds; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The logs the stub backend has recorded, as its JSON text (GET /logs). */
    public static String stubLogs() {
        try (InputStream in = new URL("https://api.backend.example/logs").openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
