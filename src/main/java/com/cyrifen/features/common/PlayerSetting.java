/*
 * Drives the player's settings panel for font size and speech speed through static fields, so
 * initView must be called with the activity before any other method. setVisibility toggles the
 * panel near a tap point and runs initSetting on every call. initSetting reads the stored choices
 * from the BaseConfig table, highlights the matching options and binds click listeners again. A
 * speed tap highlights that option, clears the other three, sets BookPlayer's speed, saves the
 * value and logs an access code. A font tap does the same, but sends a broadcast instead of
 * changing BookPlayer.
 */
package com.cyrifen.features.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrifen.R;
import com.cyrifen.api.CommonApi;
import com.cyrifen.database.BaseConfigDAOImpl;
import com.cyrifen.features.player.BookPlayer;
import com.cyrifen.model.BaseConfig;

public class PlayerSetting {
    /**
     * The panel shown and hidden by setVisibility and dismissLayout; only GONE counts as hidden.
     */
    private static RelativeLayout playerSettingRelativeLayout;

    private static TextView smallSizeTextView;
    private static TextView middleSizeTextView;
    private static TextView largeSizeTextView;
    private static TextView hugeSizeTextView;

    private static TextView speed_0_75_TextView;
    private static TextView speed_1_TextView;
    private static TextView speed_1_25_TextView;
    private static TextView speed_1_5_TextView;

    /**
     * The activity passed to initView, kept statically and used for the DAOs, the broadcast and
     * the access logs.
     */
    private static Context mContext;

    public static void initView(Activity activity) {
        mContext = activity;
        playerSettingRelativeLayout = activity.findViewById(R.id.player_setting_relativeLayout);
        smallSizeTextView = activity.findViewById(R.id.font_size_small_textView);
        middleSizeTextView = activity.findViewById(R.id.font_size_middle_textView);
        largeSizeTextView = activity.findViewById(R.id.font_size_large_textView);
        hugeSizeTextView = activity.findViewById(R.id.font_size_huge_textView);

        speed_0_75_TextView = activity.findViewById(R.id.speed_0_75x_textView);
        speed_1_TextView = activity.findViewById(R.id.speed_1x_textView);
        speed_1_25_TextView = activity.findViewById(R.id.speed_1_25x_textView);
        speed_1_5_TextView = activity.findViewById(R.id.speed_1_5x_textView);
    }

    /**
     * Re-reads settings first so the highlights match the stored values. When the panel is hidden,
     * it is shown offset from the tap: x=900, y=200 places it at (200, 320). Otherwise it is moved
     * by the opposite offset from the new tap point and hidden; any state other than GONE,
     * including INVISIBLE, takes this branch.
     */
    public static void setVisibility(float x, float y) {
        initSetting();

        if (playerSettingRelativeLayout.getVisibility() == View.GONE) {
            playerSettingRelativeLayout.setVisibility(View.VISIBLE);
            playerSettingRelativeLayout.setX(x - 700f);
            playerSettingRelativeLayout.setY(y + 120f);

        } else {
            playerSettingRelativeLayout.setX(x + 700f);
            playerSettingRelativeLayout.setY(y - 120f);
            playerSettingRelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the panel without moving it, unlike the hide branch of setVisibility.
     */
    public static void dismissLayout() {
        playerSettingRelativeLayout.setVisibility(View.GONE);
    }

    /**
     * Runs on every toggle, and each call creates new DAOs and replaces the listeners on all eight
     * options.
     */
    public static void initSetting() {
        initFontSetting();
        initSpeedSetting();
    }

    private static void initSpeedSetting() {
        // 获取BaseConfig表中存储的语速，更改textView
        final BaseConfigDAOImpl baseConfigDAO = new BaseConfigDAOImpl(mContext);
        // If no config row exists, no speed option is highlighted; a stored value other than the
        // four cases also matches nothing.
        BaseConfig baseConfig = baseConfigDAO.queryBaseConfigById("book_player_voice_speed_id");
        if (baseConfig != null) {
            String speed = baseConfig.getConfigValue();
            // Only sets the matching background and clears none; the click handlers below are what
            // reset the other three.
            switch (speed) {
                case "0.75":
                    speed_0_75_TextView.setBackgroundResource(R.drawable.button_corners_gradient_active);
                    break;
                case "1":
                    speed_1_TextView.setBackgroundResource(R.drawable.button_corners_gradient_active);
                    break;
                case "1.25":
                    speed_1_25_TextView.setBackgroundResource(R.drawable.button_corners_gradient_active);
                    break;
                case "1.5":
                    speed_1_5_TextView.setBackgroundResource(R.drawable.button_corners_gradient_active);
                    break;
            }
        }

        speed_0_75_TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored strings must equal the switch cases above ("0.75", "1", "1.25",
                // "1.5"); writing "1.0", for example, would leave nothing highlighted the next
                // time the panel opens.
                v.setBackgroundResource(R.drawable.button_corners_gradient_active);
                speed_1_TextView.setBackground(null);
                speed_1_25_TextView.setBackground(null);
                speed_1_5_TextView.setBackground(null);
                // The speed takes effect on the player at once and is also saved, so the highlight
                // survives reopening the panel.
                BookPlayer.setSpeed(0.75f);
                baseConfigDAO.insertOrUpdate("book_player_voice_speed_id", "0.75");
                // Each speed option logs its own code: 0.75 ends in 75, 1 in 100, 1.25 in 125 and
                // 1.5 in 150.
                CommonApi.sendAccessLog("2_2_0_0_75", mContext);
            }
        });

        speed_1_TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setBackgroundResource(R.drawable.button_corners_gradient_active);
                speed_0_75_TextView.setBackground(null);
                speed_1_25_TextView.setBackground(null);
                speed_1_5_TextView.setBackground(null);
                BookPlayer.setSpeed(1f);
                baseConfigDAO.insertOrUpdate("book_player_voice_speed_id", "1");
                CommonApi.sendAccessLog("2_2_0_0_100", mContext);
            }
        });


        speed_1_25_TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setBackgroundResource(R.drawable.button_corners_gradient_active);
                speed_0_75_TextView.setBackground(null);
                speed_1_TextView.setBackground(null);
                speed_1_5_TextView.setBackground(null);
                BookPlayer.setSpeed(1.25f);
                baseConfigDAO.insertOrUpdate("book_player_voice_speed_id", "1.25");
                CommonApi.sendAccessLog("2_2_0_0_125", mContext);
            }
        });

        speed_1_5_TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setBackgroundResource(R.drawable.button_corners_gradient_active);
                speed_0_75_TextView.setBackground(null);
                speed_1_TextView.setBackground(null);
                speed_1_25_TextView.setBackground(null);
                BookPlayer.setSpeed(1.5f);

                baseConfigDAO.insertOrUpdate("book_player_voice_speed_id", "1.5");
                CommonApi.sendAccessLog("2_2_0_0_150", mContext);
            }
        });
    }

    private static void initFontSetting() {

        // 获取BaseConfig表中存储的字体大小，更改textView
        final BaseConfigDAOImpl baseConfigDAO = new BaseConfigDAOImpl(mContext);
        // Uses the same scheme as speed: the stored size string selects one of four options, and
        // any other value highlights none.
        BaseConfig baseConfig = baseConfigDAO.queryBaseConfigById("book_player_content_font_size_id");
        if (baseConfig != null) {
            String fontSize = baseConfig.getConfigValue();
            switch (fontSize) {
                case "16":
                    smallSizeTextView.setBackgroundResource(R.drawable.button_corners_gradient_active);
                    break;
                case "18":
                    middleSizeTextView.setBackgroundResource(R.drawable.button_corners_gradient_active);
                    break;
                case "22":
                    largeSizeTextView.setBackgroundResource(R.drawable.button_corners_gradient_active);
                    break;
                case "26":
                    hugeSizeTextView.setBackgroundResource(R.drawable.button_corners_gradient_active);
                    break;
            }
        }

        smallSizeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The four font sizes are stored as "16", "18", "22" and "26", matching the switch
                // cases above.
                v.setBackgroundResource(R.drawable.button_corners_gradient_active);
                middleSizeTextView.setBackground(null);
                largeSizeTextView.setBackground(null);
                hugeSizeTextView.setBackground(null);
                // Saved before the broadcast is sent, so a receiver that reads the stored size
                // finds the new one.
                baseConfigDAO.insertOrUpdate("book_player_content_font_size_id", "16");
                sendSettingChangeBroadcast();
                CommonApi.sendAccessLog("2_1_0_0_16", mContext);
            }
        });

        middleSizeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setBackgroundResource(R.drawable.button_corners_gradient_active);
                smallSizeTextView.setBackground(null);
                largeSizeTextView.setBackground(null);
                hugeSizeTextView.setBackground(null);
                baseConfigDAO.insertOrUpdate("book_player_content_font_size_id", "18");
                sendSettingChangeBroadcast();
                CommonApi.sendAccessLog("2_1_0_0_18", mContext);
            }
        });

        largeSizeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setBackgroundResource(R.drawable.button_corners_gradient_active);
                smallSizeTextView.setBackground(null);
                middleSizeTextView.setBackground(null);
                hugeSizeTextView.setBackground(null);
                baseConfigDAO.insertOrUpdate("book_player_content_font_size_id", "22");
                sendSettingChangeBroadcast();
                CommonApi.sendAccessLog("2_1_0_0_22", mContext);
            }
        });

        hugeSizeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setBackgroundResource(R.drawable.button_corners_gradient_active);
                smallSizeTextView.setBackground(null);
                middleSizeTextView.setBackground(null);
                largeSizeTextView.setBackground(null);
                baseConfigDAO.insertOrUpdate("book_player_content_font_size_id", "26");
                sendSettingChangeBroadcast();
                CommonApi.sendAccessLog("2_1_0_0_26", mContext);
            }
        });
    }

    /**
     * Sends an implicit broadcast with the action com.cyrifen.reader_chapter_detail and the extra
     * targetAction=settingChange through the static context. It carries no size value; the new
     * size exists only in the stored config.
     */
    private static void sendSettingChangeBroadcast() {
        //发送字体大小更改的广播
        Intent intent = new Intent("com.cyrifen.reader_chapter_detail");
        intent.putExtra("targetAction", "settingChange");
        mContext.sendBroadcast(intent);
    }
}
