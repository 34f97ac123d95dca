/*
 * Binds a media browser item to either an artist row or an album row and drives the row's offline
 * switch. bind keeps the item weakly, picks the colours, works out access from the channel
 * subscription and the news flag, and reads the stored offline request. It then fills whichever
 * binding type matches, and only when access is granted does it sync and tint the switch. Toggling
 * the switch finds the tagged row holder, stores the new state in the item's extras, and expands
 * the row's group when it can. The request is then sent both as a media controller custom action
 * and through MusicService.sendOffline.
 */
package unnamed

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.CompoundButton
import android.widget.ExpandableListView
import android.widget.ImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.lanlarix.android.player.MusicService
import com.lanlarix.android.player.LanlaRixPlayerApplication
import com.lanlarix.android.player.R
import java.lang.ref.WeakReference
import java.util.logging.Level

class AudioCollectionViewHolder(private val binding: ViewDataBinding) :
    RecyclerView.ViewHolder(binding.root) {

    /**
     * Held weakly, so any later read can be null; then the toggle stores nothing, and
     * handleOfflineToggle neither expands nor sends.
     */
    private var mediaItemRef: WeakReference<MediaItem>? = null

    private var colours: ArtistColours? = null

    private var hasAccess: Boolean? = null

    private var offlineRequested: Boolean? = null

    private var groupPosition: Int? = null

    private var expanded: Boolean? = null

    init {
        // The root's tag is how findParentGroup gets from a nested switch back to its holder.
        itemView.setTag(this)
    }

    fun setGroupPosition(groupPosition: Int?) {
        this.groupPosition = groupPosition
    }

    fun setExpanded(isExpanded: Boolean?) {
        expanded = isExpanded
    }

    fun getBinding(): ViewDataBinding {
        return binding
    }

    fun bind(mediaItem: MediaItem, artistColours: ArtistColours, totalNumberOfAlbumTracks: Int?) {

        mediaItemRef = WeakReference(mediaItem)

        val bundle : Bundle? = mediaItem.description.extras

        val artistColourInt = bundle?.getInt("MEDIADESCRIPTION_EXTRA_TRACK_ARTIST_COLOUR_INT")
        // A non-zero colour in the extras overrides the argument, so 0xFF3366CC uses that colour,
        // while 0 or a missing key falls back to artistColours.
        colours = if (artistColourInt != null && artistColourInt != 0) {
            ArtistColours.forPrimaryColourInt(artistColourInt, binding.root.context)
        } else {
            artistColours
        }

        val contextualMediaId = ArgumentUtils.getChannelId(mediaItem.description.mediaId)
        val isAd = bundle?.getBoolean("MEDIADESCRIPTION_EXTRA_IS_NEWS") == true

        LanlaRixPlayerApplication.getInstance()
        // The channel id is force-unwrapped, so bind throws when none can be derived from the
        // media id; news items never get access even on a subscribed channel.
        hasAccess = LanlaRixPlayerApplication.isSubscribed(contextualMediaId!!) && !isAd

        // Stays null when the item has no extras, and updateOfflineSwitch then treats null like
        // false.
        offlineRequested = bundle?.getBoolean("MEDIADESCRIPTION_EXTRA_ALBUM_OFFLINE_REQUESTED")

        // Any other binding type gets no view data, though the state fields above are still set.
        when (binding) {
            is ArtistBinding -> bindArtist(binding, mediaItem)
            is AlbumItemBinding -> bindAlbum(binding, mediaItem, totalNumberOfAlbumTracks)
        }

        // Without access the switch is neither synced nor tinted, and the bind methods hide it
        // through offlineVisibility.
        if (hasAccess == true) {
            syncOfflineSwitch()
        }

    }

    private fun bindArtist(binding: ArtistBinding, mediaItem: MediaItem) {
        binding.setHighlightColour(colours?.highlightColour)
        binding.setPrimaryColour(colours?.primaryColour)
        binding.iconUri = mediaItem.description.iconUri
        binding.title = mediaItem.description.title
        binding.offlineVisibility = if (hasAccess == true) View.VISIBLE else View.GONE
    }

    private fun bindAlbum(
        binding: AlbumItemBinding,
        mediaItem: MediaItem,
        totalNumberOfAlbumTracks: Int?
    ) {
        binding.highlightColour = colours?.highlightColour
        // A null count is shown as the text "null".
        binding.numberOfTracks.text = totalNumberOfAlbumTracks.toString()
        binding.year.text = mediaItem.description.subtitle
        binding.primaryColour = colours?.primaryColour
        binding.iconUri = mediaItem.description.iconUri
        binding.title = mediaItem.description.title
        binding.offlineVisibility = if (hasAccess == true) View.VISIBLE else View.GONE
    }

    /**
     * Turning the switch on needs a channel id, a primary colour string (else it throws) and a
     * non-null checkAccess result. If checkAccess returns null, the listener returns before
     * storing or sending anything. The cast to the holder throws if no tagged ancestor is found.
     */
    private val offlineChangeListener = CompoundButton.OnCheckedChangeListener { compoundButton, isChecked ->
        val listItemView = findParentGroup(compoundButton)
        val groupHolder = listItemView?.tag as AudioCollectionViewHolder
        val contextualMediaId = mediaItemRef?.get()?.description?.mediaId
        if (isChecked) {
            val contextualMediaId = ArgumentUtils.getChannelId(contextualMediaId)
            if (contextualMediaId != null) {
                val application = LanlaRixPlayerApplication.getInstance()
                if (colours?.primaryColourString == null) throw NullPointerException()

                if (application.checkAccess(compoundButton, contextualMediaId) == null) {
                    if (LOG.isEnabled) {
                        StringBuilder("User not logged in / subscribed to a paid bundle on channel ")
                            .append(contextualMediaId).append(". Launching login activity...")
                    }
                    return@OnCheckedChangeListener
                }
            }
            if (LOG.isEnabled) {
            }
        }
        // Turning off skips the access check. The item keeps the new state for the next bind.
        mediaItemRef?.get()?.description?.extras?.putBoolean("MEDIADESCRIPTION_EXTRA_ALBUM_OFFLINE_REQUESTED", isChecked)
        // The row holder found through the tag does the expand and send, not necessarily the one
        // that owns this listener.
        groupHolder.handleOfflineToggle(listItemView!!, isChecked)
        val offlineSwitch = listItemView.findViewById<SwitchCompat>(R.id.offline)
        applySwitchColours(offlineSwitch, isChecked)
    }

    /**
     * Sets the checked state first, so the tint below matches it; the layout must contain
     * R.id.offline.
     */
    private fun syncOfflineSwitch() {
        val offlineSwitch = itemView.findViewById<SwitchCompat>(R.id.offline)
        updateOfflineSwitch(offlineSwitch)
        applySwitchColours(offlineSwitch, offlineSwitch!!.isChecked)
    }

    /**
     * The listener is detached around setChecked so that syncing does not fire an offline request.
     * This method is also the only place the listener is ever attached. When the request is true
     * and the switch is already checked, nothing changes; the false branch always resets.
     */
    private fun updateOfflineSwitch(switchCompat: SwitchCompat?) {
        if (Logging.LOG.isEnabled) {
            StringBuilder("Setting offline requested as '").append(offlineRequested).append('\'')
        }
        if (offlineRequested == true) {
            if (switchCompat!!.isChecked != offlineRequested) {
                switchCompat.setOnCheckedChangeListener(null)
                switchCompat.setChecked(true)
                switchCompat.setOnCheckedChangeListener(offlineChangeListener)
            }
        } else {
            switchCompat!!.setOnCheckedChangeListener(null)
            switchCompat.setChecked(false)
            switchCompat.setOnCheckedChangeListener(offlineChangeListener)
        }
    }

    private fun handleOfflineToggle(parent: ViewGroup, isChecked: Boolean) {

        val contextualMediaId = mediaItemRef?.get()?.description?.mediaId

        if (Logging.LOG.isEnabled) {
            StringBuilder("Called with '").append(isChecked).append("' for contextualMediaId: ")
                .append(contextualMediaId).append("...")
        }

        if (contextualMediaId != null) {

            val groupPosition1 = groupPosition

            // The group is expanded whether the switch was turned on or off, but only when the row
            // sits directly in an ExpandableListView and setGroupPosition gave a position.
            if (parent.parent is ExpandableListView && groupPosition1 != null) {
                if (Logging.LOG.isEnabled) {
                }
                val expandableListView = parent.parent as ExpandableListView
                expandableListView.expandGroup(groupPosition1)
                updateExpandedIcon(true)
            } else if (Logging.LOG.isEnabled) {
            }

            sendOfflineAction(parent, isChecked)
        }
    }

    /**
     * Sends the same request two ways. With no host activity or media controller, the custom
     * action is silently skipped, but MusicService.sendOffline still runs, even with a null item.
     */
    private fun sendOfflineAction(parent: ViewGroup, isChecked: Boolean) {

        val activity = ColourUtils.getHostActivity(parent)
        val mediaController = activity?.mediaControllerCompat

        val contextualMediaId = mediaItemRef?.get()?.description?.mediaId
        val title = mediaItemRef?.get()?.description?.title?.toString()

        val extras = Bundle().apply {
            putString("CUSTOM_ACTION_BUNDLE_KEY_CONTEXTUAL_MEDIA_ID", contextualMediaId)
            putString("CUSTOM_ACTION_BUNDLE_KEY_TITLE", title)
            putBoolean("CUSTOM_ACTION_BUNDLE_KEY_REQUEST_OFFLINE", isChecked)
        }

        if (Logging.LOG.isEnabled) {
        }

        mediaController?.transportControls
            ?.sendCustomAction("com.lanlarix.android.player.offline", extras)

        MusicService.sendOffline(mediaItemRef?.get(), isChecked)
    }

    /**
     * Checked gives the highlight thumb and a half-alpha highlight track; unchecked gives a
     * darkened highlight thumb and the theme's colorControlNormal track. It throws if no highlight
     * colour was resolved.
     */
    private fun applySwitchColours(switchCompat: SwitchCompat?, isChecked: Boolean) {
        val highlightColour = colours?.highlightColour ?: throw NullPointerException()
        val thumbColour = if (isChecked) {
            highlightColour
        } else {
            ColourUtils.darken(highlightColour)
        }
        val trackColour = if (isChecked) {
            ColourUtils.withHalfAlpha(highlightColour)
        } else {
            ThemeUtils.resolveAttrColour(
                itemView.context,
                R.attr.colorControlNormal
            )!!
        }
        ColourUtils.tintDrawable(switchCompat!!.thumbDrawable, thumbColour)
        ColourUtils.tintDrawable(switchCompat.trackDrawable, trackColour)
    }

    /**
     * Rotation 0 means expanded and 180 means collapsed; the layout must contain
     * R.id.expandableIcon.
     */
    fun updateExpandedIcon(isExpanded: Boolean) {
        if (expanded != isExpanded) {
            expanded = isExpanded
        }
        itemView.findViewById<ImageView>(R.id.expandableIcon)!!
            .apply { rotation = if (expanded!!) 0f else 180f }
    }

    companion object {

        private val LOG = Logger(Level.WARNING, AudioCollectionViewHolder::class.java.simpleName)

        /**
         * Walks up the parent chain to the first ViewGroup tagged with a holder and returns null
         * once it passes the root.
         */
        private fun findParentGroup(button: CompoundButton): ViewGroup? {
            var parent: ViewParent? = button.parent
            while (parent != null) {
                if (parent is ViewGroup && parent.getTag() is AudioCollectionViewHolder) {
                    return parent
                }
                parent = parent.parent
            }
            return null
        }
    }
}
