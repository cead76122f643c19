package com.galbenia.music.wahyudev;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens. onCreate lets the screen set its layout through setContentView(),
 * makes the layout's Toolbar (id toolbar) the action bar, with the Up arrow when a parent screen
 * is reachable, and once the screen's own onCreate is done reports the toolbar's colours to
 * onToolbarSwatchReady. A moment after creation onDelayedAdLoad runs.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Time from onCreate to onDelayedAdLoad, so the second ad request comes once the screen is up.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    private Toolbar toolbar;

    /**
     * Sets the screen's layout; it must hold the toolbar when isToolbarEnabled() is true.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /**
     * Class names of the screens that may be this one's parent, in order of preference.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The screen's title and kind, for usage reports.
     */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.setVisibility(View.GONE);
                toolbar = null;
            }
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /**
     * Runs after the screen's onCreate, so its views exist when the toolbar colours arrive.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            int background = ((ColorDrawable) toolbar.getBackground()).getColor();
            onToolbarSwatchReady(background, ThemeResolver.getTextColor(toolbar.getContext()));
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Receives the toolbar's background colour and the text colour drawn on it; -1 means none.
     * Screens without coloured parts of their own ignore it.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
    }

    /**
     * The delayed ad load; screens load their ad here and call through. A load run before the
     * timer drops the timer.
     */
    public void onDelayedAdLoad() {
        handler.removeCallbacks(delayedAdLoad);
    }

    /**
     * Shows the title in the toolbar, or in the window title when there is no action bar.
     */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * Finishes a screen's options menu: unless keepIconColors, the item icons are tinted with the
     * toolbar's text colour so they read on the toolbar.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        if (!keepIconColors && toolbar != null) {
            int color = ThemeResolver.getTextColor(toolbar.getContext());
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                Drawable icon = item.getIcon();
                if (icon != null) {
                    icon = DrawableCompat.wrap(icon.mutate());
                    DrawableCompat.setTint(icon, color);
                    item.setIcon(icon);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes to the first parent screen of getParentClassNamesArray() this app declares.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        ComponentName parent = ParentReachability.findParent(this);
        if (parent == null) {
            return super.getSupportParentActivityIntent();
        }
        return new Intent().setComponent(parent);
    }

    /**
     * Tells whether a screen has a parent to go Up to. A screen keeps one in a static field, so
     * the answer is worked out once and kept across recreations.
     */
    public static class ParentReachability {
        /**
         * Navigation with the Up arrow in the toolbar: a parent counts only for screens that show
         * a toolbar.
         */
        static final String MATERIAL = "material";

        private Boolean reachable;

        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            if (MATERIAL.equals(navigationStyle) && !activity.isToolbarEnabled()) {
                return false;
            }
            if (reachable == null) {
                reachable = findParent(activity) != null;
            }
            return reachable;
        }

        /**
         * The first named class, other than the screen itself, that the manifest declares as an
         * activity; null when there is none.
         */
        static ComponentName findParent(AndromoActivity activity) {
            for (String className : activity.getParentClassNamesArray()) {
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                ComponentName component = new ComponentName(activity, className);
                try {
                    activity.getPackageManager().getActivityInfo(component, 0);
                    return component;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app; try the next name.
                }
            }
            return null;
        }
    }
}
