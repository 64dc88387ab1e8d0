package com.cyrifen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrifen.model.WordsFavorite;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for favourite words; a row is one word saved from one paragraph (word and
 * book_content_id).
 */
public class WordsFavoriteDAOImpl {

	private static final String[] COLUMNS = {"word", "book_title", "book_chapter_id", "meaning", "book_content_id", "last_modified"};

	private DbHandler dbHandler;

	public WordsFavoriteDAOImpl(Context context) {
		dbHandler = new DbHandler(context);
	}

	/**
	 * Updates the row with the same word and paragraph, else inserts one; either way
	 * last_modified is set to now.
	 */
	public void insertOrUpdate(WordsFavorite wordsFavorite) {
		WordsFavorite saved = query(wordsFavorite.getWord(), wordsFavorite.getBookContentId());
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("word", wordsFavorite.getWord());
		values.put("book_title", wordsFavorite.getBookTitle());
		values.put("book_chapter_id", wordsFavorite.getBookChapterId());
		values.put("meaning", wordsFavorite.getMeaning());
		values.put("book_content_id", wordsFavorite.getBookContentId());
		values.put("last_modified", System.currentTimeMillis());
		if (saved == null) {
			db.insert(DbHandler.TABLE_WORDS_FAVORITE, null, values);
		} else {
			db.update(DbHandler.TABLE_WORDS_FAVORITE, values, "word = ? and book_content_id = ?",
					new String[]{wordsFavorite.getWord(), String.valueOf(wordsFavorite.getBookContentId())});
		}
		db.close();
	}

	public void delete(String word, int bookContentId) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		db.delete(DbHandler.TABLE_WORDS_FAVORITE, "word = ? and book_content_id = ?",
				new String[]{word, String.valueOf(bookContentId)});
		db.close();
	}

	/**
	 * Returns the save of this word from this paragraph, or null.
	 */
	public WordsFavorite query(String word, int bookContentId) {
		List<WordsFavorite> list = queryList("word = ? and book_content_id = ?",
				new String[]{word, String.valueOf(bookContentId)}, null, COLUMNS);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Returns every save of this word, newest first.
	 */
	public List<WordsFavorite> query(String word) {
		return queryList("word = ?", new String[]{word}, null, COLUMNS);
	}

	/**
	 * Returns one row per word, newest first. With max() in the projection SQLite takes the other
	 * columns from the newest row of each word.
	 */
	public List<WordsFavorite> queryAll() {
		String[] columns = {"word", "book_title", "book_chapter_id", "meaning", "book_content_id", "max(last_modified) as last_modified"};
		return queryList(null, null, "word", columns);
	}

	private List<WordsFavorite> queryList(String selection, String[] selectionArgs, String groupBy, String[] columns) {
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		List<WordsFavorite> list = new ArrayList<WordsFavorite>();
		Cursor cursor = db.query(DbHandler.TABLE_WORDS_FAVORITE, columns, selection, selectionArgs, groupBy, null, "last_modified desc");
		while (cursor.moveToNext()) {
			WordsFavorite wordsFavorite = new WordsFavorite();
			wordsFavorite.setWord(cursor.getString(cursor.getColumnIndex("word")));
			wordsFavorite.setBookTitle(cursor.getString(cursor.getColumnIndex("book_title")));
			wordsFavorite.setBookChapterId(cursor.getInt(cursor.getColumnIndex("book_chapter_id")));
			wordsFavorite.setMeaning(cursor.getString(cursor.getColumnIndex("meaning")));
			wordsFavorite.setBookContentId(cursor.getInt(cursor.getColumnIndex("book_content_id")));
			wordsFavorite.setLastModified(cursor.getLong(cursor.getColumnIndex("last_modified")));
			list.add(wordsFavorite);
		}
		cursor.close();
		db.close();
		return list;
	}
}
