/*
 * Immutable value object for one child item of a category: identity, text fields, media URLs, a
 * date in seconds, tier and bundle membership, and display flags. Objects are built through the
 * public constructor, which nulls chosen optional arguments by mask and passes the rest to the
 * private constructor. Equality, hashing and the string form cover all seventeen fields, so two
 * items with the same values are interchangeable as map keys or list elements.
 * getPadlockVisibility combines the tier flag and bundle list with a subscription check from the
 * grid hosting the item to decide whether a lock icon shows.
 */
package unnamed;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;
import java.util.Collection;

public final class CategoryChildViewModel {
    private final Integer id;
    private final String title;
    private final String artist;
    private final String imageUrl;
    private final String videoSource;
    private final String videoUrl;
    private final String body;
    private final Long dateSeconds;
    private final boolean freeTier;
    /**
     * Bundle names stored as given, possibly null or empty; getPadlockVisibility hands them to the
     * grid's subscription check.
     */
    private final Collection<String> onBundles;
    private final Boolean commentsEnabled;
    private final Character contentType;
    private final String subtitle;
    private final String performerNames;
    private final String imageCaption;
    private final Integer duration;
    private final String lyrics;

    /**
     * Stores every argument unchanged; duration and lyrics have no parameter and are set to null
     * here, and because the public constructor delegates to this one, getDuration and
     * getLyricsValue return null for every instance.
     */
    private CategoryChildViewModel(final Integer id, final String title, final String artist, final String imageUrl,
                           final String videoSource, final String videoUrl, final String body, final Long dateSeconds,
                           final boolean freeTier, final Collection<String> onBundles, final Boolean commentsEnabled,
                           final Character contentType, final String subtitle, final String performerNames,
                           final String imageCaption) {
        super();
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.imageUrl = imageUrl;
        this.videoSource = videoSource;
        this.videoUrl = videoUrl;
        this.body = body;
        this.dateSeconds = dateSeconds;
        this.freeTier = freeTier;
        this.onBundles = onBundles;
        this.commentsEnabled = commentsEnabled;
        this.contentType = contentType;
        this.subtitle = subtitle;
        this.performerNames = performerNames;
        this.imageCaption = imageCaption;
        this.duration = null;
        this.lyrics = null;
    }

    public final Integer getId() {
        return id;
    }

    public final String getTitle() {
        return title;
    }

    public final String getArtist() {
        return artist;
    }

    public final String getImageUrl() {
        return imageUrl;
    }

    public final String getVideoSource() {
        return videoSource;
    }

    public final String getVideoUrl() {
        return videoUrl;
    }

    public final String getBody() {
        return body;
    }

    public final Long getDateSeconds() {
        return dateSeconds;
    }

    public final boolean isFreeTier() {
        return freeTier;
    }

    public final Collection<String> getOnBundles() {
        return onBundles;
    }

    public final Boolean getCommentsEnabled() {
        return commentsEnabled;
    }

    public final Character getContentType() {
        return contentType;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final String getPerformerNames() {
        return performerNames;
    }

    public final String getImageCaption() {
        return imageCaption;
    }

    public final Integer getDuration() {
        return duration;
    }

    // Each bit set in defaultsMask replaces the matching argument with null.
    public CategoryChildViewModel(final Integer id, final String title, final String artist, final String imageUrl, final String videoSource, final String videoUrl, final String body, final Long dateSeconds, final boolean freeTier, final Collection onBundles, final Boolean commentsEnabled, final Character contentType, final String subtitle, final String performerNames, final String imageCaption, final int defaultsMask) {
        // Only nine bits are tested, each equal to 1 shifted left by the argument's position
        // counting from zero: 8 through 128 cover imageUrl to dateSeconds, and 2048 through 16384
        // cover contentType to imageCaption. id, title, artist, freeTier, onBundles and
        // commentsEnabled pass through whatever the mask holds. Example: a mask of 72 is 8 plus
        // 64, so imageUrl and body become null and everything else is kept.
        this(id, title, artist,
                (defaultsMask & 8) != 0 ? null : imageUrl,
                (defaultsMask & 16) != 0 ? null : videoSource,
                (defaultsMask & 32) != 0 ? null : videoUrl,
                (defaultsMask & 64) != 0 ? null : body,
                (defaultsMask & 128) != 0 ? null : dateSeconds,
                freeTier, onBundles, commentsEnabled,
                (defaultsMask & 2048) != 0 ? null : contentType,
                (defaultsMask & 4096) != 0 ? null : subtitle,
                (defaultsMask & 8192) != 0 ? null : performerNames,
                (defaultsMask & 16384) != 0 ? null : imageCaption);
    }

    public final String getLyricsValue() {
        return this.lyrics;
    }

    /**
     * Returns View.GONE to hide the padlock or View.VISIBLE to show it. The padlock is
     * hidden for free-tier items, or when gridContext reports a subscription to any of onBundles.
     */
    public final int getPadlockVisibility(final CollectionItemView gridContext) {
        // A null gridContext throws here before any check, even for a free-tier item.
        Intrinsics.checkParameterIsNotNull(gridContext, "gridContext");
        // Free tier is checked first, so the grid's subscription check is never called for
        // free-tier items.
        if (this.freeTier) {
            // The message is only built when debug logging is on, so string concatenation is
            // skipped on ordinary calls.
            if (CategoryLogs.getLogger().isDebugEnabled()) {
                String msg = "'" + this.title + " has freeTier: " + this.freeTier + ", returning no padlock";
                CategoryLogs.getLogger().debug(msg);
            }

            return View.GONE;
        } else if (gridContext.isSubscribedToAnyBundle(this.onBundles)) {
            if (CategoryLogs.getLogger().isDebugEnabled()) {
                String msg = "'" + this.title + " has freeTier: " + this.freeTier + " and onBundles '" + this.onBundles + "', isUserSubscribedToBundle() returned false, returning no padlock";
                CategoryLogs.getLogger().debug(msg);
            }

            return View.GONE;
        } else {
             if (CategoryLogs.getLogger().isDebugEnabled()) {
                 String msg = "'" + this.title + " has freeTier: " + this.freeTier + " and onBundles '" + this.onBundles + "', isUserSubscribedToBundle() returned false, returning padlock";
                 CategoryLogs.getLogger().debug(msg);
             }
             // Reached only for items that are not free tier and whose bundles the grid reports no
             // subscription to.
             return View.VISIBLE;
        }
    }

    @Override
    public final boolean equals(final Object other) {
        // The same reference is equal at once; otherwise every field must match, with areEqual
        // treating two nulls as equal.
        if (this != other) {
            if (!(other instanceof CategoryChildViewModel)) {
                return false;
            } else {
                CategoryChildViewModel that = (CategoryChildViewModel)other;
                if (!Intrinsics.areEqual(this.id, that.id) || !Intrinsics.areEqual(this.title, that.title) || !Intrinsics.areEqual(this.artist, that.artist) || !Intrinsics.areEqual(this.imageUrl, that.imageUrl) || !Intrinsics.areEqual(this.videoSource, that.videoSource) || !Intrinsics.areEqual(this.videoUrl, that.videoUrl) || !Intrinsics.areEqual(this.body, that.body) || !Intrinsics.areEqual(this.dateSeconds, that.dateSeconds) || this.freeTier != that.freeTier || !Intrinsics.areEqual(this.onBundles, that.onBundles) || !Intrinsics.areEqual(this.commentsEnabled, that.commentsEnabled) || !Intrinsics.areEqual(this.contentType, that.contentType) || !Intrinsics.areEqual(this.subtitle, that.subtitle) || !Intrinsics.areEqual(this.performerNames, that.performerNames) || !Intrinsics.areEqual(this.imageCaption, that.imageCaption) || !Intrinsics.areEqual(this.duration, that.duration) || !Intrinsics.areEqual(this.lyrics, that.lyrics)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        Integer id = this.id;
        // A 31-multiplier fold over the same seventeen fields that equals compares, so equal
        // objects hash alike; a null field adds 0 and freeTier adds 1 or 0. Example: with id 5 and
        // all else null or false, the result is 5 times 31 to the 16th power, wrapped to int.
        int result = id != null ? id.hashCode() : 0;
        String title = this.title;
        result = result * 31 + (title != null ? title.hashCode() : 0);
        String artist = this.artist;
        result = result * 31 + (artist != null ? artist.hashCode() : 0);
        String imageUrl = this.imageUrl;
        result = result * 31 + (imageUrl != null ? imageUrl.hashCode() : 0);
        String videoSource = this.videoSource;
        result = result * 31 + (videoSource != null ? videoSource.hashCode() : 0);
        String videoUrl = this.videoUrl;
        result = result * 31 + (videoUrl != null ? videoUrl.hashCode() : 0);
        String body = this.body;
        result = result * 31 + (body != null ? body.hashCode() : 0);
        Long dateSeconds = this.dateSeconds;
        result = result * 31 + (dateSeconds != null ? dateSeconds.hashCode() : 0);
        boolean freeTier = this.freeTier;
        result = result * 31 + (freeTier ? 1 : 0);
        Collection onBundles = this.onBundles;
        result = result * 31 + (onBundles != null ? onBundles.hashCode() : 0);
        Boolean commentsEnabled = this.commentsEnabled;
        result = result * 31 + (commentsEnabled != null ? commentsEnabled.hashCode() : 0);
        Character contentType = this.contentType;
        result = result * 31 + (contentType != null ? contentType.hashCode() : 0);
        String subtitle = this.subtitle;
        result = result * 31 + (subtitle != null ? subtitle.hashCode() : 0);
        String performerNames = this.performerNames;
        result = result * 31 + (performerNames != null ? performerNames.hashCode() : 0);
        String imageCaption = this.imageCaption;
        result = result * 31 + (imageCaption != null ? imageCaption.hashCode() : 0);
        Integer duration = this.duration;
        result = result * 31 + (duration != null ? duration.hashCode() : 0);
        String lyrics = this.lyrics;
        return result * 31 + (lyrics != null ? lyrics.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // Lists all seventeen fields in declaration order; a null field prints as the text null.
        return "CategoryChildViewModel(id=" + this.id + ", title=" + this.title + ", artist=" + this.artist + ", imageUrl=" + this.imageUrl + ", videoSource=" + this.videoSource + ", videoUrl=" + this.videoUrl + ", body=" + this.body + ", dateSeconds=" + this.dateSeconds + ", freeTier=" + this.freeTier + ", onBundles=" + this.onBundles + ", commentsEnabled=" + this.commentsEnabled + ", contentType=" + this.contentType + ", subtitle=" + this.subtitle + ", performerNames=" + this.performerNames + ", imageCaption=" + this.imageCaption + ", duration=" + this.duration + ", lyrics=" + this.lyrics + ")";
    }
}
