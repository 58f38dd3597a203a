/*
 * Checks that MaterialThemeCheckBox gives its button a theme-built tint when theme colors are
 * turned on and drops it when they are turned off. Once boxes are attached to a window, a tint the
 * caller set stays, while a tint cleared to null ends up as the theme's again. The first half
 * needs only a themed context; the second builds a MainActivity so the boxes can be attached.
 */
package ui.tint;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import androidx.core.widget.CompoundButtonCompat;
import io.neko.oopzdiscord.MainActivity;
import io.neko.oopzdiscord.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaterialThemeCheckBoxTest {
    /**
     * Short names for the two state attributes; a state array without E stands for a disabled box.
     */
    static final int E = android.R.attr.state_enabled, C = android.R.attr.state_checked;

    @Test
    public void buttonTintFollowsTheThemeUnlessACallerSetOne() {
        MaterialThemeCheckBox box = new MaterialThemeCheckBox(
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme), null);
        box.setUseMaterialThemeColors(true);
        ColorStateList tint = CompoundButtonCompat.getButtonTintList(box);
        // AppTheme: colorControlActivated #3F51B5, then colorOnSurface black at 0.54 and 0.38
        // over colorSurface white.
        assertEquals(0xFF3F51B5, tint.getColorForState(new int[] {E, C}, 0));
        // Black at 0.54 over white leaves 255 × 0.46 = 117.3 per channel, rounded to 117 or 0x75;
        // at 0.38 it leaves 158.1, so 158 or 0x9E below.
        assertEquals(0xFF757575, tint.getColorForState(new int[] {E}, 0));
        assertEquals(0xFF9E9E9E, tint.getColorForState(new int[] {C}, 0));
        assertEquals(0xFF9E9E9E, tint.getColorForState(new int[] {}, 0));
        box.setUseMaterialThemeColors(false);
        assertNull(CompoundButtonCompat.getButtonTintList(box));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MaterialThemeCheckBox own = new MaterialThemeCheckBox(activity, null);
        MaterialThemeCheckBox cleared = new MaterialThemeCheckBox(activity, null);
        own.setUseMaterialThemeColors(true);
        cleared.setUseMaterialThemeColors(true);
        ColorStateList red = ColorStateList.valueOf(Color.RED);
        CompoundButtonCompat.setButtonTintList(own, red);
        CompoundButtonCompat.setButtonTintList(cleared, null);
        activity.addContentView(own, new ViewGroup.LayoutParams(-2, -2));
        activity.addContentView(cleared, new ViewGroup.LayoutParams(-2, -2));
        // Runs the queued main-thread work so the attach has taken effect before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(own.isAttachedToWindow());
        assertSame(red, CompoundButtonCompat.getButtonTintList(own));
        assertEquals(0xFF3F51B5, CompoundButtonCompat.getButtonTintList(cleared)
            .getColorForState(new int[] {E, C}, 0));
    }
}
