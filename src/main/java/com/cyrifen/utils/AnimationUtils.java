/*
 * Two fade helpers built on AlphaAnimation, with duration in milliseconds: one fades a view to
 * transparent and then removes it from the layout, the other shows a view and fades it in.
 */
package com.cyrifen.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimationUtils {

    /**
     * Fades the view out over duration ms, then makes it GONE.
     */
    public static void setHideAnimation(final View view, int duration) {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(duration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE is set only once the fade ends, so the view keeps its space while fading.
                // Without this, the view would snap back to full opacity when the animation stops.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Makes the view VISIBLE and fades it in over duration ms.
     */
    public static void setShowAnimation(View view, int duration) {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(duration);
        // Visibility is set before the animation starts, because a view that is still GONE would
        // not draw the fade.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }
}
