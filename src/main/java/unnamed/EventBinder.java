/*
 * Declares a source of lifecycle transformers, generic in the element type they handle.
 */
package unnamed;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nonnull;

public interface EventBinder<E> {

    @CheckReturnValue
    @Nonnull
    <T> LifecycleTransformer<T> lifecycleTransformer();
}
