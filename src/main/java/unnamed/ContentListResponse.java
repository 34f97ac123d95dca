package unnamed;

import com.lanlarix.kit.database.model.Content;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel's content of one type.
 */
public class ContentListResponse {

    private List<Content> items = new ArrayList<>();

    public List<Content> getItems() {
        return items;
    }
}
