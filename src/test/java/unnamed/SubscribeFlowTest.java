/*
 * Drives the subscription purchase from the channel's Passes tab into SubscribeActivity and
 * through BillingClient's test purchases, against a local server that either knows a purchase
 * token or does not. Each test sets FeedTestSupport.email, the account the sign-in helpers use,
 * opens the subscribe screen signed in and taps the monthly plan. Outcomes are read from
 * isSubscribed for channel 7, from shown dialogs and from toasts. Test purchases are cleared after
 * each test.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.FeedTestSupport.*;

import android.content.Intent;
import android.view.View;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.lanlarix.android.player.ClosesWindows;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.MusicPlayerActivity;
import com.lanlarix.android.player.ui.SubscribeActivity;
import com.lanlarix.stub.ApiServer;
import java.util.ArrayList;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubscribeFlowTest {
    @Rule
    public final ClosesWindows windows = new ClosesWindows();

    static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The catalogue is served as it is.
        server = FeedTestSupport.startServer(channel -> { });
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void forgetPurchases() {
        // Purchases added through the static addTestPurchase are dropped here, so each test starts
        // with an empty store history.
        BillingClient.clearTestPurchases();
    }

    /** The bundles tab lists the VIP bundle; a tap on it opens the subscribe screen with its plans. */
    static SubscribeActivity openSubscribeScreen(boolean signedIn) throws Exception {
        MusicPlayerActivity activity = launchOnChannel(signedIn);
        View bundles = openTab(activity, "Passes").getView();
        waitFor("the bundles", () -> findText(bundles, "Everything, and the VIP feed.") != null);
        tap(findText(bundles, "Everything, and the VIP feed."));
        // Robolectric records the started intent instead of launching it, so the test builds
        // SubscribeActivity itself from that intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscribeActivity.class.getName(), started.getComponent().getClassName());
        SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class, started).setup().get();
        View root = subscribe.getWindow().getDecorView();
        waitFor("the plans", () -> findText(root, "€4.99 / month") != null);
        String shown = String.join("|", texts(root, new ArrayList<>()));
        // The ordered visible texts check the title, then each plan with its price and Subscribe
        // button, and the trial on the monthly plan only.
        assertTrue(shown, shown.startsWith("Subscribe|") && shown.contains("Monthly|€4.99 / month|7 days free|Subscribe|Yearly|€49.99 / year|Subscribe"));
        return subscribe;
    }

    /** Taps the monthly plan's subscribe button. */
    static void buyMonthly(SubscribeActivity subscribe) throws Exception {
        // findText returns the first shown match depth-first, which inside dialog_subscribe the
        // test takes to be the monthly plan's button.
        tap(findText(subscribe.findViewById(R.id.dialog_subscribe), "Subscribe"));
        // Twenty rounds of a 20 ms sleep and an idle give background billing work about 400 ms of
        // real time to post back without moving the looper clock, which waitFor's idleFor would
        // do.
        for (int i = 0; i < 20; i++) { Thread.sleep(20); idle(); }
    }

    /** Waits, with the looper's clock standing still, for the dialog that offers to run a refused purchase again. */
    static void waitForRefusal(SubscribeActivity subscribe) throws Exception {
        String title = subscribe.getString(R.string.iap_subscription_not_applied_title);
        // Only idle() runs here, so the clock stays still and the busy dialog's 100 ms delay
        // cannot run out; the refusal test relies on that.
        for (long end = System.currentTimeMillis() + 30000; !dialogTexts().contains(title); Thread.sleep(20)) {
            assertTrue("timed out waiting for the refusal", System.currentTimeMillis() < end);
            idle();
        }
    }

    /** A purchase that only the test's call to the billing stand-in makes. */
    static Purchase testPurchase(String token) throws Exception {
        // For the token token-known this gives purchase token token-known and order id
        // GPA.token-known on the monthly product, with sig as the signature.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA." + token + "\",\"productId\":\"nl_vip_monthly\",\"purchaseToken\":\"" + token + "\"}", "sig");
        BillingClient.addTestPurchase(purchase);
        return purchase;
    }

    static String dialogTexts() {
        StringBuilder shown = new StringBuilder();
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            // getShownDialogs keeps dialogs that were dismissed, so only those still showing add
            // their texts.
            if (dialog.isShowing()) {
                // The texts of all showing dialogs are joined into one string, with a | after each
                // dialog.
                shown.append(String.join("|", texts(dialog.getWindow().getDecorView(), new ArrayList<>()))).append('|');
            }
        }
        return shown.toString();
    }

    @Test
    public void aPurchaseTheServerKnowsIsValidatedAndSubscribesTheUser() throws Exception {
        FeedTestSupport.email = "buyer@example.com";
        SubscribeActivity subscribe = openSubscribeScreen(true);
        // Registering the token before the purchase is what lets the server validate it; the
        // refusal test leaves this out.
        server.registerPurchase(testPurchase("token-known").getPurchaseToken());
        buyMonthly(subscribe);
        waitFor("the subscription", () -> LanlaRixPlayerApplication.getInstance().isSubscribed(7));
        // The success message is matched with the bundle name VIP formatted into the string
        // resource.
        waitFor("the success message", () -> dialogTexts().contains(subscribe.getString(R.string.iap_subscribe_success__message, "VIP")));
    }

    @Test
    public void aRefusedPurchaseSubscribesNobodyAndBuyingAgainOffersTheAlreadyOwnedHelp() throws Exception {
        FeedTestSupport.email = "refused@example.com";
        SubscribeActivity subscribe = openSubscribeScreen(true);
        // This token is never registered, so the server refuses the purchase.
        testPurchase("token-unknown");
        buyMonthly(subscribe);
        waitForRefusal(subscribe);
        assertFalse(LanlaRixPlayerApplication.getInstance().isSubscribed(7));
        assertFalse(dialogTexts().contains("now subscribed"));
        // the refusal came before the busy dialog's 100 ms delay ran out: the dialog never shows
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        // The dialog texts are the failure message, so a failing run shows what was on screen.
        assertFalse(dialogTexts(), dialogTexts().contains(subscribe.getString(R.string.iap_progress_message)));
        // the refusal offers to run the purchase again; the store now owns it
        tap(findText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), subscribe.getString(R.string.iap_subscription_not_applied_retry)));
        // Running the purchase again while the store still holds it leads to the already-owned
        // dialog, and the user stays unsubscribed.
        waitFor("the already-owned dialog", () -> dialogTexts().contains(subscribe.getString(R.string.iap_already_owned_dialog_title)));
        assertFalse(LanlaRixPlayerApplication.getInstance().isSubscribed(7));
    }

    @Test
    public void signedOutAPlanTapAsksForLoginFirst() throws Exception {
        FeedTestSupport.email = "leaver@example.com";
        SubscribeActivity subscribe = openSubscribeScreen(true);
        // Signing out after the screen opened signed in makes the plan tap meet a signed-out user.
        LanlaRixPlayerApplication.getInstance().logout(false, "test: signed out on the subscribe screen");
        buyMonthly(subscribe);
        // The plan tap starts the login and sign-up screen instead of the store flow.
        Intent started = shadowOf(subscribe).getNextStartedActivity();
        assertEquals(com.lanlarix.android.player.ui.LoginSignupSyncActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void onTheUnpaidStoreAPlanTapEndsCancelledWithNothingBought() throws Exception {
        FeedTestSupport.email = "fan@example.com";
        SubscribeActivity subscribe = openSubscribeScreen(true);
        // No test purchase is added, so the billing flow ends cancelled and the cancelled toast
        // shows.
        buyMonthly(subscribe);
        waitFor("the cancelled message", () -> subscribe.getString(R.string.iap_subscribe_flow_cancelled).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(LanlaRixPlayerApplication.getInstance().isSubscribed(7));
    }

    @Test
    public void refreshingThePassesRestoresOnlyAPurchaseTheServerValidates() throws Exception {
        FeedTestSupport.email = "restorer@example.com";
        // the unpaid store's history is empty: opening the passes restores nothing
        SubscribeActivity subscribe = openSubscribeScreen(true);
        // The purchase is refused at first because the server has not seen this token yet.
        String token = testPurchase("token-later").getPurchaseToken();
        buyMonthly(subscribe);
        waitForRefusal(subscribe);
        assertFalse(LanlaRixPlayerApplication.getInstance().isSubscribed(7));
        // the store now owns the refused purchase; once the server knows it, a pull to refresh restores it
        server.registerPurchase(token);
        // A newly launched activity opens the Passes tab again; the refresh listener is read from
        // SwipeRefreshLayout's private mListener field by reflection and called directly, as a
        // pull gesture would.
        View passes = openTab(launchOnChannel(true), "Passes").getView();
        java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(passes.findViewById(R.id.bundles_swipe_container))).onRefresh();
        waitFor("the restored subscription", () -> LanlaRixPlayerApplication.getInstance().isSubscribed(7));
        // the bundle list is kept across screens: leave it showing the pass as not owned for the other tests
        LanlaRixPlayerApplication.getInstance().logout(false, "test: done");
        BundleListController.refreshSubscriptions();
    }
}
