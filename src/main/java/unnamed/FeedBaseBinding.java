/*
 * Holds the views shared by two post feed layouts, the binding of the position indicator both of
 * them include, and a view model that subclasses forward to that binding. Each subclass passes
 * null for the views its layout lacks. FeedWithAppBarBinding leaves header null.
 * FeedWithTopBinding leaves appBar, coordinator, appBarHeader and percentContainer null. Code that
 * uses these fields must check for null according to which layout was inflated.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.lanlarix.android.player.ui.listviewitem.FeedItemViewModel;

public abstract class FeedBaseBinding extends ViewDataBinding {

    public final FrameLayout header;
    public final PositionIndicatorBinding positionIndicator;
    public final AppBarLayout appBar;
    public final CoordinatorLayout coordinator;
    public final RecyclerView recycler;
    public final FrameLayout appBarHeader;
    public final PercentFrameLayout percentContainer;
    public final FrameLayout footer;
    protected FeedItemViewModel viewModel;

    protected FeedBaseBinding(DataBindingComponent bindingComponent, View rootView, FrameLayout header, PositionIndicatorBinding positionIndicator, AppBarLayout appBar, CoordinatorLayout coordinator, RecyclerView recycler, FrameLayout appBarHeader, PercentFrameLayout percentContainer, FrameLayout footer) {
        // The 1 is the number of observed local fields; field 0 is the included position indicator
        // binding.
        super(bindingComponent, rootView, 1);
        this.header = header;
        this.positionIndicator = positionIndicator;
        // Marks the indicator binding as contained here; subclasses flush it with
        // executeBindingsOn.
        setContainedBinding(this.positionIndicator);
        this.appBar = appBar;
        this.coordinator = coordinator;
        this.recycler = recycler;
        this.appBarHeader = appBarHeader;
        this.percentContainer = percentContainer;
        this.footer = footer;
    }
}
