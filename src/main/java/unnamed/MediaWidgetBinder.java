/*
 * Writes a playback state straight into the playerState field of a LanlaRixMediaControllerWidget
 * from outside the widget, with no other side effect.
 */
package unnamed;

import android.support.v4.media.session.PlaybackStateCompat;

import com.lanlarix.android.player.ui.LanlaRixMediaControllerWidget;

public final class MediaWidgetBinder {

	// Sets the widget's player state field directly
	public static void setPlaybackState(final LanlaRixMediaControllerWidget lanlaRixMediaControllerWidget,
			 final PlaybackStateCompat playbackState) {
		
		lanlaRixMediaControllerWidget.playerState = playbackState;
	}

}
