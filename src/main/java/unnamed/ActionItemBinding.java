/*
 * Holds a channel row's two text views and the text and click listener to bind to them; the
 * setters are abstract, so each concrete binding decides how the values reach the views.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

/**
 * A channel row of the artists list: primary and secondary text and a click listener.
 */
public abstract class ActionItemBinding extends DirtyFlagsBinding {
    public final TextView primaryTextView;
    public final TextView secondaryTextView;

    /**
     * Last values handed to the setters, kept here for the concrete binding to apply.
     */
    protected String primaryText;
    protected String secondaryText;
    protected View.OnClickListener clickListener;

    protected ActionItemBinding(DataBindingComponent bindingComponent, View root, TextView primaryTextView, TextView secondaryTextView) {
        super(bindingComponent, root, 0);
        this.primaryTextView = primaryTextView;
        this.secondaryTextView = secondaryTextView;
    }

    public abstract void setPrimaryText(String primaryText);

    public abstract void setSecondaryText(String secondaryText);

    public abstract void setClickListener(View.OnClickListener clickListener);
}
