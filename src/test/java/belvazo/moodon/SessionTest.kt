/*
 * Checks MoodOnService as a Media3 MediaSessionService. The first test binds a MediaController
 * through the SERVICE_INTERFACE intent and expects it to see the current station and the play
 * state, to pause and resume playback, and to find MainActivity behind the session activity. The
 * second test expects playback to start the service as a started service, and onTaskRemoved to
 * stop it only when nothing plays.
 */
package belvazo.moodon

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import belvazo.moodon.MoodOnService.Phase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * Shares the StationServer process that stub started for the run.
     */
    private val port = stub("StationServer")

    private lateinit var controller: ServiceController<MoodOnService>

    private fun service(): MoodOnService {
        System.setProperty("moodon.stations", stationsFile(Triple("a", "http://127.0.0.1:$port/a", "calm")))
        controller = Robolectric.buildService(MoodOnService::class.java).create()
        return controller.get()
    }

    @After fun destroy() { controller.destroy() }

    @Test fun aMediaControllerSeesAndControlsPlayback() {
        val s = service()
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, MoodOnService::class.java)
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        // Robolectric does not bind services itself, so the session binder is registered for the
        // intent that MediaController binds with.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, s.onBind(intent))
        s.playMood(Mood.CALM)
        assertTrue(runUntil(10.0) { s.player.isPlaying })
        val future = MediaController.Builder(app, SessionToken(app, component)).buildAsync()
        assertTrue(runUntil(10.0) { future.isDone })
        val c = future.get()
        assertEquals(s.currentStation!!.url, c.currentMediaItem?.localConfiguration?.uri.toString())
        assertTrue(runUntil(2.0) { c.isPlaying })
        // The session activity's pending intent must open MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(c.sessionActivity).savedIntent.component?.className)
        c.pause()
        assertTrue(runUntil(2.0) { s.phase == Phase.PAUSED })
        // Three real seconds at 100 ms per step is 30 s of clock; a pause from the controller must
        // hold, with nothing resuming it.
        runUntil(3.0, stepMs = 100) { false }
        assertFalse(s.player.isPlaying)
        assertEquals(Phase.PAUSED, s.phase)
        c.play()
        // Play from the controller goes back through the service to PLAYING.
        assertTrue(runUntil(10.0) { s.phase == Phase.PLAYING && s.player.isPlaying })
        c.release()
    }

    @Test fun playingStartsTheServiceAndRemovingTheTaskStopsItOnlyWhenNothingPlays() {
        val s = service()
        s.playMood(Mood.CALM)
        // playMood starts the service, so it does not depend on a binding alone.
        assertEquals(MoodOnService::class.java.name, shadowOf(s.application).nextStartedService.component?.className)
        assertTrue(runUntil(10.0) { s.player.isPlaying })
        s.onTaskRemoved(null)
        // Removing the task while audio plays leaves the service running.
        assertFalse(shadowOf(s).isStoppedBySelf)
        s.toggle()
        assertTrue(runUntil(2.0) { !s.player.isPlaying })
        s.onTaskRemoved(null)
        // After a pause, removing the task makes the service stop itself.
        assertTrue(shadowOf(s).isStoppedBySelf)
    }
}
