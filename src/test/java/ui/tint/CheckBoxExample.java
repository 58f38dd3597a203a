/*
 * Prints the colors that a MaterialThemeCheckBox's button tint gives four states under AppTheme
 * once theme colors are turned on, one line per state with its name.
 */
package ui.tint;

import android.content.res.ColorStateList;
import android.view.ContextThemeWrapper;
import androidx.core.widget.CompoundButtonCompat;
import io.neko.oopzdiscord.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** README example: the checkbox's theme tint in the app's theme. */
@RunWith(RobolectricTestRunner.class)
public class CheckBoxExample {
    @Test
    public void print() {
        MaterialThemeCheckBox box = new MaterialThemeCheckBox(
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme), null);
        box.setUseMaterialThemeColors(true);
        ColorStateList tint = CompoundButtonCompat.getButtonTintList(box);
        int e = android.R.attr.state_enabled, c = android.R.attr.state_checked;
        String[] names = {"checked", "unchecked", "disabled checked", "disabled unchecked"};
        // Each array matches the name at the same index; leaving out state_enabled makes a
        // disabled state, and the empty array is disabled and unchecked.
        int[][] states = {{e, c}, {e}, {c}, {}};
        for (int i = 0; i < 4; i++) {
            // %08X keeps the alpha byte, so each color prints as eight hex digits.
            System.out.printf("%s: #%08X%n", names[i], tint.getColorForState(states[i], 0));
        }
    }
}
