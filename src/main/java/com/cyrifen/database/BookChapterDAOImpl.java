/*
 * Persists book chapters in the r_book_chapter table and reads them back as BookChapter objects.
 * Each method opens the database through the DbHandler this instance owns and closes it before
 * returning. Writes go through insertOrUpdate, which checks by id whether a row exists and then
 * inserts or updates. The batch form repeats that for each chapter.
 */
package com.cyrifen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrifen.model.BookChapter;

import java.util.ArrayList;
import java.util.List;

public class BookChapterDAOImpl {

    private DbHandler dbHandler;

    public BookChapterDAOImpl(Context context) {
        dbHandler = new DbHandler(context);
    }

    /**
     * Each chapter is looked up and written on its own, with the database opened and closed at
     * every step and no transaction around them. If one chapter throws, the chapters before it
     * stay saved. An empty list writes nothing.
     */
    public void insertOrUpdateBatch(List<BookChapter> bookChapters) {
        for (BookChapter bookChapter : bookChapters) {
            insertOrUpdate(bookChapter);
        }
    }

    /**
     * Writes all five columns, with the id taken from the object, so the caller must supply it.
     */
    public void insertBookChapter(BookChapter bookChapter) {
        SQLiteDatabase db = dbHandler.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", bookChapter.getId());
        values.put("title", bookChapter.getTitle());
        values.put("book_id", bookChapter.getBookId());
        values.put("order_index", bookChapter.getOrderIndex());
        values.put("status", bookChapter.getStatus());

        db.insert("r_book_chapter", null, values);
        db.close();
    }

    /**
     * Picks insert or update by whether queryById finds the id; a chapter whose id is already
     * stored has all its columns overwritten.
     */
    public void insertOrUpdate(BookChapter bookChapter) {
        BookChapter queryBookChapter = queryById(bookChapter.getId());
        if (queryBookChapter == null) {
            insertBookChapter(bookChapter);
        } else {
            updateBookChapter(bookChapter);
        }
    }

    /**
     * Returns every chapter of every book, ordered by order_index ascending, with no filter on
     * book_id. An empty table gives an empty list, never null.
     */
    public ArrayList<BookChapter> queryAll() {
        SQLiteDatabase db = dbHandler.getReadableDatabase();
        ArrayList<BookChapter> bookChapters = new ArrayList<>();
        Cursor cursor = db.query("r_book_chapter",
                new String[]{
                        "id",
                        "title",
                        "book_id",
                        "order_index",
                        "status"
                },
                null,
                null,
                null, null,
                "order_index asc");
        while (cursor.moveToNext()) {
            BookChapter bookChapter = new BookChapter();
            bookChapter.setId(cursor.getInt(cursor.getColumnIndex("id")));
            bookChapter.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            bookChapter.setBookId(cursor.getInt(cursor.getColumnIndex("book_id")));
            bookChapter.setOrderIndex(cursor.getInt(cursor.getColumnIndex("order_index")));
            bookChapter.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            bookChapters.add(bookChapter);
        }
        cursor.close();
        db.close();
        return bookChapters;
    }

    /**
     * The int id is passed as a string bind argument. Returns null when no row has this id,
     * otherwise the first matching row.
     */
    public BookChapter queryById(int id) {
        SQLiteDatabase db = dbHandler.getReadableDatabase();
        String condition = " id = ? ";
        String[] args = {String.valueOf(id)};
        Cursor cursor = db.query("r_book_chapter",
                new String[]{
                        "id",
                        "title",
                        "book_id",
                        "order_index",
                        "status"
                },
                condition,
                args, null, null, null, null);
        BookChapter bookChapter = null;
        if (cursor.moveToNext()) {
            bookChapter = new BookChapter();
            bookChapter.setId(cursor.getInt(cursor.getColumnIndex("id")));
            bookChapter.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            bookChapter.setBookId(cursor.getInt(cursor.getColumnIndex("book_id")));
            bookChapter.setOrderIndex(cursor.getInt(cursor.getColumnIndex("order_index")));
            bookChapter.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        }
        cursor.close();
        db.close();
        return bookChapter;
    }

    /**
     * Overwrites every column of the row matching the chapter's id, including id with its own
     * value. Returns the number of rows changed, 0 when none matched.
     */
    public int updateBookChapter(BookChapter bookChapter) {
        SQLiteDatabase db = dbHandler.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", bookChapter.getId());
        values.put("title", bookChapter.getTitle());
        values.put("book_id", bookChapter.getBookId());
        values.put("order_index", bookChapter.getOrderIndex());
        values.put("status", bookChapter.getStatus());

        String where = "id = ?";
        String[] whereValue = {String.valueOf(bookChapter.getId())};
        int count = db.update("r_book_chapter", values, where, whereValue);
        db.close();

        return count;
    }

}
