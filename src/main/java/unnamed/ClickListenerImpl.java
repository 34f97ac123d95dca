package unnamed;

import android.view.View;

/** Generated click listener of the data-bound layouts: hands the click to the binding with its source id. */
public final class ClickListenerImpl implements View.OnClickListener {
    private final ClickCallback callback;
    private final int sourceId;

    public ClickListenerImpl(ClickCallback callback, int sourceId) {
        this.callback = callback;
        this.sourceId = sourceId;
    }

    @Override
    public void onClick(View view) {
        callback.onClick(sourceId, view);
    }

    public interface ClickCallback {
        void onClick(int sourceId, View view);
    }
}
