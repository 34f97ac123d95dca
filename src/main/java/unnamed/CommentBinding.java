/*
 * Binds one comment row. setCommentView stores the comment and marks flag 1. executeBindings
 * indents the row by depth and fills author, date and text. It shows the replies button with a
 * plural count only while replies are unloaded, shows the reply button and entry as the comment
 * allows, and syncs the draft. setAdapter only stores the adapter for callers to read back.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.listviewitem.CommentView;
import com.lanlarix.android.player.ui.listviewitem.FeedItemViewModel;

/**
 * Binding of a comment row: author, date, text, the replies and reply buttons and the reply entry.
 * Replies are indented by their depth.
 */
public final class CommentBinding extends DirtyFlagsBinding {
    public final TextView author;
    public final TextView date;
    public final TextView content;
    public final TextView repliesButton;
    public final TextView replyButton;
    public final View replyEntry;
    public final EditText replyInput;
    public final View replySendButton;

    private CommentView commentView;
    private FeedItemDetailFragment.CommentsPagedRxAdapter adapter;

    public CommentBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        author = root.findViewById(R.id.comment_author);
        date = root.findViewById(R.id.comment_date);
        content = root.findViewById(R.id.comment_content);
        repliesButton = root.findViewById(R.id.comment_replies_button);
        replyButton = root.findViewById(R.id.comment_reply_button);
        replyEntry = root.findViewById(R.id.comment_reply_entry);
        replyInput = root.findViewById(R.id.comment_reply_input);
        replySendButton = root.findViewById(R.id.comment_reply_send_button);
        root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public CommentView getCommentView() {
        return commentView;
    }

    public void setCommentView(CommentView commentView) {
        this.commentView = commentView;
        markDirty(1);
    }

    public FeedItemDetailFragment.CommentsPagedRxAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(FeedItemDetailFragment.CommentsPagedRxAdapter adapter) {
        // Not marked dirty, because executeBindings never reads the adapter.
        this.adapter = adapter;
    }

    /** The comments API gives its dates as epoch seconds too; they show like the posts' dates. */
    private static String createdText(View root, String created) {
        // Parses the text as a whole number and formats it like a post date. Text that does not
        // parse, including null, throws NumberFormatException and is shown as is, so "abc"
        // displays "abc".
        try {
            return FeedItemViewModel.formatDate(root.getContext(), Long.valueOf(created));
        } catch (NumberFormatException e) {
            return created;
        }
    }

    @Override
    protected void executeBindings() {
        long flags = takeDirtyFlags();
        CommentView comment = commentView;
        // Without flag 1, or with no comment, the row keeps what it last showed.
        if ((flags & 1) == 0 || comment == null) {
            return;
        }
        View root = getRoot();
        // The indent is the dimension's pixel size times the depth. With a 16 px indent, a depth-2
        // reply starts 32 px in, and depth 0 gets none. Only the start padding changes.
        int indent = root.getResources().getDimensionPixelSize(R.dimen.comment_reply_indent) * comment.getDepth();
        root.setPaddingRelative(indent, root.getPaddingTop(), root.getPaddingEnd(), root.getPaddingBottom());
        author.setText(comment.getAuthor());
        date.setText(createdText(root, comment.getCreated()));
        content.setText(comment.getContent());
        int hiddenReplies = comment.getUnloadedReplyCount();
        repliesButton.setVisibility(hiddenReplies > 0 ? View.VISIBLE : View.GONE);
        // The text is set even while the button is hidden. getQuantityString picks the plural form
        // for the count and formats the count into it.
        repliesButton.setText(root.getResources().getQuantityString(R.plurals.comment_view_replies, hiddenReplies, hiddenReplies));
        replyButton.setVisibility(comment.canReply() ? View.VISIBLE : View.GONE);
        replyEntry.setVisibility(comment.getReplyEntry() != null ? View.VISIBLE : View.GONE);
        String draft = comment.getReplyEntry() != null ? comment.getReplyEntry().getText() : null;
        // The input is rewritten only when the draft differs from what is already typed, with a
        // null draft counted as empty. Calling setText on every rebind would reset the cursor and
        // any text being typed.
        if (!(draft != null ? draft : "").equals(replyInput.getText().toString())) {
            replyInput.setText(draft);
        }
    }
}
