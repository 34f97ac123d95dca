/*
 * Wraps a channel's category list and projects it to its ids in list order, keeping duplicates; a
 * null list gives an empty result.
 */
package unnamed;

import com.lanlarix.kit.database.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel's categories.
 */
public class CategoryListResponse {

    private List<Category> categories = new ArrayList<>();

    public List<Category> getCategories() {
        return categories;
    }

    public List<Integer> getListOfCategoryIds() {
        List<Integer> ids = new ArrayList<>();
        if (categories != null) {
            for (Category category : categories) {
                ids.add(category.id);
            }
        }
        return ids;
    }
}
