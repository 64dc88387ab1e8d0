/*
 * Robolectric test of how BookHistoryDAOImpl orders rows by most recent write, and of rewriting a
 * book's row in place.
 */
package com.cyrifen.database;

import static org.junit.Assert.assertEquals;

import com.cyrifen.model.BookHistory;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookHistoryDAOImplTest {

    /** Reading history: one history row per book, top ten newest first, the last one the newest. */
    @Test
    public void oneRowPerBookTopTenNewestFirstAndLastOne() throws InterruptedException {
        BookHistoryDAOImpl dao = new BookHistoryDAOImpl(RuntimeEnvironment.getApplication());
        for (int bookId = 1; bookId <= 12; bookId++) {
            dao.insertOrUpdate(bookId, "cover_" + bookId + ".png", 3, bookId * 100 + 1, 1001, 0);
            // The 3 ms pause gives each row a distinct time, so the newest-first order is 12, 11
            // and so on, with no ties.
            Thread.sleep(3);
        }
        List<BookHistory> top = dao.queryTopTen();
        assertEquals(10, top.size());
        for (int i = 0; i < 10; i++) {
            assertEquals(12 - i, top.get(i).getBookId());
        }
        assertEquals(12, dao.queryLastOne().getBookId());

        String rowId = dao.queryByBookId(1).getId();
        // Rewriting book 1 keeps its row id, stores chapter 102, content 1007 and index 1, and
        // makes it newest; the top ten becomes 1, 12, 11 … 4, dropping book 3.
        dao.insertOrUpdate(1, "cover_1.png", 3, 102, 1007, 1);
        BookHistory last = dao.queryLastOne();
        assertEquals(rowId, last.getId());
        assertEquals(102, last.getChapterId());
        assertEquals(1007, last.getContentId());
        assertEquals(1, last.getContentIndex());
        top = dao.queryTopTen();
        assertEquals(1, top.get(0).getBookId());
        assertEquals(12, top.get(1).getBookId());
        assertEquals(4, top.get(9).getBookId());
    }
}
