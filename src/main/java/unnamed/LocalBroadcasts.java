/*
 * Wraps LocalBroadcastManager in an Observable. Each subscription registers its own receiver for
 * the filter and unregisters it on unsubscribe. The stream never completes.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import rx.Observable;
import rx.subscriptions.Subscriptions;

/**
 * Local (in-process) broadcasts as an Observable: the receiver is registered on subscribe and
 * removed on unsubscribe.
 */
public final class LocalBroadcasts {
    private LocalBroadcasts() {
    }

    public static Observable<Intent> observe(Context context, IntentFilter filter) {
        // Taken once, at observe time, so the Observable does not hold on to an activity context.
        final Context appContext = context.getApplicationContext();
        return Observable.create(subscriber -> {
            final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(appContext);
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    // Drops intents that arrive after unsubscribe but before the receiver is
                    // removed.
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(intent);
                    }
                }
            };
            manager.registerReceiver(receiver, filter);
            // Unsubscribing runs this, removing exactly the receiver this subscription registered.
            subscriber.add(Subscriptions.create(() -> manager.unregisterReceiver(receiver)));
        });
    }
}
