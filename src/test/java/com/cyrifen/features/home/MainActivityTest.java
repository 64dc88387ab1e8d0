/*
 * Robolectric tests of the main screen: the two-tab bottom bar that swaps fragments in fl_content,
 * and the footer player. The footer test plays a paragraph in a book opened from the Books tab. It
 * then checks that the footer shows that playback, reopens the same book and chapter, and keeps
 * the highlight moving. It also checks that the footer's static spin animator stops when the main
 * activity is destroyed. The reading field is shared with tearDown, which stops any playback that
 * test started, even after a failed assertion. Playback goes through BookPlayerTest's media-player
 * shadow and ChapterDetailActivityTest's helpers.
 */
package com.cyrifen.features.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyrifen.AppTestSupport;
import com.cyrifen.R;
import com.cyrifen.features.book.BookFragment;
import com.cyrifen.features.book.ChapterDetailActivity;
import com.cyrifen.features.book.ChapterDetailActivityTest;
import com.cyrifen.features.me.MeFragment;
import com.cyrifen.features.player.BookPlayerTest;
import com.cyrifen.model.Book;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Holds the last ChapterDetailActivity a test opened, so tearDown can stop its player; it
     * stays null in the tab test.
     */
    private ChapterDetailActivity reading;

    /** Start: the bottom bar has Books and Me, Books first; a tab tap swaps the fragment. */
    @Test
    public void startShowsBooksTabAndTabTapSwapsFragment() {
        MainActivity activity = AppTestSupport.startApp().get();
        ViewGroup bar = activity.findViewById(R.id.bbl);
        assertEquals(2, bar.getChildCount());
        assertTrue(bar.getChildAt(0).isSelected());
        assertTrue(currentFragment(activity) instanceof BookFragment);

        bar.getChildAt(1).performClick();
        AppTestSupport.settle(3);
        assertTrue(bar.getChildAt(1).isSelected());
        assertTrue(currentFragment(activity) instanceof MeFragment);
    }

    /**
     * Footer player: a paragraph played in a book opened from the Books tab shows in the footer
     * with the pause icon; a tap reopens that book at that chapter, where the highlight goes on.
     * The footer's spin ends with the main screen.
     */
    @Test
    @Config(shadows = BookPlayerTest.DeviceMediaPlayer.class)
    public void footerFollowsPlayingBookAndReopensIt() {
        // Called before the app starts, as the player tests do in their setup.
        ChapterDetailActivityTest.deviceSetUp();
        ActivityController<MainActivity> app = AppTestSupport.startApp();
        MainActivity main = app.get();
        GridView books = main.findViewById(R.id.book_gridView);
        // Position 1 is the second book; its id 2 comes back in the footer's intent below.
        books.performItemClick(books.getChildAt(1), 1, 1);
        reading = ChapterDetailActivityTest.open(shadowOf(main).getNextStartedActivity());
        ChapterDetailActivityTest.tap(reading.findViewById(R.id.en_content_listView), 0);
        AppTestSupport.settle();
        // Finishing the reader leaves playback running, so the footer on the main screen has
        // something to show.
        reading.finish();

        assertEquals(View.VISIBLE, main.findViewById(R.id.footer_player_relativeLayout).getVisibility());
        assertNotNull(((ImageView) main.findViewById(R.id.player_bg_imageView)).getDrawable());
        assertEquals(R.drawable.ic_pause_white, playIcon(main));
        main.findViewById(R.id.player_bg_imageView).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(2, ((Book) intent.getSerializableExtra("book")).getId());
        // The footer reopens exactly what was playing: book 2, chapter 201.
        assertEquals(201, intent.getIntExtra("chapterId", 0));

        reading = ChapterDetailActivityTest.open(intent);
        // Half of VOICE_MS puts playback mid-paragraph, so the first row should carry one
        // highlight span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ChapterDetailActivityTest.VOICE_MS / 2));
        AppTestSupport.settle(5);
        View row = ChapterDetailActivityTest.row(reading.findViewById(R.id.en_content_listView), 0);
        Spanned text = (Spanned) ((TextView) row.findViewById(R.id.content_textView)).getText();
        assertEquals(1, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);

        // Robolectric ends an endless animator after two turns: pause and play start the spin again
        ObjectAnimator spin = ReflectionHelpers.getStaticField(MainActivity.class, "animator");
        View cover = reading.findViewById(R.id.player_bg_imageView);
        cover.performClick();
        cover.performClick();
        // The loop is bounded at ten tasks, so a spin that never restarts fails the assertion
        // instead of hanging the test.
        for (int i = 0; i < 10 && !spin.isRunning(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(spin.isRunning());
        // Destroying the main activity has to stop the static animator, or it would keep running
        // after the screen is gone.
        app.destroy();
        assertFalse(spin.isRunning());
    }

    @After
    public void tearDown() {
        ChapterDetailActivityTest.stopPlayer(reading);
    }

    /**
     * Compares icons by the resource id their drawable was made from, since drawables have no
     * useful equality.
     */
    private static int playIcon(MainActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.play_arrow_imageView)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The fragment now in the fl_content container, which the tab taps replace.
     */
    private static Fragment currentFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_content);
    }
}
