package edge;

import android.content.res.Configuration;
import android.content.res.Resources;

import kotlin.jvm.functions.Function1;

public final class DarkThemeDetector {
    /**
     * Whether night mode is on in the given resources.
     */
    public static final Function1<Resources, Boolean> isDarkTheme = resources ->
        (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
}
