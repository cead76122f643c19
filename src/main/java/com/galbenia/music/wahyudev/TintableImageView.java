/*
 * A view that keeps a PorterDuff color filter on its image in step with the view's drawable state.
 * The tint list comes from a layout attribute at construction or from setTint later. Whenever the
 * drawable state changes and the list is stateful, the filter is re-applied. The list's color for
 * the current state is combined with the stored mode.
 */
package com.galbenia.music.wahyudev;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode;

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The mode is set before readAttributes, because readAttributes calls applyTint, which
        // passes this mode to setColorFilter.
        this.tintMode = PorterDuff.Mode.SRC_IN;
        readAttributes(context, attrs, defStyle);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.tintMode = PorterDuff.Mode.SRC_IN;
        readAttributes(context, attrs, 0);
    }

    private void applyTint() {
        if (this.tintList != null) {
            // A state with no matching entry in the list falls back to color 0, the second
            // argument.
            setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
        }
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (context != null) {
            try {
                // The tint is read from the tintColor attribute. A color resource id is
                // preferred so that a selector resource resolves through AppCompatResources;
                // otherwise the inline value is used.
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                int colorResId = a.getResourceId(R.styleable.TintableImageView_tintColor, 0);
                this.tintList = colorResId != 0 ? AppCompatResources.getColorStateList(context, colorResId) : a.getColorStateList(R.styleable.TintableImageView_tintColor);
                // The recycle call comes before applyTint, so the typed array is released even
                // though only the resolved list is used afterwards.
                a.recycle();
                applyTint();
            } catch (Resources.NotFoundException e) {
            }
        }
    }

    /**
     * Passing a null list removes any filter. Otherwise both the list and the mode replace the
     * stored ones and take effect at once.
     */
    public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;
        if (this.tintList != null) {
            super.setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
            invalidate();
            return;
        }
        super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list gives the same color in every state, so re-applying it is skipped.
        if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
    }
}
