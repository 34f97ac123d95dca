package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import com.lanlarix.android.player.R;

/** Reads values from themes. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour the theme gives attr (a colour or a colour resource), or null if it has none. */
    @Nullable
    public static Integer getColor(@NonNull Resources.Theme theme, @AttrRes int attr) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return a.hasValue(0) ? a.getColor(0, 0) : null;
        } finally {
            a.recycle();
        }
    }

    @Nullable
    public static Integer resolveColour(@NonNull Context context, @AttrRes int attr) {
        return getColor(context.getTheme(), attr);
    }

    @Nullable
    public static Integer resolveAttrColour(@NonNull Context context, @AttrRes int attr) {
        return resolveColour(context, attr);
    }

    /** The resource id that the reference attr holds, or null if missing. */
    @Nullable
    public static Integer getResourceId(@NonNull Context context, @AttrRes int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE
                && value.data != 0) {
            return value.data;
        }
        return null;
    }

    /** The colour of attr inside the theme style themeResId. */
    @Nullable
    public static Integer getColorFromThemeResource(@NonNull Context context, @StyleRes int themeResId, @AttrRes int attr) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{attr});
        try {
            return a.hasValue(0) ? a.getColor(0, 0) : null;
        } finally {
            a.recycle();
        }
    }

    @Nullable
    public static Boolean getBooleanAttribute(@NonNull Context context, @AttrRes int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return a.hasValue(0) ? a.getBoolean(0, false) : null;
        } finally {
            a.recycle();
        }
    }

    /** Whether the context's theme is a light one, or null if it does not say. */
    @Nullable
    public static Boolean isLightTheme(@NonNull Context context) {
        return getBooleanAttribute(context, R.attr.isLightTheme);
    }

    /** The theme values ArtistColours reads; index 0 is the highlight's HSV value. */
    @NonNull
    public static ThemeSession obtainThemeSession(@NonNull Context context) {
        return new ThemeSession(context.getTheme().obtainStyledAttributes(new int[]{R.attr.artistHighlightValue}));
    }

    public static final class ThemeSession implements AutoCloseable {
        private final TypedArray attributes;

        ThemeSession(TypedArray attributes) {
            this.attributes = attributes;
        }

        public TypedArray getAttributes() {
            return attributes;
        }

        @Override
        public void close() {
            attributes.recycle();
        }
    }
}
