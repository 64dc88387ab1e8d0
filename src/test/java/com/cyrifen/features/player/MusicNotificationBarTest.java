/*
 * Drives the notification bar end to end against a reader screen opened with a bare Book extra and
 * a player taken from PlayerStatusSaver for a one-off track. It first checks the posted title and
 * the play/pause icon swap, then taps the close button after clearing the bar's cached
 * NotificationManager. That single tap must remove notification 1, finish the reader, end the
 * player, send the closePlayer broadcast and add one close log at the stub backend.
 * MusicNotificationBar and PlayerStatusSaver keep static state, so the checks only hold in this
 * order.
 */
package com.cyrifen.features.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrifen.AppTestSupport;
import com.cyrifen.R;
import com.cyrifen.features.book.ChapterDetailActivity;
import com.cyrifen.model.Book;
import com.cyrifen.model.MediaAudioInfo;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationBarTest {

    /** Notification bar: the bar is posted with its title, swaps play/pause, and its close button closes the player. */
    @Test
    public void notificationShowsTitleSwapsIconAndCloseReachesReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        Book book = new Book();
        book.setId(1);
        book.setTitle("The Little Garden");
        book.setDefaultChapterId(101);
        ChapterDetailActivity reader = Robolectric.buildActivity(ChapterDetailActivity.class,
                new Intent(app, ChapterDetailActivity.class).putExtra("book", book)).setup().get();
        // The nanoTime suffix gives a display name that no earlier test left in
        // PlayerStatusSaver's static state, so getPlayer always builds a fresh player here.
        MediaAudioInfo track = PlayerStatusSaverTest.audio("notification " + System.nanoTime(), "/voices/voice_1001.wav");
        // The player belongs to the reader, which is why the later close is expected to finish the
        // reader and move this player to END.
        MediaPlayer player = PlayerStatusSaver.getPlayer(reader, track);
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        // Every later call to shown reads whatever is currently posted under id 1, so each
        // assertion sees the most recent updateRemoteViews.
        MusicNotificationBar.initNotificationBar(app, track, new ArrayList<>(), 0);
        assertEquals(track.getDisplayName(), ((TextView) shown(manager).findViewById(R.id.music_title_textView)).getText().toString());
        MusicNotificationBar.updateRemoteViews(true);
        assertEquals(R.drawable.pause, icon(shown(manager)));
        MusicNotificationBar.updateRemoteViews(false);
        assertEquals(R.drawable.play, icon(shown(manager)));

        int logsBefore = closeLogs();
        View shown = shown(manager);
        // With the cached manager set to null, the close path has to obtain a manager by itself
        // before notification 1 can disappear.
        ReflectionHelpers.setStaticField(MusicNotificationBar.class, "notificationManager", null); // as in a new process
        shown.findViewById(R.id.music_player_close_img).performClick();
        AppTestSupport.settle(3);
        assertNull(shadowOf(manager).getNotification(1));
        assertTrue(reader.isFinishing());
        assertEquals(State.END, shadowOf(player).getState());
        Intent told = null;
        // The loop keeps the last matching broadcast, so told is the newest one; if none was sent,
        // told stays null and the next line fails.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.cyrifen.musicPlayerNotifyBroadcastIdx1".equals(sent.getAction())) {
                told = sent;
            }
        }
        assertEquals("closePlayer", told.getStringExtra("target"));
        // The close log reaches the stub backend asynchronously, so this polls up to 30 single
        // settles and stops as soon as the count moves.
        for (int i = 0; i < 30 && closeLogs() == logsBefore; i++) {
            AppTestSupport.settle(1);
        }
        assertEquals(logsBefore + 1, closeLogs());
    }

    /**
     * Inflates the notification's RemoteViews into a throwaway FrameLayout so that findViewById
     * can read the title and icon as drawn.
     */
    private static View shown(NotificationManager manager) {
        Notification notification = shadowOf(manager).getNotification(1);
        return notification.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    private static int icon(View shown) {
        return shadowOf(((ImageView) shown.findViewById(R.id.music_player_pause_img)).getDrawable()).getCreatedFromResId();
    }

    // the close button's access logs the stub backend has received so far
    private static int closeLogs() {
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of markers, e.g. two markers give three pieces and return 2.
        return AppTestSupport.stubLogs().split("15_0_0_0_7", -1).length - 1;
    }
}
