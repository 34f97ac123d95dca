/*
 * Names an Observable.Transformer whose output element type equals its input type.
 */
package unnamed;

import rx.Observable;

public interface LifecycleTransformer<T> extends Observable.Transformer<T, T> {
}
