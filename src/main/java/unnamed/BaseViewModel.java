/*
 * Keeps data-binding property-change callbacks for an AndroidViewModel and calls each of them from
 * notifyPropertyChanged.
 */
package unnamed;

import android.app.Application;

import androidx.databinding.Observable;
import androidx.lifecycle.AndroidViewModel;

import java.util.ArrayList;
import java.util.List;

/** A view model that data-bound layouts observe through notifyPropertyChanged. */
public abstract class BaseViewModel extends AndroidViewModel implements Observable {
    private final List<OnPropertyChangedCallback> callbacks = new ArrayList<>();

    public BaseViewModel(Application application) {
        super(application);
    }

    @Override
    public void addOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        // A callback added twice is kept once, so it is not notified twice for one change.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    @Override
    public void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        callbacks.remove(callback);
    }

    public void notifyPropertyChanged(int fieldId) {
        // Iterates a copy, so a callback may add or remove callbacks while being notified without
        // a ConcurrentModificationException.
        for (OnPropertyChangedCallback callback : new ArrayList<>(callbacks)) {
            callback.onPropertyChanged(this, fieldId);
        }
    }
}
