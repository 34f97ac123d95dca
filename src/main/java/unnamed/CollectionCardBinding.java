/*
 * Abstract base for a collection header card. It holds the image, padlock and title views that the
 * concrete binding passes in. Setting the collection and the grid context is left to that
 * subclass, with the protected fields backing the getter.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;

import com.lanlarix.kit.database.model.ContentCollection;

/**
 * Binding of content_collection_header: the card above the articles of one collection.
 */
public abstract class CollectionCardBinding extends DirtyFlagsBinding {
    public final AppCompatImageView ivCollectionImage;
    public final ImageView ivPadlock;
    public final TextView tvCollectionTitle;
    /**
     * Read by getContentCollection; only subclass code writes it.
     */
    protected ContentCollection mContentCollection;
    protected CollectionItemView mGridContext;

    protected CollectionCardBinding(DataBindingComponent bindingComponent, View root, AppCompatImageView ivCollectionImage,
            ImageView ivPadlock, TextView tvCollectionTitle) {
        super(bindingComponent, root, 0);
        this.ivCollectionImage = ivCollectionImage;
        this.ivPadlock = ivPadlock;
        this.tvCollectionTitle = tvCollectionTitle;
    }

    public abstract void setContentCollection(ContentCollection contentCollection);

    public abstract void setGridContext(CollectionItemView gridContext);

    public ContentCollection getContentCollection() {
        return mContentCollection;
    }
}
