/*
 * Concrete binding for the artist detail layout. It maps the inflated views into the base class
 * fields and records each changed variable as a bit in a dirty mask. On executeBindings it pushes
 * only the changed values into the views. Each setter stores its value, sets its bit under the
 * lock, notifies listeners and requests a rebind, and executeBindings snapshots and clears the
 * mask before using it. Clicks on the video area come back through onClick to the presenter. The
 * included error view binding is invalidated, given the lifecycle owner and executed together with
 * this one.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.lanlarix.android.player.R;
import com.lanlarix.kit.database.model.Artist;

public final class ArtistDetailVideoBinding extends ArtistDetailBinding implements ClickListenerImpl.ClickCallback {
    private static final ViewDataBinding.IncludedLayouts includes;
    private static final SparseIntArray viewsWithIds;

    static {
        // Eleven views are mapped in all. The include_video_error layout sits inside view 1, the
        // video container, and its binding is stored at index 6.
        includes = new ViewDataBinding.IncludedLayouts(11);
        includes.setIncludes(1
                , new String[]{"include_video_error"}
                , new int[]{6}
                , new int[]{R.layout.include_video_error});
        // Views that have ids but no binding expressions, mapped to indexes 7 to 10 as used in the
        // constructor below.
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.guideline_start, 7);
        viewsWithIds.put(R.id.guideline_end, 8);
        viewsWithIds.put(R.id.thumbnail, 9);
        viewsWithIds.put(R.id.footer, 10);
    }

    private final View.OnClickListener callback1;
    /**
     * Bits: 1 error view changed, 2 presenter, 4 videoState, 8 artist, 16 full rebind from
     * invalidateAll. Bits 32, 64, 128 and 256 are set only on the local copy inside
     * executeBindings. The constructor's invalidateAll call replaces the -1 start value.
     */
    private long dirtyFlags = -1;

    public ArtistDetailVideoBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, includes, viewsWithIds));
    }
    private ArtistDetailVideoBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Index map: 0 scroll (the root), 1 video container, 2 cover, 3 badge, 4 video area, 5
        // information text, 6 error view binding, 7 and 8 start and end guidelines, 9 thumbnail,
        // 10 footer.
        super(bindingComponent, root, (AspectRatioFrameLayout) bindings[1], (ImageView) bindings[9],
                (ErrorViewBinding) bindings[6], (ImageView) bindings[2], (ScrollView) bindings[0],
                (FrameLayout) bindings[3], (FrameLayout) bindings[4], (Guideline) bindings[8],
                (Guideline) bindings[7], (TextView) bindings[5], (FrameLayout) bindings[10]);
        // Clears the tags the layout used to mark bound views, now that those views have been
        // looked up.
        this.videoContainer.setTag(null);
        this.cover.setTag(null);
        this.scroll.setTag(null);
        this.badge.setTag(null);
        this.videoArea.setTag(null);
        this.informationText.setTag(null);
        setRootTag(root);
        // Source id 1 identifies this listener to onClick. The listener is attached to the video
        // area on the first full bind.
        this.callback1 = new ClickListenerImpl(this, 1);
        invalidateAll();
    }
    @Override
    public final void invalidateAll() {
        synchronized(this) {
            // Assigns 16 rather than OR-ing it in, which drops other pending bits. That is
            // harmless, because 16 alone matches every mask executeBindings checks (18, 20 and
            // 24).
            dirtyFlags = 16;
        }
        // The included binding is invalidated too, so executeBindingsOn rebinds it fully.
        errorView.invalidateAll();
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            if(dirtyFlags != 0) {
                return true;
            }
        }
        if(errorView.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean setVariable(int variableId, Object variable)  {
        // Each id equals the one the matching setter passes to notifyPropertyChanged. Unknown ids
        // return false and change nothing.
        switch(variableId) {
            default:
                return false;
            case 9: {
                setPresenter((ArtistVideoFragment) variable);

                return true;
            }
            case 78: {
                setVideoState((ArtistColours) variable);

                return true;
            }
            case 46: {
                setArtist((Artist) variable);

                return true;
            }
        }
    }

    @Override
    public final void setPresenter(ArtistVideoFragment presenter) {
        this.presenter = presenter;
        synchronized(this) {
            // Bit 2 drives only the cover image in executeBindings.
            dirtyFlags |= 2;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }
    @Override
    public final void setVideoState(ArtistColours videoState) {
        this.videoState = videoState;
        synchronized(this) {
            dirtyFlags |= 4;
        }
        notifyPropertyChanged(78);
        super.requestRebind();
    }
    @Override
    public final void setArtist(Artist artist) {
        this.artist = artist;
        synchronized(this) {
            dirtyFlags |= 8;
        }
        notifyPropertyChanged(46);
        super.requestRebind();
    }

    @Override
    public final void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        errorView.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId) {
        // Only local field 0, the error view binding, is observed; any other id reports no change.
        if (localFieldId != 0) {
            return false;
        }
        return onChangeErrorView(fieldId);
    }
    // Field 0 is the included error view binding.
    private boolean onChangeErrorView(int fieldId) {
        // A change to the whole included binding sets bit 1, and returning true reports that a
        // change happened.
        if (fieldId == 0) {
            synchronized(this) {
                dirtyFlags |= 1;
                return true;
            }
        }
        return false;
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags;
        // Snapshot and clear under the lock, so a setter that runs during the bind sets bits for
        // the next pass and its change is not lost.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        ArtistVideoFragment presenter = this.presenter;
        ArtistColours videoState = this.videoState;
        Artist artist = this.artist;
        // Mask 18 is presenter (2) or full rebind (16). Example: after only setVideoState,
        // dirtyFlags is 4, so coverUrl stays null and loadImage below, guarded by the same mask,
        // is skipped.
        String coverUrl = (dirtyFlags & 18) != 0 && presenter != null ? presenter.getWelcomeVideoUrl() : null;
        // Mask 20 is videoState (4) or full rebind (16). A null state gives a null colour to
        // setBadgeColour.
        Integer badgeColour = (dirtyFlags & 20) != 0 && videoState != null ? videoState.primaryColour : null;
        String artistInformation;
        boolean hasPromoVideo;
        // Mask 24 is artist (8) or full rebind (16). A null artist gives null text and no promo
        // video.
        if ((dirtyFlags & 24) != 0) {
            String artistPromoVideoUrl;
            if (artist != null) {
                artistPromoVideoUrl = artist.promoVideoUrl;
                artistInformation = artist.information;
            } else {
                artistInformation = null;
                artistPromoVideoUrl = null;
            }
            hasPromoVideo = artistPromoVideoUrl != null;
            if (hasPromoVideo) {
                // Bits 64 and 32 mark which branch ran. Only 32 is read afterwards, to decide
                // whether the welcome video URL is checked.
                dirtyFlags |= 64;
            } else {
                dirtyFlags |= 32;
            }
        } else {
            artistInformation = null;
            hasPromoVideo = false;
        }
        // The welcome video is only checked when there is no promo video.
        boolean hasWelcomeVideo = (dirtyFlags & 32) != 0
                && (artist != null ? artist.welcomeVideoURLString : null) != null;
        int videoVisibility;
        // Example: promoVideoUrl null and welcomeVideoURLString set gives bit 32, so
        // hasWelcomeVideo is true and the container becomes VISIBLE. Both null makes it GONE.
        if ((dirtyFlags & 24) != 0) {
            boolean hasVideo = hasPromoVideo || hasWelcomeVideo;
            if (hasVideo) {
                dirtyFlags |= 256;
            } else {
                dirtyFlags |= 128;
            }
            videoVisibility = hasVideo ? View.VISIBLE : View.GONE;
        } else {
            // Never applied, because setVisibility below runs only under the same mask 24.
            videoVisibility = 0;
        }
        // Only invalidateAll sets bit 16, so the fixed ratio and the click listener are applied on
        // full rebinds, not on every variable change.
        if ((dirtyFlags & 16) != 0) {
            // 16:9
            videoContainer.setAspectRatio(1.7777778F);
            videoArea.setOnClickListener(callback1);
        }
        if ((dirtyFlags & 24) != 0) {
            videoContainer.setVisibility(videoVisibility);
            BindingAdapters.setText(informationText, artistInformation);
        }
        if ((dirtyFlags & 18) != 0) {
            BindingAdapters.loadImage(cover, coverUrl);
        }
        if ((dirtyFlags & 20) != 0) {
            BindingAdapters.setBadgeColour(badge, badgeColour);
        }

        // Runs the included error view binding's pending work after this binding's own views.
        executeBindingsOn(errorView);
    }
    @Override
    public final void onClick(int sourceId, View callbackArg_0) {
        ArtistVideoFragment presenter = this.presenter;
        // The presenter is read when the click happens, so one set after binding is still used;
        // with none set the click does nothing.
        if (presenter != null) {
            presenter.onPlayClicked(callbackArg_0);
        }
    }
}
