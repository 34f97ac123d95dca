package unnamed;

/**
 * One comment of a post as the comments API returns it. pid is the parent comment id (0 for a root
 * comment), nid the post id, children the number of replies.
 */
public class CommentModel {
    private int id;
    private int nid;
    private int pid;
    private String content;
    private int children;
    private String author;
    private String created;

    public CommentModel() {
    }

    public CommentModel(int id, int nid, int pid, String content, int children, String author, String created) {
        this.id = id;
        this.nid = nid;
        this.pid = pid;
        this.content = content;
        this.children = children;
        this.author = author;
        this.created = created;
    }

    public int getId() {
        return id;
    }

    public int getNid() {
        return nid;
    }

    public int getPid() {
        return pid;
    }

    public String getContent() {
        return content;
    }

    public int getChildren() {
        return children;
    }

    public String getAuthor() {
        return author;
    }

    public String getCreated() {
        return created;
    }

    @Override
    public String toString() {
        return "CommentModel{id=" + id + ", nid=" + nid + ", pid=" + pid + ", children=" + children + ", content='" + content + "'}";
    }
}
