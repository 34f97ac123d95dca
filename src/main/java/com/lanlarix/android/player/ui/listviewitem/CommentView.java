/*
 * Copies one comment's fields from CommentModel and adds UI state: whether its replies were
 * fetched and an optional open reply entry. Companion wires a CommentBinding once; each listener
 * reads whichever CommentView the binding holds at tap time and forwards the tap to loadReplies,
 * startReply or the reply entry. loadReplies registers its request with the adapter under this
 * comment's id, converts the replies through the adapter and has it insert them after this
 * comment. All state, including the reply entry, round-trips through a Parcel in a fixed field
 * order.
 */
package com.lanlarix.android.player.ui.listviewitem;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;

import com.lanlarix.android.player.LanlaRixPlayerApplication;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import unnamed.CommentBinding;
import unnamed.CommentModel;
import unnamed.FeedItemDetailFragment;

/**
 * A comment row of the post detail. Its replies are loaded on request and inserted below it; a
 * signed-in user can open a reply entry under it.
 */
public final class CommentView implements Parcelable {
    /**
     * One shared instance, because its method keeps no per-comment state.
     */
    public static final Companion Companion = new Companion();

    private final int id;
    private final int nid;
    private final int pid;
    private final String content;
    private final int children;
    private final String author;
    private final String created;
    /**
     * Nesting level given by the creator; a reply entry opened under this comment uses depth + 1.
     */
    private final int depth;
    /**
     * The comment this one answers, or null at the top level, which is why it is boxed.
     */
    private final Integer parentId;
    private boolean local;
    private int filteredOutChildren;
    /**
     * Set when a reply request returns a response, after which loadReplies does nothing and
     * getUnloadedReplyCount reports 0.
     */
    private boolean repliesLoaded;
    /**
     * Non-null while a reply entry is open under this comment; canReply stays false until
     * clearReplyEntry.
     */
    private NewCommentEntryView replyEntry;

    public CommentView(CommentModel comment, int depth, Integer parentId) {
        this.id = comment.getId();
        this.nid = comment.getNid();
        this.pid = comment.getPid();
        this.content = comment.getContent();
        this.children = comment.getChildren();
        this.author = comment.getAuthor();
        this.created = comment.getCreated();
        this.depth = depth;
        this.parentId = parentId;
    }

    public int getId() {
        return id;
    }

    public int getDepth() {
        return depth;
    }

    public Integer getParentId() {
        return parentId;
    }

    public String getContent() {
        return content;
    }

    public String getAuthor() {
        return author;
    }

    public String getCreated() {
        return created;
    }

    public int getChildren() {
        return children;
    }

    /** A reply that the API dropped from the thread (deleted, or not of this post). */
    public void onChildFilteredOut() {
        filteredOutChildren++;
    }

    /** Replies not yet shown under this comment. */
    public int getUnloadedReplyCount() {
        // Before loading this is the server's child count, for example 3; once loaded it is 0,
        // even if some replies were not shown.
        return repliesLoaded ? 0 : children;
    }

    public boolean canReply() {
        // Allows at most one open entry per comment, and only for a signed-in user.
        return replyEntry == null && LanlaRixPlayerApplication.getInstance().isUserLoggedIn();
    }

    public NewCommentEntryView getReplyEntry() {
        return replyEntry;
    }

    void clearReplyEntry() {
        replyEntry = null;
    }

    /** True for a comment written here, which a reload of the list keeps. */
    public boolean isLocal() {
        return local;
    }

    void setLocal(boolean local) {
        this.local = local;
    }

    public void bind(FeedItemDetailFragment.CommentsPagedRxAdapter adapter, CommentBinding binding) {
        // An open reply entry is given the adapter passed to each bind, so a send goes through the
        // adapter that is currently showing this comment.
        if (replyEntry != null) {
            replyEntry.setCommentsAdapter(adapter);
        }
    }

    /** Loads the replies (all of them, once) and inserts them below this comment. */
    void loadReplies(FeedItemDetailFragment.CommentsPagedRxAdapter adapter) {
        // Checks both the finished flag and a request already registered in the adapter, so
        // repeated taps do not send duplicate requests.
        if (repliesLoaded || adapter.hasChildSubscription(id)) {
            return;
        }
        FeedItemDetailFragment.PostDetailContext post = adapter.getPostArgs();
        Subscription subscription = LanlaRixPlayerApplication.getInstance().getApi()
                .getRepliesForCommentRx(post.getPostId(), id, 0, Math.max(children, 1), post.getChannelCleanName())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Unregistered first, on success and on error alike, so a finished request no
                    // longer blocks a later loadReplies.
                    adapter.removeChildSubscription(id);
                    List<CommentView> replies = new ArrayList<>();
                    // An unsuccessful response or a null body still marks the replies as loaded,
                    // with an empty list, so loadReplies will not ask again.
                    if (response.isSuccessful() && response.body() != null) {
                        for (CommentModel reply : response.body().getComments()) {
                            CommentView replyView = adapter.toCommentView(reply, this);
                            // The adapter may return null for a reply it does not show; such
                            // replies are skipped.
                            if (replyView != null) {
                                replies.add(replyView);
                            }
                        }
                    }
                    repliesLoaded = true;
                    adapter.addChildComments(this, replies);
                    adapter.notifyDataSetChanged();
                }, error -> {
                    adapter.removeChildSubscription(id);
                    // repliesLoaded stays false here, so a later tap can try again.
                    adapter.onLoadError(error);
                });
        // The tap arrives on the main thread and results are delivered through the main-thread
        // scheduler, so this put lands before either callback removes the entry.
        adapter.putChildSubscription(id, subscription);
    }

    void startReply(FeedItemDetailFragment.CommentsPagedRxAdapter adapter) {
        // The new entry answers this comment's id one level deeper; notifyDataSetChanged redraws
        // the list so the entry appears.
        replyEntry = new NewCommentEntryView(id, depth + 1, null);
        replyEntry.setCommentsAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public String toString() {
        return "CommentView{id=" + id + ", depth=" + depth + ", parentId=" + parentId + ", local=" + local + "}";
    }

    public static final class Companion {
        private Companion() {
        }

        /** Wires a new comment row's buttons and reply entry to whatever comment it shows. */
        public void setUpCommentBinding(Context context, FeedItemDetailFragment.CommentsPagedRxAdapter adapter, CommentBinding binding) {
            // Listeners are set once per binding and look up the bound comment on every tap, so a
            // binding reused for another comment acts on that comment, and a binding with no
            // comment ignores taps.
            binding.repliesButton.setOnClickListener(v -> {
                if (binding.getCommentView() != null) {
                    binding.getCommentView().loadReplies(adapter);
                }
            });
            binding.replyButton.setOnClickListener(v -> {
                if (binding.getCommentView() != null) {
                    binding.getCommentView().startReply(adapter);
                }
            });
            binding.replyInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    CommentView comment = binding.getCommentView();
                    if (comment != null && comment.getReplyEntry() != null) {
                        // Copies every edit into the entry, so the typed text stays with the
                        // CommentView and not only in the view.
                        comment.getReplyEntry().setText(s.toString());
                    }
                }
            });
            binding.replySendButton.setOnClickListener(v -> {
                CommentView comment = binding.getCommentView();
                if (comment != null && comment.getReplyEntry() != null) {
                    comment.getReplyEntry().send(context, adapter, binding.replyInput);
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
        dest.writeInt(id);
        dest.writeInt(nid);
        dest.writeInt(pid);
        dest.writeString(content);
        dest.writeInt(children);
        dest.writeString(author);
        dest.writeString(created);
        dest.writeInt(depth);
        // writeValue keeps the null of a top-level comment, and readValue in the Parcel
        // constructor restores it.
        dest.writeValue(parentId);
        dest.writeInt(local ? 1 : 0);
        dest.writeInt(filteredOutChildren);
        dest.writeInt(repliesLoaded ? 1 : 0);
        // The reply entry is nested as a Parcelable and is null when no entry is open.
        dest.writeParcelable(replyEntry, flags);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a change to either method
     * must be matched in the other.
     */
    private CommentView(Parcel in) {
        id = in.readInt();
        nid = in.readInt();
        pid = in.readInt();
        content = in.readString();
        children = in.readInt();
        author = in.readString();
        created = in.readString();
        depth = in.readInt();
        parentId = (Integer) in.readValue(Integer.class.getClassLoader());
        local = in.readInt() == 1;
        filteredOutChildren = in.readInt();
        repliesLoaded = in.readInt() == 1;
        replyEntry = in.readParcelable(NewCommentEntryView.class.getClassLoader());
    }

    public static final Creator<CommentView> CREATOR = new Creator<CommentView>() {
        @Override
        public CommentView createFromParcel(Parcel in) {
            return new CommentView(in);
        }

        @Override
        public CommentView[] newArray(int size) {
            return new CommentView[size];
        }
    };
}
