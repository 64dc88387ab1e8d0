/*
 * Application entry that, once super.onCreate has done the MultiDexApplication setup, initialises
 * BaseUtils, ImageUtils and MultiLanguageUtil with itself.
 */
package com.cyrifen;

import androidx.multidex.MultiDexApplication;

import com.cyrifen.features.common.language.MultiLanguageUtil;
import com.cyrifen.utils.BaseUtils;
import com.cyrifen.utils.ImageUtils;

public class ZApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        BaseUtils.init(this);
        ImageUtils.init(this);
        MultiLanguageUtil.init(this);
    }
}
