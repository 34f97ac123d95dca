/*
 * Base activity that applies the application's switchable theme, inflates an optional root layout,
 * installs a toolbar as the support action bar, and colours the toolbar and status bar. onCreate
 * works in a fixed order: theme, super.onCreate, content view, toolbar, and then the light or dark
 * status bar mode chosen by isArtistColoured. onStart paints the header with the application's
 * artist colour or with a channel colour passed in the intent. onResume recreates the activity if
 * the theme has changed since. mRootViewId, mToolbar and the light-mode flags are state shared by
 * the colour and system-UI helpers. The class also supplies the common options menu, an artist
 * link dialog, a logout dialog helper and forwarding of one activity result to the application.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.SettingsActivity;
import com.lanlarix.kit.database.model.Artist;
import com.squareup.phrase.Phrase;

public abstract class ThemedActivity extends BaseActivity {


	private static final Logger log = new Logger(ThemedActivity.class.getSimpleName());

	/**
	 * True only below API 21, where Window.setStatusBarColor does not exist. From API 21 up it is
	 * false, so setHeaderColours always colours the status bar there.
	 */
	protected static final boolean STATUS_BAR_TRANSLUCENT;

	/**
	 * Always FALSE as initialised here, so setHeaderColours colours the toolbar rather than the
	 * root view background.
	 */
	protected static final Boolean actionbarBackgroundFromThemeIsTransparent;

	static {
		STATUS_BAR_TRANSLUCENT = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
		actionbarBackgroundFromThemeIsTransparent = Boolean.FALSE;
	}

	/**
	 * Picks the status bar path in onCreate. FALSE (isMyStreamsEnabled() true) leads to
	 * applyThemeStatusBar, and TRUE leads to applyToolbarLightMode. An overriding subclass that
	 * returns null skips both.
	 */
	protected Boolean isArtistColoured() {
		if (this.getPlayerApplication().isMyStreamsEnabled()) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	private final Logger logger = new Logger(this);

	/** The toolbar */
	protected Toolbar mToolbar;
	/** Id of the root view of this activity, used for the background colour and to make the status bar dark / light */
	protected Integer mRootViewId;
	/**
	 * Hook for subclasses to configure the action bar; setupToolbar calls it only when
	 * getSupportActionBar() is non-null after the toolbar has been installed.
	 */
	protected abstract void setActionBar(final ActionBar actionBar);
	/** Set to false to make this activity ignore setting its theme - instead leaving it as whatever was last set */
	protected boolean setActivityTheme = true;
	/**
	 * Passed to applyThemeToActivity in both onCreate and onResume; null leaves the choice of
	 * theme to the application.
	 */
	protected Integer mForceActivityTheme = null;
	/** If set, layout id will be used to set activity content view */
	protected Integer mRootLayoutId;

	/**
	 * Called by onCreate when mRootLayoutId is null. The fresh Throwable gives the log a stack
	 * trace, and subclasses that set their own content view can override this to stay quiet.
	 */
	protected void warnMissingContentView() {
		if (logger.isErrorEnabled()) {
			logger.error("setContentView()", "default implementation called, rootLayoutId: '" + mRootLayoutId
					+ "' - either rootLayoutId should be set or setContentView() should be overridden.", new Throwable());
		}
	}

	protected boolean applyAppTheme = true;

	/** Theme id last passed to setTheme() */
	private Integer lastSetThemeId = null;

	@Override
    public void onCreate(final Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the window and any views inflated
        // later use it; applying it after inflation would leave the views in the old theme.
        if (this.setActivityTheme) {
			// The returned flag only chooses which diagnostic is built here; it does not change
			// what onCreate does next.
			final boolean changedTheme = LanlaRixPlayerApplication.getInstance().applyThemeToActivity(this, mForceActivityTheme);
			if (LanlaRixPlayerApplication.themeLogger.isWarnEnabled()) {
				if (changedTheme) {
					if (mForceActivityTheme == null) {
						if (LanlaRixPlayerApplication.themeLogger.isWarnEnabled()) {
							new StringBuilder("Activity ").append(getClass().getSimpleName())
									.append("'s theme overridden by application switchable theme");
						}
					} else if (LanlaRixPlayerApplication.themeLogger.isWarnEnabled()) {
						new StringBuilder("Activity ").append(getClass().getSimpleName())
								.append(" theme overridden by forceActivityTheme: ").append(StringUtils.toResourceName(mForceActivityTheme));
					}
				} else if (LanlaRixPlayerApplication.themeLogger.isWarnEnabled()) {
					new StringBuilder("application.applyThemeToActivity(").append(this.getClass().getSimpleName())
							.append(") did not change this activity's theme - forceActivityTheme: '").append(StringUtils.toResourceName(mForceActivityTheme))
							.append("', lastSetThemeId: ").append(StringUtils.toResourceName(lastSetThemeId)).append(".");
				}
			}
        } else {
			if (LanlaRixPlayerApplication.themeLogger.isWarnEnabled()) {
				new StringBuilder("Activity ").append(getClass().getSimpleName())
						.append(" has setActivityTheme=false, leaving its theme as lastSetThemeId: ").append(StringUtils.toResourceName(lastSetThemeId));
			}
        }

        // Runs after theming and before setContentView, because setupToolbar and the colour
        // helpers below need the inflated layout.
        super.onCreate(savedInstanceState);

        // With mRootLayoutId unset, no layout is inflated here and the subclass is expected to
        // supply its own content view.
        if (this.mRootLayoutId != null) {
            this.setContentView(this.mRootLayoutId);
        } else {
            this.warnMissingContentView();
        }

        // Setup mToolbar
        this.setupToolbar();

        // Apply colours from current activity theme
        final Boolean isArtistColoured = this.isArtistColoured();
        if (logger.isDebugEnabled()) {
	        new StringBuilder("isArtistColoured() returned: ").append(isArtistColoured);
        }
        // Boolean.equals is used so that a null result falls through both branches without an
        // unboxing NullPointerException.
        if (Boolean.FALSE.equals(isArtistColoured)) {
	        this.applyThemeStatusBar();
        } else if (Boolean.TRUE.equals(isArtistColoured)) {
	        this.applyToolbarLightMode();
        }
    }

	/**
	 * Declared final, so subclasses cannot hook post-create and this class adds nothing beyond the
	 * superclass.
	 */
	@Override
	public final void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Make mToolbar have a non-transparent colour
		final Boolean isToolbarTransparent = this.isToolbarBackgroundTransparent();
		// Colours the header only for an explicit FALSE. A transparent toolbar (TRUE) or a missing
		// toolbar (null) is left as the theme drew it.
		if (Boolean.FALSE.equals(isToolbarTransparent)) {
			if (!getPlayerApplication().isMyStreamsEnabled()) {
				ArtistColours artistColours = getPlayerApplication().getArtistColours();
				if (artistColours != null) {
					final Integer colour = artistColours.primaryColour;
					setHeaderColour(colour);
				}
			} else {
				// Reads the keys that onOptionsItemSelected writes when it opens settings from a
				// channel, so a screen started that way takes the channel's colour.
				Bundle channelArtistBundle = this.getIntent().getBundleExtra("BUNDLE_EXTRA_CHANNEL_ARTIST");
				final int fallbackColour = this.getResources().getColor(R.color._default);
				final int setColour;
				// A missing bundle, or a bundle without the colour key (the artist had no hex
				// colour), falls back to R.color._default.
				if (channelArtistBundle == null || !channelArtistBundle.containsKey("BUNDLE_EXTRA_CHANNEL_PRIMARY_COLOUR")) {
					setColour = fallbackColour;
				} else {
					setColour = channelArtistBundle.getInt("BUNDLE_EXTRA_CHANNEL_PRIMARY_COLOUR");
				}
				setHeaderColour(setColour);
			}
		} else {
			if (logger.isDebugEnabled()) {
				new StringBuilder("isToolbarBackgroundTransparent() returned: ").append(isToolbarTransparent);
			}
		}
	}

	@Override
    public void onResume() {
        // Re-checks the theme on every resume. If the application's theme changed while this
        // activity was in the background, recreate() rebuilds it with the new theme.
        if (this.setActivityTheme) {
            final boolean changed = LanlaRixPlayerApplication.getInstance().applyThemeToActivity(this, this.mForceActivityTheme);
            if (changed) {
                this.recreate();
            }
        }
        super.onResume();
    }

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isTaskRoot();
	}

	private void setupToolbar() {
		if (logger.isDebugEnabled()) {
			new StringBuilder("called, mToolbar: ").append(mToolbar);
		}
        // Keeps a toolbar that a subclass assigned before onCreate and searches for R.id.toolbar
        // only when none was set.
        if (mToolbar == null) {
            mToolbar = findViewById(R.id.toolbar);
        } else {
	        if (logger.isDebugEnabled()) {
		        new StringBuilder("mToolbar already set: ").append(mToolbar).append(", findViewById(R.id.toolbar): ").append(mToolbar);
	        }
        }
		if (logger.isDebugEnabled()) {
			new StringBuilder("findViewById(R.id.toolbar): ").append(mToolbar);
		}
        if (mToolbar != null) {
			if (logger.isDebugEnabled()) {
				new StringBuilder("findViewById(R.id.toolbar) returned not null, calling setSupportActionBar('")
						.append(mToolbar).append("')...");
			}
	        // Once the toolbar is the support action bar, getSupportActionBar() below returns a
	        // non-null action bar for it.
	        this.setSupportActionBar(mToolbar);
			if (logger.isDebugEnabled()) {
				new StringBuilder("setSupportActionBar() done, mToolbar: ").append(mToolbar)
						.append(", getSupportActionBar(): ").append(this.getSupportActionBar());
			}
        }
        // Without a toolbar this can still return a theme-provided action bar, or null, in which
        // case setActionBar is not called.
        final ActionBar actionBar = this.getSupportActionBar();
	    if (actionBar != null) {
		    this.setActionBar(actionBar);
	    }
		if (logger.isDebugEnabled()) {
			new StringBuilder("updateActionBarDecorations() done, mToolbar: ").append(mToolbar)
					.append(", getSupportActionBar(): ").append(this.getSupportActionBar());
		}
	}

	/**
	 * @return Null if mToolbar is null, otherwise a Boolean value representing whether the toolbar should
	 * be considered transparent.
	 */
	private Boolean isToolbarBackgroundTransparent() {
		// Three-state result used by onStart: TRUE means transparent, FALSE means opaque or
		// unknown, and null means there is no toolbar.
		final Boolean toReturn;
		if (mToolbar != null) {
			final Drawable background = mToolbar.getBackground();
			if (background == null) {
				if (logger.isDebugEnabled()) {
					new StringBuilder("mToolbar (").append(mToolbar).append(") .getBackground() is null, checking theme...");
				}
				final Integer themeColourIfColour = ColourUtils.getViewBackgroundColour(mToolbar);
				// Color.TRANSPARENT is 0, so only a fully zero colour counts. For example,
				// 0x00FF0000 (red with zero alpha) is not 0 and is reported as opaque.
				toReturn = (themeColourIfColour == null || themeColourIfColour.intValue() == Color.TRANSPARENT);
				if (logger.isDebugEnabled()) {
					new StringBuilder("mToolbar.getBackground() is null, theme's background is ").append(themeColourIfColour)
							.append(" (").append(themeColourIfColour != null ? ColourUtils.formatColour(themeColourIfColour) : "null")
							.append("), Color.TRANSPARENT: ").append(Color.TRANSPARENT)
							.append(", returning transparent = ").append(toReturn);
				}
			} else if (background instanceof ColorDrawable) {
				final int backgroundColour = ((ColorDrawable) background).getColor();
				// A ColorDrawable of 0x00000000 gives TRUE, and one of 0xFF3F51B5 gives FALSE.
				toReturn = (backgroundColour == Color.TRANSPARENT);
				if (logger.isDebugEnabled()) {
					new StringBuilder("mToolbar's background is a ColorDrawable with color: ").append(backgroundColour)
							.append(" (").append(ColourUtils.formatColour(backgroundColour)).append("), returning transparent = ")
							.append(toReturn);
				}
			} else {
				if (logger.isErrorEnabled()) {
					logger.error("isToolbarBackgroundTransparent()",
							"mToolbar's background is not a ColorDrawable: " + background, new Throwable());
				}
				// Gradient, bitmap and other drawables are treated as opaque, so onStart will
				// paint over them with the header colour.
				toReturn = Boolean.FALSE;
			}
		} else {
			if (logger.isErrorEnabled()) {
				logger.error("isToolbarBackgroundTransparent()", "mToolbar is null.", new Throwable());
			}
			toReturn = null;
		}
		return toReturn;
	}

	/**
	 * Returns null when there is no toolbar or no background; otherwise it reads the colour of the
	 * background as a ColorDrawable.
	 */
	protected final Integer getToolbarBackgroundColour() {
		if (mToolbar != null) {
			final Drawable background = mToolbar.getBackground();
			if (background != null) {
				return ((ColorDrawable) background).getColor();
			}
		}
		return null;
	}

	public final void applyThemeStatusBar() {
		// Both attributes come from the current activity theme and may be null when the theme does
		// not define them. setLightStatusAndToolbar then leaves that part alone.
		final Boolean makeStatusBarLight = ThemeUtils.getBooleanAttribute(this, R.attr.makeStatusBarLight);
		final Boolean makeToolBarTextForLightBackground = ThemeUtils.getBooleanAttribute(this, R.attr.makeToolBarTextForLightBackground);
		if (logger.isDebugEnabled()) {
			new StringBuilder("from current theme, makeStatusBarLight: ").append(makeStatusBarLight)
					.append(", makeToolBarTextForLightBackground: ").append(makeToolBarTextForLightBackground);
		}
		setLightStatusAndToolbar(makeStatusBarLight, makeToolBarTextForLightBackground);
	}

	public final void applyToolbarLightMode() {
		// Prefers the toolbar's own themed context, which can differ from the activity theme, to
		// decide whether the status bar should be light.
		Boolean makeStatusBarLight = mToolbar != null ?
				ThemeUtils.isLightTheme(mToolbar.getContext()) : null;
		// Falls back to the theme attribute when there is no toolbar or the toolbar's context
		// gives no answer.
		if (makeStatusBarLight == null) {
			makeStatusBarLight =
					ThemeUtils.getBooleanAttribute(this, R.attr.makeStatusBarLightIfColoured);
		}

		final Boolean makeToolBarTextForLightBackground =
				ThemeUtils.getBooleanAttribute(this, R.attr.makeToolBarTextForLightBackgroundIfColoured);
		if (logger.isDebugEnabled()) {
			new StringBuilder("from current theme, makeStatusBarLight: ").append(makeStatusBarLight)
					.append(", makeToolBarTextForLightBackground: ").append(makeToolBarTextForLightBackground);
		}
		setLightStatusAndToolbar(makeStatusBarLight, makeToolBarTextForLightBackground);
	}

	/** Set by `setLightStatusAndToolbar()` to prevent repeated calls to setSystemUiVisibility if values have already been set */
	private boolean lightStatusBarSet = false;
	/** Compared by `setLightStatusAndToolbar()` against the requested toolbar text mode */
	private boolean lightToolBarSet = false;
	protected boolean systemUiManaged = false;

	/**
	 * Does nothing when mRootViewId is null or not found. A null argument leaves that part
	 * unchanged. Flags change only on API 23 and up, where SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists.
	 * A request for a dark status bar is always checked against the root view's current flags.
	 */
	public final void setLightStatusAndToolbar(final Boolean makeStatusBarLight, final Boolean makeToolBarTextForLightBackground) {
		if (logger.isDebugEnabled()) {
			new StringBuilder("makeStatusBarLight: ").append(makeStatusBarLight).append(", makeToolBarTextForLightBackground: ")
					.append(makeToolBarTextForLightBackground);
		}
		if (mRootViewId != null) {
			final View rootView = findViewById(mRootViewId);
			if (rootView != null) {
				if (makeStatusBarLight != null) {
					// A dark request always proceeds. A light request proceeds only when
					// lightStatusBarSet is not already true, which avoids redundant
					// setSystemUiVisibility calls.
					if (!makeStatusBarLight || lightStatusBarSet != makeStatusBarLight) {
						if (!makeStatusBarLight) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								if (logger.isDebugEnabled()) {
									new StringBuilder("makeStatusBarLight: ").append(makeStatusBarLight)
											.append(", OS >=23, setting status bar to dark...");
								}

								// Clear the light status bar flag
								final int currentSystemUiVisibility = rootView.getSystemUiVisibility();
								// With LIGHT_STATUS_BAR being 0x2000 and current flags 0x2004, the
								// result is 0x0004. The flags differ, so the view is updated and
								// the other bits are kept.
								final int newSystemUiVisibility = currentSystemUiVisibility & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
								// Skipping the call when nothing changes avoids a needless
								// relayout of the system UI.
								if (newSystemUiVisibility != currentSystemUiVisibility) {
									if (logger.isDebugEnabled()) {
										new StringBuilder("calling setSystemUiVisibility(").append(newSystemUiVisibility)
												.append(") on rootView '").append(rootView).append("'");
									}
									rootView.setSystemUiVisibility(newSystemUiVisibility);
								}

								// Set only on API 23 and up. Below that, the flag stays false and
								// light requests keep re-entering this block without effect.
								lightStatusBarSet = false;
							}
						} else {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								final int currentSystemUiVisibility = rootView.getSystemUiVisibility();
								if (logger.isDebugEnabled()) {
									new StringBuilder("makeStatusBarLight: ").append(makeStatusBarLight)
											.append(", OS >=23, setting status bar to light... current getSystemUiVisibility(): ")
											.append(currentSystemUiVisibility)
											.append(", View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR: ").append(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
								}

								// Only the light bit is added; fullscreen and navigation flags set
								// by changeSystemUiFlag are kept. For example, 0x0004 | 0x2000
								// gives 0x2004.
								final int newSystemUiVisibility = currentSystemUiVisibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
								if (newSystemUiVisibility != currentSystemUiVisibility) {
									if (logger.isDebugEnabled()) {
										new StringBuilder("calling setSystemUiVisibility(").append(newSystemUiVisibility)
												.append(" on rootView '").append(rootView).append("'");
									}
									rootView.setSystemUiVisibility(newSystemUiVisibility);
								}
								if (logger.isDebugEnabled()) {
									new StringBuilder("set status bar to light... rootView: '").append(rootView)
											.append("', rootView.getSystemUiVisibility: ")
											.append(rootView.getSystemUiVisibility());
								}
								lightStatusBarSet = true;
							}
						}
					} else {
						if (logger.isDebugEnabled()) {
							new StringBuilder("makeStatusBarLight: ").append(makeStatusBarLight).append(", lightStatusBarSet: ")
									.append(lightStatusBarSet).append(", no change to make.");
						}
					}
				}
				// The toolbar text part only compares the request against lightToolBarSet and
				// changes no view.
				if (makeToolBarTextForLightBackground != null) {
					if (mToolbar != null) {
						// Setting the toolbar title text colour is disabled, so lightToolBarSet is never updated
						if (lightToolBarSet != makeToolBarTextForLightBackground) {
							if (logger.isDebugEnabled()) {
								new StringBuilder("DISABLED!!!  makeToolBarTextForLightBackground: ").append(makeToolBarTextForLightBackground)
										.append(", NOT setting toolbar title text colour.");
							}
						} else {
							if (logger.isDebugEnabled()) {
								new StringBuilder("makeToolBarTextForLightBackground: ").append(makeToolBarTextForLightBackground)
										.append(", lightToolBarSet: ").append(lightToolBarSet).append(", no change to make.");
							}
						}
					}
				} else {
					if (logger.isErrorEnabled()) {
						logger.error("setLightStatusAndActionBar()", "mToolbar not set.", new Throwable());
					}
				}
			} else {
				if (logger.isErrorEnabled()) {
					logger.error("setLightStatusAndActionBar()", "could not find rootView with id '" + mRootViewId + "'", new Throwable());
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
	    if (LanlaRixPlayerApplication.menuLogger.isDebugEnabled()) {
	    }
		super.onCreateOptionsMenu(menu);

		// Every subclass gets the main activity action menu, which is where the settings item
		// handled below comes from.
		this.getMenuInflater().inflate(R.menu.menu_main_activity_actions, menu);
	    return true;
	}

	/**
	 * Change the colours of the menu items depending upon the mToolbar's context.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
	    // Tinting with the toolbar's context makes the menu icons match the toolbar's theme
	    // instead of the activity's theme.
	    super.onPrepareOptionsMenu(menu);
	    if (mToolbar != null) {
			ColourUtils.tintMenuIcons(mToolbar.getContext(), menu);
	    }
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The home/up button acts as back and consumes the event.
		if (item != null && item.getItemId() == android.R.id.home) {
			this.onBackPressed();
			return true;
		} else if (item != null && item.getItemId() == R.id.action_settings) {
			Intent settingsActivityIntent = new Intent(this, SettingsActivity.class);
			final Fragment currentMediaBrowserFragment =
					this.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
			// A MyArtistsFragment is excluded even though it passes the MediaBrowserFragment
			// check, so settings opened from it get no channel bundle.
			final boolean isMyArtistsFragment = currentMediaBrowserFragment instanceof MyArtistsFragment;

			// Only a channel browser fragment adds the channel bundle; otherwise settings opens
			// with a plain intent.
			if (currentMediaBrowserFragment instanceof MediaBrowserFragment && !isMyArtistsFragment) {
				Bundle bundle = new Bundle();
				Artist artist = ((MediaBrowserFragment) currentMediaBrowserFragment).getArtist();
				if (artist != null) {
					String channelUniqueName = artist.cleanName;
					Integer channelArtistId = artist.id;
					// Derived from the artist's hex theme colour, when it has one.
					Integer channelPrimaryColour = artist.themeColorHEXCode != null
							? ArtistColours.forPrimaryColour(artist.themeColorHEXCode, this).primaryColour : null;
					if (logger.isDebugEnabled()) {
						new StringBuilder("loading settings from channel, channelId: ").append(channelArtistId).append(", name: ")
								.append(channelUniqueName).append(", colour: ").append(channelPrimaryColour);
					}
					bundle.putString("BUNDLE_EXTRA_CHANNEL_UNIQUE_NAME", channelUniqueName);
					// Unboxes artist.id, so a null id would throw here.
					bundle.putInt("BUNDLE_EXTRA_CHANNEL_ARTIST_ID", channelArtistId);
					// The colour key is added only when one was derived, which lets onStart in the
					// settings activity fall back to the default colour.
					if (channelPrimaryColour != null) {
						bundle.putInt("BUNDLE_EXTRA_CHANNEL_PRIMARY_COLOUR", channelPrimaryColour);
					}
					settingsActivityIntent.putExtra("BUNDLE_EXTRA_CHANNEL_ARTIST", bundle);
				} else {
					if (logger.isErrorEnabled()) {
						logger.error("onOptionsItemSelected()", "loading settings from channel, but no artist passed...", new Throwable());
					}
				}
			}
			// After settings starts, execution continues to the superclass handler, whose result
			// is returned.
			this.startActivity(settingsActivityIntent);
		}
	    if (item != null && item.getItemId() == android.R.id.home) {
		    this.onBackPressed();
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Call to set the colour of the status bar and mToolbar (or root view) to `toColour`.
	 *
	 * @param toColour Colour to change actionbar and status bar to.
	 */
	public final void setHeaderColour(final int toColour) {
		setHeaderColours(this, toColour);
	}

	/**
	 * Static so that it can be called with any ThemedActivity. Because
	 * actionbarBackgroundFromThemeIsTransparent is FALSE, the toolbar branch is the one taken.
	 */
	public static void setHeaderColours(ThemedActivity THAT, final int toColour) {
		if (LanlaRixPlayerApplication.colourLogger.isDebugEnabled()) {
			new StringBuilder("called for activity '").append(THAT).append(" with toColour: ").append(toColour).append(" ")
					.append(ColourUtils.formatColour(toColour)).append(", actionbarBackgroundFromThemeIsTransparent: ")
					.append(actionbarBackgroundFromThemeIsTransparent);
		}
		// When the action bar background is transparent, the colour goes behind it on the root
		// view; this needs mRootViewId set and present in the layout.
		if (Boolean.TRUE.equals(actionbarBackgroundFromThemeIsTransparent)) {
			if (THAT.mRootViewId != null) {
				final View rootView = THAT.findViewById(THAT.mRootViewId);
				if (rootView != null) {
					if (LanlaRixPlayerApplication.colourLogger.isDebugEnabled()) {
					}
					rootView.setBackgroundColor(toColour);
				} else {
					if (LanlaRixPlayerApplication.colourLogger.isErrorEnabled()) {
						LanlaRixPlayerApplication.colourLogger.error("setHeaderColours()", "actionbarBackgroundFromThemeIsTransparent is 'true' but activity.findViewById(activity.rootViewId) (activity: '" + THAT + "') is null", new Throwable());
					}
				}
			} else {
				if (LanlaRixPlayerApplication.colourLogger.isErrorEnabled()) {
					LanlaRixPlayerApplication.colourLogger.error("setHeaderColours()", "actionbarBackgroundFromThemeIsTransparent is 'true' but activity.rootViewId is null", new Throwable());
				}
			}
		} else {
			if (LanlaRixPlayerApplication.colourLogger.isDebugEnabled()) {
				new StringBuilder("calling setActionBarBackgroundColour(").append(ColourUtils.formatColour(toColour))
						.append(")...");
			}
			THAT.setActionBarBackgroundColour(toColour);
		}

		// Window.setStatusBarColor exists only from API 21, so this guard also keeps older devices
		// from calling it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !STATUS_BAR_TRANSLUCENT) {
			if (LanlaRixPlayerApplication.colourLogger.isDebugEnabled()) {
				new StringBuilder("calling setStatusBarColor(").append(ColourUtils.formatColour(toColour)).append(")...");
			}
			THAT.getWindow().setStatusBarColor(toColour);
		} else {
			if (LanlaRixPlayerApplication.colourLogger.isDebugEnabled()) {
				new StringBuilder("Build.VERSION.SDK_INT is below 21 (").append(Build.VERSION.SDK_INT)
						.append(") or STATUS_BAR_TRANSLUCENT is true (").append(STATUS_BAR_TRANSLUCENT)
						.append(") so not calling setStatusBarColor()");
			}
		}
	}

	/**
	 * With no toolbar, only an error is logged and the header keeps its theme colour, although
	 * setHeaderColours still colours the status bar.
	 */
	private void setActionBarBackgroundColour(final int toColour) {
		if (mToolbar != null) {
			if (LanlaRixPlayerApplication.colourLogger.isDebugEnabled()) {
				new StringBuilder("setting actionBar / toolbar colour to ").append(ColourUtils.formatColour(toColour));
			}
			mToolbar.setBackgroundColor(toColour);
		} else {
			if (LanlaRixPlayerApplication.colourLogger.isErrorEnabled()) {
				LanlaRixPlayerApplication.colourLogger.error("setActionBarBackgroundColour()", "Called when mToolbar is null. this: " + this, new Throwable());
			}
		}
	}

	public final LanlaRixPlayerApplication getPlayerApplication() {
		// Cast to LanlaRixPlayerApplication; this holds as long as the manifest's application
		// class is that type.
		return (LanlaRixPlayerApplication) getApplication();
	}

	protected final Integer getRootViewId() {
		return mRootViewId;
	}

	protected final void enableImmersiveMode() {
		// The two flags are changed one after the other on the root view; both need mRootViewId to
		// resolve, or each call only logs an error.
		changeSystemUiFlag("SYSTEM_UI_FLAG_FULLSCREEN", View.SYSTEM_UI_FLAG_FULLSCREEN, true);
		changeSystemUiFlag("SYSTEM_UI_FLAG_HIDE_NAVIGATION", View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, true);
	}

	protected final void disableImmersiveMode() {
		changeSystemUiFlag("SYSTEM_UI_FLAG_FULLSCREEN", View.SYSTEM_UI_FLAG_FULLSCREEN, false);
		changeSystemUiFlag("SYSTEM_UI_FLAG_HIDE_NAVIGATION", View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, false);
	}

	/**
	 * addRemoveBitFromFlag true sets the bit and false clears it; the bit change itself is
	 * delegated to ColourUtils.changeSystemUiFlag.
	 */
	private void changeSystemUiFlag(String name, int flag, boolean addRemoveBitFromFlag) {
		if (mRootViewId != null) {
			View rootView = this.findViewById(mRootViewId);
			if (rootView != null) {
				if (logger.isDebugEnabled()) {
					new StringBuilder("calling changeSystemUiVisibilityFlag() on rootView: ").append(rootView);
				}
				ColourUtils.changeSystemUiFlag(name, rootView, flag, addRemoveBitFromFlag);
			} else {
				if (logger.isErrorEnabled()) logger.error("changeFlag()", "rootViewId not found", new Throwable());
			}
		} else {
			if (logger.isErrorEnabled()) logger.error("changeFlag()", "rootViewId not set", new Throwable());
		}
	}

	public final MediaControllerCompat getMediaControllerCompat() {
		// Returns the controller registered on this activity, or null if none has been set.
		return MediaControllerCompat.getMediaController(this);
	}

	public static class ArtistLinkDialogFragment extends SettingsActivity.BaseDialogFragment {
		@Override
		public final Dialog onCreateDialog() {

			// Both values come from the fragment arguments, so the caller must supply
			// ARG_ARTIST_UNIQUE_NAME and ARG_ARTIST_NAME.
			final String artistUniqueName =
					getArguments().getString("ARG_ARTIST_UNIQUE_NAME");
			final String artistName =
					getArguments().getString("ARG_ARTIST_NAME");

			// Fills the artist_slug placeholder of the URL template; a missing or extra
			// placeholder makes Phrase throw when it formats.
			String technicalUrl = Phrase.from(this.getPlayerApplication(), R.string.template_slug_url)
					.put("artist_slug", artistUniqueName).format().toString();

			String message = Phrase.from(this.getPlayerApplication(), R.string.template_slug_message)
					.put("artist_name", artistName)
					.format().toString();

			// The cancel listener is empty because AlertDialog buttons dismiss the dialog on their
			// own.
			final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
			dialogBuilder
					.setMessage(message)
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int which) {
							// Empty
						}
					})
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int which) {
							// OK hands the formatted URL to whatever app handles ACTION_VIEW.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(technicalUrl));
							ArtistLinkDialogFragment.this.startActivity(intent);
						}
					});
			return dialogBuilder.create();
		}
	}

	public final void onLogoutRequested() {
		showLogoutConfirmDialog(this.getSupportFragmentManager());
	}

	public static void showLogoutConfirmDialog(FragmentManager fragmentManager) {
		final SettingsActivity.LogoutConfirmDialogFragment logoutConfirmDialogFragment = new SettingsActivity.LogoutConfirmDialogFragment();
		// The tag lets the FragmentManager find the dialog again after configuration changes.
		logoutConfirmDialogFragment.show(fragmentManager, "dialogFragmentLogoutConfirm");
	}

	public final Integer getLastSetThemeId() {
		return lastSetThemeId;
	}

	public final Toolbar getToolbar() {
		return mToolbar;
	}

	@Override
	public void setTheme(final int themeId) {
		// Recorded before super.setTheme so that getLastSetThemeId and the diagnostics in onCreate
		// report the latest theme, including one the application applied.
		this.lastSetThemeId = themeId;
		super.setTheme(themeId);
		if (LanlaRixPlayerApplication.themeLogger.isDebugEnabled()) {
			final Integer lastSetThemeId = this.getPlayerApplication().getLastSetThemeId();
			final Integer appManifestThemeId = this.getPlayerApplication().getAppManifestThemeId();
			if (LanlaRixPlayerApplication.themeLogger.isDebugEnabled()) {
				new StringBuilder().append(this.getClass().getSimpleName()).append(".setTheme()");
				new StringBuilder("called with themeId: ").append(StringUtils.toResourceName(themeId))
						.append(", application.lastSetThemeId: ").append(StringUtils.toResourceName(lastSetThemeId))
						.append(", application.appManifestThemeId: ").append(StringUtils.toResourceName(appManifestThemeId));
			}
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 13 with result data is handled; everything else is left to the
		// superclass.
		if (requestCode == 13 && data != null) {
			try {
				// Defaults to -1 when the extra is absent and is passed to handleOnResultThen
				// unchanged.
				final int intentExtraOnResultThenCode = data.getIntExtra("ACTIVITY_EXTRA_ON_RESULT_THEN_CODE", -1);
				// getExtras() can return null, and any resulting exception is caught below and
				// logged rather than propagated.
				final Bundle intentExtraOnResultThenExtras = data.getExtras()
						.getBundle("ACTIVITY_EXTRA_ON_RESULT_THEN_EXTRAS");
				getPlayerApplication().handleOnResultThen(this, resultCode, intentExtraOnResultThenCode, intentExtraOnResultThenExtras);
			} catch (Throwable e) {
				if (logger.isErrorEnabled()) {
					logger.error("onActivityResult", "error handling requestCode '" + requestCode + "' and resultCode '" + resultCode + "'", e);
				}
			}
		}
	}

}
