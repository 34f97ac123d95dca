/*
 * Holds a category's optional title and its list of child items as one value, with equality,
 * hashing and text form over both fields. The list is kept by reference, not copied, so later
 * changes to it show through getChildren and alter equality.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import java.util.List;

public final class CategoryViewModel {
    private final String title;
    private final List<CategoryChildViewModel> children;

    public CategoryViewModel(final String title, final List<CategoryChildViewModel> children) {
        super();
        // children must be non-null or this throws; title may be null.
        Intrinsics.checkParameterIsNotNull(children, "children");
        this.title = title;
        this.children = children;
    }

    public final String getTitle() {
        return this.title;
    }

    public final List<CategoryChildViewModel> getChildren() {
        return this.children;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof CategoryViewModel)) {
                return false;
            }

            CategoryViewModel that = (CategoryViewModel)other;
            // List equality compares element by element in order, using
            // CategoryChildViewModel.equals.
            if (!Intrinsics.areEqual(this.title, that.title) || !Intrinsics.areEqual(this.children, that.children)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final int hashCode() {
        String title = this.title;
        // Title hash times 31 plus list hash, a null title counting 0. Example: a null title and
        // an empty list give 0 times 31 plus 1, since an empty List hashes to 1.
        int result = (title != null ? title.hashCode() : 0) * 31;
        List children = this.children;
        return result + (children != null ? children.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "CategoryViewModel(title=" + this.title + ", children=" + this.children + ")";
    }
}
