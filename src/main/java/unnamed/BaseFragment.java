/*
 * Publishes the fragment's lifecycle to Rx streams: every callback from onAttach to onDetach
 * pushes its event into one BehaviorSubject. lifecycleTransformer and its two aliases end a stream
 * at the event paired with the latest one, getDestroyEvents ends it at DESTROY, and lifecycle
 * exposes the raw events. Opening events are pushed after super and closing ones before it, so
 * bound streams stop before the framework tears down the view or the fragment.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.trello.rxlifecycle.OutsideLifecycleException;
import com.trello.rxlifecycle.RxLifecycle;
import com.trello.rxlifecycle.android.FragmentEvent;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;

/**
 * A fragment that publishes its lifecycle events, so Rx streams can be bound to it: each stream
 * ends at the event that corresponds to the one it was subscribed in.
 */
public abstract class BaseFragment extends Fragment implements EventBinder<FragmentEvent> {

    /**
     * Pairs the latest event with the event that ends a stream bound then. After onViewCreated
     * (CREATE_VIEW) a stream ends at DESTROY_VIEW, and after onStop it also ends at DESTROY_VIEW,
     * so work bound in those states stops when the view goes. Binding after DETACH throws, since
     * no later event remains.
     */
    private static final Func1<FragmentEvent, FragmentEvent> FRAGMENT_CORRESPONDING_EVENTS =
            new Func1<FragmentEvent, FragmentEvent>() {
                @Override
                public FragmentEvent call(FragmentEvent event) {
                    switch (event) {
                        case ATTACH:
                            return FragmentEvent.DETACH;
                        case CREATE:
                            return FragmentEvent.DESTROY;
                        case CREATE_VIEW:
                            return FragmentEvent.DESTROY_VIEW;
                        case START:
                            return FragmentEvent.STOP;
                        case RESUME:
                            return FragmentEvent.PAUSE;
                        case PAUSE:
                            return FragmentEvent.STOP;
                        case STOP:
                            return FragmentEvent.DESTROY_VIEW;
                        case DESTROY_VIEW:
                            return FragmentEvent.DESTROY;
                        case DESTROY:
                            return FragmentEvent.DETACH;
                        case DETACH:
                            throw new OutsideLifecycleException("Cannot bind to Fragment lifecycle when outside of it.");
                        default:
                            throw new UnsupportedOperationException("Binding to " + event + " not yet implemented");
                    }
                }
            };

    /**
     * Holds the latest event, which decides where a newly bound stream ends.
     */
    private final BehaviorSubject<FragmentEvent> lifecycleSubject = BehaviorSubject.create();

    /**
     * Read-only view of the events: asObservable hides the subject, so callers can observe events
     * but not push them.
     */
    public final Observable<FragmentEvent> lifecycle() {
        return lifecycleSubject.asObservable();
    }

    @NonNull
    @Override
    public final <T> LifecycleTransformer<T> lifecycleTransformer() {
        return LifecycleTransformers.bindUntilEvent(lifecycleSubject, FRAGMENT_CORRESPONDING_EVENTS);
    }

    public final <T> LifecycleTransformer<T> bindToLifecycle() {
        return lifecycleTransformer();
    }

    public final <T> LifecycleTransformer<T> getLifecycleTransformer() {
        return lifecycleTransformer();
    }

    /** Ends a stream when this fragment is destroyed. */
    public final <T> Observable.Transformer<T, T> getDestroyEvents() {
        // Unlike lifecycleTransformer, the end event is fixed here. A stream bound after onResume
        // still runs through pause and stop until onDestroy.
        return RxLifecycle.bindUntilEvent(lifecycleSubject, FragmentEvent.DESTROY);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        lifecycleSubject.onNext(FragmentEvent.ATTACH);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleSubject.onNext(FragmentEvent.CREATE);
    }

    /**
     * CREATE_VIEW is published from onViewCreated rather than onCreateView. A stream bound inside
     * onCreateView therefore sees CREATE as the latest event and ends at DESTROY, not
     * DESTROY_VIEW.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleSubject.onNext(FragmentEvent.START);
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleSubject.onNext(FragmentEvent.RESUME);
    }

    @Override
    public void onPause() {
        lifecycleSubject.onNext(FragmentEvent.PAUSE);
        super.onPause();
    }

    @Override
    public void onStop() {
        lifecycleSubject.onNext(FragmentEvent.STOP);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        lifecycleSubject.onNext(FragmentEvent.DETACH);
        super.onDetach();
    }
}
