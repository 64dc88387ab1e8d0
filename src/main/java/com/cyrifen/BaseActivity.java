/*
 * Base activity whose base context is first passed through MultiLanguageUtil.attachBaseContext, so
 * every subclass starts from the context that call returns.
 */
package com.cyrifen;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrifen.features.common.language.MultiLanguageUtil;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MultiLanguageUtil.attachBaseContext(newBase));
    }
}
