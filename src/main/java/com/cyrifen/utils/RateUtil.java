/*
 * Shows an app-rating dialog on an Activity, gated by a persisted counter. needRatingPopup reads
 * and advances the counter stored through BaseConfigDAOImpl under one config key. When it returns
 * false, the activity is simply finished. Otherwise the dialog's handlers open the store listing,
 * write a no-prompt marker through updateToNoPrompt, or close. All but one handler also finish the
 * activity. The Context passed in must be an Activity, since every path that finishes casts it.
 */
package com.cyrifen.utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyrifen.R;
import com.cyrifen.database.BaseConfigDAOImpl;
import com.cyrifen.model.BaseConfig;

public class RateUtil {

    /**
     * Key of the single config row whose value is either a numeric counter or the NO_PROMPT
     * marker.
     */
    private static final String RATING_CONFIG_KEY = "rating_key_2019";
    private static final String NO_PROMPT = "no_prompt";

    /**
     * A value of zero or less finishes the activity without reaching needRatingPopup, so the
     * stored counter is left unchanged.
     */
    public static void showRatingDialog(Context context, int i) {
        if (i > 0) {
            showRatingDialog(context);
        } else {
            ((Activity) context).finish();
        }
    }

    public static void showRatingDialog(final Context mContext) {
        // This call has a side effect: it advances the persisted counter even when it returns
        // false.
        if (!needRatingPopup(mContext)) {
            ((Activity) mContext).finish();
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.popup_score_guide_dialog, null);
        ImageView star1 = contentView.findViewById(R.id.star_1);
        ImageView star2 = contentView.findViewById(R.id.star_2);
        ImageView star3 = contentView.findViewById(R.id.star_3);
        ImageView star4 = contentView.findViewById(R.id.star_4);
        ImageView star5 = contentView.findViewById(R.id.star_5);

        RelativeLayout score_relativeLayout = contentView.findViewById(R.id.score_relativeLayout);
        ImageView ic_hand_up = contentView.findViewById(R.id.ic_hand_up);
        Button btnNoPrompt = contentView.findViewById(R.id.no_prompt_button);
        Button btnRate = contentView.findViewById(R.id.rate_button);


        builder.setView(contentView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // Only ic_hand_up is animated; the star views are passed along but not used by
        // createAnimator.
        createAnimator(mContext, star1, star2, star3, star4, star5, ic_hand_up);

        // Only star 4, star 5 and the rate button open the store; stars 1 to 3 get no listener
        // here.
        star4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPlayStore(mContext);

                // The dialog is cancelled before its activity finishes, so the window is not left
                // attached to a finishing activity.
                alertDialog.cancel();
                ((Activity) mContext).finish();
            }
        });

        star5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPlayStore(mContext);

                alertDialog.cancel();
                ((Activity) mContext).finish();
            }
        });

        btnNoPrompt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writing the marker makes every later needRatingPopup call return false.
                updateToNoPrompt(mContext);
                alertDialog.cancel();
                ((Activity) mContext).finish();
            }
        });


        btnRate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goPlayStore(mContext);

                alertDialog.cancel();

                ((Activity) mContext).finish();
            }
        });

        // Unlike the other handlers, this one shows a thanks toast and closes only the dialog,
        // leaving the activity running.
        score_relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.thx_message), Toast.LENGTH_SHORT).show();
                alertDialog.cancel();
            }
        });

        ImageView cancel_imageView = contentView.findViewById(R.id.cancel_imageView);
        cancel_imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
                ((Activity) mContext).finish();
            }
        });

    }

    private static void createAnimator(Context context, ImageView image1, ImageView image2, ImageView image3, ImageView image4, ImageView image5, ImageView ic_hand_up) {
        // Each axis scales 1 to 0 to 1. With repeat count 1 each animation plays twice, and
        // setDuration(1000) gives each pass 1000 ms, so about 2000 ms in total.
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(ic_hand_up, "scaleX", 1, 0, 1);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(ic_hand_up, "scaleY", 1, 0, 1);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorX.setRepeatCount(1);
        animatorY.setRepeatCount(1);

        animatorSet.play(animatorX).with(animatorY);
        animatorSet.setDuration(1000);
        animatorSet.start();
    }

    private static void goPlayStore(Context mContext) {
        String pkgName = mContext.getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The market scheme is handled by an installed store app; if none can handle it,
            // startActivity throws.
            intent.setData(Uri.parse("market://details?id=" + pkgName));
            mContext.startActivity(intent);
        } catch (Exception e) {
            // On failure the user is never asked again, and the caller still cancels the dialog
            // and finishes the activity.
            updateToNoPrompt(mContext);
        }
    }

    // Counts calls; prompts on counts 1, 3, 5, 7 and 10, and restarts the count after 10.
    private static boolean needRatingPopup(Context context) {
        BaseConfigDAOImpl baseConfigDAOImpl = new BaseConfigDAOImpl(context);
        BaseConfig baseConfig = baseConfigDAOImpl.queryBaseConfigById(RATING_CONFIG_KEY);

        // The first call ever only stores "1" and returns false, so it never prompts.
        if (baseConfig == null) {
            baseConfig = new BaseConfig();
            baseConfig.setConfigId(RATING_CONFIG_KEY);
            baseConfig.setConfigValue("1");
            baseConfigDAOImpl.insertBaseConfig(baseConfig);
            return false;
        }

        // The marker is checked before parseInt, which would throw on this non-numeric value.
        if (NO_PROMPT.equalsIgnoreCase(baseConfig.getConfigValue())) {
            return false;
        }

        int appOpenTime = Integer.parseInt(baseConfig.getConfigValue());
        // Traced by stored value: reading 1 prompts and stores 2, reading 2 stores 3 silently, and
        // reading 10 prompts and stores 11.
        if (appOpenTime == 1 || appOpenTime == 3 || appOpenTime == 5 || appOpenTime == 7 || appOpenTime == 10) {
            baseConfig.setConfigValue(String.valueOf(appOpenTime + 1));
            baseConfigDAOImpl.updateBaseConfig(baseConfig);
            return true;
        } else {
            // Reading 11 resets to 0 and stores 1, so the following call prompts again.
            if (appOpenTime > 10) {
                appOpenTime = 0;
            }
            baseConfig.setConfigValue(String.valueOf(appOpenTime + 1));
            baseConfigDAOImpl.updateBaseConfig(baseConfig);
            return false;
        }
    }

    /**
     * The row exists whenever the dialog is showing, because needRatingPopup returns true only
     * after reading it.
     */
    private static void updateToNoPrompt(Context context) {
        BaseConfigDAOImpl baseConfigDAOImpl = new BaseConfigDAOImpl(context);
        BaseConfig baseConfig = baseConfigDAOImpl.queryBaseConfigById(RATING_CONFIG_KEY);
        baseConfig.setConfigValue(NO_PROMPT);
        baseConfigDAOImpl.updateBaseConfig(baseConfig);
    }
}
