/*
 * Caches word meanings in r_words, keyed by the word text itself. insertOrUpdate checks
 * queryByWord first and inserts only when the word is absent. Each call opens and closes its own
 * database.
 */
package com.cyrifen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrifen.model.Word;

public class WordsDAOImpl {

	private DbHandler dbHandler;

	public WordsDAOImpl(Context context) {
		dbHandler = new DbHandler(context);
	}
	
	public void insert(Word word) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("word", word.getWord());
		values.put("meaning", word.getMeaning());
		values.put("remark", word.getRemark());
		values.put("last_modified", System.currentTimeMillis());
		// word is the primary key, so inserting a word that is already stored breaks the
		// constraint. SQLiteDatabase.insert then returns -1 instead of throwing, and that result
		// is not checked.
		db.insert(DbHandler.TABLE_WORDS, null, values);
		db.close();
	}
	
	/**
	 * An existing entry is never changed here: when the word is already stored, its saved meaning
	 * and remark stay as they are.
	 */
	public void insertOrUpdate(Word word) {
		Word localWord = queryByWord(word.getWord());
		if (localWord == null) {
			insert(word);
		}
	}
	
	/**
	 * Matching is exact and case-sensitive under SQLite's default collation, so differently cased
	 * text counts as a different word. Returns null when nothing matches.
	 */
	public Word queryByWord(String wordTxt) {
		System.out.println("Query local word...." + wordTxt);
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		String selection = " word = ?";
		String[] selectionArgs = {wordTxt};
		String[] columns = new String[]{"word", "meaning", "remark", "last_modified"};
		Cursor cursor = db.query(DbHandler.TABLE_WORDS, columns, selection, selectionArgs, null, null, null, null);
		Word word = null;
		while(cursor.moveToNext()) {
			word = new Word();
			word.setWord(cursor.getString(cursor.getColumnIndex("word")));
			word.setMeaning(cursor.getString(cursor.getColumnIndex("meaning")));
			word.setRemark(cursor.getString(cursor.getColumnIndex("remark")));
			word.setLastModified(cursor.getLong(cursor.getColumnIndex("last_modified")));
		}
		cursor.close();
		db.close();
		return word;
	}
}
