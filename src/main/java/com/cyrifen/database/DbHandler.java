/*
 * Defines the names of the app's SQLite tables and creates all of them when SQLiteOpenHelper first
 * builds the database file. Each DAO class constructs its own DbHandler and refers to tables only
 * through these constants. Raising DB_VERSION makes onUpgrade drop every table and rebuild the
 * schema, which discards all stored data.
 */
package com.cyrifen.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHandler extends SQLiteOpenHelper {
	
	public static final String TABLE_DOWNLOAD_TASK = "t_download_task";
	public static final String TABLE_BASE_CONFIG = "t_base_config";
	public static final String TABLE_BOOK = "r_book";
	private static final String DB_NAME = "beer_reader";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file; a higher value here
	 * triggers onUpgrade on the next open.
	 */
	private static final int DB_VERSION = 1;
	public static final String TABLE_ERROR_LOG = "t_error_log";
	public static final String TABLE_BOOK_HISTORY = "r_book_history";
	public static final String TABLE_BOOK_CHAPTER = "r_book_chapter";
	public static final String TABLE_WORDS = "r_words";
	public static final String TABLE_WORDS_FAVORITE = "r_words_favorite";
	
	public DbHandler(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Runs once, inside the helper's transaction, when the database file does not exist yet. A new
	 * table must be added both here and to the drop list in onUpgrade, or an upgrade leaves the
	 * old table in place.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//下载任务
		String createDownloadTaskTbl = "CREATE TABLE " + TABLE_DOWNLOAD_TASK + " (task_id TEXT PRIMARY KEY, url TEXT, source_type TEXT, url_tag TEXT, quality_label TEXT, " + "file_size INTEGER, bitrate TEXT, frequency TEXT, output_file_path TEXT, output_name TEXT, progress INTEGER, create_time INTEGER, last_modified INTEGER);";
		db.execSQL(createDownloadTaskTbl);
		//app配置
		String createBaseConfigTbl = "CREATE TABLE " + TABLE_BASE_CONFIG + " (config_id TEXT PRIMARY KEY, config_value TEXT, last_modified INTEGER);";
		db.execSQL(createBaseConfigTbl);
		//错误日志
		String createErrorLogTbl = "CREATE TABLE " + TABLE_ERROR_LOG + " (log_id TEXT PRIMARY KEY, errorMsg TEXT, errorFrom TEXT, remark TEXT);";
		db.execSQL(createErrorLogTbl);
		//电子书
		String createBookTbl = "CREATE TABLE " + TABLE_BOOK + " (id INTEGER PRIMARY KEY, title TEXT, cover_url TEXT, author TEXT, description TEXT, " +
				"default_chapter_id INTEGER, order_index INTEGER, flag INTEGER, status INTEGER" + ");";
		db.execSQL(createBookTbl);
		//电子书章节
		String createBookChapterTbl = "CREATE TABLE " + TABLE_BOOK_CHAPTER + " (id INTEGER PRIMARY KEY, title TEXT, book_id TEXT, order_index INTEGER, status INTEGER" + ");";
		db.execSQL(createBookChapterTbl);
		//电子书历史记录
		String createBookHistoryTbl = "CREATE TABLE " + TABLE_BOOK_HISTORY + " (id TEXT PRIMARY KEY, book_id INTEGER, title TEXT, cover_url TEXT, chapter_count INTEGER, chapter_id INTEGER, content_id INTEGER, content_index INTEGER, last_modified INTEGER" + ");";
		// book_id is a plain INTEGER column without a unique constraint, so one book can have
		// several history rows.
		db.execSQL(createBookHistoryTbl);
		//单词
		String createWordsTbl = "CREATE TABLE " + TABLE_WORDS + " (word TEXT PRIMARY KEY, meaning TEXT, remark TEXT, last_modified INTEGER" + ");";
		db.execSQL(createWordsTbl);
		//单词收藏
		String createWordsFavoriteTbl = "CREATE TABLE " + TABLE_WORDS_FAVORITE + " (word TEXT, book_title TEXT, book_chapter_id INTEGER, meaning TEXT, book_content_id INTEGER, last_modified INTEGER" + ");";
		// This table has no primary key, so the same word can be stored more than once.
		db.execSQL(createWordsFavoriteTbl);
		System.out.println("************* DbHandler onCreate... ");
	}

	/**
	 * Drops with IF EXISTS so it works whatever subset of tables the old file has, then recreates
	 * the current schema through onCreate. It never reads oldVersion or newVersion, so every
	 * upgrade loses all rows.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD_TASK);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BASE_CONFIG);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ERROR_LOG);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOK);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOK_CHAPTER);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOK_HISTORY);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_WORDS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_WORDS_FAVORITE);
		onCreate(db);
	}

}
