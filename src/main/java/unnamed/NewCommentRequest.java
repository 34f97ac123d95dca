package unnamed;

/**
 * Body of a new comment: pid is the comment it replies to, 0 for a root comment.
 */
public class NewCommentRequest {
    private final int pid;
    private final String content;

    public NewCommentRequest(int pid, String content) {
        this.pid = pid;
        this.content = content;
    }

    public int getPid() {
        return pid;
    }

    public String getContent() {
        return content;
    }
}
