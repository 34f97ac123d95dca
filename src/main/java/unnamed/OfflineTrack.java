package unnamed;

import com.lanlarix.kit.database.model.Content;

import java.util.ArrayList;
import java.util.List;

/** A track as the download helper keeps it: the content id and title of a saved file. */
public final class OfflineTrack {
    public final int contentId;
    public final String title;

    public OfflineTrack(int contentId, String title) {
        this.contentId = contentId;
        this.title = title;
    }

    public static List<OfflineTrack> fromContents(List<Content> contents) {
        List<OfflineTrack> tracks = new ArrayList<>();
        for (Content content : contents) {
            if (content.getId() != null) {
                tracks.add(new OfflineTrack(content.getId(), content.getTitle()));
            }
        }
        return tracks;
    }

    @Override
    public String toString() {
        return title != null ? title : String.valueOf(contentId);
    }
}
