package unnamed;

import android.graphics.Color;

/**
 * Foreground and background colour of a themed control, such as the post's share button.
 */
public final class ThemeColors {
    public static final ThemeColors DEFAULT = new ThemeColors(Color.WHITE, Color.DKGRAY);

    public final int foreground;
    public final int background;

    public ThemeColors(int foreground, int background) {
        this.foreground = foreground;
        this.background = background;
    }
}
