/*
 * Holds the four views of a pull-to-refresh list layout (recycler, container, refresh control and
 * empty-state text) and no bound variables, with 0 observed local fields passed to the base class.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public abstract class RefreshListBinding extends ViewDataBinding {
    public final RecyclerView recycler;
    public final FrameLayout container;
    public final SwipeRefreshLayout refresh;
    public final TextView emptyText;

    /**
     * Subclasses must pass the views in this parameter order.
     */
    protected RefreshListBinding(DataBindingComponent bindingComponent, View root, RecyclerView recycler, FrameLayout container, SwipeRefreshLayout refresh, TextView emptyText) {
        super(bindingComponent, root, 0);
        this.recycler = recycler;
        this.container = container;
        this.refresh = refresh;
        this.emptyText = emptyText;
    }
}
