/*
 * Robolectric tests of BookPlayer as ChapterDetailActivity drives it. They cover playing a tapped
 * paragraph, voice caching and prefetch, history writes, skipping paragraphs with no voice, and
 * the moving highlight. They also cover pause and resume, a tap during a slow prepare, load
 * failures, and wrap-around from the last paragraph. The DeviceMediaPlayer shadow is installed for
 * the whole class; it keeps playback params and can hold prepare() on a latch. Its static fields
 * are shared between the test thread and whichever thread prepares. Book opening, taps, row lookup
 * and completion come from ChapterDetailActivityTest's helpers, and the activity field lets
 * tearDown stop the player after each test.
 */
package com.cyrifen.features.player;

import static com.cyrifen.features.book.ChapterDetailActivityTest.finishParagraph;
import static com.cyrifen.features.book.ChapterDetailActivityTest.openBook;
import static com.cyrifen.features.book.ChapterDetailActivityTest.resId;
import static com.cyrifen.features.book.ChapterDetailActivityTest.row;
import static com.cyrifen.features.book.ChapterDetailActivityTest.sent;
import static com.cyrifen.features.book.ChapterDetailActivityTest.tap;
import static com.cyrifen.features.book.ChapterDetailActivityTest.VOICE_MS;
import static com.cyrifen.features.book.ChapterDetailActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrifen.AppTestSupport;
import com.cyrifen.R;
import com.cyrifen.database.BookHistoryDAOImpl;
import com.cyrifen.features.book.ChapterDetailActivity;
import com.cyrifen.features.book.ChapterDetailActivityTest;
import com.cyrifen.model.BookContent;
import com.cyrifen.model.BookHistory;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookPlayerTest.DeviceMediaPlayer.class)
public class BookPlayerTest {

    /**
     * The device's part Robolectric lacks: playback params (null there), set before each prepare;
     * and, when a test asks, a prepare that takes its time, during which start() fails as on a device.
     */
    @Implements(MediaPlayer.class)
    public static class DeviceMediaPlayer extends ShadowMediaPlayer {
        /**
         * Speed from the latest setPlaybackParams call; static so tests can read it without the
         * player instance.
         */
        public static float lastSpeed;
        /**
         * Static fields are volatile because prepare() waits on a thread other than the test
         * thread, which counts down the latch and reads preparing.
         */
        static volatile CountDownLatch slowPrepare;
        static volatile boolean preparing;
        /**
         * Starts non-null, so getPlaybackParams before any set still returns an object to change.
         */
        private PlaybackParams params = new PlaybackParams();

        @Implementation
        protected void prepare() {
            // Read once into a local, so a test that sets slowPrepare to null during the wait does
            // not affect this call.
            CountDownLatch latch = slowPrepare;
            if (latch != null) {
                InvalidStateBehavior usual = getInvalidStateBehavior();
                // While waiting, an invalid-state call such as start() throws an assertion error;
                // the previous behaviour is restored afterwards.
                setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
                preparing = true;
                try {
                    // Blocks the preparing thread until the test counts down.
                    latch.await();
                } catch (InterruptedException e) {
                    // Rethrown unchecked because the shadowed prepare() declares no checked
                    // exception.
                    throw new RuntimeException(e);
                }
                preparing = false;
                setInvalidStateBehavior(usual);
            }
            // The real shadow's prepare runs only after any wait, so the player turns prepared at
            // release time.
            super.prepare();
        }

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
            lastSpeed = params.getSpeed();
        }
    }

    private ChapterDetailActivity activity;

    @Before
    public void setUp() {
        ChapterDetailActivityTest.deviceSetUp();
    }

    @After
    public void tearDown() {
        ChapterDetailActivityTest.stopPlayer(activity);
    }

    /** Reading aloud: a tap fetches, caches, plays the voice, marks row and text read, writes history, prefetches, plays the next; only the playing row is highlighted. */
    @Test
    public void paragraphTapPlaysAndCompletionPlaysNextVoicedParagraph() {
        activity = openBook(0);
        ListView list = activity.findViewById(R.id.en_content_listView);
        // Paragraph B; its melody icon shows at once, before the voice arrives.
        tap(list, 1);
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.melody_gifImageView).getVisibility());
        AppTestSupport.settle();
        assertTrue(new File(((BookContent) list.getItemAtPosition(1)).getVoiceCachePath()).exists());
        assertTrue(BookPlayer.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.player_loading_progressBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_relativeLayout).getVisibility());
        // B is content 1002 at index 1 of chapter 101 in book 1.
        assertHistory(1002, 1);
        // Index 3 is cached while B plays: the next paragraph with a voice is prefetched, and
        // index 2 has none.
        assertTrue(new File(((BookContent) list.getItemAtPosition(3)).getVoiceCachePath()).exists());
        Spanned read = (Spanned) ((TextView) row(list, 1).findViewById(R.id.content_textView)).getText();
        assertEquals(1, read.getSpans(0, read.length(), ForegroundColorSpan.class).length);
        // The read text keeps the two full-width U+3000 spaces that indent a paragraph.
        assertEquals("\u3000\u3000The garden was quiet, and the light was soft and warm.", read.toString());
        // The footer broadcast names the chapter and asks the footer to show playing.
        assertEquals(101, lastFooter().getIntExtra("chapterId", 0));
        assertEquals("start", lastFooter().getStringExtra("targetAction"));

        // B's end skips the image paragraph C (no voice) and plays D
        finishParagraph();
        assertEquals(3, BookPlayer.getPlayIndex());
        assertHistory(1004, 3);
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.melody_gifImageView).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.melody_gifImageView).getVisibility());
        read = (Spanned) ((TextView) row(list, 1).findViewById(R.id.content_textView)).getText();
        // B's row loses its highlight once D takes over.
        assertEquals(0, read.getSpans(0, read.length(), ForegroundColorSpan.class).length);
        assertTrue(text(row(list, 3), R.id.content_textView).contains("She sat under the old tree,"));

        // halfway through D its highlight moves on; each update of row D has D's text
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VOICE_MS / 2));
        AppTestSupport.settle(5);
        String last = "";
        // Keeps the last update sent for row D, checking on the way that every one of them carries
        // D's own text.
        for (Intent update : sent(activity, "updateContent")) {
            if (update.getIntExtra("playIndex", 0) == 3) {
                last = update.getStringExtra("contentStr");
                assertTrue(last, last.contains("She sat under the old tree,"));
            }
        }
        // Halfway through, D's second clause sits inside the colour tag, the part that is
        // highlighted.
        assertEquals("She sat under the old tree,<font color='#1ab394'> and a little bird sang above her.</font>", last);

        // a tap on E while D plays: D's row shows its own text again
        tap(list, 4);
        AppTestSupport.settle();
        read = (Spanned) ((TextView) row(list, 3).findViewById(R.id.content_textView)).getText();
        assertEquals(0, read.getSpans(0, read.length(), ForegroundColorSpan.class).length);
    }

    /** The player button pauses and resumes; the icon and the footer follow. */
    @Test
    public void playerButtonPausesAndResumes() {
        activity = openBook(0);
        tap(activity.findViewById(R.id.en_content_listView), 0);
        AppTestSupport.settle();
        ImageView button = activity.findViewById(R.id.player_bg_imageView);
        ImageView arrow = activity.findViewById(R.id.play_arrow_imageView);
        assertEquals(R.drawable.ic_pause_white, resId(arrow.getDrawable()));

        button.performClick();
        AppTestSupport.settle(2);
        assertFalse(BookPlayer.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_white, resId(arrow.getDrawable()));
        assertEquals("pause", lastFooter().getStringExtra("targetAction"));

        button.performClick();
        AppTestSupport.settle(2);
        assertTrue(BookPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause_white, resId(arrow.getDrawable()));
        assertEquals("start", lastFooter().getStringExtra("targetAction"));
    }

    /** BookPlayer rule: a tap on the player button while the paragraph is being prepared waits for it. */
    @Test
    public void playerButtonWaitsWhileParagraphPrepares() {
        activity = openBook(0);
        // The latch is set before the tap, so the prepare that the tap starts blocks.
        DeviceMediaPlayer.slowPrepare = new CountDownLatch(1);
        tap(activity.findViewById(R.id.en_content_listView), 0);
        // Polls at most 100 times for the shadow to report it is preparing, so the test fails
        // rather than loops forever.
        for (int i = 0; i < 100 && !DeviceMediaPlayer.preparing; i++) {
            AppTestSupport.settle(1);
        }
        // A start() here would throw under ASSERT, so the button has to wait for prepare and not
        // call start on its own.
        activity.findViewById(R.id.player_bg_imageView).performClick();
        DeviceMediaPlayer.slowPrepare.countDown();
        // Cleared after release, so later prepares in this test do not block.
        DeviceMediaPlayer.slowPrepare = null;
        AppTestSupport.settle();
        assertTrue(BookPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause_white, resId(((ImageView) activity.findViewById(R.id.play_arrow_imageView)).getDrawable()));
    }

    /** A voice that can't be downloaded, or a cached one that can't be opened: the spinners go, the user is told. */
    @Test
    public void failedVoiceHidesSpinnersAndTellsUser() {
        activity = openBook(0);
        ListView list = activity.findViewById(R.id.en_content_listView);
        ((BookContent) list.getItemAtPosition(0)).setVoiceUrl("missing.wav"); // not in the file store
        tap(list, 0);
        AppTestSupport.settle();
        assertFailureShown();

        // Reset so the second check sees only the toast from the second failure.
        ShadowToast.reset();
        File cached = new File(((BookContent) list.getItemAtPosition(1)).getVoiceCachePath());
        // The cached file stays on disk, but opening it throws, which tests the cache-hit path
        // rather than the download.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.fromFile(cached)), new IOException("unreadable"));
        tap(list, 1);
        AppTestSupport.settle();
        // A failed open leaves the cached voice in place.
        assertTrue(cached.exists());
        assertFailureShown();
    }

    private void assertFailureShown() {
        assertEquals(View.GONE, activity.findViewById(R.id.loading_relativeLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.player_loading_progressBar).getVisibility());
        assertFalse(BookPlayer.isPlaying());
        assertEquals("Could not load the audio", ShadowToast.getTextOfLatestToast());
    }

    /** BookPlayer rule: the last paragraph's completion wraps to the first, which was prefetched. */
    @Test
    public void lastParagraphCompletionWrapsToFirst() {
        // Book index 1, whose paragraph at index 2 is the last; tapping it prefetches the first.
        activity = openBook(1);
        ListView list = activity.findViewById(R.id.en_content_listView);
        tap(list, 2);
        AppTestSupport.settle();
        assertTrue(new File(((BookContent) list.getItemAtPosition(0)).getVoiceCachePath()).exists());

        finishParagraph();
        assertEquals(0, BookPlayer.getPlayIndex());
        assertTrue(BookPlayer.isPlaying());
        // After the wrap the history points at content 2001, the first paragraph.
        assertEquals(2001, new BookHistoryDAOImpl(activity).queryLastOne().getContentId());
    }

    /**
     * Book 1 and chapter 101 are fixed because every caller opens book 0.
     */
    private void assertHistory(int contentId, int contentIndex) {
        BookHistory history = new BookHistoryDAOImpl(activity).queryLastOne();
        assertEquals(1, history.getBookId());
        assertEquals(101, history.getChapterId());
        assertEquals(contentId, history.getContentId());
        assertEquals(contentIndex, history.getContentIndex());
    }

    /**
     * Scans every broadcast so far and keeps the latest footer intent; it returns null if none was
     * sent.
     */
    private Intent lastFooter() {
        Intent last = null;
        for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            last = "com.cyrifen.reader_footer_player".equals(intent.getAction()) ? intent : last;
        }
        return last;
    }
}
