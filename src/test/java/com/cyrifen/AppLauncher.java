/*
 * Robolectric test that starts the app, waits about three seconds for it to settle, and prints the
 * visible view tree, one line per view, indented two spaces per level.
 */
package com.cyrifen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrifen.features.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of starting the app (run by `bash run.sh start`): Robolectric creates the
 * manifest's application and the launcher activity, the app settles, and the screen is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        // startApp grants the storage permissions, runs the activity through setup and settles it
        // once before this longer wait.
        MainActivity activity = AppTestSupport.startApp().get();
        // 30 rounds of a 100 ms sleep plus a main-looper idle, about 3 s for background work and
        // what it posts.
        AppTestSupport.settle(30);
        System.out.println("== Screen of " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // Views that are INVISIBLE or GONE are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids whose top byte is 0x7f, the app's own resources, are named, e.g. 0x7f0a0012 >>>
        // 24 = 0x7f. Framework and generated ids print no name.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String image = view instanceof ImageView && ((ImageView) view).getDrawable() != null ? " [image]" : "";
        String selected = view.isSelected() ? " [selected]" : "";
        // Line format: class name, then optional #id, quoted text, [image] when a drawable is set,
        // and [selected].
        System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text + image + selected);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
