package unnamed;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * A text row (a section header of a list): variable text.
 */
public abstract class TextItemBinding extends DirtyFlagsBinding {
    protected String text;

    protected TextItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
    }

    public abstract void setText(String text);
}
