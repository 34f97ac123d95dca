package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;


import rx.Observable;
import rx.subscriptions.Subscriptions;

/** Broadcasts as an Observable: the receiver is registered on subscribe and unregistered on unsubscribe. */
public final class RxBroadcasts {
    private RxBroadcasts() {
    }

    public static Observable<Intent> observe(final Context context, final IntentFilter filter) {
        return Observable.create(subscriber -> {
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    subscriber.onNext(intent);
                }
            };
            // System media broadcasts still reach a receiver that is not exported.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
            subscriber.add(Subscriptions.create(() -> context.unregisterReceiver(receiver)));
        });
    }
}
