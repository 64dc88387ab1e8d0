/*
 * Stores and applies the app language. A single static instance, created by init, reads and writes
 * the language type through BaseConfigDAOImpl. attachBaseContext maps that type to a Locale and
 * wraps the given context in one configured for it. Until init runs, getInstance returns null and
 * attachBaseContext changes nothing. Each read queries the database again, because no value is
 * cached here.
 */
package com.cyrifen.features.common.language;

import android.content.Context;
import android.content.res.Configuration;

import com.cyrifen.database.BaseConfigDAOImpl;
import com.cyrifen.model.BaseConfig;

import java.util.Locale;

/**
 * The app language, kept in t_base_config under "app_language_type": 0 follow system,
 * 1 English, 2 simplified Chinese, 3 traditional Chinese.
 */
public class MultiLanguageUtil {

    private static final String CONFIG_ID = "app_language_type";

    /**
     * Set by init, and each call to init replaces it.
     */
    private static MultiLanguageUtil instance;
    private Context mContext;

    private MultiLanguageUtil(Context context) {
        // Only the application context is kept, so the singleton never holds on to a caller's
        // Activity context.
        mContext = context.getApplicationContext();
    }

    public static void init(Context context) {
        instance = new MultiLanguageUtil(context);
    }

    public static MultiLanguageUtil getInstance() {
        return instance;
    }

    /**
     * Returns the context in the chosen language. Before init, or when following the system, the
     * context is returned unchanged.
     */
    public static Context attachBaseContext(Context context) {
        if (instance == null) {
            return context;
        }
        // getLanguageType runs a database query, so each attach reads the stored value again.
        Locale locale = getLocale(instance.getLanguageType());
        if (locale == null) {
            return context;
        }
        // Copies the current configuration so that only the locale differs and the resources' own
        // configuration is left unchanged.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    public void updateLanguage(int languageType) {
        // Any int is stored as text; values other than 1 to 3 later map to no locale and so follow
        // the system.
        new BaseConfigDAOImpl(mContext).insertOrUpdate(CONFIG_ID, String.valueOf(languageType));
    }

    public int getLanguageType() {
        BaseConfig baseConfig = new BaseConfigDAOImpl(mContext).queryBaseConfigById(CONFIG_ID);
        if (baseConfig == null) {
            return 0;
        }
        // A stored value that is not an integer makes parseInt throw NumberFormatException.
        return Integer.parseInt(baseConfig.getConfigValue());
    }

    private static Locale getLocale(int languageType) {
        switch (languageType) {
            case 1:
                return Locale.ENGLISH;
            case 2:
                return Locale.SIMPLIFIED_CHINESE;
            case 3:
                return Locale.TRADITIONAL_CHINESE;
            // Covers 0 and every unknown type; null tells attachBaseContext to return the context
            // untouched.
            default:
                return null;
        }
    }
}
