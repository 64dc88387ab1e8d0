/*
 * Persists download tasks in t_download_task, one row per task, keyed by a UUID string assigned at
 * insert. Callers insert a DownloadItem and get it back with its new id. They later rewrite it
 * through updateDownloadTask or delete it, and look tasks up by id, by url_tag, by last-modified
 * time or all at once. Every read maps the same thirteen columns onto a new DownloadItem, so a new
 * column must be added to the insert, the update, and all four column arrays and mappers. Each
 * call opens and closes its own database.
 */
package com.cyrifen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrifen.model.DownloadItem;
import com.cyrifen.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DownloadTaskDAOImpl {

	private DbHandler dbHandler;

	public DownloadTaskDAOImpl(Context context) {
		dbHandler = new DbHandler(context);
	}

	/**
	 * Changes the caller's object: it gets a new random task id and a task type of 5 before the
	 * row is written, and the same instance is returned. The task type has no column, so it is not
	 * stored and the reads never set it.
	 */
	public DownloadItem insertDownloadTask(DownloadItem task) {
		String taskId = UUID.randomUUID().toString();
		task.setTaskId(taskId);
		task.setTaskType(5);
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("task_id", task.getTaskId());
		values.put("url", task.getUrl());
		values.put("source_type", task.getSourceType());
		values.put("url_tag", task.getUrlTag());
		values.put("quality_label", task.getQualityLabel());
		values.put("file_size", task.getFileSize());
		values.put("bitrate", task.getBitrate());
		values.put("frequency", task.getFrequency());
		values.put("output_file_path", task.getOutputFilePath());
		values.put("output_name", task.getOutputName());
		values.put("progress", task.getProgressStatus());
		// create_time is written only here; updateDownloadTask leaves it untouched, so it keeps
		// the moment of first insert.
		values.put("create_time", System.currentTimeMillis());
		values.put("last_modified", System.currentTimeMillis());
		db.insert(DbHandler.TABLE_DOWNLOAD_TASK, null, values);
		db.close();
		return task;
	}
	
	/**
	 * task_id is the primary key, so at most one row matches; null means there is no such task.
	 */
	public DownloadItem queryDownloadTaskById(String taskId) {
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		String selection = "task_id=?";
		String[] selectionArgs = { taskId };
		String[] columns = new String[] { "task_id", "url", "source_type", "url_tag", "quality_label", "file_size", "bitrate", "frequency",
				"output_file_path", "output_name", "progress", "create_time", "last_modified" };
		Cursor cursor = db.query(DbHandler.TABLE_DOWNLOAD_TASK, columns, selection, selectionArgs, null, null, null, null);
		DownloadItem task = null;
		while(cursor.moveToNext()) {
			task = new DownloadItem();
			task.setTaskId(cursor.getString(cursor.getColumnIndex("task_id")));
			task.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			// source_type is declared TEXT in the schema but read back with getInt, which converts
			// the stored text to a number.
			task.setSourceType(cursor.getInt(cursor.getColumnIndex("source_type")));
			task.setUrlTag(cursor.getString(cursor.getColumnIndex("url_tag")));
			task.setQualityLabel(cursor.getString(cursor.getColumnIndex("quality_label")));
			task.setFileSize(cursor.getLong(cursor.getColumnIndex("file_size")));
			task.setBitrate(cursor.getString(cursor.getColumnIndex("bitrate")));
			task.setFrequency(cursor.getString(cursor.getColumnIndex("frequency")));
			task.setOutputFilePath(cursor.getString(cursor.getColumnIndex("output_file_path")));
			task.setOutputName(cursor.getString(cursor.getColumnIndex("output_name")));
			task.setProgressStatus(cursor.getInt(cursor.getColumnIndex("progress")));
			task.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
			task.setLastModified(cursor.getLong(cursor.getColumnIndex("last_modified")));
		}
		cursor.close();
		db.close();
		return task;
	}
	
	/**
	 * url_tag is not unique, so several tasks can share a tag, and an unknown tag gives an empty
	 * list. Row order is not fixed because the query has no ORDER BY.
	 */
	public List<DownloadItem> queryByUrlTag(String urlTag) {
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		List<DownloadItem> list = new ArrayList<DownloadItem>();
		String selection = "url_tag=?";
		String[] selectionArgs = { urlTag };
		String[] columns = new String[] { "task_id", "url", "source_type", "url_tag", "quality_label", "file_size", "bitrate", "frequency",
				"output_file_path", "output_name", "progress", "create_time", "last_modified" };
		Cursor cursor = db.query(DbHandler.TABLE_DOWNLOAD_TASK, columns, selection, selectionArgs, null, null, null, null);
		while(cursor.moveToNext()) {
			DownloadItem task = new DownloadItem();
			task.setTaskId(cursor.getString(cursor.getColumnIndex("task_id")));
			task.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			task.setSourceType(cursor.getInt(cursor.getColumnIndex("source_type")));
			task.setUrlTag(cursor.getString(cursor.getColumnIndex("url_tag")));
			task.setQualityLabel(cursor.getString(cursor.getColumnIndex("quality_label")));
			task.setFileSize(cursor.getLong(cursor.getColumnIndex("file_size")));
			task.setBitrate(cursor.getString(cursor.getColumnIndex("bitrate")));
			task.setFrequency(cursor.getString(cursor.getColumnIndex("frequency")));
			task.setOutputFilePath(cursor.getString(cursor.getColumnIndex("output_file_path")));
			task.setOutputName(cursor.getString(cursor.getColumnIndex("output_name")));
			task.setProgressStatus(cursor.getInt(cursor.getColumnIndex("progress")));
			task.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
			task.setLastModified(cursor.getLong(cursor.getColumnIndex("last_modified")));
			list.add(task);
		}
		cursor.close();
		db.close();
		return list;
	}
	
	/**
	 * Returns tasks whose last_modified is strictly after time: time 1000 matches a row stamped
	 * 1001 but not one stamped 1000. Insert and every update set last_modified to the current
	 * time, so this finds tasks created or changed since a given moment.
	 */
	public List<DownloadItem> queryByTime(long time) {
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		List<DownloadItem> list = new ArrayList<DownloadItem>();
		String selection = " last_modified > ? ";
		String[] selectionArgs = { CommonUtils.longToString(time) };
		String[] columns = new String[] { "task_id", "url", "source_type", "url_tag", "quality_label", "file_size", "bitrate", "frequency",
				"output_file_path", "output_name", "progress", "create_time", "last_modified" };
		Cursor cursor = db.query(DbHandler.TABLE_DOWNLOAD_TASK, columns, selection, selectionArgs, null, null, null, null);
		while(cursor.moveToNext()) {
			DownloadItem task = new DownloadItem();
			task.setTaskId(cursor.getString(cursor.getColumnIndex("task_id")));
			task.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			task.setSourceType(cursor.getInt(cursor.getColumnIndex("source_type")));
			task.setUrlTag(cursor.getString(cursor.getColumnIndex("url_tag")));
			task.setQualityLabel(cursor.getString(cursor.getColumnIndex("quality_label")));
			task.setFileSize(cursor.getLong(cursor.getColumnIndex("file_size")));
			task.setBitrate(cursor.getString(cursor.getColumnIndex("bitrate")));
			task.setFrequency(cursor.getString(cursor.getColumnIndex("frequency")));
			task.setOutputFilePath(cursor.getString(cursor.getColumnIndex("output_file_path")));
			task.setOutputName(cursor.getString(cursor.getColumnIndex("output_name")));
			task.setProgressStatus(cursor.getInt(cursor.getColumnIndex("progress")));
			task.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
			task.setLastModified(cursor.getLong(cursor.getColumnIndex("last_modified")));
			list.add(task);
		}
		cursor.close();
		db.close();
		return list;
	}
	
	/**
	 * Returns every stored task in no defined order; an empty table gives an empty list.
	 */
	public List<DownloadItem> queryAll() {
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		List<DownloadItem> list = new ArrayList<DownloadItem>();
		String[] columns = new String[] { "task_id", "url", "source_type", "url_tag", "quality_label", "file_size", "bitrate", "frequency",
				"output_file_path", "output_name", "progress", "create_time", "last_modified" };
		Cursor cursor = db.query(DbHandler.TABLE_DOWNLOAD_TASK, columns, null, null, null, null, null);
		while(cursor.moveToNext()) {
			DownloadItem task = new DownloadItem();
			task.setTaskId(cursor.getString(cursor.getColumnIndex("task_id")));
			task.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			task.setSourceType(cursor.getInt(cursor.getColumnIndex("source_type")));
			task.setUrlTag(cursor.getString(cursor.getColumnIndex("url_tag")));
			task.setQualityLabel(cursor.getString(cursor.getColumnIndex("quality_label")));
			task.setFileSize(cursor.getLong(cursor.getColumnIndex("file_size")));
			task.setBitrate(cursor.getString(cursor.getColumnIndex("bitrate")));
			task.setFrequency(cursor.getString(cursor.getColumnIndex("frequency")));
			task.setOutputFilePath(cursor.getString(cursor.getColumnIndex("output_file_path")));
			task.setOutputName(cursor.getString(cursor.getColumnIndex("output_name")));
			task.setProgressStatus(cursor.getInt(cursor.getColumnIndex("progress")));
			task.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
			task.setLastModified(cursor.getLong(cursor.getColumnIndex("last_modified")));
			list.add(task);
		}
		cursor.close();
		db.close();
		return list;
	}
	
	/**
	 * Deleting an id that is not stored matches no rows and changes nothing.
	 */
	public void deleteByTaskId(String taskId) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		db.delete(DbHandler.TABLE_DOWNLOAD_TASK, " task_id = ?", new String[]{taskId});
		db.close();
	}
	
	/**
	 * Removes every task sharing the tag in one statement; it is the write-side counterpart of
	 * queryByUrlTag.
	 */
	public void deleteByUrlTag(String urlTag) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		db.delete(DbHandler.TABLE_DOWNLOAD_TASK, " url_tag = ?", new String[]{urlTag});
		db.close();
	}
	
	/**
	 * 更新记录
	 */
	public int updateDownloadTask(DownloadItem task) {
		// Rewrites every column except create_time for the row whose task_id matches. It stamps
		// last_modified with now, so queryByTime then picks the task up. Returns the number of
		// rows changed: 1 on success, 0 if the task was deleted or never inserted.
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("task_id", task.getTaskId());
		values.put("url", task.getUrl());
		values.put("source_type", task.getSourceType());
		values.put("url_tag", task.getUrlTag());
		values.put("quality_label", task.getQualityLabel());
		values.put("file_size", task.getFileSize());
		values.put("bitrate", task.getBitrate());
		values.put("frequency", task.getFrequency());
		values.put("output_file_path", task.getOutputFilePath());
		values.put("output_name", task.getOutputName());
		values.put("progress", task.getProgressStatus());
		values.put("last_modified", System.currentTimeMillis());
		String selection = "task_id = ?";
		String[] selectionArgs = { task.getTaskId() };
		int affectRows = db.update(DbHandler.TABLE_DOWNLOAD_TASK, values, selection, selectionArgs);
		db.close();
		return affectRows;
	}
}
