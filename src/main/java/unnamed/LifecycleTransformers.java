package unnamed;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nonnull;

public final class LifecycleTransformers {

    @CheckReturnValue
    @Nonnull
    public static <T, R> LifecycleTransformer<T> bindUntilEvent(@Nonnull Observable<R> lifecycle, @Nonnull Func1<R, R> correspondingEvents) {
        // Both arguments are checked by NullChecks with these messages before the transformer is
        // built.
        NullChecks.checkNotNull(lifecycle, "lifecycle == null");
        NullChecks.checkNotNull(correspondingEvents, "correspondingEvents == null");
        return new CorrespondingEventTransformer<>(lifecycle.g(), correspondingEvents);
    }
}
