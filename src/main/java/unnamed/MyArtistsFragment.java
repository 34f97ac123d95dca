/*
 * Lists the user's artists with one trailing actions row. configureRootView gives list_view a
 * linear layout manager and sets the host activity's header colour to red. MyArtistsAdapter
 * reports one row more than it has items. It maps the last position to the actions type, items
 * whose media id is "HEADER" to a header type, and all others to the base type. onCreateViewHolder
 * inflates the row for that type, and bindItem fills it by holder class. The host activity must be
 * a ThemedActivity and the view's context a MediaFragmentListener, or the casts fail.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.media.MediaBrowserCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlarix.android.player.R;

public class MyArtistsFragment extends MediaBrowserFragment2 {
    @Override public Class<? extends BrowserAdapter<MediaBrowserCompat.MediaItem>> getAdapterClass() {
        return MyArtistsAdapter.class;
    }

    /**
     * Needs a list_view RecyclerView inside rootView and an attached activity; getActivity() is
     * cast without a check.
     */
    @Override public final void configureRootView(ViewGroup rootView, LayoutInflater layoutInflater) {
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.list_view);
        // The RecyclerView needs a layout manager before it can lay out any row.
        recyclerView.setLayoutManager(new ListLayoutManager(recyclerView.getContext()));
        ((ThemedActivity) getActivity()).setHeaderColour(getResources().getColor(R.color.red));
    }

    /**
     * The context is not used; each call returns a new adapter.
     */
    @Override public BrowserAdapter<MediaBrowserCompat.MediaItem> newAdapter(Context context) {
        return new MyArtistsAdapter();
    }

    @Override public void setEmptyViewVisible(View rootView, boolean visible) {
    }

    @Override public int getRootViewLayoutId() {
        return R.layout.fragment_my_artists;
    }

    @Override public int getFooterLayoutId() {
        return R.layout.my_artists_actions_item;
    }

    @Override public String getScreenName() {
        return "MyArtists";
    }

    /**
     * The private constructor keeps construction within MyArtistsFragment, which creates it in
     * newAdapter.
     */
    static class MyArtistsAdapter extends BaseRecyclerAdapter implements BrowserAdapter<MediaBrowserCompat.MediaItem> {
        private MyArtistsAdapter() {
            super();
        }

        @Override public void onBindItem(RecyclerView.ViewHolder holder, int position, Object item, int viewType) {
            bindItem(holder, (MediaBrowserCompat.MediaItem) item);
        }

        @Override public int getCount() {
            return getItemCount();
        }

        // The actions row comes after the last item.
        @Override public int getItemCount() {
            // For example, 5 items give 6 rows, and position 5 is the actions row.
            return super.getItemCount() + 1;
        }

        /**
         * Type 1 builds the actions row and type 2 a header. Any other value builds an artist row,
         * whose holder needs a context that implements MediaFragmentListener, or the cast throws
         * ClassCastException.
         */
        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            switch (viewType) {
                case 1:
                    View rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.my_artists_actions_item, viewGroup, false);
                    return new ActionViewHolder(rootView);
                case 2:
                    TextItemBinding textItemBinding = DataBindingUtil.inflate(LayoutInflater.from(viewGroup.getContext()), R.layout.search_item_header, viewGroup, false);
                    return new TextViewHolder(textItemBinding);
                default:
                    ActionItemBinding actionItemBinding = DataBindingUtil.inflate(LayoutInflater.from(viewGroup.getContext()), R.layout.media_list_item_artist, viewGroup, false);
                    return new ChannelViewHolder(actionItemBinding, (MediaBrowserFragment.MediaFragmentListener) viewGroup.getContext());
            }
        }

        /**
         * The checks are separate ifs, and a holder of any other class is left as it was.
         * bindActions does not use mediaItem.
         */
        private static void bindItem(RecyclerView.ViewHolder holder, MediaBrowserCompat.MediaItem mediaItem) {
            if (holder instanceof ChannelViewHolder) {
                ChannelViewHolder channelViewHolder = (ChannelViewHolder) holder;
                channelViewHolder.bind(mediaItem);
                channelViewHolder.getBinding().executePendingBindings();
            }
            if (holder instanceof TextViewHolder) {
                TextViewHolder textViewHolder = (TextViewHolder) holder;
                // A null title sets null text.
                textViewHolder.binding.setText(mediaItem.getDescription().getTitle() != null ? mediaItem.getDescription().getTitle().toString() : null);
                textViewHolder.binding.executePendingBindings();
            }
            if (holder instanceof ActionViewHolder) {
                ((ActionViewHolder) holder).bindActions();
            }
        }

        /**
         * The last position is always the actions row, one past the last item.
         */
        public int getItemViewType(int position) {
            // getCount() includes the extra row. For example, 3 items give a count of 4, and
            // position 3 returns type 1.
            if (position == (getCount() - 1)) {
                return 1;
            }
            // Only reached for positions below the item count, so get(position) stays in range.
            MediaBrowserCompat.MediaItem item = (MediaBrowserCompat.MediaItem) getItems().get(position);
            // Calling equals on the literal means a null media id falls through to the base type.
            return "HEADER".equals(item.getDescription().getMediaId())
                    ? 2
                    : super.getItemViewType(position);
        }

        /**
         * Mirrors the layout choices of onCreateViewHolder, with the artist row as the fallback
         * for any other type.
         */
        public Integer getLayoutIdForType(int i) {
            switch (i) {
                case 1:
                    return R.layout.my_artists_actions_item;
                case 2:
                    return R.layout.search_item_header;
                default:
                    return R.layout.media_list_item_artist;
            }
        }

        final static class ActionViewHolder extends RecyclerView.ViewHolder {
            public ActionViewHolder(View rootView) {
                super(rootView);
            }

            /**
             * Runs on every bind, so the click listener and tints are applied again each time a
             * recycled row is shown.
             */
            public final void bindActions() {
                ConstraintLayout button = (ConstraintLayout) itemView.findViewById(R.id.button);
                button.setOnClickListener(ColourUtils::openWebsite);
                // Tints the icon with the theme's primary text colour.
                Integer contrastLevel = ThemeUtils.resolveColour(itemView.getContext(), android.R.attr.textColorPrimary);
                ImageView imageView = (ImageView) itemView.findViewById(R.id.icon);
                ColourUtils.setTintList(imageView, ColorStateList.valueOf(contrastLevel), false);
                // The button background is tinted with the theme's snackbarBackgroundColour
                // attribute.
                Integer buttonBackgroundColour = ThemeUtils.resolveColour(itemView.getContext(), R.attr.snackbarBackgroundColour);
                Drawable background = button.getBackground();
                ColourUtils.tint(background, buttonBackgroundColour);
            }
        }

        /**
         * Keeps the header's binding so bindItem can set its text and flush it.
         */
        final static class TextViewHolder extends RecyclerView.ViewHolder {
            TextItemBinding binding;

            public TextViewHolder(TextItemBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }
        }
    }
}
