/*
 * Replays 15 back presses on MainActivity, resetting its finishing flag before each press as if
 * the app were started again. The tap table both predicts whether a rating dialog must appear and
 * names the button to press in it. A press with no prompt must finish the activity. On a prompt,
 * the star and rate buttons open the store listing, the score area shows a thanks toast and keeps
 * the activity, and every other button finishes it. After no_prompt_button at press 13, presses 14
 * and 15 must not prompt.
 */
package com.cyrifen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.cyrifen.AppTestSupport;
import com.cyrifen.R;
import com.cyrifen.features.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RateUtilTest {

    /** Rating prompt: back presses count; prompts come on presses 2, 4, 6, 8, 11, 13 and each button does its part. */
    @Test
    public void backPressPromptsOnScheduleAndButtonsActAndNoPromptStopsIt() {
        MainActivity activity = AppTestSupport.startApp().get();
        // the button tapped on each press that prompts (0 = no prompt due)
        int[] tap = {0, 0, R.id.star_4, 0, R.id.star_5, 0, R.id.rate_button, 0, R.id.score_relativeLayout,
                0, 0, R.id.cancel_imageView, 0, R.id.no_prompt_button, 0, 0};
        // Index 0 of the table is never read; press numbers start at 1.
        for (int press = 1; press < tap.length; press++) {
            shadowOf(activity).resetIsFinishing(); // the user starts the app again
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            activity.onBackPressed();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // getLatestAlertDialog keeps returning the previous dialog, so only a different,
            // showing instance counts as a new prompt.
            boolean prompted = dialog != before && dialog.isShowing();
            assertEquals("press " + press, tap[press] != 0, prompted);
            if (!prompted) {
                assertTrue("press " + press, activity.isFinishing());
                continue;
            }
            assertFalse(activity.isFinishing());
            dialog.findViewById(tap[press]).performClick();
            assertFalse(dialog.isShowing());
            boolean store = tap[press] == R.id.star_4 || tap[press] == R.id.star_5 || tap[press] == R.id.rate_button;
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals("press " + press, store ? "market://details?id=com.cyrifen" : null,
                    started == null ? null : started.getDataString());
            boolean thanks = tap[press] == R.id.score_relativeLayout;
            // Every button except the score area lets the back press finish the activity.
            assertEquals("press " + press, !thanks, activity.isFinishing());
            if (thanks) {
                assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
