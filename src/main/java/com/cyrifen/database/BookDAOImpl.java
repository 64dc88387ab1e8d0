/*
 * Persists books in the r_book table and reads them back as Book objects. Each method opens the
 * database through this instance's DbHandler and closes it before returning. insertOrUpdate
 * chooses between insert and update by first looking up the id. queryAll lists books by descending
 * order_index.
 */
package com.cyrifen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrifen.model.Book;

import java.util.ArrayList;

public class BookDAOImpl {

    private DbHandler dbHandler;

    public BookDAOImpl(Context context) {
        dbHandler = new DbHandler(context);
    }

    /**
     * Writes all nine columns from the book, id included. The row id returned by insert is not
     * used.
     */
    public void insertBook(Book book) {
        SQLiteDatabase db = dbHandler.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", book.getId());
        values.put("title", book.getTitle());
        values.put("cover_url", book.getCoverUrl());
        values.put("author", book.getAuthor());
        values.put("default_chapter_id", book.getDefaultChapterId());
        values.put("description", book.getDescription());
        values.put("order_index", book.getOrderIndex());
        values.put("flag", book.getFlag());
        values.put("status", book.getStatus());

        db.insert("r_book", null, values);
        db.close();
    }

    /**
     * A book whose id is already in r_book has every column rewritten from this object; otherwise
     * a new row is added. The lookup and the write open the database separately.
     */
    public void insertOrUpdate(Book book) {
        Book queryBook = queryById(book.getId());
        if (queryBook == null) {
            insertBook(book);
        } else {
            updateBook(book);
        }
    }

    /**
     * Lists all books with the highest order_index first, the reverse of the chapter list's
     * ascending order. An empty table gives an empty list.
     */
    public ArrayList<Book> queryAll() {
        SQLiteDatabase db = dbHandler.getReadableDatabase();
        ArrayList<Book> books = new ArrayList<>();
        Cursor cursor = db.query("r_book",
                new String[]{
                        "id",
                        "title",
                        "title",
                        "cover_url",
                        "author",
                        "default_chapter_id",
                        "description",
                        "order_index",
                        "flag",
                        "status"
                },
                null,
                null,
                null, null,
                "order_index desc");
        while (cursor.moveToNext()) {
            Book book = new Book();
            book.setId(cursor.getInt(cursor.getColumnIndex("id")));
            book.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            book.setCoverUrl(cursor.getString(cursor.getColumnIndex("cover_url")));
            book.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
            book.setDefaultChapterId(cursor.getInt(cursor.getColumnIndex("default_chapter_id")));
            book.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            book.setOrderIndex(cursor.getInt(cursor.getColumnIndex("order_index")));
            book.setFlag(cursor.getInt(cursor.getColumnIndex("flag")));
            book.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            books.add(book);
        }
        cursor.close();
        db.close();
        return books;
    }

    /**
     * Looks up one book by id. Returns null when it is absent, otherwise a Book built from the
     * first matching row.
     */
    public Book queryById(int id) {
        SQLiteDatabase db = dbHandler.getReadableDatabase();
        String condition = " id = ? ";
        String[] args = {String.valueOf(id)};
        Cursor cursor = db.query("r_book",
                new String[]{
                        "id",
                        "title",
                        "title",
                        "cover_url",
                        "author",
                        "default_chapter_id",
                        "description",
                        "order_index",
                        "flag",
                        "status"
                },
                condition,
                args, null, null, null, null);
        Book book = null;
        if (cursor.moveToNext()) {
            book = new Book();
            book.setId(cursor.getInt(cursor.getColumnIndex("id")));
            book.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            book.setCoverUrl(cursor.getString(cursor.getColumnIndex("cover_url")));
            book.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
            book.setDefaultChapterId(cursor.getInt(cursor.getColumnIndex("default_chapter_id")));
            book.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            book.setOrderIndex(cursor.getInt(cursor.getColumnIndex("order_index")));
            book.setFlag(cursor.getInt(cursor.getColumnIndex("flag")));
            book.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        }
        cursor.close();
        db.close();
        return book;
    }

    /**
     * Rewrites all columns of the row whose id matches the book's id. Returns the number of rows
     * changed, 0 when the book is not stored.
     */
    public int updateBook(Book book) {
        SQLiteDatabase db = dbHandler.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", book.getId());
        values.put("title", book.getTitle());
        values.put("cover_url", book.getCoverUrl());
        values.put("author", book.getAuthor());
        values.put("default_chapter_id", book.getDefaultChapterId());
        values.put("description", book.getDescription());
        values.put("order_index", book.getOrderIndex());
        values.put("flag", book.getFlag());
        values.put("status", book.getStatus());

        String where = "id = ?";
        String[] whereValue = {String.valueOf(book.getId())};
        int count = db.update("r_book", values, where, whereValue);
        db.close();

        return count;
    }

}
