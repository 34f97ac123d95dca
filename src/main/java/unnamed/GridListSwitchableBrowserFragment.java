/*
 * Base class for browse screens that switch between list and grid display. The mode is kept in the
 * fragment arguments under "view_mode" and mirrored in two LiveValue holders. onCreateView loads
 * the stored mode into the holders, and the grid menu item toggles it. applyViewMode writes the
 * argument, updates both holders, then calls onViewModeChanged for subclasses. Because the
 * constructor seeds the holders, getBrowseMode returns a value from the start.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;

import com.lanlarix.android.player.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class GridListSwitchableBrowserFragment
        extends BrowseFragment {
    public static final Companion Companion = new Companion((byte) 0);
    private final Logger log5 = new Logger(
            "GridListSwitchableBrowserFragment");
    /**
     * Every writer, including the constructor, onCreateView and applyViewMode, keeps listModeData
     * equal to whether viewModeData is LIST.
     */
    private final LiveValue<ViewMode> viewModeData;
    private final LiveValue<Boolean> listModeData;
    private HashMap viewCache;

    public final LiveValue<ViewMode> getViewModeData() {
        return this.viewModeData;
    }

    public final LiveValue<Boolean> getListModeData() {
        return this.listModeData;
    }

    private void toggleViewMode() {
        // Flips LIST to GRID and GRID to LIST.
        ViewMode newViewMode = this.getBrowseMode() == ViewMode.LIST ?
                ViewMode.GRID : ViewMode.LIST;
        this.applyViewMode(newViewMode);
    }

    private void applyViewMode(ViewMode newViewMode) {
        Intrinsics.checkNotNullParameter(newViewMode, "newViewMode");
        if (this.log5.isDebugEnabled()) {
            (new StringBuilder("called with newViewMode: ")).append(newViewMode);
        }

        // oldMode is read before any write, so onViewModeChanged gets the previous mode; toggling
        // from LIST passes (LIST, GRID).
        ViewMode oldMode = this.getBrowseMode();
        this.setViewMode(newViewMode);
        isViewModeChanged(oldMode, newViewMode);

        this.viewModeData.setValue(newViewMode);
        this.listModeData.setValue(newViewMode == ViewMode.LIST);
        this.onViewModeChanged(oldMode, newViewMode);
    }

    public final ViewMode getBrowseMode() {
        // Throws NullPointerException if the holder was set to null.
        ViewMode mode = this.viewModeData.getValue();
        if (mode == null) {
            Intrinsics.throwNpe();
        }

        return mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The argument must hold a ViewMode name, set through setViewMode or by the caller.
        ViewMode initialViewMode = this.getArgumentViewMode();
        if (this.log5.isDebugEnabled()) {
            (new StringBuilder("initialViewMode from getArgumentViewMode(): ")).append(
                    initialViewMode);
        }

        this.viewModeData.setValue(initialViewMode);
        this.listModeData.setValue( initialViewMode == ViewMode.LIST);
        return view;
    }


    @Override
    public final void onCreateOptionsMenu( Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        super.onCreateOptionsMenu( menu, inflater);
        // The grid toggle item is expected in the menu built by the superclass. If it is absent,
        // only an error with a stack trace is logged.
        MenuItem toggleGridMenuItem = menu.findItem(R.id.menu_item_grid);
        if (toggleGridMenuItem != null) {
            this.updateToggleIcon(toggleGridMenuItem);
            toggleGridMenuItem.setVisible(true);
        } else if (this.log5.isErrorEnabled()) {
            this.log5.log("onCreateOptionsMenu()", "toggleGridMenuItem not found.", new Throwable());
        }

    }

    private void updateToggleIcon(MenuItem toggleGridMenuItem) {
        Intrinsics.checkNotNullParameter(toggleGridMenuItem, "toggleGridMenuItem");
        // The icon shows the mode a tap switches to: the grid icon while in LIST and the list icon
        // while in GRID. Tinting needs the toolbar's context and is skipped when there is no
        // toolbar.
        toggleGridMenuItem.setIcon(this.getBrowseMode() == ViewMode.LIST ? R.drawable.ic_view_grid : R.drawable.ic_view_list);
        Toolbar toolbar = this.getActionBarCastActivity().getToolbar();
        if (toolbar != null) {
            Intrinsics.checkNotNullExpressionValue(toolbar, "actionBarCastActivity.getToolbar()");
            ColourUtils.tintMenuItem(toolbar.getContext(), toggleGridMenuItem);
        }

    }

    @Override
    public final boolean onOptionsItemSelected( MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        if (this.log5.isDebugEnabled()) {
            (new StringBuilder(
                    "called, calling super.onOptionsItemSelected(item: ")).append(item).append(")...");
        }

        // The superclass sees the item first; only an unhandled grid item toggles the mode.
        boolean isSelected = super.onOptionsItemSelected(item);
        if (isSelected) {
            return isSelected;
        } else if (item.getItemId() != R.id.menu_item_grid) {
            return false;
        } else {
            // The analytics event is chosen by the simple class name containing "video", "album"
            // or "track", in any case. Other classes log no event.
            String selectedClassName = this.getClass().getSimpleName();
            Intrinsics.checkNotNullExpressionValue((Object) selectedClassName, "this.javaClass.simpleName");
            CharSequence searchedTerm = (CharSequence) selectedClassName;
            if (StringsKt.contains(searchedTerm, (CharSequence) "video", true)) {
                this.getLanlaRixPlayerApplication().logEvent(Analytics.AnalyticsEvent.video_view_mode_toggled);
            } else if (StringsKt.contains(searchedTerm, (CharSequence) "album", true) ||
                    StringsKt.contains(searchedTerm, (CharSequence) "track", true)) {
                this.getLanlaRixPlayerApplication().logEvent(Analytics.AnalyticsEvent.audio_view_mode_toggled);
            }

            // The mode is toggled first, so updateToggleIcon reads the new mode when choosing the
            // icon.
            this.toggleViewMode();
            this.updateToggleIcon(item);
            return true;
        }
    }

    private ViewMode getArgumentViewMode() {
        String viewModeName = this.getStringArgument("view_mode");
        // A missing argument makes checkNotNullExpressionValue throw NullPointerException, and an
        // unknown name makes valueOf throw IllegalArgumentException.
        Intrinsics.checkNotNullExpressionValue((Object) viewModeName, "getStringArgument(ARG_VIEW_MODE)");
        return ViewMode.valueOf(viewModeName);
    }

    public final void setViewMode( ViewMode viewMode) {
        Intrinsics.checkNotNullParameter(viewMode, "viewMode");
        if (this.log5.isDebugEnabled()) {
            (new StringBuilder("setting viewMode arg: ")).append(viewMode.toString());
        }

        // Stored as the enum name, such as "GRID", which getArgumentViewMode parses back.
        this.setStringArgument("view_mode", viewMode.toString());
    }

    private static boolean isViewModeChanged(ViewMode oldViewMode, ViewMode newViewMode) {
        Intrinsics.checkNotNullParameter(oldViewMode, "oldViewMode");
        Intrinsics.checkNotNullParameter(newViewMode, "newViewMode");
        return false;
    }

    /**
     * Hook for subclasses, called after the argument and both holders are updated; the base
     * version does nothing.
     */
    public void onViewModeChanged(ViewMode oldViewMode, ViewMode newViewMode) {
        Intrinsics.checkNotNullParameter(oldViewMode, "oldViewMode");
        Intrinsics.checkNotNullParameter(newViewMode, "newViewMode");
    }

    public void clearCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearCache();
    }

    public enum ViewMode {
        LIST,
        GRID;

    }
    public static final class Companion {
        private Companion() {
        }

        public Companion(byte constructorMarker) {
            this();
        }
    }


    public GridListSwitchableBrowserFragment() {
        // The key is registered and the options menu enabled at construction, before any lifecycle
        // call.
        this.argumentKeys.add("view_mode");
        this.setHasOptionsMenu(true);

        // These defaults hold only until onCreateView reads the argument.
        this.viewModeData = new LiveValue<>(ViewMode.LIST);
        this.listModeData = new LiveValue<>(Boolean.TRUE);
    }
}
