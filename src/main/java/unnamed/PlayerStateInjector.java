package unnamed;

import com.lanlarix.android.player.LanlaRixPlayerApplication;

public final class PlayerStateInjector {
    /**
     * Writes playerState directly into the application field. A null state is stored as given,
     * replacing any earlier value.
     */
    public static void setPlayerState(LanlaRixPlayerApplication lanlaRixPlayerApplication, PlayerState playerState) {
        lanlaRixPlayerApplication.playerState = playerState;
    }
}
