/*
 * Lists the WEB-type items of an artist's LIST tab and opens a tapped item in a WebViewFragment
 * layered over the list. onCreateView loads the items into the binding, works out whether any of
 * them are locked, and subscribes to the application's login and account observables so that
 * updateItems reloads the list on each emission. onItemClick adds the child under childTag, and
 * onBackPressed finds it by that tag, lets the child handle back first and removes it if the child
 * declines. hasLockedItems is shared between the two loaders and getItemVisibility, which maps
 * lock state to a visibility value.
 */
package unnamed;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;
import com.lanlarix.android.player.config.model.Group;
import com.lanlarix.android.player.config.model.ListItem;
import com.lanlarix.android.player.config.model.TabType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public final class ArtistWebListFragment extends BasePlayerFragment {

    /**
     * Non-null only between onCreateView and onDestroyView; updateItems checks it, so an emission
     * without a view does nothing.
     */
    private ListItemsBinding binding;
    private HashMap viewCache;
    private final Logger logger = new Logger((Object) this);

    /**
     * Starts true and is recomputed each time the item list is loaded.
     */
    private boolean hasLockedItems = true;
    /**
     * Tag shared by onItemClick and onBackPressed to add the web child and find it again.
     */
    private final String childTag;

    @Override
    public final boolean onBackPressed() {
        // A missing child gives null, which fails the instanceof check below and defers to the
        // base class.
        Fragment findFragmentByTag = getChildFragmentManager().findFragmentByTag(childTag);
        if (LanlaRixPlayerApplication.LOGGER.isEnabled()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("back pressed, child fragment is: ");
            stringBuilder.append(findFragmentByTag);
        }
        if (!(findFragmentByTag instanceof BasePlayerFragment)) {
            return super.onBackPressed();
        }
        if (LanlaRixPlayerApplication.LOGGER.isEnabled()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("calling ");
            stringBuilder.append(findFragmentByTag.getClass().getSimpleName());
            stringBuilder.append(".onBackPressed()...");
        }
        // The child gets the first chance at the back press; true means it consumed it.
        boolean handled = ((BasePlayerFragment) findFragmentByTag).onBackPressed();
        if (LanlaRixPlayerApplication.LOGGER.isEnabled()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(findFragmentByTag.getClass().getSimpleName());
            stringBuilder.append(".onBackPressed() returned ");
            stringBuilder.append(handled);
            stringBuilder.append('.');
        }
        if (handled) {
            return true;
        }
        if (LanlaRixPlayerApplication.LOGGER.isEnabled()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(findFragmentByTag.getClass().getSimpleName());
            stringBuilder.append(" did not handle the back press, removing it...");
        }
        FragmentTransaction beginTransaction = getChildFragmentManager().beginTransaction();
        Intrinsics.checkNotNullExpressionValue(beginTransaction, "childFragmentManager.beginTransaction()");
        // TextUtils reports 1 for a right-to-left locale, so the exit slides left there and right
        // otherwise; below API 17 the call is not available and the right slide is used.
        if (Build.VERSION.SDK_INT < 17 || TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) != 1) {
            beginTransaction.setCustomAnimations(0, R.anim.slide_out_right);
        } else {
            beginTransaction.setCustomAnimations(0, R.anim.slide_out_left);
        }
        beginTransaction.remove(findFragmentByTag).commit();
        // Removing the child counts as handling the press, so every path that finds a child
        // returns true.
        return true;
    }

    public final void onItemClick(View view, ListItem listItem) {
        BasePlayerFragment basePlayerFragment;
        Intrinsics.checkNotNullParameter(view, "v");
        Intrinsics.checkNotNullParameter(listItem, "item");
        Logger logger = this.logger;
        if (logger.isEnabled()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("clicked item: ");
            stringBuilder.append(listItem);
        }
        // A locked item is never opened; the application handles the click with the view and the
        // artist id instead.
        if (Intrinsics.areEqual(listItem.getLocked(), Boolean.TRUE)) {
            LanlaRixPlayerApplication playerApplication = getPlayerApplication();
            Integer argumentArtistId = getArtistId();
            getArtistPrimaryColour();
            playerApplication.onLockedItemClicked(view, argumentArtistId);
            return;
        }
        TabType type = listItem.getType();
        // Only WEB items get a child fragment; any other type leaves basePlayerFragment null and
        // the click does nothing.
        switch (type) {
            case WEB:
                if (logger.isEnabled()) {
                    StringBuilder stringBuilder2 = new StringBuilder();
                    stringBuilder2.append("item type is 'WEB', constructing WebViewFragment with url: '");
                    stringBuilder2.append(listItem.getUrl());
                    stringBuilder2.append('\'');
                }
                basePlayerFragment = new WebViewFragment();
                basePlayerFragment.setStringArgument("ARG_WEBVIEW_URL", listItem.getUrl());
                break;
            default:
                basePlayerFragment = null;
                break;
        }
        if (basePlayerFragment != null) {
            FragmentTransaction beginTransaction = getChildFragmentManager().beginTransaction();
            Intrinsics.checkNotNullExpressionValue(beginTransaction, "childFragmentManager.beginTransaction()");
            if (Build.VERSION.SDK_INT < 17 || TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) != 1) {
                // The entry animation mirrors onBackPressed: it slides in from the right for
                // left-to-right layouts and from the left otherwise.
                beginTransaction.setCustomAnimations(R.anim.slide_in_right_quick, 0);
            } else {
                beginTransaction.setCustomAnimations(R.anim.slide_in_left_quick, 0);
            }
            // Using add rather than replace keeps the list underneath, and childTag lets
            // onBackPressed find this child later.
            beginTransaction.add(R.id.fragmentContainerChild, basePlayerFragment, childTag).commit();
        }
    }

    public ArtistWebListFragment() {
        String str = "LIST_OF_PAGES_FRAGMENT_CHILD_FRAGMENT";
        this.childTag = str;
    }

    /**
     * Flattens every group of the artist's LIST tab and keeps only WEB items, in group order.
     * Example: groups [web1, page1] and [web2] give [web1, web2]. A null or empty group list gives
     * an empty list.
     */
    private final List<ListItem> loadWebItems() {
        TabType tabType = TabType.LIST;
        Integer argumentArtistId = getArtistId();
        // Throws if no artist id is set, because the id is unboxed right after.
        Intrinsics.checkNotNullExpressionValue(argumentArtistId, "argumentArtistId");
        List<Group> groups = ChannelFragment.findTab(tabType, argumentArtistId.intValue()).getGroups();
        if (groups != null && !groups.isEmpty()) {
            List arrayList = new ArrayList();
            for (Group group : groups) {
                CollectionsKt.addAll(arrayList, group.getItems());
            }
            List webItems = new ArrayList();
            for (Object next : arrayList) {
                if (((ListItem) next).getType() == TabType.WEB) {
                    webItems.add(next);
                }
            }
            List<ListItem> webItems2 = webItems;
            Logger logger = this.logger;
            if (logger.isEnabled()) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("webItems: ");
                stringBuilder.append(webItems2);
            }
            return webItems2;
        }
        return CollectionsKt.emptyList();
    }

    /**
     * Stops at the first item whose locked flag is TRUE and returns true; a null or FALSE flag
     * counts as unlocked, and an empty list gives false.
     */
    private static boolean containsLockedItem(List<ListItem> list) {
        Iterator it = list.iterator();
        Object next;
        do {
            if (!it.hasNext()) {
                next = null;
                break;
            }
            next = it.next();
        } while (!Intrinsics.areEqual(((ListItem) next).getLocked(), Boolean.TRUE));
        return next != null;
    }

    public final int getItemVisibility(ListItem listItem) {
        Intrinsics.checkNotNullParameter(listItem, "item");
        // 8, 0 and 4 are View.GONE, VISIBLE and INVISIBLE. With no locked item in the list every
        // row gets GONE; otherwise locked rows get VISIBLE and unlocked rows INVISIBLE, which
        // keeps their space.
        return !hasLockedItems ? 8 : Intrinsics.areEqual(listItem.getLocked(), Boolean.TRUE) ? 0 : 4;
    }

    private final void updateItems() {
        // Does nothing without a view binding.
        if (binding != null) {
            List<ListItem> loadWebItems = loadWebItems();
            Logger logger = this.logger;
            if (logger.isEnabled()) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("binding is set, updating items with: ");
                stringBuilder.append(loadWebItems);
            }
            ListItemsBinding listItemsBinding = binding;
            if (listItemsBinding == null) {
                Intrinsics.throwNpe();
            }
            listItemsBinding.setItems(loadWebItems);
            // The lock flag is recomputed from the same list that was just bound.
            hasLockedItems = containsLockedItem(loadWebItems);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        super.onCreateView(layoutInflater, viewGroup, bundle);
        binding = ListItemsBinding.inflate(layoutInflater);
        List<ListItem> loadWebItems = loadWebItems();
        Logger logger = this.logger;
        if (logger.isEnabled()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("user logged in: ");
            stringBuilder.append(getPlayerApplication().isLoggedIn());
            stringBuilder.append(", creating view with webItems: ");
            stringBuilder.append(loadWebItems);
        }
        ListItemsBinding listItemsBinding = binding;
        if (listItemsBinding == null) {
            Intrinsics.throwNpe();
        }
        listItemsBinding.setItems(loadWebItems);
        // Computed here as well as in updateItems, so the flag matches the first list before any
        // emission arrives.
        hasLockedItems = containsLockedItem(loadWebItems);
        ListItemsBinding listItemsBinding5 = binding;
        if (listItemsBinding5 == null) {
            Intrinsics.throwNpe();
        }
        listItemsBinding5.setListHandler(this);
        LanlaRixPlayerApplication playerApplication = getPlayerApplication();
        Intrinsics.checkNotNullExpressionValue(playerApplication, "lanlaRixPlayerApplication");
        // Account emissions are mapped to null through NullItemFunc before merging with the login
        // stream, since the subscriber ignores values; observeOn delivers each refresh on the main
        // thread, where the binding is touched.
        Observable observableLogIn = playerApplication.getLoginObservable();
        LanlaRixPlayerApplication playerApplication2 = getPlayerApplication();
        Intrinsics.checkNotNullExpressionValue(playerApplication2, "lanlaRixPlayerApplication");
        // refresh the list whenever either application observable emits
        observableLogIn.mergeWith(playerApplication2.getAccountObservable().map((Func1) NullItemFunc.INSTANCE)).compose((Observable.Transformer) bindToLifecycle()).observeOn(AndroidSchedulers.mainThread()).subscribe((Action1) new Action1() {
            @Override
            public final void call(Object obj) {
                refresh();
            }

            private void refresh() {
                ArtistWebListFragment.this.updateItems();
            }
        });
        ListItemsBinding listItemsBinding4 = binding;
        if (listItemsBinding4 == null) {
            Intrinsics.throwNpe();
        }
        return listItemsBinding4.getRoot();
    }

    @Override
    public final void onDestroyView() {
        // The binding is dropped before the base teardown, so any refresh that runs afterwards
        // finds it null and skips.
        binding = null;
        super.onDestroyView();
        _$_clearFindViewByIdCache();
    }

    private void _$_clearFindViewByIdCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }
}
