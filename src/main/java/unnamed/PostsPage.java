package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of posts from the feed API. page counts from 1; hasMore says whether a later page exists.
 */
public class PostsPage {
    private List<PostTypes> posts = new ArrayList<>();
    private int page;
    private int perPage;
    private boolean hasMore;

    public List<PostTypes> getPosts() {
        return posts;
    }

    public int getPage() {
        return page;
    }

    public int getPerPage() {
        return perPage;
    }

    public boolean getHasMore() {
        return hasMore;
    }
}
