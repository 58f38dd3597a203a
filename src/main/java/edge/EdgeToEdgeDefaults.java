package edge;

/**
 * The default navigation bar scrims: translucent white in light mode, translucent dark grey in
 * dark mode.
 */
public final class EdgeToEdgeDefaults {
    public static final int lightScrim = 0xE6FFFFFF;
    public static final int darkScrim = 0x801B1B1B;
}
