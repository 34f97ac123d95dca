package unnamed

import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView

/**
 * A [View.OnClickListener] which, when [group] is an [ExpandableListView], collapses or expands
 * the group positioned at [groupPosition] and sets the [holder]'s expanded state to the opposite of [isExpanded].
 *
 * @property group the parent [ViewGroup] of the group view
 * @property isExpanded whether the group was expanded when its view was bound
 * @property groupPosition the position of the group in the adapter
 * @property holder the [AudioCollectionViewHolder] of the group view
 */
internal class ExpandCollapseClickListener(private val group: ViewGroup?,
                                           private val isExpanded: Boolean,
                                           private val groupPosition: Int,
                                           private val holder: AudioCollectionViewHolder) : View.OnClickListener {

    /**
     * isExpanded is the state when the view was bound. Later binds set a new listener with the
     * current state.
     */
    override fun onClick(v: View?) {
        // Clicks do nothing unless the parent is an ExpandableListView.
        if (group is ExpandableListView) {
            if (isExpanded) {
                if (ArtistStreamFragment2.logger5.isDebugEnabled()) {
                    ArtistStreamFragment2.logger5.debug(StringBuilder("Collapsing group at position ").append(groupPosition).append("...").toString())
                }
                group.collapseGroup(groupPosition)
            } else {
                if (ArtistStreamFragment2.logger5.isDebugEnabled()) {
                    ArtistStreamFragment2.logger5.debug(StringBuilder("Expanding group at position ").append(groupPosition).append("...").toString())
                }
                group.expandGroup(groupPosition)
            }
            // The holder and its expand icon are updated now instead of at the next bind.
            holder.updateExpandedIcon(!isExpanded)
        }
    }
}
