/*
 * Shows the user profile settings screen using the view model owned by the host SettingsActivity,
 * so the activity and fragment share its state. onCreateView binds the layout and makes the
 * keyboard's send action save the username. onStart seeds the connected flag and then follows
 * connectivity changes for the life of the subscription. onAttach and onResume set the title, and
 * onPause hides the keyboard. Every host access casts to SettingsActivity and throws for any other
 * host.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import com.lanlarix.android.player.R
import com.lanlarix.android.player.ui.SettingsActivity

class UserProfileFragment : BasePlayerFragment() {

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        super.onCreateView(inflater, group, bundle)
        val binding = DataBindingUtil.inflate<FragmentUserProfileBinding>(inflater, R.layout.fragment_user_profile, group, false)
        binding.setViewModel(userProfileViewModel)
        // Send, or IME_NULL from a hardware Enter, saves and returns true to consume the event;
        // any other action only hides the keyboard and returns false so default handling
        // continues.
        binding.input.setOnEditorActionListener { textView, actionId, _ ->
            val context = textView.context
            val inputMethodManager = context.applicationContext
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            return@setOnEditorActionListener if (actionId != EditorInfo.IME_ACTION_SEND && actionId != EditorInfo.IME_NULL) {
                inputMethodManager.hideSoftInputFromWindow(textView.windowToken, 0)
                false
            } else {
                userProfileViewModel.saveUsername(textView)
                inputMethodManager.hideSoftInputFromWindow(textView.windowToken, 0)
                true
            }
        }
        // Applies the model values before the view is returned, so the first frame is not blank.
        binding.executePendingBindings()
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        val application = lanlaRixPlayerApplication
        val internetChecker = application.internetChecker

        (activity as SettingsActivity).userProfileViewModel.connected.value = internetChecker.isConnected

        internetChecker.observe()
            .compose(this.bindToLifecycle<InternetChecker.ApiHandlerState>())
            .subscribe(object : rx.Observer<InternetChecker.ApiHandlerState> {
                override fun onCompleted() {}

                // An error ends the stream, so connected stops updating until the next onStart;
                // the error is only logged at debug level.
                override fun onError(t: Throwable) {
                    if (LOG.isDebugEnabled) {
                        LOG.log("onStart()", "internetChecker.onError called...", t)
                    }
                }

                override fun onNext(state: InternetChecker.ApiHandlerState) {
                    handleInternetState(state)
                }

                private fun handleInternetState(t: InternetChecker.ApiHandlerState) {
                    val connected = t.isConnected
                    if (LOG.isEnabled) {
                    }
                    // The value is set first, then the binding is notified with a fixed property
                    // id so the bound views refresh.
                    userProfileViewModel.connected.value = connected
                    userProfileViewModel.notifyPropertyChanged(36)
                }
            })
    }

    override fun onPause() {
        super.onPause()
        val context = context
        // The safe calls skip hiding when the fragment has no context or the activity has no
        // R.id.input view.
        val inputMethodManager = context?.applicationContext?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        val binder = activity?.findViewById<TextView>(R.id.input)?.windowToken
        inputMethodManager?.hideSoftInputFromWindow(binder, 0)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (activity as SettingsActivity).apply {
            setTitle(R.string.my_profile)
            toolbar?.setTitle(R.string.my_profile)
        }
    }

    /**
     * onResume runs after onAttach, so the profile title is set again here on every resume.
     */
    override fun onResume() {
        super.onResume()
        (activity as SettingsActivity).apply {
            setTitle(R.string.my_profile)
            toolbar?.setTitle(R.string.my_profile)
        }
    }

    /**
     * Re-read from the activity on every access, so it throws while the fragment is detached.
     */
    private val userProfileViewModel: UserProfileViewModel get() = (activity as SettingsActivity).userProfileViewModel

    companion object {
        private val LOG = Logger(UserProfileFragment::class.java.simpleName)
    }
}
