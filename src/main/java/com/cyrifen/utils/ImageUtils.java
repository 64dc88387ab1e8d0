package com.cyrifen.utils;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ImageUtils {

    private static Context mContext;

    public static void init(Context context) {
        mContext = context;
    }

    /**
     * Loads url into the view. A non-null widthPercentage (e.g. 0.8) sets the view's width to
     * that share of the screen width first.
     */
    public static void displayBitmap(String url, ImageView imageView, Double widthPercentage) {
        if (widthPercentage != null) {
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = (int) (DeviceUtil.getDeviceWidth() * widthPercentage);
            imageView.setLayoutParams(layoutParams);
        }
        Glide.with(mContext).load(url).into(imageView);
    }
}
