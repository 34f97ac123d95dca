package unnamed;

import javax.annotation.Nonnull;

final class LifecycleComparisons {

    @Nonnull
    static <T> Observable<Boolean> distinctEventChanges(@Nonnull Observable<T> lifecycle, @Nonnull Func1<T, T> correspondingEvents) {
        // True when a later event equals the corresponding event of an earlier one; errors pass
        // through outsideLifecycleCheck.
        return Observable.a(
                lifecycle.j().d(correspondingEvents),
                lifecycle.i(),
                new Func2<T, T, Boolean>() {

                    @Override
                    public Boolean call(T lastEvent, T nextEvent) {
                        return nextEvent.equals(lastEvent);
                    }
                })
                .e(LifecycleHelpers.outsideLifecycleCheck)
                .f(LifecycleHelpers.identityBoolean);
    }
}
