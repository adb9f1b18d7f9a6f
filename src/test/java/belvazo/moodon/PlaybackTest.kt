/*
 * Drives MoodOnService directly, without the activity, against the StationServer stub. It checks
 * phases, station cycling, failover, reconnect timing, the sleep timer and audio focus. Each test
 * writes its own stations file to moodon.stations before it creates the service. Timing checks
 * read the Robolectric clock, which runUntil advances by stepMs for every 10 ms of real time.
 */
package belvazo.moodon

import android.media.AudioManager
import android.os.SystemClock
import androidx.media3.common.Player
import belvazo.moodon.MoodOnService.Phase
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /**
     * stub starts each server once per run, so all tests share this server.
     */
    private val port = stub("StationServer")

    private var controller: ServiceController<MoodOnService>? = null

    /** The service as Android creates it, with stations of the stand-in: (id, path, moods). */
    private fun service(vararg stations: Triple<String, String, String>): MoodOnService {
        System.setProperty("moodon.stations", stationsFile(*stations.map { (id, path, moods) ->
            Triple(id, if (path == "dead") "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/" else "http://127.0.0.1:$port/$path", moods)
        }.toTypedArray()))
        // The controller is kept so that the @After method destroys the service.
        return Robolectric.buildService(MoodOnService::class.java).create().also { controller = it }.get()
    }

    @After fun destroy() { controller?.destroy() }

    /**
     * Both the service's phase and the player must show playback; this gives up after 10 s of real
     * time.
     */
    private fun MoodOnService.playing() = runUntil(10.0) { phase == Phase.PLAYING && player.isPlaying }

    /** Plays [mood] with the station [id] current: NEXT moves on from another until it is. */
    private fun MoodOnService.playOn(mood: Mood, id: String) {
        playMood(mood)
        // Loops until the wanted station is current, so it never ends if id is not among the
        // mood's stations.
        while (currentStation?.id != id) shuffleStation()
    }

    @Test fun playsAMoodAndFadesIn() {
        val s = service(Triple("a", "a", "calm"))
        s.playMood(Mood.CALM)
        // The phase is CONNECTING synchronously, before the looper has run any step.
        assertEquals(Phase.CONNECTING, s.phase)
        assertTrue(s.playing())
        // The fade-in is over when the volume reaches baseGain exactly.
        assertTrue(runUntil(5.0) { s.player.volume == s.baseGain })
        s.playMood(Mood.SAD)
        // No station here serves SAD, so the status text reports that none is available.
        assertEquals("这个状态暂时没有可用电台", s.statusText)
    }

    @Test fun showsTheStreamTitle() {
        val s = service(Triple("a", "a", "calm"))
        s.playMood(Mood.CALM)
        assertTrue(runUntil(10.0) { s.songText == "Song 1 on a" })
    }

    @Test fun nextPlaysAnotherStationOfTheMoodInShuffledCycles() {
        val s = service(Triple("a", "a", "calm"), Triple("b", "b", "calm"), Triple("c", "c", "calm"), Triple("x", "x", "sad"))
        s.playMood(Mood.CALM)
        assertTrue(s.playing())
        // The first station plus two shuffles must cover all three calm stations and never the sad
        // one.
        val firstCycle = listOf(s.currentStation!!.id) + (1..2).map {
            s.shuffleStation()
            assertTrue(s.playing())
            s.currentStation!!.id
        }
        assertEquals(3, firstCycle.toSet().size)
        var last = firstCycle.last()
        repeat(20) {
            val cycle = (1..3).map { s.shuffleStation(); s.currentStation!!.id }
            assertEquals(3, cycle.toSet().size)
            // A new cycle must not start with the station that ended the previous cycle, so no
            // station repeats across a cycle boundary.
            assertNotEquals(last, cycle.first())
            last = cycle.last()
        }
        assertEquals(Mood.CALM, s.currentMood)
    }

    @Test fun playPausesAndResumesTheSameStation() {
        val s = service(Triple("a", "a", "calm"), Triple("b", "b", "calm"))
        s.playMood(Mood.CALM)
        assertTrue(s.playing())
        val station = s.currentStation
        s.toggle()
        assertEquals(Phase.PAUSED, s.phase)
        // While paused, the player goes idle and drops the stream; resuming reconnects through
        // CONNECTING to the same station.
        assertTrue(runUntil(2.0) { s.player.playbackState == Player.STATE_IDLE })
        s.toggle()
        assertEquals(Phase.CONNECTING, s.phase)
        assertTrue(s.playing())
        assertEquals(station, s.currentStation)
    }

    @Test fun playWithNothingChosenPlaysARandomMoodWithAShortHint() {
        // One station per mood, each serving only its own mood, so any randomly picked mood has a
        // station.
        val s = service(*Mood.entries.map { Triple(it.id, it.id, it.id) }.toTypedArray())
        s.toggle()
        val mood = s.currentMood!!
        assertEquals("随心情播放 · ${mood.displayName}", s.statusText)
        val shown = SystemClock.uptimeMillis()
        assertTrue(runUntil(10.0) { s.statusText == "" })
        // The hint clears about 4 s after it appears, with 100 ms of slack for the clock steps.
        assertTrue(SystemClock.uptimeMillis() - shown in 4000..4100)
        assertTrue(s.playing())
    }

    @Test fun deadAndSilentStationsFailOver() {
        // The silent station sends its headers and then no audio.
        val s = service(Triple("dead", "dead", "calm"), Triple("silent", "silent?silent", "calm"), Triple("a", "a", "calm"))
        s.playOn(Mood.CALM, "dead")
        // At 50 ms per step, the clock runs 5 s for each second of real time.
        assertTrue(runUntil(10.0, stepMs = 50) { s.currentStation?.id != "dead" })
        s.playOn(Mood.CALM, "silent")
        val start = SystemClock.uptimeMillis()
        assertTrue(runUntil(10.0, stepMs = 50) { s.currentStation?.id != "silent" })
        // The silent station is given up after 8 to 9.1 s of clock.
        assertTrue(SystemClock.uptimeMillis() - start in 8000..9100)
        assertTrue(s.playing())
        assertEquals("a", s.currentStation?.id)
        // failed stations stay out of the pool
        s.shuffleStation()
        // With the dead and silent stations failed, a is the only station left, so next stays on
        // it.
        assertEquals("a", s.currentStation?.id)
    }

    @Test fun aStalledStationIsReconnectedAt1And3SecondsThenFailedOverAt10() {
        // stall=2 stops the data 2 s after the first request, and later connections get none, so
        // no reconnect can recover.
        val s = service(Triple("stall", "stall?stall=2", "calm"), Triple("a", "a", "calm"))
        s.playOn(Mood.CALM, "stall")
        assertTrue(s.playing())
        var stalled = 0L
        val steps = mutableListOf<Long>()
        s.player.addListener(object : Player.Listener {
            // Records the stall time once, at the first stop of playback before any reconnect is
            // counted.
            override fun onIsPlayingChanged(isPlaying: Boolean) { if (!isPlaying && steps.isEmpty()) stalled = SystemClock.uptimeMillis() }
        })
        (s.onBind(android.content.Intent(MoodOnService.ACTION_LOCAL)) as MoodOnService.LocalBinder).addListener(object : MoodOnService.Listener {
            override fun onState() {
                // Records the first three CONNECTING notifications, measured from the stall.
                if (s.phase == Phase.CONNECTING && steps.size < 3) steps.add(SystemClock.uptimeMillis() - stalled)
            }
        })
        assertTrue(runUntil(20.0, stepMs = 50) { s.currentStation?.id == "a" })
        assertEquals(3, steps.size)
        // The expected reconnects are at about 1 s and 3 s after the stall, with failover at about
        // 10 s; each window allows roughly 1.1 s of slack.
        assertTrue("$steps", steps[0] in 1000..2100 && steps[1] in 3000..4100 && steps[2] in 10_000..11_100)
        assertTrue(s.playing())
    }

    @Test fun givesUpAfterThreeMoreStations() {
        // Five dead stations, each on its own unused port.
        val s = service(*(1..5).map { Triple("d$it", "dead", "calm") }.toTypedArray())
        val tried = mutableSetOf<String>()
        s.playMood(Mood.CALM)
        // Collects every station that becomes current until the service goes idle.
        assertTrue(runUntil(20.0, stepMs = 50) { s.currentStation?.let { tried.add(it.id) }; s.phase == Phase.IDLE })
        assertEquals("暂时无法播放，请稍后重试", s.statusText)
        // The service tries the first station plus three more, then gives up, so the fifth is
        // never tried.
        assertEquals(4, tried.size)
    }

    @Test fun sleepTimerCountsDownFadesAndStops() {
        val s = service(Triple("a", "a", "calm"))
        s.playMood(Mood.CALM)
        assertTrue(s.playing())
        s.setSleep(2)
        // Right after setSleep(2), the text shows two minutes remaining.
        assertTrue(runUntil(2.0) { s.sleepRemainText == "还剩 2 分钟" })
        // At 1000 ms per step, the clock runs 100 s for each second of real time, so the last
        // minute arrives quickly.
        assertTrue(runUntil(10.0, stepMs = 1000) { s.sleepRemainText == "不足 1 分钟" })
        // The fade-out has begun before the timer runs out.
        assertTrue(runUntil(10.0, stepMs = 500) { s.player.volume < 0.5f * s.baseGain })
        s.setSleep(0)
        // Cancelling the timer restores full volume synchronously.
        assertEquals(s.baseGain, s.player.volume)
        assertNull(s.sleepRemainText)
        s.setSleep(1)
        assertTrue(runUntil(10.0, stepMs = 1000) { s.phase == Phase.IDLE })
        // When the timer ends, it also clears the mood.
        assertNull(s.currentMood)
    }

    @Test fun becomingNoisyPauses() {
        val s = service(Triple("a", "a", "calm"))
        s.playMood(Mood.CALM)
        assertTrue(s.playing())
        // A call takes the audio focus for a while: the player holds, and nothing reconnects.
        val focus = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        // After a transient loss, the player suppresses playback; the service does not treat this
        // as a stall.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        // Three real seconds at 100 ms per step is 30 s of clock, long enough for any reconnect
        // timer to have fired.
        runUntil(3.0, stepMs = 100) { false }
        assertEquals(Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS, s.player.playbackSuppressionReason)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(s.playing())
        RuntimeEnvironment.getApplication().sendBroadcast(android.content.Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        // The becoming-noisy broadcast pauses playback and sets its own status text.
        assertTrue(runUntil(2.0) { s.phase == Phase.PAUSED })
        assertEquals("耳机已断开，已暂停", s.statusText)
    }
}
