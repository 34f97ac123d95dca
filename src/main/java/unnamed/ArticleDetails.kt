/*
 * Holds one article's fields, with equals and hashCode written by hand so the three arrays compare
 * by content rather than by reference; equals checks only id and those arrays, ignoring the other
 * fields.
 */
package unnamed

data class ArticleDetails(
        val id: Int,
        val title: String,
        val subtitle: String,
        val performerNames: Array<String>,
        val bodyHtml: String,
        val createdAt: Long,
        val updatedAt: Long,
        val showDate: Boolean,
        val bundleUniqueNames: Array<String>,
        val hasCommentsEnabled: Boolean,
        val attachments: Array<Any>,
        val coverImage: CoverImage
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ArticleDetails

        if (id != other.id) return false
        if (!performerNames.contentEquals(other.performerNames)) return false
        if (!bundleUniqueNames.contentEquals(other.bundleUniqueNames)) return false
        if (!attachments.contentEquals(other.attachments)) return false

        return true
    }

    override fun hashCode(): Int {
        // Leaves id out, which still keeps the contract: equal objects share array contents and so
        // share this hash, while two articles differing only in id simply collide.
        var result = performerNames.contentHashCode()
        result = 31 * result + bundleUniqueNames.contentHashCode()
        result = 31 * result + attachments.contentHashCode()
        return result
    }
}
