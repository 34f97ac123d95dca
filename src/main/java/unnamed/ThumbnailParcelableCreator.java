/*
 * Parcel adapter for Thumbnail that writes url, width and height in that order and reads them back
 * into a new Thumbnail.
 */
package unnamed;

import android.os.Parcel;

public final class ThumbnailParcelableCreator implements ParcelAdapter {
    public static final ThumbnailParcelableCreator CREATOR = new ThumbnailParcelableCreator();

    @Override
    public final Object createFromParcel(Parcel in) {
        return readFromParcel(in);
    }

    @Override
    public final void writeToParcel(Object thumbnail, Parcel dest, int flags) {
        // Any object other than a Thumbnail throws ClassCastException here.
        ThumbnailParcelableCreator.writeFields((Thumbnail) thumbnail, dest);
    }

    private static Thumbnail readFromParcel(Parcel in) {
        Thumbnail thumbnail = new Thumbnail();
        // Reads must follow the write order exactly, since a Parcel holds values by position;
        // reordering either side mixes up url, width and height.
        thumbnail.url = in.readString();
        thumbnail.width = in.readInt();
        thumbnail.height = in.readInt();
        return thumbnail;
    }

    private static void writeFields(Thumbnail thumbnail, Parcel dest) {
        dest.writeString(thumbnail.url);
        dest.writeInt(thumbnail.width);
        dest.writeInt(thumbnail.height);
    }
}
