/*
 * Walks PlayerStatusSaver.getPlayer through its hand-over rules using two reader screens opened
 * from the same Books-tab intent. Each step depends on the player left by the step before. A
 * repeat of the held track returns the same started player and finishes the earlier owner. A
 * different name, or the same name with another path, ends the held player and starts a new one.
 * An unreadable file still ends the held player and shows a toast, and reset finishes the owner,
 * ends the player and sets isThreadStop.
 */
package com.cyrifen.features.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.GridView;

import com.cyrifen.AppTestSupport;
import com.cyrifen.R;
import com.cyrifen.features.book.ChapterDetailActivity;
import com.cyrifen.features.home.MainActivity;
import com.cyrifen.model.MediaAudioInfo;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerStatusSaverTest {

    /** Player status saver: a track plays, the same track hands its player on, another (also one of the same name) replaces it, reset releases it. */
    @Test
    public void getPlayerPlaysHandsOnSameTrackAndResetReleases() {
        // Each data source reports 1500 ms, so the shadow player can prepare and reach STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        MainActivity main = AppTestSupport.startApp().get();
        GridView grid = main.findViewById(R.id.book_gridView);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        ChapterDetailActivity first = Robolectric.buildActivity(ChapterDetailActivity.class, open).setup().get();
        ChapterDetailActivity second = Robolectric.buildActivity(ChapterDetailActivity.class, open).setup().get();
        String name = "track " + System.nanoTime(); // static state outlives tests: a name no other test used

        MediaPlayer player = PlayerStatusSaver.getPlayer(first, audio(name, "/voices/voice_1001.wav"));
        assertEquals(State.STARTED, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource("/voices/voice_1001.wav"), shadowOf(player).getDataSource());

        // Name and path both match the held track, so the same instance comes back; ownership
        // passes to second and first is finished.
        assertSame(player, PlayerStatusSaver.getPlayer(second, audio(name, "/voices/voice_1001.wav")));
        assertTrue(first.isFinishing());
        assertEquals(State.STARTED, shadowOf(player).getState());

        MediaPlayer next = PlayerStatusSaver.getPlayer(second, audio(name + " next", "/voices/voice_1002.wav"));
        assertNotSame(player, next);
        assertEquals(State.END, shadowOf(player).getState());
        assertEquals(State.STARTED, shadowOf(next).getState());
        // second now owns the new player, so unlike the earlier hand-over nothing finishes it.
        assertFalse(second.isFinishing());

        // The display name equals the held one but the path differs, and a new player still
        // results, so a match needs more than the name.
        MediaPlayer sameName = PlayerStatusSaver.getPlayer(second, audio(name + " next", "/voices/other/voice_1002.wav"));
        assertNotSame(next, sameName);
        assertEquals(State.END, shadowOf(next).getState());
        assertEquals(DataSource.toDataSource("/voices/other/voice_1002.wav"), shadowOf(sameName).getDataSource());

        // an unreadable file gives the "not supported" toast
        ShadowMediaPlayer.addException(DataSource.toDataSource("/voices/broken.wav"), new IOException("bad file"));
        MediaPlayer broken = PlayerStatusSaver.getPlayer(second, audio(name + " broken", "/voices/broken.wav"));
        // The held player is ended even though the new file then fails to load.
        assertEquals(State.END, shadowOf(sameName).getState());
        assertEquals("File not supported", ShadowToast.getTextOfLatestToast());

        PlayerStatusSaver.reset();
        assertTrue(second.isFinishing());
        assertEquals(State.END, shadowOf(broken).getState());
        assertTrue(PlayerStatusSaver.isThreadStop);
        // Lets work posted by reset run before the test ends.
        AppTestSupport.settle(5);
    }

    /**
     * Package-private so MusicNotificationBarTest can build its track the same way.
     */
    static MediaAudioInfo audio(String name, String path) {
        MediaAudioInfo info = new MediaAudioInfo();
        info.setDisplayName(name);
        info.setPath(path);
        return info;
    }
}
