/*
 * Checks that the playback service refuses a loop configuration, sent as a custom session command,
 * when the URI is blank or the clip bounds fail, and loads it otherwise. A MediaController
 * connects to the registered service, each reply is awaited by idling the host, and the player's
 * media item count shows whether anything was loaded.
 */
package `in`.torrelia.ayatrepeat.playback

import android.content.ComponentName
import android.os.Bundle
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken
import androidx.test.ext.junit.runners.AndroidJUnit4
import `in`.torrelia.ayatrepeat.AppHost
import `in`.torrelia.ayatrepeat.AppHost.exoPlayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PlaybackServiceTest {
    @Test
    fun configureLoopRefusesABlankUriAndInvalidBoundsAndLeavesThePlayer() {
        val host = AppHost.registerPlaybackService()
        val future = MediaController.Builder(AppHost.app, SessionToken(AppHost.app, ComponentName(AppHost.app, PlaybackService::class.java))).buildAsync()
        // The controller connects only while the host idles, so get() below returns at once.
        AppHost.idleUntil { future.isDone }
        val controller = future.get()

        fun configure(uri: String, startMs: Long, endMs: Long): Int {
            val args = Bundle().apply {
                putString(PlaybackCommands.EXTRA_MEDIA_URI, uri)
                // Full duration stays 5000 ms for every call; only the URI and clip bounds vary.
                putLong(PlaybackCommands.EXTRA_FULL_DURATION_MS, 5_000)
                putLong(PlaybackCommands.EXTRA_CLIP_START_MS, startMs)
                putLong(PlaybackCommands.EXTRA_CLIP_END_MS, endMs)
            }
            val result = controller.sendCustomCommand(SessionCommand(PlaybackCommands.ACTION_CONFIGURE_LOOP, Bundle.EMPTY), args)
            AppHost.idleUntil { result.isDone }
            return result.get().resultCode
        }

        assertEquals(SessionError.ERROR_BAD_VALUE, configure(" ", 0, 1_000))
        // An end of 6000 lies past the 5000 ms full duration.
        assertEquals(SessionError.ERROR_BAD_VALUE, configure("file:///a.wav", 0, 6_000))
        // A 200 ms clip inside the full duration is refused as well.
        assertEquals(SessionError.ERROR_BAD_VALUE, configure("file:///a.wav", 1_000, 1_200))
        // After three refusals the player still holds no media item.
        assertEquals(0, host.get().exoPlayer().mediaItemCount)
        assertEquals(SessionResult.RESULT_SUCCESS, configure("file:///a.wav", 1_000, 2_000))
        // The item appears later, so the test idles until it does.
        AppHost.idleUntil { host.get().exoPlayer().mediaItemCount == 1 }
        controller.release()
        host.destroy()
    }
}
