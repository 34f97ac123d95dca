/*
 * Binds the profile form to a UserProfileViewModel. setViewModel registers the view model and six
 * of its observable values as local fields 0 to 6. A change to any of them marks the binding
 * dirty, and executeBindings redraws every view from current values. The username is two-way:
 * typing writes into the view model's edited username, and a rebind writes that value back only
 * when it differs. Taps on Verify and Save return through onClick with source ids 1 and 2.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.databinding.DataBindingComponent;

import com.lanlarix.android.player.R;

/**
 * Binding of fragment_user_profile: the e-mail with its verification, the username (two-way) and
 * Save, enabled while the view model's canSave holds.
 */
public final class FragmentUserProfileBinding extends DirtyFlagsBinding implements ClickListenerImpl.ClickCallback {
    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        // The username field is the one view found by id, in slot 6; the other slots come from
        // binding tags.
        viewsWithIds.put(R.id.input, 6);
    }

    public final ProgressBar loading;
    public final TextView email;
    public final TextView emailNotVerified;
    public final Button verifyEmail;
    public final TextView usernameUpdateRequired;
    public final EditText input;
    public final Button save;
    private UserProfileViewModel viewModel;
    private final View.OnClickListener verifyCallback;
    private final View.OnClickListener saveCallback;

    public FragmentUserProfileBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, null, viewsWithIds));
    }

    private FragmentUserProfileBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local fields: 0 the view model, 1-6 its observed values.
        super(bindingComponent, root, 7);
        this.loading = (ProgressBar) bindings[1];
        this.email = (TextView) bindings[2];
        this.emailNotVerified = (TextView) bindings[3];
        this.verifyEmail = (Button) bindings[4];
        this.usernameUpdateRequired = (TextView) bindings[5];
        this.input = (EditText) bindings[6];
        this.save = (Button) bindings[7];
        for (int i = 0; i < 8; i++) {
            // Slot 6 was found by id and has no binding tag to clear.
            if (i != 6) {
                ((View) bindings[i]).setTag(null);
            }
        }
        setRootTag(root);
        this.verifyCallback = new ClickListenerImpl(this, 1);
        this.saveCallback = new ClickListenerImpl(this, 2);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (viewModel != null) {
                    // This write triggers onFieldChange for the edited username and so a rebind;
                    // the equality check in executeBindings stops that from looping.
                    viewModel.getEditedUsername().set(s.toString());
                }
            }
        });
        invalidateAll();
    }

    public void setViewModel(UserProfileViewModel viewModel) {
        this.viewModel = viewModel;
        updateRegistration(0, viewModel);
        // With a null view model, every slot is registered as null, which drops the watches on the
        // old model's values.
        updateRegistration(1, viewModel != null ? viewModel.getConnected() : null);
        updateRegistration(2, viewModel != null ? viewModel.getEditedUsername() : null);
        updateRegistration(3, viewModel != null ? viewModel.getUsernameUpdateRequired() : null);
        updateRegistration(4, viewModel != null ? viewModel.getEmailVerificationRequired() : null);
        updateRegistration(5, viewModel != null ? viewModel.getEmailVerified() : null);
        updateRegistration(6, viewModel != null ? viewModel.getLoading() : null);
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, int fieldId) {
        markDirty(1);
        return true;
    }

    @Override
    protected void executeBindings() {
        takeDirtyFlags();
        // Listeners are set on every pass, before the null check, so taps with no view model reach
        // onClick and are ignored there.
        verifyEmail.setOnClickListener(verifyCallback);
        save.setOnClickListener(saveCallback);
        UserProfileViewModel vm = viewModel;
        if (vm == null) {
            // With no view model, the other views keep what they last showed.
            return;
        }
        loading.setVisibility(Boolean.TRUE.equals(vm.getLoading().get()) ? View.VISIBLE : View.GONE);
        email.setText(vm.getUserEmail());
        // Asks for verification only when it is required and not known to be done. Required TRUE
        // with verified null or FALSE shows the notice and button; required null hides them.
        boolean askVerification = Boolean.TRUE.equals(vm.getEmailVerificationRequired().get())
                && !Boolean.TRUE.equals(vm.getEmailVerified().get());
        emailNotVerified.setVisibility(askVerification ? View.VISIBLE : View.GONE);
        verifyEmail.setVisibility(askVerification ? View.VISIBLE : View.GONE);
        usernameUpdateRequired.setVisibility(Boolean.TRUE.equals(vm.getUsernameUpdateRequired().get()) ? View.VISIBLE : View.GONE);
        String edited = vm.getEditedUsername().get();
        // Skipping setText when the text already matches keeps the cursor where the user left it
        // and avoids firing the watcher again.
        if (!TextUtils.equals(edited, input.getText())) {
            input.setText(edited);
        }
        // canSave has no registered slot, so it is read afresh on each rebind caused by another
        // watched value.
        save.setEnabled(Boolean.TRUE.equals(vm.getCanSave().get()));
        if (vm.getArtistColours().primaryColour != null) {
            ViewCompat.setBackgroundTintList(save, ColorStateList.valueOf(vm.getArtistColours().primaryColour));
        }
    }

    @Override
    public void onClick(int sourceId, View view) {
        if (viewModel == null) {
            return;
        }
        if (sourceId == 1) {
            viewModel.verifyEmail(view);
        } else {
            // Any source id other than 1, which here means Save's id 2, saves the username.
            viewModel.saveUsername(view);
        }
    }
}
