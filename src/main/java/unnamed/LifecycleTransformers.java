/*
 * Builds a transformer bound to a lifecycle stream and an event-mapping function.
 */
package unnamed;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nonnull;

import com.trello.rxlifecycle.internal.Preconditions;

import rx.Observable;
import rx.functions.Func1;

public final class LifecycleTransformers {

    @CheckReturnValue
    @Nonnull
    public static <T, R> LifecycleTransformer<T> bindUntilEvent(@Nonnull Observable<R> lifecycle, @Nonnull Func1<R, R> correspondingEvents) {
        // Both arguments are checked by Preconditions with these messages before the transformer is
        // built.
        Preconditions.checkNotNull(lifecycle, "lifecycle == null");
        Preconditions.checkNotNull(correspondingEvents, "correspondingEvents == null");
        // share() makes concurrent subscribers of the lifecycle use a single upstream subscription
        // rather than one each.
        return new CorrespondingEventTransformer<>(lifecycle.share(), correspondingEvents);
    }
}
