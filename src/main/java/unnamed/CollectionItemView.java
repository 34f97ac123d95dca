/*
 * Contract for a fragment that lays out category items in a grid or list: it reports selection,
 * expansion and compact states, column count, a size resource and availability, checks bundle
 * subscriptions, and binds a child view model into an item view. Default methods hand off to
 * static helpers in DefaultImpls, which also holds getDimensionPixels for turning the size
 * resource into pixels. The default padlock rule for video collections asks the application
 * instance, not the implementor, so overriding isSubscribedToAnyBundle does not change that rule.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.kit.database.model.ContentCollection;
import com.lanlarix.kit.database.model.VideoCollection;

import java.util.Collection;

public interface CollectionItemView {

    final class DefaultImpls {
        public static float getDimensionPixels(CollectionItemView collectionItemView) {
            // The implementor must be a Fragment or this cast throws ClassCastException.
            Fragment fragment = (Fragment) collectionItemView;
            Context context = fragment.getContext();
            // The context is null while the fragment is not attached, and throwNpe then raises
            // NullPointerException.
            if (context == null) {
                Intrinsics.throwNpe();
            }

            Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
            // getDimension returns the resource value in pixels, scaled for the display density,
            // as a float.
            return context.getResources().getDimension(collectionItemView.getDimensionRes());
        }

        public static String getAspectRatio() {
            return "1:1";
        }

        /**
         * Accepts any non-null mode, so every view mode counts as supported unless an implementor
         * overrides it.
         */
        public static boolean isViewModeSupported(GridListSwitchableBrowserFragment.ViewMode viewmode) {
            Intrinsics.checkParameterIsNotNull(viewmode, "viewmode");
            return true;
        }

        /**
         * Returns the padlock visibility for a video collection: hidden when some or all of its content is
         * free tier, when it has no artist, or when the application reports access for its artist and bundles.
         *
         * @param videoCollection the video collection.
         * @param freeTierState   how much of the collection is free tier.
         * @return {@link View#GONE} or {@link View#VISIBLE}.
         */
        public static int getPadlockVisibility(final VideoCollection videoCollection, ContentCollection.FreeTierState freeTierState) {
            Intrinsics.checkParameterIsNotNull(videoCollection, "videoCollection");
            Intrinsics.checkParameterIsNotNull(freeTierState, "freeTierState");

            // Free content is checked first: SOME or ALL hides the lock without looking at the
            // artist or subscriptions, and any other state goes on to the checks below.
            if (kotlin.collections.ArraysKt.contains(new ContentCollection.FreeTierState[]{ContentCollection.FreeTierState.SOME, ContentCollection.FreeTierState.ALL}, freeTierState)) {
                return View.GONE;
            } else if (videoCollection.artistId == null) {
                if (CategoryLogs.getLogger().isErrorEnabled()) {
                    // A new Throwable is passed only so the log records the calling stack.
                    CategoryLogs.getLogger().error("getCollectionPadlockVisibility()", "videoCollection has null artistId: " + String.valueOf(videoCollection), new Throwable());
                }

                return View.GONE;
            } else {
                final LanlaRixPlayerApplication app = LanlaRixPlayerApplication.getInstance();
                final Integer artistId = videoCollection.artistId;
                Intrinsics.checkExpressionValueIsNotNull(artistId, "videoCollection.artistId");
                // The artist id and the collection's bundle names go to the application's
                // subscription check; true hides the lock, false shows it.
                final boolean subscribed = app.isSubscribedToArtist(artistId.intValue(), videoCollection.getAtLeastOneVideoOnBundles());
                return subscribed == true ? View.GONE : View.VISIBLE;
            }
        }
    }

    boolean isSelected();

    default boolean isViewModeSupported(GridListSwitchableBrowserFragment.ViewMode viewMode) {
        return DefaultImpls.isViewModeSupported(viewMode);
    }

    int getDimensionRes();

    /**
     * Square items unless an implementor overrides this.
     */
    default String getAspectRatio() {
        return DefaultImpls.getAspectRatio();
    }

    /** The part of its cell width an item fills. */
    default float getWidthFraction() {
        return 1f;
    }

    boolean isExpanded();

    boolean isCompact();

    ArtistColours getActions();

    boolean isAvailable();

    boolean isSubscribedToAnyBundle(Collection<String> bundles);

    void bindView(View view, CategoryChildViewModel item);

    int getColumnCount();

    default int getPadlockVisibility(VideoCollection videoCollection, ContentCollection.FreeTierState freeTierState) {
        return DefaultImpls.getPadlockVisibility(videoCollection, freeTierState);
    }
}
