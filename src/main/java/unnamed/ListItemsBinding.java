/*
 * Declares the binding for the page list layout (fragment_list_of_pages): a container, a recycler,
 * and a list handler fragment plus an item list that subclasses store and bind. inflate builds it
 * with no parent, which leaves attachment to the caller.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlarix.android.player.R;
import com.lanlarix.android.player.config.model.ListItem;

import java.util.List;

public abstract class ListItemsBinding extends ViewDataBinding {
    public final FrameLayout container;
    public final RecyclerView recycler;
    protected ArtistWebListFragment listHandler;
    protected List<ListItem> items;

    protected ListItemsBinding(DataBindingComponent bindingComponent, View root, FrameLayout container, RecyclerView recycler) {
        // Passes 0 observed local fields, so this binding observes none of its fields; the
        // variables are pushed in through the setters.
        super(bindingComponent, root, 0);
        this.container = container;
        this.recycler = recycler;
    }

    public static ListItemsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    private static ListItemsBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // The cast holds only while fragment_list_of_pages generates a ListItemsBinding subclass.
        return (ListItemsBinding) DataBindingUtil.inflate(inflater, R.layout.fragment_list_of_pages, null, false, bindingComponent);
    }

    public abstract void setListHandler(ArtistWebListFragment listHandler);

    public abstract void setItems(List<ListItem> items);
}
