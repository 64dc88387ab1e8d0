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

/**
 * Data access for download tasks, keyed by the task_id UUID.
 */
public class DownloadTaskDAOImpl {

	private DbHandler dbHandler;

	public DownloadTaskDAOImpl(Context context) {
		dbHandler = new DbHandler(context);
	}

	/**
	 * Assigns a fresh UUID and task type 5 to the passed object itself, which is also returned;
	 * the task type is not stored in the table.
	 */
	public DownloadItem insertDownloadTask(DownloadItem ti) {
		String taskId = UUID.randomUUID().toString();
		ti.setTaskId(taskId);
		// Task type is not read back by the query methods, so items loaded later do not carry this
		// value.
		ti.setTaskType(5);
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("task_id", ti.getTaskId());
		values.put("url", ti.getUrl());
		values.put("source_type", ti.getSourceType());
		values.put("url_tag", ti.getUrlTag());
		values.put("quality_label", ti.getQualityLabel());
		values.put("file_size", ti.getFileSize());
		values.put("bitrate", ti.getBitrate());
		values.put("frequency", ti.getFrequency());
		values.put("output_file_path", ti.getOutputFilePath());
		values.put("output_name", ti.getOutputName());
		values.put("progress", ti.getProgressStatus());
		// create_time and last_modified come from two clock reads and may differ by a millisecond.
		values.put("create_time", System.currentTimeMillis());
		values.put("last_modified", System.currentTimeMillis());
		db.insert(DbHandler.TABLE_DOWNLOAD_TASK, null, values);
		db.close();
		return ti;
	}
	
	/**
	 * Returns the task with this id or null; the loop keeps the last match, though task_id is the
	 * primary key so at most one row exists.
	 */
	public DownloadItem queryDownloadTaskById(String taskId) {
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		String selection = "task_id=?";
		String[] selectionArgs = { taskId };
		String[] columns = new String[] { "task_id", "url", "source_type", "url_tag", "quality_label", "file_size", "bitrate", "frequency",
				"output_file_path", "output_name", "progress", "create_time", "last_modified" };
		Cursor cursor = db.query(DbHandler.TABLE_DOWNLOAD_TASK, columns, selection, selectionArgs, null, null, null, null);
		DownloadItem ti = null;
		while(cursor.moveToNext()) {
			ti = new DownloadItem();
			ti.setTaskId(cursor.getString(cursor.getColumnIndex("task_id")));
			ti.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			// source_type is declared TEXT but read as an int, so values must be numeric strings.
			ti.setSourceType(cursor.getInt(cursor.getColumnIndex("source_type")));
			ti.setUrlTag(cursor.getString(cursor.getColumnIndex("url_tag")));
			ti.setQualityLabel(cursor.getString(cursor.getColumnIndex("quality_label")));
			ti.setFileSize(cursor.getLong(cursor.getColumnIndex("file_size")));
			ti.setBitrate(cursor.getString(cursor.getColumnIndex("bitrate")));
			ti.setFrequency(cursor.getString(cursor.getColumnIndex("frequency")));
			ti.setOutputFilePath(cursor.getString(cursor.getColumnIndex("output_file_path")));
			ti.setOutputName(cursor.getString(cursor.getColumnIndex("output_name")));
			ti.setProgressStatus(cursor.getInt(cursor.getColumnIndex("progress")));
			ti.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
			ti.setLastModified(cursor.getLong(cursor.getColumnIndex("last_modified")));
		}
		cursor.close();
		db.close();
		return ti;
	}
	
	/**
	 * Returns every task sharing this url tag; an empty list when none match.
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
			DownloadItem ti = new DownloadItem();
			ti.setTaskId(cursor.getString(cursor.getColumnIndex("task_id")));
			ti.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			ti.setSourceType(cursor.getInt(cursor.getColumnIndex("source_type")));
			ti.setUrlTag(cursor.getString(cursor.getColumnIndex("url_tag")));
			ti.setQualityLabel(cursor.getString(cursor.getColumnIndex("quality_label")));
			ti.setFileSize(cursor.getLong(cursor.getColumnIndex("file_size")));
			ti.setBitrate(cursor.getString(cursor.getColumnIndex("bitrate")));
			ti.setFrequency(cursor.getString(cursor.getColumnIndex("frequency")));
			ti.setOutputFilePath(cursor.getString(cursor.getColumnIndex("output_file_path")));
			ti.setOutputName(cursor.getString(cursor.getColumnIndex("output_name")));
			ti.setProgressStatus(cursor.getInt(cursor.getColumnIndex("progress")));
			ti.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
			ti.setLastModified(cursor.getLong(cursor.getColumnIndex("last_modified")));
			list.add(ti);
		}
		cursor.close();
		db.close();
		return list;
	}
	
	/**
	 * Returns tasks modified strictly after the given epoch-millisecond time; the time is bound as
	 * a string argument.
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
			DownloadItem ti = new DownloadItem();
			ti.setTaskId(cursor.getString(cursor.getColumnIndex("task_id")));
			ti.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			ti.setSourceType(cursor.getInt(cursor.getColumnIndex("source_type")));
			ti.setUrlTag(cursor.getString(cursor.getColumnIndex("url_tag")));
			ti.setQualityLabel(cursor.getString(cursor.getColumnIndex("quality_label")));
			ti.setFileSize(cursor.getLong(cursor.getColumnIndex("file_size")));
			ti.setBitrate(cursor.getString(cursor.getColumnIndex("bitrate")));
			ti.setFrequency(cursor.getString(cursor.getColumnIndex("frequency")));
			ti.setOutputFilePath(cursor.getString(cursor.getColumnIndex("output_file_path")));
			ti.setOutputName(cursor.getString(cursor.getColumnIndex("output_name")));
			ti.setProgressStatus(cursor.getInt(cursor.getColumnIndex("progress")));
			ti.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
			ti.setLastModified(cursor.getLong(cursor.getColumnIndex("last_modified")));
			list.add(ti);
		}
		cursor.close();
		db.close();
		return list;
	}
	
	/**
	 * Returns all tasks in the table with no defined order.
	 */
	public List<DownloadItem> queryAll() {
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		List<DownloadItem> list = new ArrayList<DownloadItem>();
		String[] columns = new String[] { "task_id", "url", "source_type", "url_tag", "quality_label", "file_size", "bitrate", "frequency",
				"output_file_path", "output_name", "progress", "create_time", "last_modified" };
		Cursor cursor = db.query(DbHandler.TABLE_DOWNLOAD_TASK, columns, null, null, null, null, null);
		while(cursor.moveToNext()) {
			DownloadItem ti = new DownloadItem();
			ti.setTaskId(cursor.getString(cursor.getColumnIndex("task_id")));
			ti.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			ti.setSourceType(cursor.getInt(cursor.getColumnIndex("source_type")));
			ti.setUrlTag(cursor.getString(cursor.getColumnIndex("url_tag")));
			ti.setQualityLabel(cursor.getString(cursor.getColumnIndex("quality_label")));
			ti.setFileSize(cursor.getLong(cursor.getColumnIndex("file_size")));
			ti.setBitrate(cursor.getString(cursor.getColumnIndex("bitrate")));
			ti.setFrequency(cursor.getString(cursor.getColumnIndex("frequency")));
			ti.setOutputFilePath(cursor.getString(cursor.getColumnIndex("output_file_path")));
			ti.setOutputName(cursor.getString(cursor.getColumnIndex("output_name")));
			ti.setProgressStatus(cursor.getInt(cursor.getColumnIndex("progress")));
			ti.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
			ti.setLastModified(cursor.getLong(cursor.getColumnIndex("last_modified")));
			list.add(ti);
		}
		cursor.close();
		db.close();
		return list;
	}
	
	public void deleteByTaskId(String taskId) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		db.delete(DbHandler.TABLE_DOWNLOAD_TASK, " task_id = ?", new String[]{taskId});
		db.close();
	}
	
	/**
	 * Deletes every task sharing the tag, not just one.
	 */
	public void deleteByUrlTag(String urlTag) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		db.delete(DbHandler.TABLE_DOWNLOAD_TASK, " url_tag = ?", new String[]{urlTag});
		db.close();
	}
	
	/**
	 * 更新记录
	 */
	public int updateDownloadTask(DownloadItem ti) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("task_id", ti.getTaskId());
		values.put("url", ti.getUrl());
		values.put("source_type", ti.getSourceType());
		values.put("url_tag", ti.getUrlTag());
		values.put("quality_label", ti.getQualityLabel());
		values.put("file_size", ti.getFileSize());
		values.put("bitrate", ti.getBitrate());
		values.put("frequency", ti.getFrequency());
		values.put("output_file_path", ti.getOutputFilePath());
		values.put("output_name", ti.getOutputName());
		values.put("progress", ti.getProgressStatus());
		values.put("last_modified", System.currentTimeMillis());
		String selection = "task_id = ?";
		String[] selectionArgs = { ti.getTaskId() };
		int affectRows = db.update(DbHandler.TABLE_DOWNLOAD_TASK, values, selection, selectionArgs);
		db.close();
		return affectRows;
	}
}
