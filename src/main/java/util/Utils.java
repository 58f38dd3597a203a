package util;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

public final class Utils {
    /**
     * The colour that the view's theme gives the attribute.
     */
    public static int resolveColor(int attr, View view) {
        TypedValue value = new TypedValue();
        view.getContext().getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? ContextCompat.getColor(view.getContext(), value.resourceId) : value.data;
    }

    /**
     * The overlay colour at the given share of its alpha, composited over base.
     */
    public static int blendColors(int base, int overlay, float ratio) {
        int alpha = Math.round(Color.alpha(overlay) * ratio);
        return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(overlay, alpha), base);
    }
}
