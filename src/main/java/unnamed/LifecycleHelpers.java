/*
 * Shared stateless functions for lifecycle streams, passed as operator arguments.
 */
package unnamed;

import com.trello.rxlifecycle.OutsideLifecycleException;

import java.util.concurrent.CancellationException;

import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Func1;

final class LifecycleHelpers {
    /**
     * OutsideLifecycleException yields true; any other error is rethrown by Exceptions.propagate.
     */
    static final Func1<Throwable, Boolean> outsideLifecycleCheck = new Func1<Throwable, Boolean>() {
        @Override
        public Boolean call(Throwable err) {
            if (err instanceof OutsideLifecycleException) {
                return true;
            } else {
                Exceptions.propagate(err);
                // propagate always throws, so this line is never reached; it exists only because
                // the method must return a value.
                return false;
            }
        }
    };

    /**
     * Returns its input unchanged; as a takeFirst predicate it lets only true through.
     */
    static final Func1<Boolean, Boolean> identityBoolean = new Func1<Boolean, Boolean>() {
        @Override
        public Boolean call(Boolean bool) {
            return bool;
        }
    };

    /**
     * Ignores its argument and returns an Observable that fails at once with a
     * CancellationException.
     */
    static final Func1<Object, Observable<Object>> cancelledObservable = new Func1<Object, Observable<Object>>() {
        @Override
        public Observable<Object> call(Object ignore) {
           return Observable.error(new CancellationException());
        }
    };
}
