/*
 * Writes error log entries to t_error_log, each under a fresh UUID, lists them all, and deletes
 * one by its id. Each call opens and closes its own database.
 */
package com.cyrifen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrifen.model.UserErrorLog;

import java.util.ArrayList;
import java.util.UUID;

public class ErrorLogDAOImpl {

	private DbHandler dbHandler;

	public ErrorLogDAOImpl(Context context) {
		dbHandler = new DbHandler(context);
	}
	
	public void insertErrorLog(UserErrorLog errorLog) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();	
		ContentValues values = new ContentValues();	
		// A new id is generated for every insert, so any log id already set on errorLog is not
		// used; callers learn the stored id only by reading the list back.
		values.put("log_id", UUID.randomUUID().toString());
		values.put("errorMsg", errorLog.getErrorMsg());
		values.put("errorFrom", errorLog.getErrorFrom());
		values.put("remark", errorLog.getRemark());
		db.insert(DbHandler.TABLE_ERROR_LOG, null, values);
		db.close();
	}
	
	public void deleteById(String logId) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		db.delete(DbHandler.TABLE_ERROR_LOG, " log_id = ?", new String[]{logId});
		db.close();
	}
	
	public ArrayList<UserErrorLog> queryErrorLogList() {
		ArrayList<UserErrorLog> list = new ArrayList<UserErrorLog>();
		if (this.dbHandler == null) {
			return list;
		}
		SQLiteDatabase db = this.dbHandler.getReadableDatabase();
		String[] columns = {"log_id", "errorMsg", "errorFrom", "remark"};
		// The table has no timestamp and the query no ORDER BY, so entries come back in whatever
		// order SQLite returns them.
		Cursor cursor = db.query(DbHandler.TABLE_ERROR_LOG, columns, null, null, null, null, null, null);
		while(cursor.moveToNext()) {
			UserErrorLog errorLog = new UserErrorLog();
			errorLog.setErrorMsg(cursor.getString(cursor.getColumnIndex("errorMsg")));
			errorLog.setErrorFrom(cursor.getString(cursor.getColumnIndex("errorFrom")));
			errorLog.setLogId(cursor.getString(cursor.getColumnIndex("log_id")));
			errorLog.setRemark(cursor.getString(cursor.getColumnIndex("remark")));
			list.add(errorLog);
		}
		cursor.close();
		db.close();
		return list;
	}
}
