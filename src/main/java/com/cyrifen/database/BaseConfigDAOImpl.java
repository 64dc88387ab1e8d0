/*
 * Stores and reads string settings keyed by config_id in the t_base_config table. Each method
 * opens the database through this instance's DbHandler and closes it before returning, so no
 * connection is held between calls. insertOrUpdate chains a lookup with either an insert or an
 * update, and each step opens the database on its own.
 */
package com.cyrifen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrifen.model.BaseConfig;

public class BaseConfigDAOImpl {

    private DbHandler dbHandler;

    public BaseConfigDAOImpl(Context context) {
        dbHandler = new DbHandler(context);
    }

    public void insertBaseConfig(BaseConfig baseConfig) {
        SQLiteDatabase db = dbHandler.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("config_id", baseConfig.getConfigId());
        values.put("config_value", baseConfig.getConfigValue());
        values.put("last_modified", baseConfig.getLastModified());
        db.insert("t_base_config", null, values);
        db.close();
    }

    /**
     * Returns a config built from the first matching row, or null when no row has this id.
     */
    public BaseConfig queryBaseConfigById(String configId) {
        SQLiteDatabase db = dbHandler.getReadableDatabase();
        Cursor cursor = db.query("t_base_config", new String[]{
                        "config_id",
                        "config_value",
                        "last_modified",
                },
                "config_id=?",
                new String[]{configId}, null, null, null, null);


        BaseConfig baseConfig = null;
        if (cursor.moveToNext()) {
            baseConfig = new BaseConfig();
            baseConfig.setConfigId(cursor.getString(cursor.getColumnIndex("config_id")));
            baseConfig.setConfigValue(cursor.getString(cursor.getColumnIndex("config_value")));
            baseConfig.setLastModified(cursor.getLong(cursor.getColumnIndex("last_modified")));
        }
        cursor.close();
        db.close();
        return baseConfig;
    }

    /**
     * Removes every row with this id; an id that is not stored deletes nothing.
     */
    public void deleteByConfigId(String configId) {
        SQLiteDatabase db = dbHandler.getWritableDatabase();
        String whereClause = " config_id = ?";
        String[] whereArgs = {configId};
        db.delete("t_base_config", whereClause, whereArgs);
        db.close();
    }

    /**
     * The stored last_modified is always the current time, whatever the object holds. Returns the
     * number of rows changed, which is 0 when the id is not stored.
     */
    public int updateBaseConfig(BaseConfig baseConfig) {
        SQLiteDatabase db = dbHandler.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("config_id", baseConfig.getConfigId());
        values.put("config_value", baseConfig.getConfigValue());
        values.put("last_modified", System.currentTimeMillis());

        String where = "config_id = ?";
        String[] whereValue = {baseConfig.getConfigId()};
        int count = db.update("t_base_config", values, where, whereValue);
        db.close();

        return count;
    }

    /**
     * A new row is inserted with the object's lastModified, which this method never sets; an
     * existing row gets the current time through updateBaseConfig. The lookup and the write are
     * separate operations, not one transaction.
     */
    public void insertOrUpdate(String configId, String configValue) {
        BaseConfig baseConfig = queryBaseConfigById(configId);
        if (baseConfig == null) {
            baseConfig = new BaseConfig();
            baseConfig.setConfigId(configId);
            baseConfig.setConfigValue(configValue);
            insertBaseConfig(baseConfig);
        } else {
            baseConfig.setConfigValue(configValue);
            updateBaseConfig(baseConfig);
        }
    }
}
