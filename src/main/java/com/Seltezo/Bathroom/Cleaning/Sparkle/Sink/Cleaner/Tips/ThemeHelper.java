package com.Seltezo.Bathroom.Cleaning.Sparkle.Sink.Cleaner.Tips;

import android.content.Context;

/**
 * Looks up the app's theme.
 */
public class ThemeHelper {

    /** Returns the theme that the manifest gives the app */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }
}
