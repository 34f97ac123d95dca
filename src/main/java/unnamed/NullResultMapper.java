package unnamed;

import rx.functions.Func1;

// maps every emission to null; only the fact that something was emitted matters
final class NullResultMapper<T, R> implements Func1<T, R> {
    /**
     * Stateless, so one raw-typed instance serves every stream.
     */
    public static final NullResultMapper INSTANCE = new NullResultMapper();

    @Override
    public final R call(T it) {
        return null;
    }

    NullResultMapper() {
    }
}
