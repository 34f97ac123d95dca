/*
 * Turns a lifecycle stream into a single true signal, emitted once a later event equals the event
 * the first one maps to; an outside-lifecycle error also counts as true.
 */
package unnamed;

import javax.annotation.Nonnull;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

final class LifecycleComparisons {

    @Nonnull
    static <T> Observable<Boolean> distinctEventChanges(@Nonnull Observable<T> lifecycle, @Nonnull Func1<T, T> correspondingEvents) {
        // combineLatest pairs the one mapped first event with each later event: if A maps to C,
        // the events B then C give false then true, and takeFirst emits that true and completes.
        return Observable.combineLatest(
                lifecycle.take(1).map(correspondingEvents),
                lifecycle.skip(1),
                new Func2<T, T, Boolean>() {

                    @Override
                    public Boolean call(T lastEvent, T nextEvent) {
                        return nextEvent.equals(lastEvent);
                    }
                })
                .onErrorReturn(LifecycleHelpers.outsideLifecycleCheck)
                .takeFirst(LifecycleHelpers.identityBoolean);
    }
}
