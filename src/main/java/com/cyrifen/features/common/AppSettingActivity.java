/*
 * Builds the app settings screen: it binds views, shows the current language, a fixed version
 * string and a cache label with its size, and wires taps for back, cache clearing and a language
 * picker dialog. Language is an int type held by MultiLanguageUtil, where 0 is follow-system, 1
 * English, 2 simplified Chinese and 3 traditional Chinese. setLanguageText and setRadioGroupCheck
 * read that type, and setLanguage writes it. Picking a language saves it, closes the dialog and
 * starts MainActivity. findView must run before the listener and data setup, because both use the
 * fields it fills.
 */
package com.cyrifen.features.common;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrifen.BaseActivity;
import com.cyrifen.R;
import com.cyrifen.features.common.language.MultiLanguageUtil;
import com.cyrifen.features.home.MainActivity;
import com.cyrifen.utils.DeviceUtil;
import com.cyrifen.utils.StorageUtil;

public class AppSettingActivity extends BaseActivity {

    private RelativeLayout clearCacheLayout;
    /**
     * Shows the clear-cache label with the current cache size in parentheses, and is rebuilt after
     * each clear.
     */
    private TextView clearCacheTextView;
    private ImageView icIconBack;
    private RelativeLayout languageSettingLayout;
    private TextView currentVersionTextView;
    private TextView titleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests the no-title feature; this must run before setContentView, since window
        // features cannot be requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_setting);

        // After the content is set, views are bound before setOnClickListener and initData, since
        // both dereference the fields findView fills and would hit null otherwise.
        DeviceUtil.fullScreen(this);
        findView();
        setOnClickListener();
        initData();
    }

    private void findView() {
        clearCacheLayout = findViewById(R.id.clear_cache_layout);
        clearCacheTextView = findViewById(R.id.clear_cache_textView);
        icIconBack = findViewById(R.id.ic_icon_back);
        languageSettingLayout = findViewById(R.id.language_setting_layout);
        currentVersionTextView = findViewById(R.id.current_version_textView);
        titleTextView = findViewById(R.id.title_textView);
    }

    private void initData() {
        setLanguageText();
        // The version text is a fixed literal and is not read from the package info.
        currentVersionTextView.setText("1.0");
        // The label is the localized clear-cache string, then " (", the size string from
        // StorageUtil, then ")".
        clearCacheTextView.setText(getString(R.string.label_clear_cache) + " (" + StorageUtil.getCacheSizeString() + ")");
        titleTextView.setText(R.string.label_setting);
    }

    private void setOnClickListener() {
        icIconBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        clearCacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cache is cleared first and the size is queried again afterwards, so the
                // label shows the size after clearing, not the old one.
                StorageUtil.clearCache();
                clearCacheTextView.setText(getString(R.string.label_clear_cache) + " (" + StorageUtil.getCacheSizeString() + ")");
                Toast.makeText(AppSettingActivity.this, getString(R.string.label_clear_successfully), Toast.LENGTH_SHORT).show();
            }
        });
        languageSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(AppSettingActivity.this);
                final View languageSettingDialogView = LayoutInflater.from(AppSettingActivity.this).inflate(R.layout.popup_language_setting_dialog, null);
                RadioGroup radioGroup = languageSettingDialogView.findViewById(R.id.language_setting_radioGroup);
                // Preselects the button that matches the stored language type before the dialog is
                // shown.
                setRadioGroupCheck(radioGroup);
                builder.setView(languageSettingDialogView);
                final AlertDialog alertDialog = builder.create();
                alertDialog.show();
                WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
                // Multiplying before dividing keeps integer precision: a 1080-pixel-wide screen
                // gives 1080*97 = 104760, then /100 = 1047, while computing 97/100 first would
                // give 0. The height uses the same pattern at 60%.
                layoutParams.width = DeviceUtil.getDeviceWidth() * 97/100;
                layoutParams.height = DeviceUtil.getDeviceHeight() * 60/100;
                // The attributes are changed after show() and written back with setAttributes so
                // the shown window takes the new width and height.
                alertDialog.getWindow().setAttributes(layoutParams);
                ImageView cancelImageView = languageSettingDialogView.findViewById(R.id.cancel_imageView);
                RadioButton followSystemRadioButton = languageSettingDialogView.findViewById(R.id.follow_system_radioButton);
                RadioButton englishRadioButton = languageSettingDialogView.findViewById(R.id.english_radioButton);
                RadioButton simplifiedChineseRadioButton = languageSettingDialogView.findViewById(R.id.simplified_chinese_radioButton);
                RadioButton traditionalChineseRadioButton = languageSettingDialogView.findViewById(R.id.traditional_chinese_radioButton);
                // All four language buttons share setLanguage, which tells them apart by the
                // clicked view's id.
                followSystemRadioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setLanguage(alertDialog, languageSettingDialogView, (RadioButton) v);
                    }
                });
                englishRadioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setLanguage(alertDialog, languageSettingDialogView, (RadioButton) v);
                    }
                });
                simplifiedChineseRadioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setLanguage(alertDialog, languageSettingDialogView, (RadioButton) v);
                    }
                });
                traditionalChineseRadioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setLanguage(alertDialog, languageSettingDialogView, (RadioButton) v);
                    }
                });
                cancelImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel only closes the dialog; the stored language is left unchanged.
                        alertDialog.cancel();
                    }
                });
            }
        });
    }

    private void setLanguage(AlertDialog alertDialog, View languageSettingDialogView, RadioButton language) {
        // Defaults to 0, so the follow-system button, whose id matches no case, selects type 0,
        // and so would any other unexpected id.
        int languageType = 0;
        switch (language.getId()) {
            case R.id.english_radioButton:
                languageType = 1;
                break;
            case R.id.simplified_chinese_radioButton:
                languageType = 2;
                break;
            case R.id.traditional_chinese_radioButton:
                languageType = 3;
                break;
        }
        // The toast is built from the resources of the current language, because the update
        // happens after it.
        Toast.makeText(AppSettingActivity.this, getResources().getString(R.string.changed_successfully), Toast.LENGTH_SHORT).show();
        alertDialog.cancel();
        // MultiLanguageUtil is initialised with this activity before getInstance is used to store
        // the new type.
        MultiLanguageUtil.init(AppSettingActivity.this);
        MultiLanguageUtil.getInstance().updateLanguage(languageType);

        // MainActivity is started with clear-top and clear-task flags after the change; this
        // activity does not call finish itself.
        Intent intent = new Intent(AppSettingActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void setLanguageText() {
        TextView languageTextView = findViewById(R.id.current_language_textView);
        // Type values outside 0 to 3 match no branch and leave the text as the layout set it.
        int languageType = MultiLanguageUtil.getInstance().getLanguageType();
        if (languageType == 0) {
            languageTextView.setText(getResources().getString(R.string.setting_language_auto));
        } else if (languageType == 3) {
            languageTextView.setText(getResources().getString(R.string.setting_traditional_chinese));
        } else if (languageType == 1) {
            languageTextView.setText(getResources().getString(R.string.setting_language_english));
        } else if (languageType == 2) {
            languageTextView.setText(getResources().getString(R.string.setting_simplified_chinese));
        }
    }

    private void setRadioGroupCheck(RadioGroup radioGroup) {
        // Uses the same type-to-button mapping as setLanguageText; an unknown type leaves no
        // button checked.
        int languageType = MultiLanguageUtil.getInstance().getLanguageType();
        if (languageType == 0) {
            radioGroup.check(R.id.follow_system_radioButton);
        } else if (languageType == 3) {
            radioGroup.check(R.id.traditional_chinese_radioButton);
        } else if (languageType == 1) {
            radioGroup.check(R.id.english_radioButton);
        } else if (languageType == 2) {
            radioGroup.check(R.id.simplified_chinese_radioButton);
        }
    }
}
