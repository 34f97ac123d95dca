/*
 * Holds one page of comments from the API with its paging data, the offset and limit of the
 * current page and of the next one.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a post's comments.
 */
public class CommentsResponse {

    private List<CommentModel> comments = new ArrayList<>();
    private Pagination pagination;

    public List<CommentModel> getComments() {
        return comments;
    }

    public Pagination getPagination() {
        return pagination;
    }

    /**
     * Paging positions for this page and the following one.
     */
    public static class Pagination {
        public Page current;
        public Page next;
    }

    public static class Page {
        public int offset;
        public int limit;
    }
}
