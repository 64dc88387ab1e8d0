/*
 * Robolectric tests of the Me tab: the reading-history list, the favourite-word chips and the
 * empty state. Each test starts the app, writes rows straight through the DAOs, and then opens the
 * Me tab with openMeTab. It checks the views that tab builds from those rows. The history test
 * also rebinds a recycled holder by hand, to show that a row whose cover is not cached drops the
 * old image. chapter and favourite build the minimal model objects that the DAOs store.
 */
package com.cyrifen.features.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrifen.AppTestSupport;
import com.cyrifen.R;
import com.cyrifen.adapter.me.BookHistoryAdapter;
import com.cyrifen.adapter.me.BookHistoryViewHolder;
import com.cyrifen.database.BookChapterDAOImpl;
import com.cyrifen.database.BookHistoryDAOImpl;
import com.cyrifen.database.WordsFavoriteDAOImpl;
import com.cyrifen.features.book.ChapterDetailActivity;
import com.cyrifen.features.home.MainActivity;
import com.cyrifen.model.Book;
import com.cyrifen.model.BookChapter;
import com.cyrifen.model.BookHistory;
import com.cyrifen.model.WordsFavorite;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest {

    /** Reading history: newest first, ten at most, covers cached, "Chapter k/N"; a tap reopens the book; a row bound to an uncached cover drops the old one. */
    @Test
    public void historyShowsTenNewestWithCoversAndTapReopensBook() throws Exception {
        MainActivity activity = AppTestSupport.startApp().get(); // the Books tab stores books 1..3
        BookChapterDAOImpl chapters = new BookChapterDAOImpl(activity);
        BookHistoryDAOImpl history = new BookHistoryDAOImpl(activity);
        // Inserting from book 11 down to book 1 makes book 1 the newest entry and book 11 the
        // oldest, the one the ten-row list leaves out.
        for (int bookId = 11; bookId >= 1; bookId--) { // book 1 read last, book 11 the oldest
            // Chapter ids are 1000 + bookId with orderIndex 2; with the 3 passed to the history,
            // book 1's row reads "Chapter 2/3".
            chapters.insertOrUpdate(chapter(1000 + bookId, bookId, 2));
            // 1 + bookId % 3 spreads three cover names: book 1 gets cover_2.png, book 2 gets
            // cover_3.png, book 3 gets cover_1.png.
            history.insertOrUpdate(bookId, "cover_" + (1 + bookId % 3) + ".png", 3, 1000 + bookId, 0, 0);
            // A short pause keeps consecutive inserts apart in time, so the newest-first order
            // does not depend on ties.
            Thread.sleep(3);
        }
        for (File cover : new File(activity.getCacheDir(), "covers").listFiles()) {
            cover.delete(); // so the Me tab caches the covers itself
        }
        RecyclerView list = openMeTab(activity).findViewById(R.id.history_recyclerView);
        AppTestSupport.settle(20);

        // Eleven histories were written, but only the ten newest are listed.
        assertEquals(10, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        assertEquals("Chapter 2/3", ((TextView) first.itemView.findViewById(R.id.read_progress_textView)).getText().toString());
        // Book 1's cover, deleted above, was fetched into the cache again by the Me tab.
        assertTrue(new File(activity.getCacheDir(), "covers/cover_2.png").exists());
        assertEquals(View.GONE, first.itemView.findViewById(R.id.loading_relativeLayout).getVisibility());
        assertNotNull(((ImageView) first.itemView.findViewById(R.id.cover_imageView)).getDrawable());
        assertEquals(View.GONE, activity.findViewById(R.id.history_no_data_imageView).getVisibility());

        first.itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChapterDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, ((Book) intent.getSerializableExtra("book")).getId());
        assertEquals(1, ((BookHistory) intent.getSerializableExtra("bookHistory")).getBookId());
        // The reopened chapter is 1001, that is 1000 + book 1.
        assertEquals(1001, intent.getIntExtra("chapterId", 0));

        // the first holder, recycled for the second history (book 2), whose cover is not cached
        assertTrue(new File(activity.getCacheDir(), "covers/cover_3.png").delete());
        ((BookHistoryAdapter) list.getAdapter()).onBindViewHolder((BookHistoryViewHolder) first, 1);
        // The holder must clear book 1's image and show its loading view rather than a stale
        // cover.
        assertNull(((ImageView) first.itemView.findViewById(R.id.cover_imageView)).getDrawable());
        assertEquals(View.VISIBLE, first.itemView.findViewById(R.id.loading_relativeLayout).getVisibility());
    }

    /** Favourite words: one chip per word; a tap shows its meaning and the books it was saved from. */
    @Test
    public void favouriteWordChipShowsMeaningAndSourceBooks() {
        MainActivity activity = AppTestSupport.startApp().get();
        WordsFavoriteDAOImpl dao = new WordsFavoriteDAOImpl(activity);
        dao.insertOrUpdate(favourite("garden", "The Little Garden", 1001));
        // The same word from the same paragraph twice still gives one chip, and the garden source
        // list shows two distinct books.
        dao.insertOrUpdate(favourite("garden", "The Little Garden", 1001)); // saved twice from one paragraph
        dao.insertOrUpdate(favourite("garden", "A Walk by the River", 2001));
        dao.insertOrUpdate(favourite("river", "A Walk by the River", 2001));
        View me = openMeTab(activity);
        ViewGroup chips = me.findViewById(R.id.words_favorite_flow_layout);

        assertEquals(2, chips.getChildCount());
        assertEquals(View.GONE, me.findViewById(R.id.words_favorite_no_data_imageView).getVisibility());
        TextView garden = (TextView) chips.getChildAt(0);
        // The test does not fix chip order, so it takes whichever chip holds "garden".
        if (!"garden".contentEquals(garden.getText())) {
            garden = (TextView) chips.getChildAt(1);
        }
        garden.performClick();
        AppTestSupport.settle(2);

        assertEquals(View.VISIBLE, me.findViewById(R.id.word_meaning_cardView).getVisibility());
        // "n. garden" is the meaning built by favourite(), which prefixes "n. " to the word.
        assertEquals("n. garden", ((TextView) me.findViewById(R.id.word_meaning_textView)).getText().toString());
        ListView from = me.findViewById(R.id.favorite_from_listView);
        assertEquals(2, from.getAdapter().getCount());
        String titles = "";
        for (int i = 0; i < from.getAdapter().getCount(); i++) {
            // getView with no recycled view builds each row directly, so every source title can be
            // read without the list being laid out.
            View row = from.getAdapter().getView(i, null, from);
            titles += ((TextView) row.findViewById(R.id.title_textView)).getText() + ";";
        }
        assertTrue(titles, titles.contains("The Little Garden;") && titles.contains("A Walk by the River;"));
    }

    /** With no history and no favourite words the Me tab shows both no-data images. */
    @Test
    public void emptyMeTabShowsNoDataImages() {
        MainActivity activity = AppTestSupport.startApp().get();
        View me = openMeTab(activity);
        AppTestSupport.settle(5);
        assertEquals(View.VISIBLE, me.findViewById(R.id.history_no_data_imageView).getVisibility());
        assertEquals(View.VISIBLE, me.findViewById(R.id.words_favorite_no_data_imageView).getVisibility());
        assertEquals(0, ((ViewGroup) me.findViewById(R.id.words_favorite_flow_layout)).getChildCount());
    }

    /**
     * Taps the second bottom-bar tab and returns the main_relativeLayout view, within which the Me
     * tab's views are looked up.
     */
    static View openMeTab(MainActivity activity) {
        ((ViewGroup) activity.findViewById(R.id.bbl)).getChildAt(1).performClick();
        AppTestSupport.settle(3);
        return activity.findViewById(R.id.main_relativeLayout);
    }

    private static BookChapter chapter(int id, int bookId, int orderIndex) {
        BookChapter chapter = new BookChapter();
        chapter.setId(id);
        chapter.setBookId(bookId);
        chapter.setOrderIndex(orderIndex);
        chapter.setStatus(1);
        return chapter;
    }

    private static WordsFavorite favourite(String word, String bookTitle, int contentId) {
        WordsFavorite favorite = new WordsFavorite();
        favorite.setWord(word);
        favorite.setBookTitle(bookTitle);
        favorite.setMeaning("n. " + word);
        favorite.setBookContentId(contentId);
        return favorite;
    }
}
