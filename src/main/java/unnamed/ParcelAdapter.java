package unnamed;

import android.os.Parcel;

/**
 * Writes one kind of object to a Parcel and reads it back.
 */
public interface ParcelAdapter {
    Object createFromParcel(Parcel source);

    void writeToParcel(Object value, Parcel dest, int flags);
}
