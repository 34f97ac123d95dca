package unnamed;

import com.lanlarix.kit.database.model.ContentCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel's collections of one content type.
 */
public class ContentCollectionListResponse {

    private List<ContentCollection> items = new ArrayList<>();

    public List<ContentCollection> getItems() {
        return items;
    }
}
