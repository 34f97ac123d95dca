/*
 * Static helpers for data-bound layouts. setItems fills a RecyclerView through a reused
 * PagesAdapter whose rows are ItemPageBinding layouts, each bound to one ListItem and a shared
 * handler fragment, and setListHandler swaps that handler later.
 */
package unnamed;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.config.model.ListItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/** Binding adapters the data-bound layouts call. */
public final class BindingAdapters {
    private BindingAdapters() {
    }

    /**
     * Keeps a layout manager that is already set, and adds a vertical LinearLayoutManager only
     * when there is none.
     */
    public static void setupRecycler(@NonNull RecyclerView recycler) {
        if (recycler.getLayoutManager() == null) {
            recycler.setLayoutManager(new LinearLayoutManager(recycler.getContext()));
        }
    }

    /**
     * Does nothing until setItems has installed a PagesAdapter.
     */
    public static void setListHandler(@NonNull RecyclerView recycler, @Nullable ArtistWebListFragment handler) {
        if (recycler.getAdapter() instanceof PagesAdapter) {
            ((PagesAdapter) recycler.getAdapter()).setHandler(handler);
        }
    }

    /** Shows items in recycler, each row inflated from itemLayoutId and bound to its item and handler. */
    public static void setItems(@NonNull RecyclerView recycler, @Nullable List<ListItem> items, int itemLayoutId,
            @Nullable ArtistWebListFragment handler) {
        // The adapter is made once per recycler and later calls reuse it, so their itemLayoutId is
        // not applied and rows keep the first layout.
        PagesAdapter adapter;
        if (recycler.getAdapter() instanceof PagesAdapter) {
            adapter = (PagesAdapter) recycler.getAdapter();
        } else {
            adapter = new PagesAdapter(itemLayoutId);
            recycler.setAdapter(adapter);
        }
        // Replaces the items rather than appending; a null list leaves the recycler empty.
        adapter.items.clear();
        if (items != null) {
            adapter.items.addAll(items);
        }
        // setHandler calls notifyDataSetChanged, which is also what shows the refilled items, so
        // this must stay the last step.
        adapter.setHandler(handler);
    }

    public static void setText(@NonNull TextView view, @Nullable String text) {
        view.setText(text);
    }

    public static void loadImage(@NonNull ImageView view, @Nullable String url) {
        // An empty url is passed on as null.
        LanlaRixPlayerApplication.getInstance().getImageLoader()
                .load(TextUtils.isEmpty(url) ? null : url, view, "BindingAdapters.loadImage", Picasso.Priority.NORMAL);
    }

    public static void setBadgeColour(@NonNull FrameLayout badge, @Nullable Integer colour) {
        // A null colour leaves the badge's current background.
        if (colour != null) {
            badge.setBackgroundColor(colour);
        }
    }

    /**
     * Every row uses the same layout, whatever its view type.
     */
    static final class PagesAdapter extends RecyclerView.Adapter<PagesAdapter.Holder> {
        final List<ListItem> items = new ArrayList<>();
        private final int itemLayoutId;
        private ArtistWebListFragment handler;

        PagesAdapter(int itemLayoutId) {
            this.itemLayoutId = itemLayoutId;
        }

        void setHandler(ArtistWebListFragment handler) {
            this.handler = handler;
            // Rebinds all rows so each visible one gets the new handler.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ItemPageBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), itemLayoutId, parent, false);
            return new Holder(binding);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            holder.binding.setItem(items.get(position));
            holder.binding.setHandler(handler);
            // Applies the binding now rather than on the next frame, so a recycled row is measured
            // with its new item.
            holder.binding.executePendingBindings();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static final class Holder extends RecyclerView.ViewHolder {
            final ItemPageBinding binding;

            Holder(ItemPageBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }
        }
    }
}
