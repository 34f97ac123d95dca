package unnamed;

import javax.annotation.Nonnull;

import rx.Observable;
import rx.functions.Func1;

/** Completes the source when the lifecycle reaches the event that corresponds to the one at subscribe time. */
final class CorrespondingEventTransformer<T, R> implements LifecycleTransformer<T> {
    private final Observable<R> sharedLifecycle;
    private final Func1<R, R> correspondingEvents;

    CorrespondingEventTransformer(@Nonnull Observable<R> sharedLifecycle, @Nonnull Func1<R, R> correspondingEvents) {
        this.sharedLifecycle = sharedLifecycle;
        this.correspondingEvents = correspondingEvents;
    }

    @Override
    public Observable<T> call(Observable<T> source) {
        return source.takeUntil(LifecycleComparisons.distinctEventChanges(sharedLifecycle, correspondingEvents));
    }
}
