/*
 * Parcel adapter for loggers that carries no state: writeToParcel writes nothing and
 * createFromParcel reads nothing, returning a new Logger named deserialized on each call.
 */
package unnamed;

import android.os.Parcel;

public final class DeserializedLoggerCreator implements ParcelAdapter {
    public static final DeserializedLoggerCreator CREATOR = new DeserializedLoggerCreator();

    @Override
    public final Object createFromParcel(Parcel source) {
        return DeserializedLoggerCreator.createDeserializedLogger();
    }

    private static Logger createDeserializedLogger() {
        return new Logger("deserialized");
    }

    @Override
    public final void writeToParcel(Object logger, Parcel dest, int flags) {
    }
}
