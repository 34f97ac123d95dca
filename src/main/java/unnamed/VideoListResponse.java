/*
 * Holds a channel's videos and video collections, and turns either list into ids with the DAO
 * passed in. The ids come out in list order, one per entry. A null list gives an empty id list
 * rather than null.
 */
package unnamed;

import com.j256.ormlite.dao.Dao;
import com.lanlarix.kit.database.model.Video;
import com.lanlarix.kit.database.model.VideoCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel's videos and video collections.
 */
public class VideoListResponse {

    /**
     * Both lists start empty. The id methods still check for null, so a list set to null yields no
     * ids.
     */
    private List<Video> videos = new ArrayList<>();
    private List<VideoCollection> videoCollections = new ArrayList<>();

    public List<Video> getVideos() {
        return videos;
    }

    public List<VideoCollection> getVideoCollections() {
        return videoCollections;
    }

    public List<Integer> getListOfVideoIds(Dao<Video, Integer> dao) {
        List<Integer> ids = new ArrayList<>();
        if (videos != null) {
            for (Video video : videos) {
                // Each id comes from the entity through the given DAO, so the caller's DAO must
                // match the entity type.
                ids.add(video.getId(dao));
            }
        }
        return ids;
    }

    public List<Integer> getListOfVideoCollectionIds(Dao<VideoCollection, Integer> dao) {
        List<Integer> ids = new ArrayList<>();
        if (videoCollections != null) {
            for (VideoCollection collection : videoCollections) {
                ids.add(collection.getId(dao));
            }
        }
        return ids;
    }
}
