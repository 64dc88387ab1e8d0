/*
 * Stores a reading position for each book in the r_book_history table. insertOrUpdate looks a book
 * up by book_id. It then either adds a new row under a random UUID key or rewrites the found row's
 * chapter and content position, and stamps last_modified with the current time in both cases.
 * queryTopTen and queryLastOne read rows newest-first by that timestamp, so whatever was saved
 * last comes first. Each method opens its own database from the DbHandler and closes it before
 * returning, so no connection is held between calls.
 */
package com.cyrifen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrifen.model.BookHistory;

import java.util.ArrayList;
import java.util.UUID;

public class BookHistoryDAOImpl {

	/**
	 * Helper that creates the schema on first open; every method gets a fresh database from it and
	 * closes that database itself.
	 */
	private DbHandler dbHandler;

	public BookHistoryDAOImpl(Context context) {
		dbHandler = new DbHandler(context);
	}
	
	/**
	 * Adds a row without checking for an existing one, and does not write the title column, so
	 * title stays null on rows created here. Calling this directly for a book that already has a
	 * row gives two rows with the same book_id, which the schema allows.
	 */
	public void insertBookHistory(int bookId, String coverUrl, int totalChapters, int chapterId, int contentId, int contentIndex) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("id", UUID.randomUUID().toString());
		values.put("book_id", bookId);
		values.put("cover_url", coverUrl);
		values.put("chapter_count", totalChapters);
		values.put("chapter_id", chapterId);
		values.put("content_id", contentId);
		values.put("content_index", contentIndex);
		values.put("last_modified", System.currentTimeMillis());
		db.insert(DbHandler.TABLE_BOOK_HISTORY, null, values);
		db.close();
	}
	
	/**
	 * Sorts the whole table by last_modified descending in SQL, then stops copying after ten rows
	 * in Java. With 3 rows stored it returns 3; with 25 it returns the 10 newest.
	 */
	public ArrayList<BookHistory> queryTopTen() {
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		ArrayList<BookHistory> list = new ArrayList<BookHistory>();
		String[] columns = new String[]{"id", "book_id", "title", "cover_url", "chapter_count", "chapter_id", "content_id", "content_index", "last_modified"};
		Cursor cursor = db.query(DbHandler.TABLE_BOOK_HISTORY, columns, null, null, null, null, "last_modified desc");
		while(cursor.moveToNext()) {
			BookHistory history = new BookHistory();
			history.setId(cursor.getString(cursor.getColumnIndex("id")));
			history.setBookId(cursor.getInt(cursor.getColumnIndex("book_id")));
			history.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			history.setCoverUrl(cursor.getString(cursor.getColumnIndex("cover_url")));
			history.setTotalChapters(cursor.getInt(cursor.getColumnIndex("chapter_count")));
			history.setChapterId(cursor.getInt(cursor.getColumnIndex("chapter_id")));
			history.setContentId(cursor.getInt(cursor.getColumnIndex("content_id")));
			history.setContentIndex(cursor.getInt(cursor.getColumnIndex("content_index")));
			history.setLastModified(cursor.getLong(cursor.getColumnIndex("last_modified")));
			list.add(history);
			if (list.size() >= 10) {
				break;
			}
		}
		cursor.close();
		db.close();
		return list;
	}
	
	/**
	 * Keeps one row per book only as long as writes go through here, since book_id has no unique
	 * constraint. An update keeps the stored cover URL and title, so coverUrl is used only when a
	 * new row is inserted.
	 */
	public void insertOrUpdate(int bookId, String coverUrl, int totalChapters, int chapterId, int contentId, int contentIndex) {
		BookHistory history = this.queryByBookId(bookId);
		if (history == null) {
			this.insertBookHistory(bookId, coverUrl, totalChapters, chapterId, contentId, contentIndex);
		} else {
			// updateBookHistory writes its own System.currentTimeMillis value to the row, so the
			// stored timestamp comes from that call and not from this in-memory stamp.
			history.setLastModified(System.currentTimeMillis());
			this.updateBookHistory(history, totalChapters, chapterId, contentId, contentIndex);
		}
	}
	
	/**
	 * Returns null when no row matches. If several rows share the book_id, the query has no
	 * ordering, so which one comes back is not fixed.
	 */
	public BookHistory queryByBookId(int bookId) {
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		String selection = " book_id = ? ";
		String[] selectionArgs = {String.valueOf(bookId)};
		String[] columns = new String[]{"id", "book_id", "title", "cover_url", "chapter_count", "chapter_id", "content_id", "content_index", "last_modified"};
		Cursor cursor = db.query(DbHandler.TABLE_BOOK_HISTORY, columns, selection, selectionArgs, null, null, null, null);
		BookHistory history = null;
		if (cursor.moveToNext()) {
			history = new BookHistory();
			history.setId(cursor.getString(cursor.getColumnIndex("id")));
			history.setBookId(cursor.getInt(cursor.getColumnIndex("book_id")));
			history.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			history.setCoverUrl(cursor.getString(cursor.getColumnIndex("cover_url")));
			history.setTotalChapters(cursor.getInt(cursor.getColumnIndex("chapter_count")));
			history.setChapterId(cursor.getInt(cursor.getColumnIndex("chapter_id")));
			history.setContentId(cursor.getInt(cursor.getColumnIndex("content_id")));
			history.setContentIndex(cursor.getInt(cursor.getColumnIndex("content_index")));
			history.setLastModified(cursor.getLong(cursor.getColumnIndex("last_modified")));
		}
		cursor.close();
		db.close();
		return history;
	}
	
	public BookHistory queryLastOne() {
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		String[] columns = new String[]{"id", "book_id", "title", "cover_url", "chapter_count", "chapter_id", "content_id", "content_index", "last_modified"};
		// The limit "0,1" means offset 0 and one row, so the cursor holds at most the newest row;
		// an empty table gives null.
		Cursor cursor = db.query(DbHandler.TABLE_BOOK_HISTORY, columns, null, null, null, null, "last_modified desc", "0,1");
		BookHistory history = null;
		while(cursor.moveToNext()) {
			history = new BookHistory();
			history.setId(cursor.getString(cursor.getColumnIndex("id")));
			history.setBookId(cursor.getInt(cursor.getColumnIndex("book_id")));
			history.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			history.setCoverUrl(cursor.getString(cursor.getColumnIndex("cover_url")));
			history.setTotalChapters(cursor.getInt(cursor.getColumnIndex("chapter_count")));
			history.setChapterId(cursor.getInt(cursor.getColumnIndex("chapter_id")));
			history.setContentId(cursor.getInt(cursor.getColumnIndex("content_id")));
			history.setContentIndex(cursor.getInt(cursor.getColumnIndex("content_index")));
			history.setLastModified(cursor.getLong(cursor.getColumnIndex("last_modified")));
			break;
		}
		cursor.close();
		db.close();
		return history;
	}
	
	/**
	 * Matches on the row's UUID id rather than on book_id, so the history passed in must come from
	 * a query. Title, book_id and cover URL are copied back from that object, and last_modified is
	 * reset to now, which moves the book to the front of queryTopTen. Returns the number of rows
	 * changed, 0 when the id no longer exists.
	 */
	public int updateBookHistory(BookHistory history, int totalChapters, int chapterId, int contentId, int contentIndex) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("book_id", history.getBookId());
		values.put("title", history.getTitle());
		values.put("cover_url", history.getCoverUrl());
		values.put("chapter_count", totalChapters);
		values.put("chapter_id", chapterId);
		values.put("content_id", contentId);
		values.put("content_index", contentIndex);
		values.put("last_modified", System.currentTimeMillis());
		int affectRows = db.update(DbHandler.TABLE_BOOK_HISTORY, values, "id = ?", new String[]{history.getId()});
		db.close();
		return affectRows;
	}
}
