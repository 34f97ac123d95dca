/*
 * Renders one media browser item in a recycler row and routes clicks on it to the fragment
 * listener. bind copies the item's title and subtitle into the row binding as primary and
 * secondary text, using an empty string when either is null, then installs a click listener that
 * captures that item. Because rows are recycled, each bind call replaces the texts and the
 * listener, so a click refers to the item last bound. The fragment listener is fixed at
 * construction and shared by every click listener this holder creates.
 */
package unnamed;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

import java.util.logging.Level;

public final class ChannelViewHolder extends RecyclerView.ViewHolder {

    public static final Logger getLogger() {
        return logger;
    }

    public final ActionItemBinding getBinding() {
        return binding;
    }

    private final ActionItemBinding binding;
    private final MediaBrowserFragment.MediaFragmentListener fragmentListener;

    public ChannelViewHolder(final ActionItemBinding binding, final MediaBrowserFragment.MediaFragmentListener fragmentListener) {
        // The binding's root view becomes this holder's item view.
        super(binding.getRoot());
        Intrinsics.checkParameterIsNotNull(binding, "binding");
        Intrinsics.checkParameterIsNotNull(fragmentListener, "fragmentListener");
        this.binding = binding;
        this.fragmentListener = fragmentListener;
    }

    public final void bind(MediaBrowserCompat.MediaItem mediaItem) {
        Intrinsics.checkParameterIsNotNull(mediaItem, "mediaItem");
        final ActionItemBinding binding = this.binding;
        final MediaDescriptionCompat description = mediaItem.getDescription();
        Intrinsics.checkExpressionValueIsNotNull(description, "mediaItem.description");
        binding.setPrimaryText(description.getTitle() == null ? "" : description.getTitle().toString());
        final ActionItemBinding binding2 = this.binding;
        final MediaDescriptionCompat description2 = mediaItem.getDescription();
        Intrinsics.checkExpressionValueIsNotNull(description2, "mediaItem.description");
        binding2.setSecondaryText(description2.getSubtitle() == null ? "" : description2.getSubtitle().toString());
        // A new listener is made on each bind so it holds the current item rather than one from an
        // earlier bind.
        this.binding.setClickListener(createClickListener(this.fragmentListener, mediaItem));
    }

    private View.OnClickListener createClickListener(final MediaBrowserFragment.MediaFragmentListener mediaFragmentListener, final MediaBrowserCompat.MediaItem mediaItem) {
        Intrinsics.checkParameterIsNotNull(mediaFragmentListener, "mediaFragmentListener");
        Intrinsics.checkParameterIsNotNull(mediaItem, "mediaItem");
        return (View.OnClickListener) (new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The message is built on every click and passed to the render-channel log with a
                // fixed call-site label.
                final String msg = "Called on " + ChannelViewHolder.this + " with view " + view;
                if (getLogger().isDebugEnabled()) {
                    getLogger();
                }

                MediaBrowserFragment.logRenderChannel("ChannelViewHolder.channelOnClick()", msg);
                // Hands the captured item to the fragment listener as a browsable selection.
                mediaFragmentListener.onBrowsableMediaItemSelected(mediaItem);
            }
        });
    }

    public static final ChannelViewHolder.Companion Companion = new ChannelViewHolder.Companion((byte) 0);
    /**
     * Static logger at the FINE level, named after this class's simple name.
     */
    static final private Logger logger = new Logger(Level.FINE, ChannelViewHolder.class.getSimpleName());

    public static final class Companion {
        private Companion() {
        }

        /**
         * The byte argument is ignored; it gives outside code a public way to reach the private
         * constructor, used once to build Companion.
         */
        public Companion(byte marker) {
            this();
        }
    }
}
