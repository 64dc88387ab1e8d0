/*
 * Turns an exception into a UserErrorLog row through ErrorLogDAOImpl, and removes a row by its log
 * id once it is no longer needed.
 */
package com.cyrifen.utils;

import android.content.Context;

import com.cyrifen.database.ErrorLogDAOImpl;
import com.cyrifen.model.UserErrorLog;

/**
 * Keeps errors in t_error_log until CommonApi.sendErrorLog has delivered them.
 */
public class ExceptionUtils {

    public static void saveToDatabase(Context context, Exception e, String errorFrom, String remark) {
        UserErrorLog userErrorLog = new UserErrorLog();
        // toString keeps the class name and message but not the stack trace.
        userErrorLog.setErrorMsg(e.toString());
        userErrorLog.setErrorFrom(errorFrom);
        userErrorLog.setRemark(remark);
        new ErrorLogDAOImpl(context).insertErrorLog(userErrorLog);
    }

    public static void deleteErrorLog(Context context, UserErrorLog userErrorLog) {
        new ErrorLogDAOImpl(context).deleteById(userErrorLog.getLogId());
    }
}
