package com.Seltezo.Bathroom.Cleaning.Sparkle.Sink.Cleaner.Tips;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows one plain placeholder ad.
 */
public class AdHelper {

    /** Puts a placeholder ad, a solid block with the word "Ad", into the layout */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        TextView ad = new TextView(activity);
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.BLACK);
        ad.setBackgroundColor(Color.YELLOW);
        ad.setMinHeight(120);
        layout.removeAllViews();
        layout.addView(ad);
    }
}
