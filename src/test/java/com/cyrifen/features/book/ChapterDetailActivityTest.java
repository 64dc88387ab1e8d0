package com.cyrifen.features.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrifen.AppTestSupport;
import com.cyrifen.R;
import com.cyrifen.database.BaseConfigDAOImpl;
import com.cyrifen.database.BookChapterDAOImpl;
import com.cyrifen.database.WordsDAOImpl;
import com.cyrifen.database.WordsFavoriteDAOImpl;
import com.cyrifen.features.home.MainActivity;
import com.cyrifen.features.player.BookPlayer;
import com.cyrifen.features.player.BookPlayerTest;
import com.cyrifen.model.BookContent;
import com.cyrifen.model.WordsFavorite;
import com.cyrifen.widget.OnClickWordListener;
import com.cyrifen.widget.SelectWordTextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookPlayerTest.DeviceMediaPlayer.class)
public class ChapterDetailActivityTest {

    /** Voice length; Robolectric's clock runs through 20 s of cover-spin frames at each start. */
    public static final int VOICE_MS = 600_000;

    private ChapterDetailActivity activity;
    private boolean tipShown;

    @Before
    public void setUp() {
        deviceSetUp();
    }

    @After
    public void tearDown() {
        stopPlayer(activity);
    }

    /** Reading screen: title, paragraphs, "Chapter 1/3", chapters stored; the tap-to-play tip shows until the first play. */
    @Test
    public void chapterShowsParagraphsAndTipUntilFirstPlay() {
        Intent intent = bookIntent(0);
        activity = openWatchingTip(intent);
        assertTrue(tipShown);
        assertFalse(activity.getWindow().hasFeature(Window.FEATURE_SWIPE_TO_DISMISS)); // a swipe does not close it
        assertEquals("The Little Garden", text(activity, R.id.title_textView));
        assertEquals("Chapter 1/3", text(activity, R.id.chapter_textView));
        ListView list = activity.findViewById(R.id.en_content_listView);
        assertEquals(5, list.getCount());
        View first = list.getChildAt(0);
        assertEquals("A", text(first, R.id.order_number_textView));
        assertEquals("Morning", text(first, R.id.sub_title_textView));
        assertTrue(text(first, R.id.content_textView).endsWith("Lucy opened the small gate and walked into the garden."));
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.image_content_imageView).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.content_textView).getVisibility());
        assertEquals(2, new BookChapterDAOImpl(activity).queryById(103).getStatus());

        assertNull(new BaseConfigDAOImpl(activity).queryBaseConfigById("click_content_to_play"));
        tap(list, 1);
        AppTestSupport.settle();
        assertNotNull(new BaseConfigDAOImpl(activity).queryBaseConfigById("click_content_to_play"));
        activity = openWatchingTip(intent);
        assertFalse(tipShown);
    }

    /** Chapter grid: the grid marks the current chapter; a tap loads another and its label; a status-2 one only toasts. */
    @Test
    public void chapterGridChangesChapterAndRefusesEmptyOne() {
        activity = openBook(0);
        GridView grid = activity.findViewById(R.id.chapter_list_gridView);
        openChapterGrid();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chapter_list_popup_relativeLayout).getVisibility());
        assertEquals(R.drawable.no_corners_gradient_active, resId(chapterCell(grid, 0).getBackground()));
        assertNull(chapterCell(grid, 1).getBackground());

        chapterCell(grid, 1).performClick();
        AppTestSupport.settle();
        ListView list = activity.findViewById(R.id.en_content_listView);
        assertEquals(View.GONE, activity.findViewById(R.id.chapter_list_popup_relativeLayout).getVisibility());
        assertEquals("Chapter 2/3", text(activity, R.id.chapter_textView));
        assertEquals(3, list.getCount());
        assertTrue(text(list.getChildAt(0), R.id.content_textView).contains("In the afternoon, the rain came"));

        openChapterGrid();
        assertNull(chapterCell(grid, 0).getBackground());
        assertEquals(R.drawable.no_corners_gradient_active, resId(chapterCell(grid, 1).getBackground()));
        chapterCell(grid, 2).performClick();
        AppTestSupport.settle(5);
        assertEquals("This chapter has no content yet", ShadowToast.getTextOfLatestToast());
        assertEquals("Chapter 2/3", text(activity, R.id.chapter_textView));
        assertEquals(3, list.getCount());
    }

    /** Word look-up: a word tap shows "searching", then the meaning, cached; an unknown word is not found, not cached. */
    @Test
    public void wordTapShowsMeaningAndCachesWord() throws Exception {
        activity = openBook(0);
        SelectWordTextView paragraph = firstParagraph();
        tapWord(paragraph, "garden");
        // up to the card's opening only, before the look-up thread's answer can come in
        View card = activity.findViewById(R.id.word_meaning_cardView);
        while (card.getVisibility() != View.VISIBLE) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("Searching…", text(activity, R.id.word_meaning_textView));

        AppTestSupport.settle();
        String meaning = text(activity, R.id.word_meaning_textView);
        assertTrue(meaning, meaning.startsWith("n.花园；园子"));
        assertEquals(View.GONE, activity.findViewById(R.id.word_loading_progressBar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.word_favorite_imageView).getVisibility());
        assertEquals(meaning, new WordsDAOImpl(activity).queryByWord("garden").getMeaning());

        tapWord(paragraph, "Lucy");
        AppTestSupport.settle();
        assertEquals("Meaning not found", text(activity, R.id.word_meaning_textView));
        assertEquals(View.GONE, activity.findViewById(R.id.word_loading_progressBar).getVisibility());
        assertNull(new WordsDAOImpl(activity).queryByWord("Lucy"));
    }

    /** Favourite words: the heart saves the word in r_words_favorite and removes it; a saved word's card shows it on. */
    @Test
    public void heartFavouritesAndUnfavouritesWord() throws Exception {
        activity = openBook(0);
        ImageView heart = activity.findViewById(R.id.word_favorite_imageView);
        WordsFavoriteDAOImpl favorites = new WordsFavoriteDAOImpl(activity);
        tapWord(firstParagraph(), "garden");
        AppTestSupport.settle();
        assertEquals(R.drawable.ic_favorite, resId(heart.getDrawable()));
        heart.performClick();
        assertEquals(R.drawable.ic_favorite_active, resId(heart.getDrawable()));
        WordsFavorite saved = favorites.query("garden", 1001);
        assertEquals("The Little Garden", saved.getBookTitle());
        assertEquals(101, saved.getBookChapterId());

        tapWord(firstParagraph(), "garden");
        AppTestSupport.settle();
        assertEquals(R.drawable.ic_favorite_active, resId(heart.getDrawable()));
        heart.performClick();
        assertEquals(R.drawable.ic_favorite, resId(heart.getDrawable()));
        assertNull(favorites.query("garden", 1001));
    }

    /** Reading settings: font size stored and applied at once; speed stored and applied, also to the next paragraph; both marked on open. */
    @Test
    public void settingsPanelStoresFontSizeAndSpeed() {
        activity = openBook(0);
        ListView list = activity.findViewById(R.id.en_content_listView);
        tap(list, 0);
        AppTestSupport.settle();
        activity.findViewById(R.id.ic_setting_imageView).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_setting_relativeLayout).getVisibility());
        activity.findViewById(R.id.font_size_large_textView).performClick();
        activity.findViewById(R.id.speed_1_25x_textView).performClick();
        AppTestSupport.settle(3);
        BaseConfigDAOImpl config = new BaseConfigDAOImpl(activity);
        assertEquals("22", config.queryBaseConfigById("book_player_content_font_size_id").getConfigValue());
        assertEquals("1.25", config.queryBaseConfigById("book_player_voice_speed_id").getConfigValue());
        assertEquals(1.25f, BookPlayerTest.DeviceMediaPlayer.lastSpeed, 0f);
        assertEquals(22f, ((TextView) row(list, 1).findViewById(R.id.content_textView)).getTextSize(), 0.01f);
        finishParagraph();
        assertEquals(1.25f, BookPlayerTest.DeviceMediaPlayer.lastSpeed, 0f);

        activity = open(activity.getIntent());
        activity.findViewById(R.id.ic_setting_imageView).performClick();
        int marked = R.drawable.button_corners_gradient_active;
        assertEquals(marked, resId(activity.findViewById(R.id.font_size_large_textView).getBackground()));
        assertNull(activity.findViewById(R.id.font_size_small_textView).getBackground());
        assertEquals(marked, resId(activity.findViewById(R.id.speed_1_25x_textView).getBackground()));
        assertNull(activity.findViewById(R.id.speed_1x_textView).getBackground());
    }

    /** BookContentAdapter rule: a tap on a paragraph without voice, or on the playing one, starts nothing; a paused one plays again. */
    @Test
    public void tapOnSilentOrPlayingParagraphStartsNothing() {
        activity = openBook(0);
        ListView list = activity.findViewById(R.id.en_content_listView);
        tap(list, 2);
        AppTestSupport.settle(3);
        assertEquals(0, sent(activity, "play").size());
        assertEquals(View.GONE, activity.findViewById(R.id.player_relativeLayout).getVisibility());

        tap(list, 1);
        AppTestSupport.settle();
        tap(list, 1);
        AppTestSupport.settle(3);
        assertEquals(1, sent(activity, "play").size());

        activity.findViewById(R.id.player_bg_imageView).performClick();
        AppTestSupport.settle(2);
        tap(list, 1);
        AppTestSupport.settle();
        assertEquals(2, sent(activity, "play").size());
        assertTrue(BookPlayer.isPlaying());
    }

    /** Read-along rows: after a chapter change while a paragraph reads on, each row shows its own paragraph, also after a tap. */
    @Test
    public void rowsKeepTheirOwnTextAfterChapterChangeWhilePlaying() {
        activity = openBook(0);
        ListView list = activity.findViewById(R.id.en_content_listView);
        tap(list, 1);
        AppTestSupport.settle();
        openChapterGrid();
        chapterCell(activity.findViewById(R.id.chapter_list_gridView), 1).performClick();
        AppTestSupport.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VOICE_MS / 2));
        AppTestSupport.settle(5);
        assertRowsShowTheirOwnText(list);

        tap(list, 0);
        AppTestSupport.settle();
        assertRowsShowTheirOwnText(list);
    }

    private static void assertRowsShowTheirOwnText(ListView list) {
        assertEquals(3, list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            String content = ((BookContent) list.getItemAtPosition(i)).getContent();
            assertEquals("\u3000\u3000" + content, text(row(list, i), R.id.content_textView));
        }
    }

    /** Opens the book at this position with a tap in the Books tab. */
    public static ChapterDetailActivity openBook(int position) {
        return open(bookIntent(position));
    }

    /** Starts the app and taps this book; gives the intent the tab starts. */
    private static Intent bookIntent(int position) {
        MainActivity main = AppTestSupport.startApp().get();
        GridView books = main.findViewById(R.id.book_gridView);
        books.performItemClick(books.getChildAt(position), position, position);
        return shadowOf(main).getNextStartedActivity();
    }

    public static ChapterDetailActivity open(Intent intent) {
        return loaded(Robolectric.buildActivity(ChapterDetailActivity.class, intent).setup().get());
    }

    /** Opens the screen noting if the tip shows at a layout (it blinks away while settling). */
    private ChapterDetailActivity openWatchingTip(Intent intent) {
        tipShown = false;
        ActivityController<ChapterDetailActivity> controller = Robolectric.buildActivity(ChapterDetailActivity.class, intent).create();
        View tip = controller.get().findViewById(R.id.play_tips_textView);
        tip.getViewTreeObserver().addOnGlobalLayoutListener(() -> tipShown |= tip.getVisibility() == View.VISIBLE);
        controller.start().postCreate(null).resume().visible();
        return loaded(controller.get());
    }

    /** Settles until the paragraphs and the chapter list have arrived. */
    private static ChapterDetailActivity loaded(ChapterDetailActivity activity) {
        ListView list = activity.findViewById(R.id.en_content_listView);
        for (int i = 0; i < 100 && (list.getCount() == 0
                || activity.findViewById(R.id.chapter_relativeLayout).getVisibility() != View.VISIBLE); i++) {
            AppTestSupport.settle(1);
        }
        AppTestSupport.settle();
        return activity;
    }

    /** The device's part: VOICE_MS per voice file; a frame per clock second (15 ms frames are slow). */
    public static void deviceSetUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(VOICE_MS, 0));
        ShadowChoreographer.setFrameDelay(Duration.ofSeconds(1));
    }

    /** Runs the clock to the paragraph's end; the next one starts as promptly as on a device. */
    public static void finishParagraph() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VOICE_MS));
        for (int i = 0; i < 40; i++) {
            LockSupport.parkNanos(1_000_000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AppTestSupport.settle();
    }

    /** Pauses what a test left playing (BookPlayer is static). */
    public static void stopPlayer(Activity activity) {
        BookPlayer.isThreadStop = true;
        if (activity != null && BookPlayer.isPlaying()) {
            activity.findViewById(R.id.player_bg_imageView).performClick();
        }
    }

    public static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    public static String text(Object parent, int id) {
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /**
     * Robolectric's text layout puts every offset but 0 at the line end, so a real touch never
     * finds a word; the tap goes to the view's listener with the word, as onTouchEvent would.
     */
    private static void tapWord(SelectWordTextView view, String word) throws Exception {
        Field listener = SelectWordTextView.class.getDeclaredField("onClickWordListener");
        listener.setAccessible(true);
        ((OnClickWordListener) listener.get(view)).onClickWord(word, view, 40f, 10f);
    }

    private SelectWordTextView firstParagraph() {
        ListView list = activity.findViewById(R.id.en_content_listView);
        return list.getChildAt(0).findViewById(R.id.content_textView);
    }

    private void openChapterGrid() {
        activity.findViewById(R.id.chapter_relativeLayout).performClick();
        AppTestSupport.settle(2);
    }

    private static View chapterCell(GridView grid, int position) {
        return grid.getChildAt(position).findViewById(R.id.grid_item_relativeLayout);
    }

    /** The app's broadcasts with this targetAction. */
    public static List<Intent> sent(Activity activity, String targetAction) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if (targetAction.equals(intent.getStringExtra("targetAction"))) {
                sent.add(intent);
            }
        }
        return sent;
    }

    public static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A tap on the paragraph row (not on its text, which looks words up). */
    public static void tap(ListView list, int position) {
        row(list, position).findViewById(R.id.grid_item_relativeLayout).performClick();
    }
}
