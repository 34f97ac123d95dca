package unnamed;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.listviewitem.FeedItemViewModel;

/**
 * Binding of include_post_top, the media part of the post detail: header image, play mark, the
 * video area (holding the player fragment) and the video error.
 */
public final class PositionIndicatorBinding extends ViewDataBinding {
    public final ImageView header;
    public final View playOverlay;
    public final View videoLayout;
    public final ErrorViewBinding videoError;

    private FeedItemViewModel viewModel;
    private long dirtyFlags = -1;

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
        synchronized (this) {
            dirtyFlags |= 1;
        }
        requestRebind();
    }

    public FeedItemViewModel getViewModel() {
        return viewModel;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == 13) {
            setViewModel((FeedItemViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = -1;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long flags;
        synchronized (this) {
            flags = dirtyFlags;
            dirtyFlags = 0;
        }
        if ((flags & 1) != 0 && viewModel != null) {
            FeedItemBinding.loadImage(header, viewModel.getImageUrl());
        }
    }
}
