/*
 * STAND-IN for the ad network SDK. The app as written loads banner ads into each screen's
 * contentAdLayout; no ad SDK is part of this build, so this class shows no ad: it empties the
 * layout and hides it, so the screen keeps its full height for its own content.
 */
package com.galbenia.music.wahyudev;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdLoader {
    private AdLoader() {
    }

    /**
     * Where the SDK would place a banner: leaves the layout empty and gone.
     */
    static void load(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Where the SDK would drop its cached ad so the next load asks for a new one; the stand-in
     * caches none.
     */
    static void reset() {
    }
}
