package com.galbenia.music.wahyudev;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's theme and name as the manifest gives them.
 */
final class AppInfo {
    private AppInfo() {
    }

    /**
     * The theme the manifest gives the screen, or the application's theme when the screen has
     * none of its own.
     */
    static int getThemeId(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getApplicationInfo().theme;
        }
    }

    /**
     * The application's label; the package name stands in for a missing one. themeId is the
     * screen's theme from getThemeId, which the screens keep beside the name; the label is the
     * same under every theme.
     */
    static String getAppName(Context context, int themeId) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label.length() > 0 ? label.toString() : context.getPackageName();
    }
}
