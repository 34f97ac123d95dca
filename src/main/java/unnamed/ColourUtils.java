/*
 * Collects small UI helpers for the player app: colour tinting and derived colours, theme lookups
 * for toolbar and view colours with fallbacks, main-thread dispatch, and walking a View's context
 * chain to its hosting Activity. The toolbar helpers first resolve R.attr.toolbar_theme to a style
 * and read the colour there. If that gives nothing, some of them fall back to the context's own
 * theme through ThemeUtils. The nested BaseDialogFragment and ActivitySource are used where UI
 * work outlives a single view or Activity instance. ActivitySource holds weak references so that
 * such work can reach the current Activity without keeping it alive.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.MusicPlayerActivity;

import java.lang.ref.WeakReference;

/**
 * Utility for colour-related tools/functions.
 */
public class ColourUtils {

    /**
     * One logger for the class and its nested ActivitySource; every guard tests isLoggable() or
     * isErrorLoggable() on it before doing any message work.
     */
    private static final Logger logger = new Logger(ColourUtils.class.getSimpleName());

	/**
	 * Starts the {@link MusicPlayerActivity}.
	 */
	public static final void startMusicPlayer(@NonNull final Context originActivity) {
        if (logger.isLoggable()) {
            new Throwable();
        }

        // The launch goes through the given Context without adding FLAG_ACTIVITY_NEW_TASK, so
        // callers are expected to pass an Activity; platform rules require that flag when starting
        // from a non-Activity context.
        originActivity.startActivity(new Intent(originActivity, MusicPlayerActivity.class));
	}

    /**
     * The cast assumes the application class is LanlaRixPlayerApplication; any other Application
     * throws ClassCastException here.
     */
    public static final LanlaRixPlayerApplication getPlayerApplication(@NonNull final Activity activity) {
        return (LanlaRixPlayerApplication) activity.getApplication();
    }

    /**
     * Before Lollipop the tint is applied through DrawableCompat to the view's current drawable,
     * and a null list or a missing drawable only logs an error and leaves the image as it was.
     * From Lollipop on, setImageTintList takes the list directly, and a null list clears the tint.
     */
    public static final void setTintList(@NonNull final ImageView imageView, @Nullable final ColorStateList colorStateList, boolean mutate) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (colorStateList != null) {
                if (imageView.getDrawable() != null) {
                    if (mutate) {
                        // mutate() comes before tinting so the tint does not spread to other views
                        // that share the same drawable constant state.
                        imageView.getDrawable().mutate();
                    }
                    final Drawable drawable = DrawableCompat.wrap(imageView.getDrawable());
                    if (logger.isLoggable()) {
                        new StringBuilder("setting non-null colorStateList '").append(colorStateList).append("' on imageView: ").append(imageView);
                    }
                    DrawableCompat.setTintList(drawable, colorStateList);
                } else {
                    if (logger.isErrorLoggable()) {
                        logger.logError("setTintList()", "called with imageview with no drawable, cannot set tint", new Throwable());
                    }
                }
            } else {
                if (logger.isErrorLoggable()) {
                    logger.logError("setTintList()", "called with null colorStateList on SDK " + android.os.Build.VERSION.SDK_INT + ", cannot set tint", new Throwable());
                }
            }
        } else {
            imageView.setImageTintList(colorStateList);
        }
    }


	/**
	 * Tints a Drawable with the given colour.
	 *
	 * @param drawable The Drawable to tint.
	 * @param tint The colour to tint it with.
	 * @deprecated Use {@link #tint(Drawable, int)} instead.
	 */
	@Deprecated
	public static final Drawable tintDrawable(@Nullable final Drawable drawable, @ColorInt final int tint) {
		return tint(drawable, tint);
	}
	
	/**
	 * Tints a Drawable with the given colour.
	 *
	 * @param drawable The Drawable to tint.
	 * @param tint The colour to tint it with.
	 */
	public static final Drawable tint(@Nullable final Drawable drawable, @ColorInt final int tint) {
		// Callers must use the returned wrapper in place of the original drawable, because the
		// tint is set on the wrapper; a null drawable yields null.
		if (drawable != null) {
			final Drawable wrapDrawable = DrawableCompat.wrap(drawable);
			DrawableCompat.setTint(wrapDrawable, tint);
			return wrapDrawable;
		} else return null;
	}

    /**
     * Replaces the alpha with 127 and keeps red, green and blue, e.g. 0xFF336699 becomes
     * 0x7F336699; an alpha that was already lower is raised to 127 too.
     */
    public static final int withHalfAlpha(final int color) {
        return Color.argb(127, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Return a darkened (well, shaded) version of the given colour.
     */
    public static final int darken(final int color) {
        // Scales only the HSV value by 0.7 and keeps hue and saturation, so pure red at V 1.0
        // comes back as red at V 0.7; HSVToColor(hsv) returns an opaque colour, so any input alpha
        // is dropped.
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.7f; // value component
        return Color.HSVToColor(hsv);
    }



	/**
	 * Only the settings item is tinted; the menu must contain R.id.action_settings, since findItem
	 * returns null otherwise and tintMenuItem dereferences the item once a colour is found.
	 */
	public static final void tintMenuIcons(@NonNull final Context toolbarContext, @NonNull final Menu dcbMenu) {
		tintMenuItem(toolbarContext, dcbMenu.findItem(R.id.action_settings));
	}
    /**
     * Swaps the item's icon for the wrapper returned by tintDrawable, since the wrapper, not the
     * original, carries the tint; a null icon stays null.
     */
    private static void applyIconTint(final Context toolbarContext, final MenuItem actionSearch, final int mutedSearchToolbarContentColor) {
        final Drawable iconWithTint = tintDrawable(actionSearch.getIcon(), mutedSearchToolbarContentColor);
        toolbarContext.getApplicationContext();
        actionSearch.setIcon(iconWithTint);
    }
	/**
	 * The colour comes from the passed context's theme, so a toolbar-themed context yields the
	 * toolbar's control colour; when ThemeUtils finds no colour for the attribute, the icon is
	 * left untouched.
	 */
	public static final void tintMenuItem(@NonNull final Context toolbarContext, @NonNull final MenuItem actionSearch) {
		final Resources.Theme theme = toolbarContext.getTheme();
		if (logger.isLoggable()) {
			new StringBuilder("looking up R.attr.colorControlNormal on toolbarContext.getTheme(): ").append(theme);
		}
        final int toolbarItemBackgroundColourAttribute = R.attr.colorControlNormal;
        final Integer toolbarItemBackgroundColour = ThemeUtils.getColor(theme, toolbarItemBackgroundColourAttribute);
        if (toolbarItemBackgroundColour != null) {
            if (logger.isLoggable()) {
                new StringBuilder("color 'colorControlNormal' from toolbarContext's theme is ").append(toolbarItemBackgroundColour).append(" (").append(ColourUtils.formatColour(toolbarItemBackgroundColour)).append("), tinting icon with it...");
            }
            applyIconTint(toolbarContext, actionSearch, toolbarItemBackgroundColour);
        }

	}

    /**
     * Get the background colour of the given {@link View}, or if it has none, a colour attribute from the
     * {@link Resources.Theme} of the View's {@link Context}.
     *
     * @param contextView The {@link View} whose background is checked, and whose Context's Theme is used otherwise.
     * @return The colour value, or null if not found.
     */
    public static Integer getViewBackgroundColour(@NonNull final View contextView) {
        // Only a ColorDrawable background supplies a colour; a null, gradient or bitmap background
        // goes straight to the theme fallback below.
        Integer backgroundColour = null;

        final Drawable viewBackground = contextView.getBackground();
        if (viewBackground != null && viewBackground instanceof ColorDrawable) {
            backgroundColour = ((ColorDrawable) viewBackground).getColor();
            if (logger.isLoggable()) {
                new StringBuilder("colourAttribute is R.attr.background, view's background's getColor(): ").append(backgroundColour).append(backgroundColour != null ? " " + formatColour(backgroundColour) : "").append(". view: ").append(contextView);
            }
        } else {
            if (logger.isLoggable()) {
                new StringBuilder("colourAttribute is R.attr.background but view's background is not a ColorDrawable: ").append(viewBackground);
            }
        }

        // A colour of 0, fully transparent, counts as no colour, so a transparent ColorDrawable
        // also falls back to the theme's colorAccent; the result is still null if the theme has no
        // such colour.
        if (backgroundColour == null || backgroundColour == 0) {
            // view has no explicit colour set, use its Context's Theme value:
            backgroundColour = ThemeUtils.getColor(contextView.getContext().getTheme(), R.attr.colorAccent);
            if (logger.isLoggable()) {
                new StringBuilder("view's context's theme's R.attr.colorAccent attr: ").append(backgroundColour).append(backgroundColour != null ? " " + formatColour(backgroundColour) : "").append(". view: ").append(contextView);
            }
        }

        return backgroundColour;
    }

	
	/**
	 * Reads colorControlNormal from the style named by R.attr.toolbar_theme, not from the
	 * context's own theme, and returns null when that attribute is missing.
	 */
	public static final Integer getToolbarColour(@NonNull final Context context) {
		return getToolbarColourFromTheme(context, R.attr.colorControlNormal);
	}
	
	/**
	 * Two-step lookup: R.attr.toolbar_theme is resolved to a style resource id in the context's
	 * theme, and colourAttribute is then read from that style. A missing toolbar_theme logs an
	 * error and returns null; a style that is found can still yield null, or 0 for transparent.
	 */
	private static Integer getToolbarColourFromTheme(@NonNull final Context context, @AttrRes final int colourAttribute) {
		Integer contextToolbarThemeResId = ThemeUtils.getResourceId(context, R.attr.toolbar_theme);
		if (logger.isLoggable()) {
			new StringBuilder("context's theme's R.attr.toolbar_theme: ").append(contextToolbarThemeResId).append(", context: ").append(context);
		}

		Integer toolbarColour = null;
		
		if (contextToolbarThemeResId != null) {
            if (logger.isLoggable()) {
                new StringBuilder("looking up color of contextToolbarThemeResId: ").append(contextToolbarThemeResId);
            }
            toolbarColour = ThemeUtils.getColorFromThemeResource(context, contextToolbarThemeResId, colourAttribute);
			if (logger.isLoggable()) {
				new StringBuilder("from getColorFromThemeResource(): context's toolbar theme ").append(contextToolbarThemeResId).append(" has colourAttribute ").append(colourAttribute).append(" of color ").append(toolbarColour).append((toolbarColour != null) ? (" " + formatColour(toolbarColour)) : "").append(" (transparent: 0)");
			}
		}
		else {
			if (logger.isErrorLoggable()) {
				logger.logError("getToolbarColourFromToolbarTheme()", "given context has no value for attribute 'R.attr.toolbar_theme': " + context, new Throwable());
			}			
		}
		
		return toolbarColour;
	}


    public static Integer getToolbarBackgroundColour(@NonNull final Context context) {
        // The toolbar style's android:background is tried first, because a toolbar can be themed
        // apart from the window.
        final Integer toolbarBackgroundColourFromToolbarTheme = getToolbarColourFromTheme(context, android.R.attr.background);
        if (logger.isLoggable()) {
            new StringBuilder("getToolbarColourFromToolbarTheme() returned context's toolbar's theme's android.R.attr.background (16842964): ").append(toolbarBackgroundColourFromToolbarTheme).append(toolbarBackgroundColourFromToolbarTheme != null ? " " + formatColour(toolbarBackgroundColourFromToolbarTheme) : "");
        }

        Integer toolbarBackgroundColour = toolbarBackgroundColourFromToolbarTheme;

        // Null and 0 both fall through, e.g. a toolbar style with a transparent or absent
        // background yields the main theme's android:background, which may itself be 0 or null.
        if (toolbarBackgroundColour == null || toolbarBackgroundColour.equals(0)) {
            // if it doesn't have a background specified on the Toolbar theme, try with the main/whole theme:
            toolbarBackgroundColour = ThemeUtils.getColor(context.getTheme(), android.R.attr.background);
            if (logger.isLoggable()) {
                new StringBuilder("context's theme's android.R.attr.background (16842964): ").append(toolbarBackgroundColour).append(toolbarBackgroundColour != null ? " " + formatColour(toolbarBackgroundColour) : "");
            }
        }

        // either of these could be 0 - transparent - fyi

        return toolbarBackgroundColour;
    }

    /**
     * Compares threads rather than loopers, so a background thread with its own Looper still
     * counts as off the main thread.
     */
    public static final boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
    /**
     * On the main thread r runs synchronously and has finished before the call returns; from any
     * other thread it is queued and the call returns at once.
     */
    public static void runOnMainThread(@NonNull final Runnable r) {
        if (isMainThread()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
    /**
     * Always queues, even when already on the main thread, so r runs only after the current
     * message has finished, unlike runOnMainThread.
     */
    public static void postOnMainThread(@NonNull final Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
    /**
     * Handler.postDelayed measures the delay on the uptime clock, so time spent in deep sleep does
     * not count; a delay of 0 behaves like postOnMainThread.
     */
    public static void postDelayedOnMainThread(@NonNull final Runnable r, @IntRange(from=0) final long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMillis);
    }

    /**
     * Try hard to get a reference to the ActionBarCastActivity the given view is currently attached to.
     */
    @Nullable
    public static HostActivity getHostActivity(@Nullable View view) {
        // Follows getBaseContext() through the ContextWrapper chain, because a view's context is
        // often a wrapper such as a ContextThemeWrapper rather than the Activity itself. The first
        // Activity met is cast to HostActivity, so it must be one or the cast throws. Null comes
        // back for a null view, or when the chain ends at a non-wrapper without meeting an
        // Activity.
        if (view != null) {
            Context context = view.getContext();
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (HostActivity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
        }
        return null;
    }

    public static Long getLongOrNull(@NonNull final MediaMetadataCompat mediaMetadata, @NonNull final String key) {
        // The containsKey check separates a missing key, which gives null, from a stored 0,
        // because getLong returns 0 for absent keys as well.
        return mediaMetadata.containsKey(key) ? mediaMetadata.getLong(key) : null;
    }

    private static String formatColourHex(@Nullable final Integer colour) {
        // The mask drops the alpha and the format pads to six hex digits: 0x80FF8000 gives
        // "#FF8000" and 0xFF0000FF gives "#0000FF"; null gives null.
        return colour != null ? String.format("#%06X", (0xFFFFFF & colour)) : null;
    }

    public static Drawable rotate180(@NonNull final Drawable drawable) {
        // The drawable becomes the only layer of a RotatedDrawable, which rotates just at draw
        // time; bounds and state still pass through LayerDrawable as usual.
        return new RotatedDrawable(new Drawable[] { drawable }, drawable);
    }

    /**
     * Public entry to formatColourHex, used for log text, with the same null and alpha handling.
     */
    public static final String formatColour(@ColorInt Integer value) {
        return ColourUtils.formatColourHex(value);
    }



    public static final String getToolbarStyleName(@NonNull final Context context, @NonNull final AppLog.ToolbarStyle toolbarStyle) {
        // The enum's index selects from the defaultToolbarStyles array, so the array order must
        // match ToolbarStyle.getIndex(); an index past the array's end throws
        // ArrayIndexOutOfBoundsException.
        final String[] toolbarStyles = context.getResources().getStringArray(R.array.defaultToolbarStyles);
        return toolbarStyles[toolbarStyle.getIndex()];
    }

    public static Drawable getDrawableCompat(@NonNull Context context, @DrawableRes @Nullable int id) {
        // Context.getDrawable exists only from Lollipop; older versions use ContextCompat.getDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getDrawable(id);
        } else {
            return ContextCompat.getDrawable(context, id);
        }
    }

    public static void logBundle(final Logger logger, final Bundle bundle) {
        // The caller's logger is used, not this class's, so the caller's log level decides; null
        // and empty bundles are skipped before any key is read.
        if (logger.isLoggable() && bundle != null && bundle.size() > 0) {
            for (String key: bundle.keySet()) {
                new StringBuilder(" ").append(key).append(": ").append(bundle.get(key));
            }
        }
    }

    /**
     * Read-modify-write of the view's SystemUiVisibility: OR sets the flag and AND with its
     * complement clears it, leaving other bits intact. For example, a current value of 0x4 with
     * flag 0x2 becomes 0x6 on set and stays 0x4 on clear. flagName only feeds the log text, and a
     * null view just logs an error.
     */
    public static void changeSystemUiFlag(final String flagName, @Nullable final View contentView, final int flag, final boolean append) {
        if (contentView != null) {

            if (logger.isLoggable()) {
                new StringBuilder("current SystemUiVisibility: ").append(contentView.getSystemUiVisibility()).append(", ").append(append ? "setting" : "clearing").append(" ").append(flagName).append("...");
            }

            if (append) {
                contentView.setSystemUiVisibility(contentView.getSystemUiVisibility() | flag);
            } else {
                contentView.setSystemUiVisibility(contentView.getSystemUiVisibility() & ~flag);
            }

            if (logger.isLoggable()) {
                new StringBuilder().append(append ? "set" : "cleared").append(" ").append(flagName).append(", SystemUiVisibility now: ").append(contentView.getSystemUiVisibility()).append(" on contentView '").append(contentView).append("'.");
            }
        } else {
            if (logger.isErrorLoggable()) {
                logger.logError("changeSystemUiVisibilityFlag()", "changeFlag() called with null contentView", new Throwable());
            }
        }
    }

    /**
     * Sends a fixed web address with ACTION_VIEW through the view's host activity; when no
     * Activity is found in the view's context chain, nothing is started.
     */
    public static void openWebsite(View v) {
        final Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse("https://www.musicapp.example/"));
        HostActivity activity = ColourUtils.getHostActivity(v);
        if (activity != null) {
            activity.startActivity(webIntent);
        }
    }

    /**
     * Clears the dialog's dismiss message when the instance is retained.
     */
    public static abstract class BaseDialogFragment extends DialogFragment {

        @Override
        public void onDestroyView() {
            Dialog dialog = getDialog();
            // The dismiss message is cleared only for retained instances, and before super.onDestroyView()
            // runs.
            if (dialog != null && getRetainInstance()) {
                // Without a dismiss message, tearing down the view of a retained dialog on a
                // configuration change does not trigger the dismiss callback that would remove the
                // fragment.
                dialog.setDismissMessage(null);
            }
            super.onDestroyView();
        }

    }
    /**
     * Lets work that outlives a screen reach whichever Activity currently hosts it, without
     * holding that Activity strongly. It also keeps the application context and the creator's
     * stack trace for diagnostics.
     */
    public static final class ActivitySource<T extends BaseActivity> {

        /**
         * Not final: the Fragment constructor leaves it null when the fragment is not yet attached
         * to a BaseActivity.
         */
        WeakReference<T> activityRef;
        WeakReference<Fragment> fragmentRef;
        /**
         * The application context is held strongly; it lives as long as the process, so it pins no
         * Activity.
         */
        final Context appContext;

        /**
         * Captured once in each constructor and read back by getCreatorStackTrace and by
         * getActivity's error log when the activity reference has been cleared.
         */
        final StackTraceElement[] stackTrace;

        public ActivitySource(@NonNull final T activity) {
            activityRef = new WeakReference<>(activity);
            if (logger.isLoggable()) {
                new StringBuilder("constructed with activity '").append(activity).append("'");
            }
            stackTrace = Thread.currentThread().getStackTrace();
            appContext = activity.getApplicationContext();
        }

        /**
         * The fragment is stored, and if it is already attached to a BaseActivity, that activity
         * is also kept as a fallback. fragment.getContext() must be non-null, meaning the fragment
         * is attached, or building appContext throws NullPointerException.
         */
        @SuppressWarnings("unchecked")
        public ActivitySource(@NonNull final Fragment fragment) {
            if (!fragment.getRetainInstance() && logger.isDebugLoggable()) {
                new StringBuilder("constructed with fragment '").append(fragment).append("' which is not retained. This ActivitySource will be useless if the fragment gets recreated by the system.");
                new Throwable();
            }
            fragmentRef = new WeakReference<>(fragment);
            if (logger.isLoggable()) {
                new StringBuilder("activitySource ").append(ActivitySource.this).append(" constructed with fragment '").append(fragment).append("', retained: '").append(fragment.getRetainInstance()).append("', fragment.getActivity(): ").append(fragment.getActivity()).append("', fragment.getFragmentManager(): '").append(fragment.getFragmentManager()).append("'");
            }
            final Activity fragmentActivity = fragment.getActivity();
            if (fragmentActivity != null && fragmentActivity instanceof BaseActivity) {
                // Unchecked cast: T is erased at runtime, so any BaseActivity is stored here,
                // whatever T names.
                activityRef = new WeakReference<>((T) fragmentActivity);
            }
            stackTrace = Thread.currentThread().getStackTrace();
            appContext = fragment.getContext().getApplicationContext();
        }

        final public String getCreatorStackTrace() {
            return StackTraces.format(stackTrace);
        }

        /**
         * Get the referenced Activity (if possible).
         */
        @Nullable
        public final T getActivity() {
            // The fragment's current host comes first, so a retained fragment that moved to a new
            // Activity returns the new one. The stored activity reference is used only when the
            // fragment is gone or detached, and null comes back when both are cleared.
            T activity = null;

            if (fragmentRef != null) {
                final Fragment f = fragmentRef.get();
                if (f != null) {
                    Activity hostActivity = f.getActivity();
                    if (logger.isLoggable()) {
                        new StringBuilder("fragmentWR.get(): '").append(f).append("', f.getActivity(): '").append(hostActivity).append("', f.getFragmentManager(): '").append(f.getFragmentManager()).append("'");
                    }
                        try {
                            //noinspection unchecked
                            activity = (T) hostActivity;
                        } catch (Throwable e) {
                            if (logger.isErrorLoggable()) {
                                logger.logError("ActivitySource.getActivity()", "fragment '" + f + "'.getActivity(): " + hostActivity + " could not be cast to T.", new Throwable());
                            }
                        }
                } else {
                    if (logger.isLoggable()) {
                    }
                }
            } else {
                if (logger.isLoggable()) {
                }
            }

            // Also reached when the fragment is still alive but detached, because its null host
            // leaves activity null.
            if (activity == null) {
                if (activityRef != null) {
                    activity = activityRef.get();
                    if (activity != null) {
                        if (logger.isLoggable()) {
                            new StringBuilder("activityWR.get(): ").append(activity);
                        }
                    } else {
                        if (logger.isErrorLoggable()) {
                            logger.logError("getActivity()", "activityWR.get() returned null, creator: " + StackTraces.format(stackTrace), new Throwable());
                        }
                    }
                } else {
                    if (logger.isLoggable()) {
                    }
                }
            }

            if (logger.isLoggable()) {
                new StringBuilder("returning Activity: ").append(activity);
            }
            return activity;
        }
    }

}
