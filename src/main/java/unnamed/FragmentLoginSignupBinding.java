/*
 * Binds the log-in form to an ObservableBoolean busy flag and a LiveValue error message, and sends
 * button clicks to LoginSignupSyncActivity.onLoginClicked. The two values are watched as local
 * fields 0 and 1. A change to either marks the binding dirty, and executeBindings then recomputes
 * every view from the current values. The handler is read only when a click arrives, so setting it
 * needs no dirty bit.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;

import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.LoginSignupSyncActivity;

/**
 * Binding of fragment_login_signup: e-mail and password, the error text, the log-in button (disabled
 * while busy) and the progress shown while busy.
 */
public final class FragmentLoginSignupBinding extends DirtyFlagsBinding implements ClickListenerImpl.ClickCallback {
    /**
     * Only the two inputs are found by id, in slots 4 and 5; slots 1 to 3 come from the layout's
     * binding tags.
     */
    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        viewsWithIds.put(R.id.login_email, 4);
        viewsWithIds.put(R.id.login_password, 5);
    }

    public final EditText email;
    public final EditText password;
    public final TextView errorText;
    public final Button loginButton;
    public final ProgressBar progress;
    private LoginSignupSyncActivity handler;
    private ObservableBoolean busy;
    private LiveValue<String> error;
    private final View.OnClickListener callback1;

    public FragmentLoginSignupBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, viewsWithIds));
    }

    private FragmentLoginSignupBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two local fields: 0 watches busy and 1 watches error.
        super(bindingComponent, root, 2);
        this.errorText = (TextView) bindings[1];
        this.loginButton = (Button) bindings[2];
        this.progress = (ProgressBar) bindings[3];
        this.email = (EditText) bindings[4];
        this.password = (EditText) bindings[5];
        root.setTag(null);
        errorText.setTag(null);
        loginButton.setTag(null);
        progress.setTag(null);
        setRootTag(root);
        // onClick receives source id 1, the only clickable source in this layout.
        this.callback1 = new ClickListenerImpl(this, 1);
        invalidateAll();
    }

    public void setHandler(LoginSignupSyncActivity handler) {
        this.handler = handler;
        requestRebind();
    }

    public void setBusy(ObservableBoolean busy) {
        // Drops the watch on the previous flag and watches the new one, so only the current flag's
        // changes trigger a rebind.
        updateRegistration(0, busy);
        this.busy = busy;
        markDirty(1);
    }

    public void setError(LiveValue<String> error) {
        updateRegistration(1, error);
        this.error = error;
        markDirty(1);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, int fieldId) {
        markDirty(1);
        return true;
    }

    @Override
    protected void executeBindings() {
        takeDirtyFlags();
        boolean isBusy = busy != null && busy.get();
        String errorMessage = error != null ? error.get() : null;
        loginButton.setOnClickListener(callback1);
        loginButton.setEnabled(!isBusy);
        progress.setVisibility(isBusy ? View.VISIBLE : View.GONE);
        errorText.setText(errorMessage);
        // With busy true and an error set, the button is disabled while the progress bar and the
        // message both show.
        errorText.setVisibility(errorMessage != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(int sourceId, View view) {
        if (handler != null) {
            handler.onLoginClicked(view);
        }
    }
}
