/*
 * Declares the binding for the artist detail layout (fragment_info). It holds that layout's views,
 * the binding of its included error view, and three bound variables: a colour state for the video,
 * a presenter fragment and an artist. Subclasses store and apply these variables. Callers get an
 * instance from inflate, which asks DataBindingUtil for the layout's generated binding, and then
 * pass each variable through its abstract setter.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.lanlarix.android.player.R;
import com.lanlarix.kit.database.model.Artist;

public abstract class ArtistDetailBinding extends ViewDataBinding {
    public final ErrorViewBinding errorView;
    public final ImageView cover;
    public final FrameLayout footer;
    public final TextView informationText;
    public final FrameLayout videoArea;
    public final Guideline guidelineStart;
    public final ScrollView scroll;
    public final Guideline guidelineEnd;
    public final AspectRatioFrameLayout videoContainer;
    public final FrameLayout badge;
    public final ImageView thumbnail;
    protected ArtistColours videoState;
    protected ArtistVideoFragment presenter;
    protected Artist artist;

    /**
     * The parameters come in a different order from the fields, so subclasses must pass each view
     * in exactly this position. The 1 given to the base class is the number of local fields it may
     * observe; the only one is the included error view binding.
     */
    protected ArtistDetailBinding(DataBindingComponent bindingComponent, View rootView, AspectRatioFrameLayout videoContainer, ImageView thumbnail, ErrorViewBinding error, ImageView cover, ScrollView scroll, FrameLayout badge, FrameLayout videoArea, Guideline guidelineEnd, Guideline guidelineStart, TextView informationText, FrameLayout footer) {
        super(bindingComponent, rootView, 1);

        this.videoContainer = videoContainer;
        this.thumbnail = thumbnail;

        errorView = error;
        // Registers the included binding as contained in this one; subclasses then run it through
        // executeBindingsOn during their own bind.
        setContainedBinding(errorView);

        this.cover = cover;
        this.scroll = scroll;
        this.badge = badge;
        this.videoArea = videoArea;
        this.guidelineEnd = guidelineEnd;
        this.guidelineStart = guidelineStart;
        this.informationText = informationText;
        this.footer = footer;
    }

    public static ArtistDetailBinding inflate(LayoutInflater inflater,
                                              ViewGroup root) {
        // Uses the process-wide default binding component, so callers need not supply one.
        return inflate(inflater, root, DataBindingUtil.getDefaultComponent());
    }

    private static ArtistDetailBinding inflate(LayoutInflater inflater,
                                               ViewGroup root, DataBindingComponent bindingComponent) {
        // Inflates without attaching to root; the caller adds the returned view. The cast holds
        // only while fragment_info generates an ArtistDetailBinding subclass.
        return (ArtistDetailBinding) DataBindingUtil
                .inflate(inflater, R.layout.fragment_info, root, false, bindingComponent);
    }

    public abstract void setVideoState(ArtistColours videoState);

    public abstract void setPresenter(ArtistVideoFragment presenter);

    public abstract void setArtist(Artist artist);
}
