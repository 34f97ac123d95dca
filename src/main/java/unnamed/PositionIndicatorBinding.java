/*
 * Finds the post-detail media views in the first of its root views and redraws the header image
 * from the post's view model whenever that model is set.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;

import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.listviewitem.FeedItemViewModel;

/**
 * Binding of include_post_top, the media part of the post detail: header image, play mark, the
 * video area (holding the player fragment) and the video error.
 */
public final class PositionIndicatorBinding extends DirtyFlagsBinding {
    public final ImageView header;
    public final View playOverlay;
    public final View videoLayout;
    public final ErrorViewBinding videoError;

    private FeedItemViewModel viewModel;

    public PositionIndicatorBinding(DataBindingComponent bindingComponent, View[] roots) {
        super(bindingComponent, roots[0], 0);
        View root = roots[0];
        header = root.findViewById(R.id.post_header_image);
        playOverlay = root.findViewById(R.id.post_header_play_overlay);
        videoLayout = root.findViewById(R.id.post_video_layout);
        videoError = new ErrorViewBinding(bindingComponent, root.findViewById(R.id.post_video_error));
        root.setTag(null);
        setRootTag(roots);
        invalidateAll();
    }

    public void setViewModel(FeedItemViewModel viewModel) {
        this.viewModel = viewModel;
        markDirty(1);
    }

    public FeedItemViewModel getViewModel() {
        return viewModel;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only variable id 13 is held here; any other id returns false so the caller knows this
        // binding ignored it.
        if (variableId == 13) {
            setViewModel((FeedItemViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long flags = takeDirtyFlags();
        // The header is reloaded only when the model changed since the last pass and is not null,
        // so clearing the model leaves the old image in place. The play mark, video area and error
        // views are not touched here.
        if ((flags & 1) != 0 && viewModel != null) {
            FeedItemBinding.loadImage(header, viewModel.getImageUrl());
        }
    }
}
