package com.lanlarix.android.player.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import com.lanlarix.android.player.R;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.kit.database.model.Artist;
import com.squareup.phrase.Phrase;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import unnamed.AccountHelper;
import unnamed.AnalyticsEvents;
import unnamed.AppLog;
import unnamed.ColourUtils;
import unnamed.Logger;
import unnamed.MarketingPreferences;
import unnamed.PreferenceFragmentBase;
import unnamed.RxBroadcasts;
import unnamed.SubscribeHost;
import unnamed.SupportDialogFragment;
import unnamed.User;
import unnamed.UserProfileFragment;
import unnamed.UserProfileViewModel;

/**
 * Activity that displays preference items to the user that allow them to control various user-configurable settings.
 */
public class SettingsActivity extends SubscribeHost {
    private static final Logger classLogger = new Logger(SettingsActivity.class.getSimpleName());

    private final Logger logger = new Logger(this);
    private static LanlaRixPlayerApplication application = LanlaRixPlayerApplication.getInstance();
    /**
     * These fields are static. onCreate sets them, and the static nested fragment, the view model
     * factory and the static marketing handlers read them. When no channel bundle is passed, only
     * noChannelArtist changes; the id, name and colour keep their previous values.
     */
    private static boolean noChannelArtist;
    private static int channelArtistId;
    private static String channelUniqueName;
    private static int channelPrimaryColour;
    private UserProfileViewModel mViewModel;
    private SettingsPreferenceFragment preferenceFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mRootViewId = R.id.settings_root;
        mRootLayoutId = R.layout.activity_settings;
        super.onCreate(savedInstanceState);

        Bundle channelArtistBundle = getIntent().hasExtra("BUNDLE_EXTRA_CHANNEL_ARTIST") ?
            getIntent().getBundleExtra("BUNDLE_EXTRA_CHANNEL_ARTIST") :
            null;
        // A missing bundle means there is no channel artist. Missing keys inside a bundle fall
        // back to 0, null and 0.
        if (channelArtistBundle != null) {
            channelArtistId = channelArtistBundle.getInt("BUNDLE_EXTRA_CHANNEL_ARTIST_ID", 0);
            channelUniqueName = channelArtistBundle.getString("BUNDLE_EXTRA_CHANNEL_UNIQUE_NAME", null);
            channelPrimaryColour = channelArtistBundle.getInt("BUNDLE_EXTRA_CHANNEL_PRIMARY_COLOUR", 0);
            noChannelArtist = false;
        }
        else {
            noChannelArtist = true;
        }

        preferenceFragment = new SettingsPreferenceFragment();

        // In this mode the profile replaces the settings list and the settings fragment is never
        // added. onResume checks the same extra and skips its storage work.
        if(getIntent().getBooleanExtra("LAUNCH_USER_FRAGMENT", false)){
            if (savedInstanceState == null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.fragmentContainer, new UserProfileFragment())
                        .commit();
            }
        }
        else {
            if (getSupportFragmentManager().getFragments().isEmpty()) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.fragmentContainer, preferenceFragment)
                        .commit();
            } else {
                // After recreation the restored fragment holds the preferences, not the new one.
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof SettingsPreferenceFragment) {
                        preferenceFragment = (SettingsPreferenceFragment) fragment;
                    }
                }
            }
            // A confirmed logout builds the list again, as it is shown when opened logged out.
            if (getPlayerApplication().isLoggedIn()) {
                getPlayerApplication().getLoginObservable().takeFirst(loggedIn -> !getPlayerApplication().isLoggedIn())
                    .observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle())
                    .subscribe(loggedIn -> { preferenceFragment.onCreatePreferences(null); refreshOfflineDirs(); });
            }
        }

        if (!noChannelArtist) {
            Artist.getArtistByIdRx(getPlayerApplication(), channelArtistId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .toObservable()
                .compose(bindToLifecycle())
                .subscribe(artist -> showArtist(artist), this::logArtistError);
        }
    }

    /**
     * Updates the marketing options shown for the channel artist.
     * @param artist The channel artist.
     */
    private void showArtist(Artist artist) {
        // The fragment's preferences must exist before they are updated.
        getSupportFragmentManager().executePendingTransactions();
        preferenceFragment.updateMarketingOptions(artist);
    }

    /**
     * Logs an error from the lookup of the channel artist.
     * @param error The error that occurred.
     */
    private void logArtistError(Throwable error) {
        if (logger.isErrorEnabled()) {
            logger.error("onCreate()", "error from Artist.getArtistByCleanNameRx()", error);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        getPlayerApplication();
    }

    /**
     * Forces the reading and display of the available space and the storage usage.
     */
    private void refreshOfflineDirs() {
        onOfflineDirsChanged(getPlayerApplication().getOfflineDirs(false, false));
    }

    /**
     * Displays the free space summaries and storage usage summary to the user.
     */
    private void onOfflineDirsChanged(AppLog.StorageState offlineDirs) {

        // Both summaries are updated independently. Free space may return early after hiding the
        // SD option, and usage is still refreshed after that.
        updateFreeSpaceSummaries(offlineDirs);
        updateUsageSummary(offlineDirs);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The settings fragment isn't attached in this mode, so the storage preferences it holds
        // are not there to update.
        if(getIntent().getBooleanExtra("LAUNCH_USER_FRAGMENT", false)){
          return;
        }

        // make sure the SD card preference control is in its initial state
        TwoStatePreference downloadToSdCardPref = getPreferenceFragment().getDownloadToSdCardPref();
        if (downloadToSdCardPref != null) {
            downloadToSdCardPref.setEnabled(false);
            downloadToSdCardPref.getSummaryOn();
            downloadToSdCardPref.getSummaryOff();
        }
        else if (logger.isErrorEnabled()) {
            logger.error("onResume()", "could not find Preference item", new Throwable());
        }

        IntentFilter mediaChangeFilter = new IntentFilter();
        mediaChangeFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaChangeFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount and unmount broadcasts carry a file: URI. An IntentFilter without a data
        // scheme doesn't match intents that carry data, so these broadcasts would never arrive.
        mediaChangeFilter.addDataScheme("file");
        // Registered again on every onResume and bound to the lifecycle, so each resume gets a
        // fresh subscription.
        RxBroadcasts.observe(getApplicationContext(), mediaChangeFilter)
            .observeOn(Schedulers.computation())
            .compose(bindToLifecycle())
            .subscribe(new Observer<Object>() {
                @Override
                public void onCompleted() {
                    if (logger.isDebugEnabled()) {
                        new StringBuilder("called., Thread: ").append(Thread.currentThread().getName());
                    }
                }

                @Override
                public void onError(Throwable e) {
                    if (logger.isErrorEnabled()) {
                        logger.error("mediaChangeObservable.onError()", "called", e);
                    }
                }

                @Override
                public void onNext(Object o) {
                    Intent intent = (Intent) o;
                    if (logger.isDebugEnabled()) {
                        new StringBuilder("called, Thread: ").append(Thread.currentThread().getName())
                            .append(", intent action: ").append(intent.getAction());
                    }

                    // force an SD card detection and refresh the displayed storage information
                    if (mOfflineDirsObserver != null) {
                        // A mount or unmount is exactly when a cached SD card state goes stale, so
                        // detection is forced here.
                        subscribeOfflineDirs(true, null);
                    }
                }
            });

        // The first load on resume doesn't force SD card detection; only media broadcasts and a
        // storage change do.
        subscribeOfflineDirs(false, null);
    }

    /**
     * Observer that displays the storage information received from the download helper.
     */
    private Observer<AppLog.StorageState> mOfflineDirsObserver = new Observer<AppLog.StorageState>() {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("mPrefsOfflineDirsChangedObserver.onError()", "called", e);
            }
        }

        // Every subscription from subscribeOfflineDirs delivers here, so the free-space and usage
        // summaries are redrawn on each emission.
        @Override
        public void onNext(AppLog.StorageState offlineDirs) {
            if (logger.isDebugEnabled()) {
                new StringBuilder("called, Thread: ").append(Thread.currentThread().getName());
            }

            onOfflineDirsChanged(offlineDirs);
        }
    };

    /**
     * Gets the {@code ViewModel} for the username of the channel, creating it on first use.
     */
    public final UserProfileViewModel getUserProfileViewModel() {
        // Created on first use. The factory reads the static channelUniqueName and
        // channelPrimaryColour, so call this only after onCreate has set them.
        if (mViewModel == null) {
            mViewModel = new ViewModelProvider(this, new SettingsViewModelFactory(getPlayerApplication()))
                .get(UserProfileViewModel.class);
        }

        return mViewModel;
    }

    /**
     * Subscribes to the observable that provides AppLog.StorageState information.
     * @param forceSd Indicates whether to update SD card detection.
     * @param onNextObserver Optional additional observer for {@code AppLog.StorageState} information.
     */
    private void subscribeOfflineDirs(boolean forceSd, Observer<AppLog.StorageState> onNextObserver) {
        // Each call creates a new chain from the application's observable, bound to this
        // activity's lifecycle.
        Observable <AppLog.StorageState> offlineDirsObservable = application
            .getOfflineDirsObservable(forceSd)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle());

        // The optional observer gets its own subscription. mOfflineDirsObserver is subscribed in
        // every case, so the summaries refresh whoever asked.
        if (onNextObserver != null) {
            offlineDirsObservable
                .share()
                .subscribe(onNextObserver);
        }

        offlineDirsObservable.subscribe(mOfflineDirsObserver);
    }

    /**
     * Updates the free space summary displayed for each storage option in the preference summary items that indicate
     * the free space available to the user.
     */
    private void updateFreeSpaceSummaries(AppLog.StorageState offlineDirs) {
        TwoStatePreference downloadToSdCardPref = getPreferenceFragment().getDownloadToSdCardPref();
        // If the preference is missing, no summary is updated.
        if (downloadToSdCardPref != null) {
            // the preference has one summary for each of its two states, so both are updated

            long sdCardFree;
            long internalFree;
            int sdCardMessageId;
            int internalMessageId;

            // if there's a SD card, show the free space of each storage
            if (offlineDirs.isSdCardAvailable()) {
                downloadToSdCardPref.setEnabled(true);
                sdCardFree = offlineDirs.getSdCardFreeSpace();
                sdCardMessageId = R.string.settings_free_sd;

                internalFree = offlineDirs.getInternalFreeSpace();
                internalMessageId = R.string.settings_free_internal;
            } else {
                if (downloadToSdCardPref.isChecked()) {
                    downloadToSdCardPref.setEnabled(true);
                } else {
                    downloadToSdCardPref.setEnabled(false);
                }


                // There's no SD card, we have internal space information.
                internalFree = offlineDirs.getInternalFreeSpace();

                if (offlineDirs.getSdCardDir() == null) {
                    // no SD card directory and the SD card is not in use
                    if (!downloadToSdCardPref.isChecked()) {
                        // Hiding the option returns early and leaves both summaries unchanged,
                        // because nothing would show them.
                        getPreferenceFragment().hideDownloadToSdCardPref();
                        return;
                    } else {
                        // no SD card directory but the SD card is in use
                        sdCardMessageId = R.string.settings_free_sd_no_dir;
                        internalMessageId = R.string.settings_free_internal_no_dir;
                    }
                } else {
                    // SD card directory known but no SD card available
                    sdCardMessageId = R.string.settings_free_sd_unavailable;
                    internalMessageId = R.string.settings_free_internal_unavailable;
                }

                // With no card, both summaries show internal free space. For example, 2 GB free
                // internally makes both summaries read about 2 GB.
                sdCardFree = internalFree;
            }

            // The templates fill a "free" placeholder. Formatter.formatFileSize gives a
            // locale-formatted size, so 1,500,000,000 bytes reads as about 1.5 GB.
            String sdCardMessage = Phrase.from(getString(sdCardMessageId))
                .put("free", Formatter.formatFileSize(this, sdCardFree))
                .format()
                .toString();
            String internalMessage = Phrase.from(getString(internalMessageId))
                .put("free", Formatter.formatFileSize(this, internalFree))
                .format()
                .toString();

            downloadToSdCardPref.setSummaryOn(sdCardMessage);
            downloadToSdCardPref.setSummaryOff(internalMessage);
        }
    }

    /**
     * Updates the summary of how much storage space is currently being used by the application on each storage option
     * (internal and SD card).
     * @param offlineDirs Information about where data can be stored in the application.
     */
    private void updateUsageSummary(AppLog.StorageState offlineDirs) {
        Long sdcardSpace = offlineDirs.getSdCardUsage(false);
        Long internalSpace = offlineDirs.getInternalUsage(false);

        // create summary text based on how much space each type of storage is using
        final int stringId;
        // Null and zero both count as "no data" when the template is chosen. For example, sd = 0
        // and internal = 300 MB picks the internal-only template.
        if (sdcardSpace == null || sdcardSpace <= 0) {

            // there's no SD card data
            if (internalSpace != null && internalSpace > 0) {
                // but there is internal data
                stringId = R.string.settings_usage_internal;
            }
            else {
                // neither storage has data
                stringId = R.string.settings_usage_none;
            }
        }

        else {
            // there is SD card data
            if (internalSpace != null && internalSpace > 0) {
                // and there is internal data
                stringId = R.string.settings_usage_both;
            }
            else {
                // there is SD card data but no internal data
                stringId = R.string.settings_usage_sd;
            }
        }

        Phrase mb = Phrase.from(this, stringId);
        // Values are added only when the chosen template shows them (non-null and above zero), as
        // Phrase refuses a key that the template lacks.
        if (internalSpace != null && internalSpace > 0) {
            mb.put("internal_usage", Formatter.formatFileSize(this, internalSpace));
        }
        if (sdcardSpace != null && sdcardSpace > 0) {
            mb.put("sd_usage", Formatter.formatFileSize(this, sdcardSpace));
        }

        // build the summary text with the entered information
        String summary = mb.format().toString();

        getPreferenceFragment().getManageOfflinePref().setSummary(summary);
    }

    /**
     * Gets the fragment with the UI displayed in the settings screen.
     */
    private SettingsPreferenceFragment getPreferenceFragment() {
        return preferenceFragment;
    }

    @Override
    public final void setActionBar(ActionBar actionBar) {
        // make the up/back button visible in the toolbar
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    private void openWebsite() {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW).setData(Uri.parse("https://www.player-platform.example/"));
        startActivity(intent);
    }

    private void showUserFragment() {
        getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack((String) null)
                .add(R.id.fragmentContainer, new UserProfileFragment())
                .commit();
    }

    /**
     * Logs the user out of the app without asking for confirmation.
     */
    private static final void logoutUser() {
        // Logs out the user.
        LanlaRixPlayerApplication app = LanlaRixPlayerApplication.getInstance();
        // The logout analytics event is recorded before the logout call.
        LanlaRixPlayerApplication.getInstance().logEvent(AnalyticsEvents.Event.logout);
        app.logout(true, "user logged out from settings or IAP 409 dialog");
    }

    /**
     * Opens the screen listing licences for software used within the application.
     */
    private void openLicenses() {
        Intent showLicensesIntent = new Intent(this, OpenSourceLicensesActivity.class);
        startActivity(showLicensesIntent);
    }

    /**
     * Handles a change of the download-to-SD-card preference and offers to move tracks left on the old storage.
     */
    private void onStorageLocationChanged() {

        if (logger.isDebugEnabled()) {
            new StringBuilder("called, Thread: ").append(Thread.currentThread().getName());
        }

        // Forces a fresh SD card detection, because the storage choice only makes sense against
        // the card's current state.
        subscribeOfflineDirs(true, new Observer<AppLog.StorageState>() {
            @Override
            public void onCompleted() {
                if (logger.isDebugEnabled()) {
                    new StringBuilder("called, Thread: ").append(Thread.currentThread().getName());
                }
            }

            @Override
            public void onError(Throwable e) {
                if (logger.isErrorEnabled()) {
                    logger.error("onPreferenceChanged offlineDirsObservable.onError()", "called", e);
                }
            }

            @Override
            public void onNext(AppLog.StorageState offlineDirs) {
                if (logger.isDebugEnabled()) {
                    new StringBuilder("called, Thread: ").append(Thread.currentThread().getName());
                }

                AppLog.ToolbarStyle newStorageType;
                AppLog.ToolbarStyle oldStorageType;

                TwoStatePreference useSdCardPref = getPreferenceFragment().getDownloadToSdCardPref();
                // The change listener runs before the preference stores its new value; this runs
                // in a later observable callback, after the listener has returned true.
                boolean useSdCard = useSdCardPref.isChecked();

                // set when outstanding downloads should be started in the new storage location
                boolean callDownloadOutstandingTracks = false;

                if (!useSdCard && useSdCardPref.isEnabled() && !offlineDirs.isSdCardAvailable()) {
                    useSdCardPref.setEnabled(false);
                }

                // The two storage types are always opposites, so tracks are only ever offered for
                // moving between internal storage and the SD card.
                if (useSdCardPref.isChecked()) {
                    newStorageType = AppLog.ToolbarStyle.SDCARD;
                    oldStorageType = AppLog.ToolbarStyle.INTERNAL;
                } else {
                    newStorageType = AppLog.ToolbarStyle.INTERNAL;
                    oldStorageType = AppLog.ToolbarStyle.SDCARD;
                }

                AppLog downloadHelper = getPlayerApplication().getDownloadHelper();

                if (offlineDirs.isSdCardAvailable()) {
                    // A null count is treated the same as zero, so no move dialog is shown for it.
                    Integer tracksOnOldStorage = offlineDirs.getTrackCount(oldStorageType);

                    if (logger.isDebugEnabled()) {
                        new StringBuilder("tracksOnOldStorage (").append(oldStorageType).append("): ")
                            .append(tracksOnOldStorage);
                    }

                    // show dialog telling user about tracks and asking if user wants to move tracks
                    if (tracksOnOldStorage != null && tracksOnOldStorage > 0) {
                        showMoveTracksDialog(downloadHelper,
                            tracksOnOldStorage,
                            oldStorageType,
                            newStorageType);
                    }

                    // With a card present, outstanding downloads restart even when no move dialog
                    // was shown, so they go to the newly chosen location.
                    callDownloadOutstandingTracks = true;
                } else { // SD card NOT available
                    // Without a card, only a switch back to internal storage is expected; it tells
                    // the user about files left on the card.
                    if (newStorageType == AppLog.ToolbarStyle.INTERNAL) {
                        FilesLeftOnSdCardDialogFragment.showFilesLeftDialog(getSupportFragmentManager(), downloadHelper);
                    } else {
                        // A switch to the SD card while no card is present is only logged: no
                        // dialog is shown and outstanding downloads are not restarted.
                        if (logger.isErrorEnabled()) {
                            logger.error("onPreferenceChanged offlineDirsObservable.onNext()",

                                "newPreferredType is '"
                                    + newStorageType
                                    + "' but SD card is not available",

                                new Throwable());
                        }
                    }
                }

                // Restarting downloads is kept off the main thread.
                if (callDownloadOutstandingTracks) {
                    // do things in a background thread
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            application.getDownloadHelper().downloadOutstandingTracks("onPreferenceChangedUseSdCard");
                        }
                    };
                    t.start();
                }
            }
        });
    }

    /**
     * Records the change for analytics and restarts outstanding downloads in a background thread.
     */
    private void onDownloadOverCellularChanged(boolean allowDownloadOverCellular) {
        if (logger.isDebugEnabled()) {
            new StringBuilder("called, allowDownloadOverCellular: ").append(allowDownloadOverCellular)
                .append(", calling downloadOutstandingTracks()...");
        }

        // The analytics value is recorded on the calling thread, before the background restart
        // starts.
        application.logEventWithValue(AnalyticsEvents.Event.download_over_cellular, allowDownloadOverCellular);

        // do things in a background thread
        Thread t = new Thread() {
            @Override
            public void run() {
                AppLog downloadHelper = application.getDownloadHelper();

                // A missing download helper skips the restart silently.
                if (downloadHelper != null) {
                    downloadHelper.downloadOutstandingTracks("onPreferenceChangedDownloadOverCellular");
                }
            }
        };
        t.start();
    }

    /**
     * Shows the dialog offering to move tracks from one storage location to another.
     * @param downloadHelper The download helper used to move the tracks.
     * @param trackCount The number of tracks on the source storage.
     * @param sourceStorageType The storage type to move the tracks from.
     * @param destStorageType The storage type to move the tracks to.
     */
    private void showMoveTracksDialog(AppLog downloadHelper,
        int trackCount,
        AppLog.ToolbarStyle sourceStorageType,
        AppLog.ToolbarStyle destStorageType) {

        // Values are passed through public fields and kept in fragment arguments for recreation.
        MoveFilesDialogFragment dialog = new MoveFilesDialogFragment();
        dialog.trackCount = trackCount;
        dialog.downloadHelper = downloadHelper;
        dialog.sourceStorageType = sourceStorageType;
        dialog.destStorageType = destStorageType;
        Bundle args = new Bundle();
        args.putInt("trackCount", trackCount);
        args.putBoolean("sourceIsSdCard", sourceStorageType == AppLog.ToolbarStyle.SDCARD);
        dialog.setArguments(args);

        if (downloadHelper == null && logger.isErrorEnabled()) {
            logger.error("showDialogMoveTracksOption()", "called with null downloadHelper.", new Throwable());
        }

        // Shown through the host fragment manager under a fixed tag.
        dialog.show(getHostFragmentManager(), "moveFilesDialogFragment");
    }

    /**
     * Dialog telling the user about files left on the SD card.
     */
    public static final class FilesLeftOnSdCardDialogFragment extends BaseDialogFragment {
        private AppLog downloadHelper;

        /**
         * Displays the {@link FilesLeftOnSdCardDialogFragment} to the user.
         * @param fm The FragmentManager to use to display the dialog.
         * @param downloadHelper Used to provide information about files left on the SD card.
         */
        public static void showFilesLeftDialog(FragmentManager fm, AppLog downloadHelper) {
            // Both dialog paths pass the helper through a field. onCreateDialog reads storage
            // state from it.
            FilesLeftOnSdCardDialogFragment dialog = new FilesLeftOnSdCardDialogFragment();
            dialog.downloadHelper = downloadHelper;
            dialog.show(fm, "filesLeftOnSDCardDialog");
        }

        @Override
        public final Dialog onCreateDialog() {
            prepareDialog();
            if (downloadHelper == null) {
                downloadHelper = getPlayerApplication().getDownloadHelper();
            }
            // The message depends only on whether a card is currently available.
            AppLog.StorageState sd = downloadHelper.getStorageState(false, false);
            boolean haveTracksOnSdCard = sd.isSdCardAvailable();

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            if (haveTracksOnSdCard) {
                alert.setMessage(getString(R.string.files_left_on_sd_card));
            } else {
                alert.setMessage(getString(R.string.files_left_on_removed_sd_card));
            }

            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK with no card present runs the SD-card-removed handling on a background
                    // thread. With a card present, OK only closes the dialog.
                    if (!haveTracksOnSdCard) {
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                application.handleSdCardRemoved();
                            }
                        };
                        t.start();
                    }
                }

            });

            Dialog result = alert.create();

            return result;
        }
    }

    /**
     * BaseDialogFragment that displays information about files can be moved to a new storage location.
     */
    public static class MoveFilesDialogFragment extends BaseDialogFragment {
        public AppLog downloadHelper;
        public int trackCount;
        public AppLog.ToolbarStyle sourceStorageType;
        public AppLog.ToolbarStyle destStorageType;

        @Override
        public final Dialog onCreateDialog() {
            prepareDialog();
            if (downloadHelper == null) {
                downloadHelper = getPlayerApplication().getDownloadHelper();
            }
            Bundle args = getArguments();
            if (sourceStorageType == null && args != null) {
                trackCount = args.getInt("trackCount");
                boolean sourceIsSdCard = args.getBoolean("sourceIsSdCard");
                sourceStorageType = sourceIsSdCard ? AppLog.ToolbarStyle.SDCARD : AppLog.ToolbarStyle.INTERNAL;
                destStorageType = sourceIsSdCard ? AppLog.ToolbarStyle.INTERNAL : AppLog.ToolbarStyle.SDCARD;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ((SettingsActivity) getActivity()).moveTracks(trackCount, sourceStorageType, destStorageType, downloadHelper);
                }
            }).setNegativeButton(R.string.dont_move, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Declining a move off the SD card goes on to the files-left dialog, so the
                    // user learns that tracks stay on the card.
                    if (sourceStorageType == AppLog.ToolbarStyle.SDCARD) {
                        FilesLeftOnSdCardDialogFragment.showFilesLeftDialog(getFragmentManager(), downloadHelper);
                    }
                }
            });

            // Free space is read for the destination and usage for the source, so the message
            // compares what moves with what fits.
            AppLog.StorageState offlineDirs = downloadHelper.getStorageState(false, true);
            long destBytesFree = offlineDirs.getFreeSpace(destStorageType);

            final String destinationStorageFreeSpaceSizeString =
                Formatter.formatFileSize(getActivity().getApplicationContext(), destBytesFree);

            String destinationStorageTypeString =
                ColourUtils.getToolbarStyleName(getActivity().getApplicationContext(), destStorageType);

            // The plural form is chosen by trackCount, for example singular for 1 and plural for
            // 5. The number itself is filled separately as num_tracks_move.
            String trackMoveCount =
                getResources().getQuantityString(R.plurals.tracks_pluralised,
                    trackCount);

            long movingSpaceBytes = offlineDirs.getUsage(sourceStorageType);
            String movingSpaceString = Formatter.formatFileSize(getActivity().getApplicationContext(), movingSpaceBytes);

            String baseMessage = getString(R.string.move_tracks_message);

            String alertMessage = Phrase.from(baseMessage)
                .put("tracks_move_pluralised", trackMoveCount)
                .put("num_tracks_move", trackCount)
                .put("space_usage_move", movingSpaceString)
                .put("dest_storage_type", destinationStorageTypeString)
                .put("dest_storage_space_free", destinationStorageFreeSpaceSizeString).format().toString();
            builder.setMessage(alertMessage);

            return builder.create();
        }
    }

    /**
     * Dialog fragment to allow the user to confirm that they want to log out.
     */
    public static class LogoutConfirmDialogFragment extends BaseDialogFragment {

        @Override
        public final Dialog onCreateDialog() {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            alert
                .setMessage(R.string.logout_confirm)
                .setPositiveButton(android.R.string.ok, (d, which) -> onLogoutConfirmed(d, which))
                .setNegativeButton(android.R.string.cancel, (d, which) -> onLogoutCancelled(d, which));

            return alert.create();
        }

        /**
         * Called when the user presses the OK button on the dialog.
         * @param d The current dialog.
         * @param which The button clicked.
         */
        private static void onLogoutConfirmed(final DialogInterface d, final int which) {
            // Logs out at once. The confirmation has already happened by the time this runs.
            logoutUser();
        }

        /**
         * Called when the user presses the Cancel button on the dialog.
         * @param d The current dialog.
         * @param which The button clicked.
         */
        private static void onLogoutCancelled(final DialogInterface d, final int which) {
            // Cancel does nothing beyond the dialog's own handling of the button.
            return;
        }
    }

    public final void sendSupportEmail() {
        // Composes a support email. With a channel clean name, the artist's support address is
        // looked up first; otherwise the default address is used.
        String channelCleanName = LanlaRixPlayerApplication.getInstance().getChannelCleanName();
        if (channelCleanName != null) {
            sendSupportEmailForCleanName(this, channelCleanName, getString(R.string.support_email_subject));
        }
        else {
            composeSupportEmail(this,
                null,
                getString(R.string.support_email_subject),
                null,
                null);
        }
    }

    /**
     * Sends an email to the channel artist, if any, indicating the clean name of the artist to look up.
     * @param activity The activity sending the email.
     * @param channelCleanName The clean name of the artist to look up.
     * @param subject The subject to use for the email.
     */
    private static void sendSupportEmailForCleanName(final Activity activity,
        String channelCleanName,
        final String subject) {

        // An email is composed whether the lookup succeeds or fails. Errors fall back to the
        // default address.
        Artist.getArtistByCleanNameRx(LanlaRixPlayerApplication.getInstance(), channelCleanName)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(artist -> sendSupportEmailToArtist(activity, subject, null, null, artist),
                error -> sendSupportEmailOnArtistLookupError(activity, subject, null, null, error));
    }

    /**
     * Sends an email to the support address of the given artist.
     * @param activity The activity sending the email.
     * @param subject The subject to use for the email.
     * @param lineBeforeDiagnostics Additional information to be included.
     * @param diagnostics Further information to be included.
     * @param artist The artist whose support address is used.
     */
    private static void sendSupportEmailToArtist(final Activity activity,
        final String subject,
        CharSequence lineBeforeDiagnostics,
        final CharSequence diagnostics,
        final Artist artist) {

        // A null supportEmailAddress reaches composeSupportEmail as null, which selects the
        // default address.
        composeSupportEmail(activity, artist.supportEmailAddress, subject, lineBeforeDiagnostics, diagnostics);
    }

    /**
     * Logs the error and sends an email to the default support address.
     * @param activity The activity sending the email.
     * @param subject The subject to use for the email.
     * @param lineBeforeDiagnostics Additional information to be included.
     * @param diagnostics Further information to be included.
     * @param error The error that occurred.
     */
    private static void sendSupportEmailOnArtistLookupError(Activity activity,
        String subject,
        CharSequence lineBeforeDiagnostics,
        CharSequence diagnostics,
        Throwable error) {

        if (classLogger.isErrorEnabled()) {
            classLogger.error("sendSupportEmailForArtistCleanName()",
                "error from Artist.getArtistByCleanNameRx()",
                error);
        }

        String emailAddress = null;
        // The lookup failed, so null selects the default support address.
        composeSupportEmail(activity, emailAddress, subject, lineBeforeDiagnostics, diagnostics);
    }

    /**
     * Sends an email to the channel artist, if any, indicating the ID of the artist to look up.
     * @param artistId The ID of the artist to send the email to.
     * @param activity The activity sending the email.
     * @param subject The subject to use for the email.
     * @param lineBeforeDiagnostics Additional information to be included.
     * @param diagnostics Further information to be included.
     */
    public static void sendSupportEmailForArtistId(final Activity activity,
        Integer artistId,
        final String subject,
        CharSequence lineBeforeDiagnostics,
        final CharSequence diagnostics) {

        // A null id skips the lookup and uses the default address directly.
        if (artistId != null) {
            Artist.getArtistByIdRx(LanlaRixPlayerApplication.getInstance(), artistId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(artist -> sendSupportEmailWithArtist(activity,
                    subject,
                    lineBeforeDiagnostics,
                    diagnostics,
                    artist),
                    error -> sendSupportEmailOnLookupError(activity,
                        subject,
                        lineBeforeDiagnostics,
                        diagnostics,
                        error));
        }

        else {
            String emailAddress = null;
            composeSupportEmail(activity, emailAddress, subject, lineBeforeDiagnostics, diagnostics);
        }
    }

    /**
     * Sends an email to the support address of the given artist.
     * @param activity The activity sending the email.
     * @param subject The subject to use for the email.
     * @param lineBeforeDiagnostics Additional information to be included.
     * @param diagnostics Further information to be included.
     * @param artist The artist whose support address is used.
     */
    private static void sendSupportEmailWithArtist(final Activity activity,
        final String subject,
        CharSequence lineBeforeDiagnostics,
        final CharSequence diagnostics,
        final Artist artist) {

        composeSupportEmail(activity, artist.supportEmailAddress, subject, lineBeforeDiagnostics, diagnostics);
    }

    /**
     * Logs the error and sends an email to the default support address.
     * @param activity The activity sending the email.
     * @param subject The subject to use for the email.
     * @param lineBeforeDiagnostics Additional information to be included.
     * @param diagnostics Further information to be included.
     * @param error The error that occurred.
     */
    private static void sendSupportEmailOnLookupError(Activity activity,
        String subject,
        CharSequence lineBeforeDiagnostics,
        CharSequence diagnostics,
        Throwable error) {

        if (classLogger.isErrorEnabled()) {
            classLogger.error("sendSupportEmailForArtistCleanName()",
                "error from Artist.getArtistByCleanNameRx()",
                error);
        }

        String emailAddress = null;
        composeSupportEmail(activity, emailAddress, subject, lineBeforeDiagnostics, diagnostics);
    }

    /**
     * Internal utility to actual compose an email to send to support.
     * @param activity The activity sending the email.
     * @param emailAddress The email address to send the email to, or null for the default support address.
     * @param subject The subject for the email.
     * @param lineBeforeDiagnostics Optional text put before the device details.
     * @param diagnostics Optional diagnostics, appended after the device details.
     */
    private static void composeSupportEmail(final Activity activity,
        String emailAddress,
        final String subject,
        CharSequence lineBeforeDiagnostics,
        final CharSequence diagnostics) {

        LanlaRixPlayerApplication app = LanlaRixPlayerApplication.getInstance();
        Phrase mb = Phrase.from(activity.getString(R.string.support_email_body));

        // The version text is fixed and matches PREF_APP_VERSION and PREF_APP_BUILD, so keep them
        // in step. Device reads like "brand device model", separated by spaces.
        CharSequence msg = mb
            .put(
                "app_version",
                app.getPackageName() + " 2.0 (4283)")
            .put(
                "device",
                Build.BRAND +
                    " " +
                    Build.DEVICE +
                    " " +
                    Build.MODEL)
            .put(
                "android_version",
                Build.VERSION.RELEASE)
            .format();

        // Diagnostics are appended after the filled template, with no separator added.
        if (diagnostics != null) {
            msg = msg.toString() + diagnostics.toString();
        }

        if(emailAddress == null) {
            String emailPart1 = activity.getString(R.string.support_email_local_part);

            // "support" replaces the first address part when the resource is empty or the
            // application asks for the default address.
            if (emailPart1 == null || emailPart1.isEmpty() || LanlaRixPlayerApplication.getInstance().useDefaultSupportEmail()){
                emailPart1 = "support";
            }

            String emailPart2 = activity.getString(R.string.support_email_domain);
            // The address is the two parts joined directly, for example "support" followed by the
            // second resource string.
            emailAddress = emailPart1 + emailPart2;
        }

        String title = activity.getString(R.string.support_email_chooser_title);

        // Final body order: lineBeforeDiagnostics, then the template, then diagnostics. Each is
        // joined without a separator.
        CharSequence text = lineBeforeDiagnostics != null ? lineBeforeDiagnostics.toString() + msg : msg;

        // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle email.
        Intent intent =
            new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emailAddress));

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, title));

        // The contact event is logged once the chooser is started, whether or not an email is
        // actually sent.
        LanlaRixPlayerApplication.getInstance().logEvent(AnalyticsEvents.Event.contact_support);
    }

    /**
     * Move tracks between storage locations.
     * @param trackCount The number of tracks to move.
     * @param sourceStorageType The storage type (internal or SD card) to move tracks from.
     * @param destStorageType The storage type (internal or SD card) to move the tracks to.
     * @param downloadHelper My downloader instance.
     */
    private void moveTracks(int trackCount, AppLog.ToolbarStyle sourceStorageType, AppLog.ToolbarStyle destStorageType, AppLog downloadHelper) {

        try {
            // createTrackMove runs inside the try, so a failure while building the move is caught
            // and logged like a failure to start it.
            ManageOfflineTracksActivity.startMovingTracks(this,
                trackCount,
                destStorageType,
                downloadHelper.createTrackMove(sourceStorageType, destStorageType, null, this.getPlayerApplication()),
                new Subscriber() {
                    @Override
                    public void onCompleted() {
                        // refresh storage labels
                        refreshOfflineDirs();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error refreshes the storage labels too, since some tracks may already
                        // have moved.
                        onCompleted();
                    }

                    @Override
                    public void onNext(Object id) {
                    }
            });

        } catch (Throwable t) {
            // Any failure is only logged. No dialog or toast tells the user.
            if (logger.isErrorEnabled()) {
                logger.error("onClickMove()", "failed to move tracks", t);
            }
        }
    }

    /**
     * A {@code Fragment} that displays a preference screen for adjusting settings.
     */
    public static class SettingsPreferenceFragment extends PreferenceFragmentBase {
        private final Logger logger = new Logger("SettingsPreferenceFragment");

        /**
         * Each listener is created once with the fragment and wired up in onCreatePreferences.
         */
        private final Preference.OnPreferenceChangeListener sdCardChangeListener = (preference, newValue) ->
            onDownloadToSdCardChanged(preference, newValue);
        private final Preference.OnPreferenceChangeListener cellularChangeListener = (preference, newValue) ->
            onDownloadOverCellularPrefChanged(preference, newValue);
        private final Preference.OnPreferenceChangeListener themeChangeListener = (preference, newValue) ->
            onThemeChanged(preference, newValue);

        @Override
        public final void onCreatePreferences(String s) {
            LanlaRixPlayerApplication app = LanlaRixPlayerApplication.getInstance();

            PreferenceManager preferenceStore = getPreferenceManager();
            // The file name is set before loadPreferences, so the loaded items read and write that
            // preferences file.
            preferenceStore.setSharedPreferencesName("com.lanlarix.android.player");
            loadPreferences(s);

            // Not null-checked, so the preference resource must contain DOWNLOAD_OVER_CELLULAR and
            // DOWNLOAD_TO_SD_CARD.
            getDownloadOverCellularPref().setOnPreferenceChangeListener(cellularChangeListener);
            getDownloadToSdCardPref().setOnPreferenceChangeListener(sdCardChangeListener);

            Preference themePref = findPreference("THEME");

            // Stays false if the flag can't be read, which removes the theme item.
            boolean isThemeEnabled = false;
            try {
                isThemeEnabled = getResources().getBoolean(R.bool.theme_setting_enabled);
            }
            catch (Throwable t) {
                // theme settings stay hidden if the flag can't be read
            }

            // Only display theme settings if they are enabled in the resources
            if (isThemeEnabled) {
                themePref.setOnPreferenceChangeListener(themeChangeListener);
                themePref.setSummary(LanlaRixPlayerApplication.getInstance().getCurrentThemeName());
            } else {
                getPreferenceScreen().removePreference(themePref);
            }

            Preference poweredByPref = findPreference("PREF_BTN_POWERED_BY_LANLARIX");
            if (poweredByPref != null) {
                poweredByPref.setOnPreferenceClickListener(preference -> onPoweredByClicked(preference));
            }

            Preference contactSupportPref = findPreference("PREF_BTN_CONTACT_SUPPORT");
            if (contactSupportPref != null) {
                contactSupportPref.setOnPreferenceClickListener(preference -> onContactSupportClicked(preference));
            }

            PreferenceCategory accountCategory = (PreferenceCategory) findPreference("PREF_CATEGORY_ACCOUNT");
            if (accountCategory != null) {
                Preference profilePref = findPreference("PREF_BTN_PROFILE");

                if (profilePref != null) {
                    // Without a channel artist, the profile entry is removed entirely.
                    if (noChannelArtist) {
                        accountCategory.removePreference(profilePref);
                    }
                    else if (LanlaRixPlayerApplication.getInstance().isLoggedIn()) {

                        profilePref.setOnPreferenceClickListener(preference -> onProfileClicked(preference));

                        String username = AccountHelper.getUsername(getContext(), channelUniqueName);
                        boolean showUsernameAlert =
                            User.usernameRequiresUpdate(AccountHelper.getAccountName(getContext()), username);

                        boolean showUpdateDetailsAlert = !AccountHelper.hasCompleteDetails(getContext());

                        // The alert icon is tinted with the channel colour. That colour is 0 when
                        // the bundle didn't supply one.
                        if (showUsernameAlert || showUpdateDetailsAlert) {
                            profilePref.getIcon();
                            Drawable setDrawable = getResources().getDrawable(R.drawable.ic_profile_alert);
                            ColourUtils.tintDrawable(setDrawable, channelPrimaryColour);
                            profilePref.setIcon(setDrawable);
                        }
                        else {
                            profilePref.setSummary(getResources().getString(R.string.profile_summary));
                        }
                    }
                    else {
                        profilePref.setEnabled(false);
                    }
                }

                Preference logoutPref = findPreference("PREF_BTN_LOGOUT");
                if (logoutPref != null) {
                    // When logged out, the same item becomes a login button.
                    if (LanlaRixPlayerApplication.getInstance().isLoggedIn()) {
                        logoutPref.setOnPreferenceClickListener(preference -> onLogoutClicked(preference));
                        logoutPref.setSummary(AccountHelper.getAccountSummary(getActivity()));
                    }
                    else {
                        logoutPref.setTitle(R.string.log_in);
                        logoutPref.setOnPreferenceClickListener(preference -> onLoginClicked(preference));
                    }
                }
            }

            PreferenceCategory optInCategory = (PreferenceCategory) findPreference("PREF_CATEGORY_OPT_IN");
            if (optInCategory != null) {
                if (noChannelArtist) {
                    optInCategory.removeAll();
                    optInCategory.setVisible(false);
                }
                else {

                    Preference platformMarketingPref = findPreference("PREF_LANLARIX_MARKETING");

                    // The marketing switches are removed when logged out. Once removed,
                    // findPreference no longer returns them, which updateMarketingOptions relies
                    // on.
                    if (!app.isLoggedIn()) {
                        optInCategory.removePreference(platformMarketingPref);
                    }
                    else {
                        platformMarketingPref.setOnPreferenceChangeListener((preference, newValue) ->
                            onPlatformMarketingChanged(app, preference, newValue));
                    }

                    Preference channelMarketingPref = findPreference("PREF_CHANNEL_MARKETING");

                    if (!app.isLoggedIn()) {
                        optInCategory.removePreference(channelMarketingPref);
                    }

                    else {
                        channelMarketingPref.setOnPreferenceChangeListener((preference, newValue) ->
                            onChannelMarketingChanged(app, preference, newValue));
                    }

                    Preference analyticsPref = findPreference("ANALYTICS_OPT_IN");

                    // The analytics switch gets its listener only in the channel-artist branch.
                    analyticsPref.setOnPreferenceChangeListener(((preference, newValue) -> onAnalyticsOptInChanged(preference, newValue)));

                    if (app.isLoggedIn()) {
                        MarketingPreferences.MarketingOptIns options =
                            AccountHelper.getMarketingOptIns(getContext(), channelUniqueName);

                        // The stored opt-ins are shown on the switches, which also store them under
                        // their keys. A null result leaves the existing values alone.
                        if (options != null) {
                            // Update marketing opt-ins in prefs.
                            ((TwoStatePreference) platformMarketingPref).setChecked(options.lanlarixMarketingOptIn);
                            ((TwoStatePreference) channelMarketingPref).setChecked(options.channelMarketingOptIn);
                        }
                    }
                }
            }

            Preference versionPref = findPreference("PREF_APP_VERSION");

            if (versionPref != null) {
                // Fixed values shared with the support email text.
                versionPref.setSummary("2.0");
            }

            Preference buildPref = findPreference("PREF_APP_BUILD");

            if (buildPref != null) {
                buildPref.setSummary("4283");
            }

            Preference licensePref = findPreference("PREF_BTN_LICENSES");

            if (licensePref != null) {
                licensePref.setOnPreferenceClickListener(preference -> onLicensesClicked(preference));
            }

            Preference manageOfflinePref = findPreference("PREF_BTN_MANAGE_OFFLINE");
            if (manageOfflinePref != null) {
                manageOfflinePref.setOnPreferenceClickListener(preference -> onManageOfflineClicked(preference));
            }
        }

        /**
         * Update the marketing opt-in options to show only the available ones..
         * @param artist The channel artist for which to display options.
         */
        public final void updateMarketingOptions(Artist artist) {
            PreferenceCategory optInCategory =
                (PreferenceCategory) findPreference("PREF_CATEGORY_OPT_IN");

            // Treats a null flag as false, so the option is hidden unless the artist explicitly
            // enables it.
            boolean showPlatformMarketingOption =
                Boolean.TRUE.equals(artist.showLanlaRixMarketingOption);

            if (!showPlatformMarketingOption) {
                Preference platformMarketingPref =
                    findPreference("PREF_LANLARIX_MARKETING");

                // May already be gone, removed for a logged-out user in onCreatePreferences.
                if (platformMarketingPref != null) {
                    optInCategory.removePreference(platformMarketingPref);
                }
            }

            Preference channelMarketingPref =
                findPreference("PREF_CHANNEL_MARKETING");

            if (channelMarketingPref != null) {
                boolean showChannelMarketingOption =
                    Boolean.TRUE.equals(artist.showChannelMarketingOption);

                if (!showChannelMarketingOption) {
                    optInCategory.removePreference(channelMarketingPref);
                }
                else {
                    // The channel marketing text is filled with the artist's name through the
                    // "channel_name" placeholder.
                    channelMarketingPref
                        .setTitle(Phrase
                            .from(getString(R.string.channel_marketing_title))
                            .put("channel_name", artist.name)
                            .format()
                            .toString());
                }
            }
        }

        /**
         * Opens the website from the button in the footer.
         * @param preference The preference being clicked.
         * @return Returns whether or not the button click was handled.
         */
        private boolean onPoweredByClicked(Preference preference) {
            getSettingsActivity().openWebsite();
            return true;
        }

        /**
         * Opens an email intent to send to support.
         * @param preference The preference being clicked.
         * @return Returns whether or not the button click was handled.
         */
        private boolean onContactSupportClicked(Preference preference) {
            getSettingsActivity().sendSupportEmail();
            return true;
        }

        /**
         * Shows the user profile.
         * @param preference The preference being clicked.
         * @return Returns whether or not the button click was handled.
         */
        private boolean onProfileClicked(Preference preference) {
            getSettingsActivity().showUserFragment();
            return true;
        }

        /**
         * Logs the user out with a dialog for confirmation.
         * @param preference The preference being selected.
         * @return Returns whether or not the button click was handled.
         */
        private boolean onLogoutClicked(Preference preference) {
            getSettingsActivity().confirmLogout();
            return true;
        }

        /**
         * Closes the settings and opens the {@link LoginSignupSyncActivity} with a login required.
         * @param preference The preference that was clicked.
         * @return Returns whether or not the button click was handled.
         */
        private boolean onLoginClicked(Preference preference) {
            // Settings closes before the login screen starts, so going back doesn't return here.
            getSettingsActivity().finish();

            Intent intent = new Intent(getSettingsActivity(), LoginSignupSyncActivity.class);
            intent.putExtra("LOGIN_SYNC_EXTRA_LOGIN_REQUIRED", true);

            startActivity(intent);

            return true;
        }

        /**
         * Allows the customer to opt-in to receiving email marketing communications from the platform.
         * @param app My application instance.
         * @param preference The preference that was changed.
         * @param newValue The new value for the preference.
         * @return Returns whether or not the request was made successfully.
         */
        private static boolean onPlatformMarketingChanged(
            final LanlaRixPlayerApplication app,
            final Preference preference,
            final Object newValue) {

            // Returning false while offline rejects the change, so the switch keeps its old value
            // and nothing is sent.
            if (app.getNetworkMonitor().isConnected()) {
                app.getUserManager().setPlatformMarketingOptIn(channelUniqueName, (Boolean) newValue);
                return true;
            }
            else {
                Toast.makeText(app, R.string.offline_cannot_change, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        /**
         * Allows the customer to opt-in to receiving email marketing communications from their channel artist.
         * @param app My application instance.
         * @param preference The preference that was changed.
         * @param newValue The new value for the preference.
         * @return Returns whether or not the request was made successfully.
         */
        private static boolean onChannelMarketingChanged(
            final LanlaRixPlayerApplication app,
            final Preference preference,
            final Object newValue) {

            if (app.getNetworkMonitor().isConnected()) {
                app.getUserManager().setChannelMarketingOptIn(channelUniqueName, (Boolean) newValue);
                return true;
            }
            else {
                Toast.makeText(app, R.string.offline_cannot_change, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        private boolean onAnalyticsOptInChanged(final Preference preference, final Object newValue) {

            if (logger.isDebugEnabled()) {
                new StringBuilder("called with: '").append(newValue).append("'");
            }

            // The new value is applied at once and the change is always accepted.
            LanlaRixPlayerApplication.getInstance().setAnalyticsOptIn(((Boolean) newValue).booleanValue(), false);

            return true;
        }

        private boolean onLicensesClicked(Preference preference) {
            SettingsActivity context = getSettingsActivity();
            context.openLicenses();
            return true;
        }

        private boolean onManageOfflineClicked(Preference preference) {
            Intent intent = new Intent(getSettingsActivity(), ManageOfflineTracksActivity.class);
            // The channel bundle is passed on only when this screen received one.
            Bundle channelArtistBundle = getSettingsActivity().getIntent()
                .getBundleExtra("BUNDLE_EXTRA_CHANNEL_ARTIST");

            if (channelArtistBundle != null) {
                intent.putExtra("BUNDLE_EXTRA_CHANNEL_ARTIST", channelArtistBundle);
            }

            getSettingsActivity().startActivity(intent);

            return true;
        }

        /**
         * Removes the padding of the preference list.
         * @param savedInstanceState My saved state.
         */
        @Override
        public final void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            int padding = 0;
            View list = getView().findViewById(android.R.id.list);

            // The list view may be absent from the layout; padding is reset to 0 only when it
            // exists.
            if (list != null) {
                list.setPadding(padding, padding, padding, padding);
            }
        }

        /**
         * Fires for every change of DOWNLOAD_TO_SD_CARD; returning true lets the preference keep
         * the new value, and all storage handling is left to onStorageLocationChanged.
         */
        private boolean onDownloadToSdCardChanged(Preference preference, Object newValue) {
            SettingsActivity context = getSettingsActivity();
            ((Boolean) newValue).booleanValue();
            context.onStorageLocationChanged();
            return true;
        }

        private boolean onDownloadOverCellularPrefChanged(Preference preference, Object newValue) {
            if (logger.isDebugEnabled()) {
                new StringBuilder("called with: '").append(newValue).append("'");
            }

            SettingsActivity context = getSettingsActivity();
            // stored before the restarted downloads read it on their own thread
            ((TwoStatePreference) preference).setChecked((Boolean) newValue);
            context.onDownloadOverCellularChanged(((Boolean) newValue).booleanValue());
            return true;
        }

        private boolean onThemeChanged(Preference preference, Object o) {

            if (logger.isDebugEnabled()) {
                new StringBuilder("called, o: ").append(o);
            }

            // Update theme
            String theme = (String) o;
            // Applied to the hosting activity before the change is recorded.
            LanlaRixPlayerApplication.getInstance().applyTheme(requireActivity(), theme);

            // Record the theme change.
            Map<String, String> eventParams = new HashMap<String, String>();
            // Recorded lowercased, for example "Dark" becomes "dark".
            eventParams.put("theme", theme.toLowerCase());
            application.logEventWithParams(AnalyticsEvents.Event.theme_changed, eventParams);

            return true;
        }

        /**
         * Gets the activity that owns this fragment.
         * @return Returns the activity for this fragment.
         */
        private SettingsActivity getSettingsActivity() {
            // Assumes the fragment is hosted by SettingsActivity; the cast fails in any other
            // activity.
            return (SettingsActivity) super.getActivity();
        }

        /**
         * Gets the control that allows the user to allow downloads over a cellular connection.
         * @return Returns the control for downloading over a cellular connection.
         */
        private TwoStatePreference getDownloadOverCellularPref() {
            return (TwoStatePreference) findPreference("DOWNLOAD_OVER_CELLULAR");
        }

        /**
         * Gets the control that allows the user to switch the app between using only the internal secure storage and
         * also using an SD card (if available).
         * @return Returns the control that allows the user to switch between using only the internal storage and an SD
         * card.
         */
        public final TwoStatePreference getDownloadToSdCardPref() {
            // Returns null if the item was removed or is missing; callers check for that.
            return (TwoStatePreference) findPreference("DOWNLOAD_TO_SD_CARD");
        }

        /**
         * Gets the control that allows the user to manage what is saved for offline.
         * @return Returns the control that allows the user to manage what is saved for offline.
         */
        public final Preference getManageOfflinePref() {
            return findPreference("PREF_BTN_MANAGE_OFFLINE");
        }

        /**
         * Removes the SD card option from the screen. A missing item is ignored.
         */
        public final void hideDownloadToSdCardPref() {
            Preference downloadToSd = findPreference("DOWNLOAD_TO_SD_CARD");

            if (downloadToSd != null) {
                getPreferenceScreen().removePreference(downloadToSd);
            }
        }
    }

    static final class SettingsViewModelFactory extends ViewModelProvider.NewInstanceFactory {
        LanlaRixPlayerApplication application;

        public SettingsViewModelFactory(LanlaRixPlayerApplication application) {
            this.application = application;
        }

        @Override
        public final <T extends ViewModel> T create(
            final Class<T> modelClass) {

            // Ignores modelClass and always builds a UserProfileViewModel from the static
            // channel fields current at creation time.
            return
                (T) new UserProfileViewModel(application, channelUniqueName, channelPrimaryColour);
        }
    }

    /**
     * Base class for dialogs that clear their dismiss message when their view is destroyed.
     */
    public abstract static class BaseDialogFragment extends SupportDialogFragment {

        @Override
        public final void onDestroyView() {

            // Sets the dismiss message to null for DialogFragments that are currently shown.
            Dialog dialog = getDialog();

            // Clearing the dismiss message means tearing down the view doesn't send the dialog's
            // dismiss message to this fragment.
            if (dialog != null && getShowsDialog()) {
                dialog.setDismissMessage(null);
            }

            super.onDestroyView();
        }
    }
}
