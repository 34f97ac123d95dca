/*
 * Shows an artist's albums as expandable groups, with each album's tracks as its children, on top
 * of MediaBrowserFragment2. configureRootView switches the base fragment to its expandable list
 * and shows the artist hero only in portrait. ArtistAlbumAdapter uses its MediaItemFilter to treat
 * browsable items as album groups and the rest as tracks. bindGroup and bindChild reuse or inflate
 * data-bound rows and colour them with the fragment's headerColours. Group rows get a fresh
 * ExpandCollapseClickListener on each bind. Stable ids come from the album and track ids parsed
 * out of each media id.
 */
package unnamed

import android.content.Context
import android.content.res.Configuration
import android.support.v4.media.MediaBrowserCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.lanlarix.android.player.R
import java.util.HashMap
import java.util.logging.Level

/**
 * A [MediaBrowserFragment2] which lists an artist's albums as expandable groups holding their tracks.
 */
class ArtistStreamFragment2 : MediaBrowserFragment2() {
    companion object ArtistStreamCompanion {
        /**
         * Shared with ExpandCollapseClickListener, which checks it before writing its expand and
         * collapse debug messages.
         */
        val logger5 = Logger(Level.WARNING, ArtistStreamFragment2::class.java.simpleName)
    }

    /** caches views for findViewById(int) */
    private var viewCache: HashMap<Any, Any>? = null

    override fun configureRootView(root: ViewGroup?, inflater: LayoutInflater?) {
        // The hero flag is read again on every call, so after a rotation the new view follows the
        // new orientation: portrait shows the hero, landscape does not.
        showsArtistHero = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // show collection list stuff
        useExpandableList = true
    }

    override fun getAdapterClass(): Class<out BrowserAdapter<MediaBrowserCompat.MediaItem>> {
        // Builds a throwaway adapter only to read its class, which matches the type that
        // newAdapter returns.
        return ArtistAlbumAdapter().javaClass
    }

    override fun newAdapter(context: Context): BrowserAdapter<MediaBrowserCompat.MediaItem> {
        return ArtistAlbumAdapter()
    }

    /**
     * Left empty, so the fragment never shows or hides the empty view, whatever the value of
     * visible.
     */
    override fun setEmptyViewVisible(emptyView: View?, visible: Boolean) {}

    override fun getScreenName(): String {
        return "ArtistStream"
    }


    override fun getFooterLayoutId(): Int {
        return R.layout.media_list_footer_stream
    }

    /**
     * Gets the root layout resource ID.
     * @return Resource ID for the root layout.
     */
    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_list_albums
    }

    /**
     * Clears the cached views.
     */
    private fun loadArtistHeroImage() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The cache is cleared after the base class has torn down the view, so no cached lookups
        // outlive it.
        loadArtistHeroImage()
    }

    /**
     * An adapter whose groups are albums and whose children are the albums' tracks.
     */
    internal inner class ArtistAlbumAdapter : MediaBrowserFragment2.GroupedBrowserAdapter<MediaBrowserCompat.MediaItem>() {

        init {
            // Browsable items become groups and all other items become children, which is what
            // makes albums the groups and tracks their rows.
            setGroupPredicate(MediaItemFilter())
        }

        override fun bindChildView(
                childItem: MediaBrowserCompat.MediaItem,
                groupPosition: Int,
                convertView: View?,
                parent: ViewGroup?
        ): View {
            // The bind overrides only forward to the private helpers below, which hold the view
            // recycling logic.
            return bindChild(childItem, groupPosition, convertView, parent)
        }

        override fun bindGroupView(
                groupItem: MediaBrowserCompat.MediaItem,
                groupPosition: Int,
                isExpanded: Boolean,
                convertView: View?,
                parent: ViewGroup?
        ): View {
            return bindGroup(
                    groupItem,
                    groupPosition,
                    isExpanded,
                    convertView,
                    parent
            )
        }

        override fun getCount(): Int {
            // The count is the total number of children, the tracks, not the number of album
            // groups.
            return totalChildCount
        }

        override fun getGroupId(groupPosition: Int): Long {
            val groupItem = getGroup(groupPosition) as MediaBrowserCompat.MediaItem
            val mediaId = groupItem.description.mediaId
            val albumId = ArgumentUtils.albumIdFrom(mediaId)
            if (logger5.isDebugEnabled()) {
                StringBuilder("Album ID: ").append(albumId)
            }
            // Throws if the media id yields no album id. Negating gives an id such as -42 for
            // album 42. Because getChildId negates track ids the same way, an album and a track
            // are told apart by their media ids, not by sign.
            return -albumId!!.toLong()
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            val childItem = getChild(groupPosition, childPosition) as MediaBrowserCompat.MediaItem
            val mediaId = childItem.description.mediaId
            val trackId = ArgumentUtils.trackIdFrom(mediaId)
            if (logger5.isDebugEnabled()) {
                StringBuilder("Track ID: ").append(trackId)
            }
            // Throws if the media id yields no track id, so every child item must carry a
            // parseable track id.
            return -trackId!!.toLong()
        }

        private fun bindGroup(
                groupItem: MediaBrowserCompat.MediaItem,
                position: Int,
                isExpanded: Boolean,
                convertView: View?,
                parent: ViewGroup?
        ): View {
            var itemView = convertView
            val binding: ViewDataBinding?
            if (itemView == null) {
                // With no view to recycle, a new album binding is inflated. Otherwise the binding
                // is taken from the holder stored in the recycled view's tag.
                binding = inflateGroupBinding(parent)
            } else {
                val holder = itemView.tag as AudioCollectionViewHolder
                binding = holder.getBinding()
            }

            val albumBinding = binding as MediaListItemAlbumBinding
            // For a new row, the holder is built here and its itemView is used. The tag cast below
            // only works if that holder has put itself in the view's tag.
            itemView = itemView ?: AudioCollectionViewHolder(albumBinding).itemView
            val holder = itemView.tag as AudioCollectionViewHolder
            val artistColours = this@ArtistStreamFragment2.headerColours
            // The child count lets the album row show how many tracks it holds.
            holder.bind(groupItem, artistColours, getChildrenCount(position))
            holder.setGroupPosition(position)
            holder.setExpanded(isExpanded)
            // A new listener is set on each bind because it captures isExpanded as it was at this
            // bind. A click therefore toggles away from the state last drawn.
            itemView.setOnClickListener(
                    ExpandCollapseClickListener(
                            parent,
                            isExpanded,
                            position,
                            holder
                    )
            )
            // Pending bindings run now so the recycled row shows this album's data before the list
            // draws it, not on the next frame.
            holder.getBinding().executePendingBindings()
            return itemView
        }

        private fun bindChild(
                childItem: MediaBrowserCompat.MediaItem,
                position: Int,
                convertView: View?,
                parent: ViewGroup?
        ): View {
            var itemView = convertView
            val binding: ViewDataBinding?
            if (itemView == null) {
                // A recycled child view must carry an AlbumHolder in its tag.
                binding = inflateChildBinding(parent)
            } else {
                val holder = itemView.tag as AlbumHolder
                binding = holder.binding
            }

            val trackBinding = binding as MediaListItemTrackBinding
            // A new track row gets its holder here. The tag cast below relies on that holder being
            // stored in the view's tag.
            itemView = itemView ?: AlbumHolder(trackBinding).itemView
            val holder = itemView.tag as AlbumHolder
            // The offline flag belongs to the album, so it is read from the group's description,
            // not the track's.
            val groupItem = getGroup(position) as MediaBrowserCompat.MediaItem
            val description = groupItem.description
            val extras = description.extras
            val downloadRequested =
                    extras != null && extras.getBoolean("MEDIADESCRIPTION_EXTRA_ALBUM_OFFLINE_REQUESTED")
            val artistColours = this@ArtistStreamFragment2.headerColours
            holder.bind(childItem, artistColours, downloadRequested)
            holder.binding.executePendingBindings()
            return itemView
        }

        private fun inflateGroupBinding(parent: ViewGroup?): ViewDataBinding {
            val inflater = LayoutInflater.from(parent?.context)
            // Passing false for attachToRoot leaves the list to attach the row itself. The parent
            // is still used for layout params.
            return DataBindingUtil.inflate(inflater, R.layout.media_list_item_album, parent, false)
        }

        private fun inflateChildBinding(parent: ViewGroup?): ViewDataBinding {
            val inflater = LayoutInflater.from(parent?.context)
            // Same inflation rules as the group row, using the track layout.
            return DataBindingUtil.inflate(inflater, R.layout.media_list_item_track, parent, false)
        }

        private inner class MediaItemFilter : MediaBrowserFragment2.GroupPredicate<MediaBrowserCompat.MediaItem> {
            override fun isGroup(item: MediaBrowserCompat.MediaItem): Boolean {
                return isBrowsable(item)
            }

            private fun isBrowsable(item: MediaBrowserCompat.MediaItem): Boolean {
                return item.isBrowsable
            }
        }
    }

}
