/*
 * Fills the header row of a post's comment list from separate inputs, each setting its own dirty
 * bit. The view model and list header share bit 1 (title, subtitle, body), the root comment entry
 * uses bit 2 (entry visibility and text), and the share colours use bit 4 (share button).
 * executeBindings redraws only the groups whose bits were set since the last pass, so setting one
 * input does not reset the others' views.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.listviewitem.FeedItemViewModel;
import com.lanlarix.android.player.ui.listviewitem.NewCommentEntryView;

/**
 * Binding of include_post_bottom, the header row of the post detail's comment list: title, date,
 * body, share button and the entry for a new root comment.
 */
public final class PostBottomBinding extends DirtyFlagsBinding {
    public final TextView title;
    public final TextView subtitle;
    public final TextView bodyText;
    public final TextView shareButton;
    public final View commentEntryAnchor;
    public final EditText commentInput;
    public final View commentSendButton;

    private FeedItemViewModel viewModel;
    private String listHeader;
    private NewCommentEntryView rootCommentEntry;
    private FeedItemDetailFragment.CommentsPagedRxAdapter commentsAdapter;
    private ThemeColors shareColors;

    public PostBottomBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        title = root.findViewById(R.id.post_detail_title);
        subtitle = root.findViewById(R.id.post_detail_subtitle);
        bodyText = root.findViewById(R.id.post_body_text);
        shareButton = root.findViewById(R.id.post_share_button);
        commentEntryAnchor = root.findViewById(R.id.comment_entry_anchor);
        commentInput = root.findViewById(R.id.comment_input);
        commentSendButton = root.findViewById(R.id.comment_send_button);
        root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void setViewModel(FeedItemViewModel viewModel) {
        this.viewModel = viewModel;
        markDirty(1);
    }

    public void setListHeader(String listHeader) {
        this.listHeader = listHeader;
        markDirty(1);
    }

    public NewCommentEntryView getRootCommentEntry() {
        return rootCommentEntry;
    }

    public void setRootCommentEntry(NewCommentEntryView rootCommentEntry) {
        this.rootCommentEntry = rootCommentEntry;
        // The entry is also tagged on the anchor view under comment_entry_view, so code holding
        // only that view can reach it.
        commentEntryAnchor.setTag(R.id.comment_entry_view, rootCommentEntry);
        markDirty(2);
    }

    public FeedItemDetailFragment.CommentsPagedRxAdapter getCommentsAdapter() {
        return commentsAdapter;
    }

    public void setCommentsAdapter(FeedItemDetailFragment.CommentsPagedRxAdapter commentsAdapter) {
        // Only stored: it marks nothing dirty and executeBindings does not read it.
        this.commentsAdapter = commentsAdapter;
    }

    public void setShareColors(ThemeColors shareColors) {
        this.shareColors = shareColors;
        markDirty(4);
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
    protected void executeBindings() {
        long flags = takeDirtyFlags();
        if ((flags & 1) != 0) {
            // The post title wins; the list header shows only when there is no model or the model
            // has no title.
            title.setText(viewModel != null && viewModel.getTitle() != null ? viewModel.getTitle() : listHeader);
            String sub = viewModel != null ? join(viewModel.getAuthor(), viewModel.getDateText()) : null;
            subtitle.setText(sub);
            // Only a null subtitle hides the line: an empty author with an empty date makes join
            // return an empty string, which leaves the line visible but blank.
            subtitle.setVisibility(sub != null ? View.VISIBLE : View.GONE);
            // An HTML body ('R') is formatted by the fragment; any other body is shown as it is.
            if (viewModel != null && viewModel.hasBody() && !Character.valueOf('R').equals(viewModel.getBodyFormat())) {
                bodyText.setText(viewModel.getBody());
            }
        }
        if ((flags & 2) != 0) {
            commentEntryAnchor.setVisibility(rootCommentEntry != null ? View.VISIBLE : View.GONE);
            String text = rootCommentEntry != null ? rootCommentEntry.getText() : null;
            // setText on an EditText resets its cursor, so the input is rewritten only when its
            // text differs; a null entry text compares as an empty string.
            if (!String.valueOf(text != null ? text : "").equals(commentInput.getText().toString())) {
                commentInput.setText(text);
            }
        }
        if ((flags & 4) != 0) {
            // Without share colours the button is hidden rather than shown in default colours.
            shareButton.setVisibility(shareColors != null ? View.VISIBLE : View.GONE);
            if (shareColors != null) {
                shareButton.setTextColor(shareColors.foreground);
                shareButton.setBackgroundTintList(ColorStateList.valueOf(shareColors.background));
            }
        }
    }

    /**
     * Joins author and date with a middle dot, dropping whichever is null or empty: ("a", "b")
     * gives "a · b", (null, "b") gives "b", and ("a", "") gives "a".
     */
    private static String join(String first, String second) {
        if (first == null || first.isEmpty()) {
            return second;
        }
        return second == null || second.isEmpty() ? first : first + " · " + second;
    }
}
