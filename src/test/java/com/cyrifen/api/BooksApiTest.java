/*
 * Robolectric tests of BooksApi against the stub backend's data. They check that books, chapters
 * and paragraphs map their JSON fields, and that an empty page yields an empty list without any
 * error being logged.
 */
package com.cyrifen.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyrifen.database.ErrorLogDAOImpl;
import com.cyrifen.model.Book;
import com.cyrifen.model.BookChapter;
import com.cyrifen.model.BookContent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BooksApiTest {

    /**
     * The Robolectric application serves as the context for the APIs and the error-log DAO.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Book list: page 1 gives the server's books with their fields; an empty page gives no books. */
    @Test
    public void bookListMapsFieldsAndEmptyPageGivesEmptyList() {
        List<Book> books = BooksApi.getBookList(app, 1);
        assertEquals(3, books.size());
        Book first = books.get(0);
        assertEquals(1, first.getId());
        assertEquals("The Little Garden", first.getTitle());
        assertEquals("cover_1.png", first.getCoverUrl());
        // The OSS url is the backend's oss path followed by the relative coverUrl.
        assertEquals("https://api.bookreader.example/oss/cover_1.png", first.getOssCoverUrl());
        assertEquals(101, first.getDefaultChapterId());
        assertEquals(3, books.get(2).getId());
        assertEquals(301, books.get(2).getDefaultChapterId());

        // Page 2 is empty in the stub data, so an empty list is expected rather than null.
        assertTrue(BooksApi.getBookList(app, 2).isEmpty());
        // Confirms that neither call wrote a row to t_error_log, so the empty page was not treated
        // as a failure.
        assertTrue(new ErrorLogDAOImpl(app).queryErrorLogList().isEmpty());
    }

    /** Chapters and paragraphs: chapters carry the requested book id and status; paragraphs map image and voice fields. */
    @Test
    public void chapterListAndContentListMapFields() {
        List<BookChapter> chapters = BooksApi.getBookChapterList(app, 1);
        assertEquals(3, chapters.size());
        for (BookChapter chapter : chapters) {
            // Every chapter carries the book id that was requested, 1 here.
            assertEquals(1, chapter.getBookId());
        }
        assertEquals(103, chapters.get(2).getId());
        assertEquals(1, chapters.get(0).getStatus());
        // Status comes from the server per chapter; the first is 1 and the third is 2.
        assertEquals(2, chapters.get(2).getStatus());

        List<BookContent> contents = BooksApi.getChapterEnContentList(app, 101);
        assertEquals(5, contents.size());
        BookContent voiced = contents.get(0);
        assertEquals(1001, voiced.getId());
        assertEquals(101, voiced.getChapterId());
        assertEquals("Morning", voiced.getSubTitle());
        assertEquals("voice_1001.wav", voiced.getVoiceUrl());
        BookContent image = contents.get(2);
        assertEquals(1003, image.getId());
        // A paragraph with no voice gets "" rather than null, matching CommonUtils.getString for a
        // missing key.
        assertEquals("", image.getVoiceUrl());
        assertEquals("image_1.png", image.getImageUrl());
        assertEquals("https://api.bookreader.example/oss/image_1.png", image.getOssImageUrl());
        // Width share is a double compared within 1e-9; 0.8 means 80% of the screen width when
        // displayed.
        assertEquals(0.8, image.getImageWidthPercentage(), 1e-9);
    }
}
