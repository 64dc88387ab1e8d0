package com.cyrifen.features.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrifen.AppTestSupport;
import com.cyrifen.R;
import com.cyrifen.database.BookDAOImpl;
import com.cyrifen.features.home.MainActivity;
import com.cyrifen.model.Book;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookFragmentTest {

    /** The Books tab lists the books, stores them in r_book, caches and draws covers; a tap opens one; a row bound to another book drops its cover. */
    @Test
    public void booksTabListsStoresCachesCoversAndOpensBook() {
        MainActivity main = AppTestSupport.startApp().get();
        GridView grid = main.findViewById(R.id.book_gridView);
        String[] titles = {"The Little Garden", "A Walk by the River", "The Old House"};
        assertEquals(3, grid.getCount());
        for (int i = 0; i < 3; i++) {
            Book book = (Book) grid.getItemAtPosition(i);
            View row = grid.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.title_textView)).getText().toString());
            assertEquals(titles[i], new BookDAOImpl(main).queryById(i + 1).getTitle());
            assertTrue(new File(book.getCoverCachePath()).exists());
            assertNotNull(((ImageView) row.findViewById(R.id.cover_imageView)).getDrawable());
        }

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChapterDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, ((Book) intent.getSerializableExtra("book")).getId());

        // the first row's view, recycled for the third book, whose cover is not cached yet
        assertTrue(new File(((Book) grid.getItemAtPosition(2)).getCoverCachePath()).delete());
        View recycled = grid.getAdapter().getView(2, grid.getChildAt(0), grid);
        assertNull(((ImageView) recycled.findViewById(R.id.cover_imageView)).getDrawable());
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.loading_relativeLayout).getVisibility());
    }

    /** A book list that arrives after the user has left the Books tab still goes to the footer player. */
    @Test
    public void listArrivingAfterLeavingTabGoesToFooter() {
        MainActivity main = AppTestSupport.startApp().get();
        BookFragment books = (BookFragment) main.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        ((ViewGroup) main.findViewById(R.id.bbl)).getChildAt(1).performClick();
        AppTestSupport.settle(3);
        int sent = ChapterDetailActivityTest.sent(main, "init").size();

        books.mHandler.sendEmptyMessage(1);
        AppTestSupport.settle(3);
        assertEquals(sent + 1, ChapterDetailActivityTest.sent(main, "init").size());
    }
}
