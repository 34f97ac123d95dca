/*
 * Holds the draft of one comment and posts it, then puts the server's reply into the comment list
 * in place. Companion.setUpCommentEntry attaches a text watcher and a click listener to the input
 * and send button inside an anchor view. Each time either one fires, it looks up the entry stored
 * in the anchor's tag under R.id.comment_entry_view, so giving the anchor a new tag moves both
 * listeners to the new entry. Typing copies the text into the entry, and a tap calls send with the
 * adapter given earlier through setCommentsAdapter. The parcel carries only parentId, depth and
 * text.
 */
package com.lanlarix.android.player.ui.listviewitem;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import unnamed.FeedItemDetailFragment;
import unnamed.NewCommentRequest;

/**
 * The text of a comment being written: a root comment (parentId -1) or a reply to parentId. Sent,
 * it is shown in place at once; an empty text is not sent.
 */
public final class NewCommentEntryView implements Parcelable {
    public static final Companion Companion = new Companion();

    private final int parentId;
    private final int depth;
    private String text;
    /**
     * Set by setCommentsAdapter or by send; while it is null the send button's tap is ignored, and
     * it is not written to the parcel, so a restored entry needs it set again.
     */
    private transient FeedItemDetailFragment.CommentsPagedRxAdapter commentsAdapter;
    /**
     * Blocks a second post while one is in flight; set just before the request and cleared first
     * thing in both the success and the error callback, so any outcome allows a retry.
     */
    private transient boolean sending;

    public NewCommentEntryView(int parentId, int depth, String text) {
        this.parentId = parentId;
        this.depth = depth;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getParentId() {
        return parentId;
    }

    public void setCommentsAdapter(FeedItemDetailFragment.CommentsPagedRxAdapter commentsAdapter) {
        this.commentsAdapter = commentsAdapter;
    }

    void send(Context context, FeedItemDetailFragment.CommentsPagedRxAdapter adapter, EditText input) {
        commentsAdapter = adapter;
        // A null draft counts as empty, and the trimmed text is what gets posted, e.g. "  hi  "
        // goes out as "hi".
        final String content = text != null ? text.trim() : "";
        if (content.isEmpty()) {
            input.setError(context.getString(R.string.comment_empty_error));
            return;
        }
        // Checked after the empty test, so a tap on an empty field still shows the error while
        // another post is running.
        if (sending) {
            return;
        }
        sending = true;
        // The adapter's post arguments supply the post id and channel clean name that address the
        // request.
        FeedItemDetailFragment.PostDetailContext post = adapter.getPostArgs();
        // A negative parentId is sent as 0, so a root entry (-1) goes out with parent 0; the call
        // runs on the io scheduler and its result is handled on the main thread, where views may
        // be touched.
        LanlaRixPlayerApplication.getInstance().getApi()
                .postCommentRx(post.getPostId(), post.getChannelCleanName(), new NewCommentRequest(parentId < 0 ? 0 : parentId, content))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    sending = false;
                    // A non-success status or an empty body counts as failure; the draft text is
                    // kept so the user can tap again.
                    if (!response.isSuccessful() || response.body() == null) {
                        Toast.makeText(context, R.string.comment_send_failed, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Both the stored draft and the visible field are emptied; setText(null) on
                    // the EditText also fires the watcher, which writes an empty string into the
                    // entry the anchor holds.
                    text = null;
                    input.setText(null);
                    CommentView sent;
                    // A root comment is built at depth 0 with no parent; a reply takes this
                    // entry's depth and parentId.
                    if (parentId < 0) {
                        sent = new CommentView(response.body(), 0, null);
                        sent.setLocal(true);
                        adapter.addRootComment(sent);
                    } else {
                        sent = new CommentView(response.body(), depth, parentId);
                        sent.setLocal(true);
                        // Null when the adapter holds no comment with that id; then only the
                        // insert and refresh below run.
                        CommentView parent = adapter.findCommentById(parentId);
                        if (parent != null) {
                            parent.clearReplyEntry();
                        }
                        adapter.insertChildComments(parentId, sent);
                        adapter.notifyDataSetChanged();
                    }
                }, error -> {
                    // Transport errors get the same toast as a failed response, and the draft is
                    // kept.
                    sending = false;
                    Toast.makeText(context, R.string.comment_send_failed, Toast.LENGTH_SHORT).show();
                });
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Wires the entry views inside anchor (input and send button) to the entry the anchor holds.
         */
        public void setUpCommentEntry(Context context, FeedItemDetailFragment.PostDetailContext post, View anchor, boolean isReply) {
            EditText input = anchor.findViewById(R.id.comment_input);
            View sendButton = anchor.findViewById(R.id.comment_send_button);
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The entry is read from the tag on every change rather than captured, so a
                    // recycled anchor writes into whichever entry it now holds.
                    NewCommentEntryView entry = (NewCommentEntryView) anchor.getTag(R.id.comment_entry_view);
                    if (entry != null) {
                        entry.setText(s.toString());
                    }
                }
            });
            sendButton.setOnClickListener(v -> {
                NewCommentEntryView entry = (NewCommentEntryView) anchor.getTag(R.id.comment_entry_view);
                // Both an entry and its adapter must be present; otherwise the tap does nothing.
                if (entry != null && entry.commentsAdapter != null) {
                    entry.send(context, entry.commentsAdapter, input);
                }
            });
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order parentId, depth, text must match the read order in createFromParcel.
        dest.writeInt(parentId);
        dest.writeInt(depth);
        dest.writeString(text);
    }

    public static final Creator<NewCommentEntryView> CREATOR = new Creator<NewCommentEntryView>() {
        @Override
        public NewCommentEntryView createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readInt becomes parentId and
            // the second depth, matching writeToParcel.
            return new NewCommentEntryView(in.readInt(), in.readInt(), in.readString());
        }

        @Override
        public NewCommentEntryView[] newArray(int size) {
            return new NewCommentEntryView[size];
        }
    };
}
