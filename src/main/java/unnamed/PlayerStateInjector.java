/*
 * Gives code outside the application class a static entry point that overwrites its playerState
 * field with the given PlaybackStateCompat.
 */
package unnamed;

import android.support.v4.media.session.PlaybackStateCompat;

import com.lanlarix.android.player.LanlaRixPlayerApplication;

public final class PlayerStateInjector {
    public static void setPlayerState(LanlaRixPlayerApplication lanlaRixPlayerApplication, PlaybackStateCompat playerState) {
        lanlaRixPlayerApplication.playerState = playerState;
    }
}
