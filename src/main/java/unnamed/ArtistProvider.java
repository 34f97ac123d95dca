/*
 * Read-only source of a channel's colour, id, name and channel name, queried by the feed adapter
 * and its items.
 */
package unnamed;

public interface ArtistProvider {
  ArtistColours getPrimaryColour();

  Integer getArtistId();

  String getArtistName();

  String getChannelName();
}
