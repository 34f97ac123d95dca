package unnamed;

import androidx.databinding.BaseObservable;
import androidx.databinding.Observable;

/** A value that data-bound layouts and code can observe; callbacks run when a set changes it. */
public class LiveValue<T> extends BaseObservable {
    private T value;

    public LiveValue() {
    }

    public LiveValue(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        if (value == this.value || (value != null && value.equals(this.value))) {
            return;
        }
        this.value = value;
        notifyChange();
    }

    public T getValue() {
        return get();
    }

    public void setValue(T value) {
        set(value);
    }

    public void addCallback(Observable.OnPropertyChangedCallback callback) {
        addOnPropertyChangedCallback(callback);
    }
}
