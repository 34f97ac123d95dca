/*
 * Shows an untitled progress dialog that cannot be cancelled, and dismisses it again.
 * IapProgressDialogHelper.show creates a new dialog and adds it under the tag
 * "IapProgressDialogFragment". dismiss finds the dialog by that tag, first in a fragment's child
 * manager and then in the manager holding the fragment. dismissFromReference dismisses a held
 * instance, allowing state loss. The static helper logs through the class-level LOG.
 */
package unnamed;

import androidx.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanlarix.android.player.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class IapProgressDialogFragment extends ColourUtils.BaseDialogFragment {
  private HashMap cachedViews;
  public static final IapProgressDialogFragment.IapProgressDialogHelper factory = new IapProgressDialogFragment.IapProgressDialogHelper((byte) 0);
  private final Logger log = new Logger(this);
  /**
   * Class-level logger used by the static helper and by onCreateView; dismiss uses the
   * per-instance log.
   */
  private static final Logger LOG = new Logger(IapProgressDialogFragment.class.getSimpleName());

  public static final Logger getLOG() {
    return LOG;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // The style has to be set before the dialog is created, which happens after onCreate.
    // STYLE_NO_TITLE removes the title area, and 0 keeps the default theme.
    this.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    super.onCreate(savedInstanceState);
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Intrinsics.checkNotNullParameter(inflater, "inflater");
    if (LOG.isDebugEnabled()) {
      new StringBuilder("this: ").append(this).append(", activity: ").append(this.getActivity()).append(", fragmentManager: ").append(this.getFragmentManager());
    }

    super.onCreateView(inflater, container, savedInstanceState);
    IapProgressBinding binding = (IapProgressBinding) DataBindingUtil.inflate(inflater, R.layout.iap_progress_dialog_fragment, container, false);
    Intrinsics.checkNotNullExpressionValue(binding, "binding");
    // Gives the layout's binding access to this fragment.
    binding.setFragment(this);
    View root = binding.getRoot();
    Intrinsics.checkNotNullExpressionValue(root, "binding.root");
    return root;
  }

  @Override
  public final void dismiss() {
    if (this.log.isDebugEnabled()) {
      new StringBuilder("dismissing iapProgressDialogFragment: ").append(this);
    }

    super.dismiss();
  }

  private void clearCachedViews() {
    if (this.cachedViews != null) {
      this.cachedViews.clear();
    }
  }

  @Override
  public final void onDestroyView() {
    super.onDestroyView();
    clearCachedViews();
  }

  public static final class IapProgressDialogHelper {
    private static Logger getLog() {
      return IapProgressDialogFragment.getLOG();
    }

    /**
     * Returns the shown dialog, or null after logging when the manager is null. Back presses and
     * outside taps cannot cancel the dialog, so only the dismiss helpers close it. show commits
     * asynchronously, so the dialog may not be findable by its tag at once.
     */
    public static IapProgressDialogFragment show(FragmentManager fm) {
      if (fm != null) {
        IapProgressDialogFragment dialogFragment = new IapProgressDialogFragment();
        if (getLog().isDebugEnabled()) {
          getLog();
          new StringBuilder("about to show dialog ").append(dialogFragment).append(" using FragmentManager: ").append(fm);
        }

        dialogFragment.setCancelable(false);
        dialogFragment.show(fm, "IapProgressDialogFragment");
        return dialogFragment;
      }
      if (getLog().isErrorEnabled()) {
        getLog().log("show(fm)", "called wuth null fragmentManager", new Throwable());
      }

      return null;
    }

    /**
     * Returns true when a dialog was dismissed. The child manager is tried first, then the manager
     * holding the fragment. That manager is null when the fragment is not attached, which gives
     * false.
     */
    public static boolean dismiss(Fragment containingFragment) {
      Intrinsics.checkNotNullParameter(containingFragment, "containingFragment");
      FragmentManager fmChild = containingFragment.getChildFragmentManager();
      Intrinsics.checkNotNullExpressionValue(fmChild, "containingFragment.childFragmentManager");
      if (!dismissByTag(fmChild)) {
        FragmentManager fm = containingFragment.getFragmentManager();
        if (fm != null) {
          return dismissByTag(fm);
        }
        return false;
      }
      return true;
    }

    /**
     * A cleared reference does nothing. dismissAllowingStateLoss is used so the call also works
     * after the host's state was saved.
     */
    public static void dismissFromReference(WeakReference<IapProgressDialogFragment> wr) {
      Intrinsics.checkNotNullParameter(wr, "wr");
      if (getLog().isDebugEnabled()) {
        getLog();
      }

      IapProgressDialogFragment fragment = wr.get();
      if (fragment != null) {
        fragment.dismissAllowingStateLoss();
      }
    }

    /**
     * Every failure is logged and returns false: no fragment under the tag, a tagged fragment that
     * is not a DialogFragment, or an exception from dismiss, such as dismissing after the state
     * was saved.
     */
    private static boolean dismissByTag(FragmentManager fm) {
      try {
        DialogFragment dialogFragment = (DialogFragment) fm.findFragmentByTag("IapProgressDialogFragment");
        if (dialogFragment != null) {
          try {
            if (getLog().isDebugEnabled()) {
              getLog();
              new StringBuilder("dismissing fragment '").append(dialogFragment).append("'...");
            }

            dialogFragment.dismiss();
            return true;
          } catch (Throwable e) {
            if (getLog().isErrorEnabled()) {
              getLog().log("dismiss()", "error dismissing fragment", e);
            }

            return false;
          }
        }
        // Reached only when the lookup found nothing; the Throwable records the caller's stack in
        // the log.
        if (getLog().isErrorEnabled()) {
          getLog().log("dismiss()",
              "could not dismiss fragment, fm.findFragmentByTag('IapProgressDialogFragment') returned null. fm: "
                  .concat(String.valueOf(fm)), new Throwable());
        }
      } catch (Throwable e) {
        if (getLog().isErrorEnabled()) {
          getLog().log("dismiss()", "error dismisssing fragment 'IapProgressDialogFragment'", e);
        }
      }

      return false;
    }

    private IapProgressDialogHelper() {
    }

    public IapProgressDialogHelper(byte marker) {
      this();
    }
  }
}
