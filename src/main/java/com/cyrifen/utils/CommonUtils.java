package com.cyrifen.utils;

import android.content.Context;
import android.widget.Toast;

import com.cyrifen.database.BaseConfigDAOImpl;
import com.cyrifen.model.BaseConfig;

import org.json.JSONObject;

import java.util.UUID;

public class CommonUtils {

    /**
     * Paragraph order labels, indexed by the paragraph's position in the chapter.
     */
    public static final String[] LETTERS_ARRAY = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /**
     * A missing or null key gives 0.
     */
    public static int getInt(JSONObject object, String key) {
        return object.optInt(key, 0);
    }

    /**
     * A missing or null key gives "", so callers may trim the result.
     */
    public static String getString(JSONObject object, String key) {
        if (object.isNull(key)) {
            return "";
        }
        return object.optString(key, "");
    }

    /**
     * A missing or null key gives null.
     */
    public static Double getDouble(JSONObject object, String key) {
        if (object.isNull(key)) {
            return null;
        }
        return object.optDouble(key);
    }

    /**
     * A random id made on first use and kept in t_base_config under "user_id". Synchronized so
     * that log tasks running at the same time do not each make a different id.
     */
    public static synchronized String getUserId() {
        BaseConfigDAOImpl dao = new BaseConfigDAOImpl(BaseUtils.getContext());
        BaseConfig baseConfig = dao.queryBaseConfigById("user_id");
        if (baseConfig != null) {
            return baseConfig.getConfigValue();
        }
        String userId = UUID.randomUUID().toString();
        dao.insertOrUpdate("user_id", userId);
        return userId;
    }

    /**
     * The epoch-millisecond time as decimal text, as DownloadTaskDAOImpl.queryByTime binds it.
     */
    public static String longToString(long time) {
        return String.valueOf(time);
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static void toastShow(Context context, int gravity, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
