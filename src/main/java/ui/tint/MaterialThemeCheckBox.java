/*
 * A checkbox that can tint its box from three theme colors, building and caching a four-state tint
 * list the first time it is needed. setUseMaterialThemeColors applies or clears that tint, and
 * onAttachedToWindow reapplies it when the flag is set but no button tint is present.
 */
package ui.tint;

import util.Utils;

import androidx.core.widget.CompoundButtonCompat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public final class MaterialThemeCheckBox extends AppCompatCheckBox {
    /**
     * Order matters: ColorStateList picks the first matching set, so enabled checked, enabled
     * unchecked, disabled checked and disabled unchecked map to colors 0 to 3.
     */
    public static final int[][] CHECKED_STATES = {new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    public ColorStateList themeTintList;
    public boolean useMaterialThemeColors;

    private ColorStateList getMaterialThemeColorsTintList() {
        // The list is cached after it is first built, so later theme changes are not picked up.
        if (this.themeTintList == null) {
            int[] colors = new int[4];
            int activeColor = Utils.resolveColor(2130903264, this);
            int inactiveColor = Utils.resolveColor(2130903283, this);
            int baseColor = Utils.resolveColor(2130903305, this);
            // Each entry blends a state color with the base color: 1.0 for enabled checked, 0.54
            // for enabled unchecked and 0.38 for both disabled states; only the checked entry uses
            // the first resolved color.
            colors[0] = Utils.blendColors(baseColor, activeColor, 1.0f);
            colors[1] = Utils.blendColors(baseColor, inactiveColor, 0.54f);
            colors[2] = Utils.blendColors(baseColor, inactiveColor, 0.38f);
            colors[3] = Utils.blendColors(baseColor, inactiveColor, 0.38f);
            this.themeTintList = new ColorStateList(CHECKED_STATES, colors);
        }
        return this.themeTintList;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reapplies only when the flag is on and the tint is currently null, which leaves a tint
        // set by other code untouched.
        if (this.useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean enabled) {
        this.useMaterialThemeColors = enabled;
        if (enabled) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            // Turning the flag off clears any button tint, including one set by other code, not
            // just the theme tint.
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }

    public MaterialThemeCheckBox(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
