/*
 * Lets Rx streams in an activity end with it: each lifecycle callback pushes its event into one
 * BehaviorSubject, and lifecycleTransformer, or its alias bindToLifecycle, pairs that subject with
 * a map from the latest event to the event that ends a stream bound then.
 */
package unnamed;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.trello.rxlifecycle.OutsideLifecycleException;
import com.trello.rxlifecycle.android.ActivityEvent;

import rx.functions.Func1;
import rx.subjects.BehaviorSubject;

/**
 * The base of every activity: publishes its lifecycle events, so Rx streams can be bound to it
 * and end at the event that corresponds to the one they were subscribed in.
 */
public abstract class BaseActivity extends AppCompatActivity implements EventBinder<ActivityEvent> {

    /**
     * For the latest event, gives the event at which a stream bound then ends: a stream bound
     * after onResume ends at PAUSE, and one bound while paused ends at STOP. Binding after DESTROY
     * throws, as the activity has no later event.
     */
    private static final Func1<ActivityEvent, ActivityEvent> ACTIVITY_CORRESPONDING_EVENTS =
            new Func1<ActivityEvent, ActivityEvent>() {
                @Override
                public ActivityEvent call(ActivityEvent event) {
                    switch (event) {
                        case CREATE:
                            return ActivityEvent.DESTROY;
                        case START:
                            return ActivityEvent.STOP;
                        case RESUME:
                            return ActivityEvent.PAUSE;
                        case PAUSE:
                            return ActivityEvent.STOP;
                        case STOP:
                            return ActivityEvent.DESTROY;
                        case DESTROY:
                            throw new OutsideLifecycleException("Cannot bind to Activity lifecycle when outside of it.");
                        default:
                            throw new UnsupportedOperationException("Binding to " + event + " not yet implemented");
                    }
                }
            };

    /**
     * Holds the latest event, so a transformer made at any point knows which event came last.
     */
    private final BehaviorSubject<ActivityEvent> lifecycleSubject = BehaviorSubject.create();

    @NonNull
    @Override
    public final <T> LifecycleTransformer<T> lifecycleTransformer() {
        return LifecycleTransformers.bindUntilEvent(lifecycleSubject, ACTIVITY_CORRESPONDING_EVENTS);
    }

    public final <T> LifecycleTransformer<T> bindToLifecycle() {
        return lifecycleTransformer();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleSubject.onNext(ActivityEvent.CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleSubject.onNext(ActivityEvent.START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleSubject.onNext(ActivityEvent.RESUME);
    }

    /**
     * Closing events are pushed before calling super, so streams bound to them end before the
     * framework tears the activity down. Opening events are pushed after super, once that step is
     * done.
     */
    @Override
    protected void onPause() {
        lifecycleSubject.onNext(ActivityEvent.PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleSubject.onNext(ActivityEvent.STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleSubject.onNext(ActivityEvent.DESTROY);
        super.onDestroy();
    }
}
