/*
 * Maps any input to null through one shared stateless instance, INSTANCE.
 */
package unnamed;

import rx.functions.Func1;

final class NullItemFunc<T, R> implements Func1<T, R> {
    public static final NullItemFunc INSTANCE = new NullItemFunc<>();

    @Override
    public final R call(T obj) {
        return null;
    }
}
