/*
 * Checks the Stats pipeline against the EventServer stub. Events queue as a JSON array under
 * "pending" in the "moodon_stats" preferences and are posted to moodon.endpoint. The stub keeps
 * every event posted during the run, so tests count new events from a "before" length. The tests
 * cover batches of ten with a final session_duration, switching statistics off, refused batches
 * keeping their order, and the 200-event cap.
 */
package belvazo.moodon

import android.os.Looper
import android.widget.Button
import android.widget.Switch
import belvazo.moodon.MoodOnService.Phase
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatsTest {
    /**
     * The server is shared across tests, and its event list only grows.
     */
    private val port = stub("EventServer")

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A GET returns all events ever posted, in arrival order.
     */
    private fun received() = JSONObject(URL("http://127.0.0.1:$port/api/event").readText()).getJSONArray("events")
    /**
     * A missing queue reads as an empty array.
     */
    private fun pending() = JSONArray(app.getSharedPreferences("moodon_stats", 0).getString("pending", "[]"))
    private fun JSONArray.types() = (0 until length()).map { getJSONObject(it).getString("type") }

    /** Waits until the stored queue's types are [types], then checks that they stay so. */
    private fun assertPending(types: List<String>) {
        assertTrue(runUntil(10.0) { pending().types() == types })
        // A second check after half a second catches a send that drains the queue just after the
        // first match.
        Thread.sleep(500)
        assertEquals(types, pending().types())
    }

    /**
     * Each test starts pointed at the stub's accepting path; tests that need refusals override it
     * with /refused, which the stub answers with 404.
     */
    @Before fun endpoint() { System.setProperty("moodon.endpoint", "http://127.0.0.1:$port/api/event") }

    @Test fun serviceEventsGoOutInBatchesOfTenAndTheRestWhenItEnds() {
        val stationPort = stub("StationServer")
        // Nothing listens on this port, so station d fails.
        val dead = ServerSocket(0).use { it.localPort }
        System.setProperty("moodon.stations", stationsFile(
            Triple("a", "http://127.0.0.1:$stationPort/a", "calm"), Triple("d", "http://127.0.0.1:$dead/", "sad")))
        val before = received().length()
        val (controller, activity) = openApp()
        val s = controller.get()
        s.playMood(Mood.SAD)
        // SAD's only station is dead, so the service gives up with this status text.
        assertTrue(runUntil(10.0, stepMs = 50) { s.statusText == "暂时无法播放，请稍后重试" })
        s.playMood(Mood.CALM)
        // Plays and skips three times, so enough events build up to fill a batch of ten.
        repeat(3) {
            assertTrue(runUntil(10.0) { s.phase == Phase.PLAYING })
            s.shuffleStation()
        }
        // Exactly ten new events means they left as one batch, not one by one.
        assertTrue(runUntil(10.0) { received().length() - before == 10 })
        val batch = (before until before + 10).map { received().getJSONObject(it) }
        assertTrue(batch.map { it.getString("type") }.containsAll(listOf("mood_selected", "station_failed", "station_start", "station_skip")))
        batch.forEach {
            assertEquals(Stats.deviceKey(app), it.getString("device_key"))
            assertEquals("Android", it.getString("platform"))
            assertTrue(it.has("app_version") && it.getString("os_version").startsWith("Android "))
            // station_start carries ok=1, a duration in ms and station a, the only calm station.
            if (it.getString("type") == "station_start") assertTrue(it.getInt("ok") == 1 && it.has("ms") && it.getString("station_id") == "a")
            if (it.getString("type") == "station_failed") assertTrue(it.getInt("ok") == 0 && it.getString("mood") == "sad")
        }
        // Advances the clock 30 s, so the session lasts at least half a minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        activity.pause().stop().destroy()
        controller.destroy()
        // Ending the service sends the rest of the queue, with session_duration last.
        assertTrue(runUntil(10.0) { received().types().last() == "session_duration" })
        assertTrue(received().let { it.getJSONObject(it.length() - 1).getDouble("minutes") } >= 0.5)
        // Nothing is left queued afterwards.
        assertEquals(0, pending().length())
    }

    @Test fun switchingStatisticsOffQueuesAndSendsNothing() {
        // Queued while statistics are still on, so that the test can check the event is then
        // neither sent nor dropped.
        Stats.track(app, "earlier")
        assertPending(listOf("earlier"))
        val before = received().length()
        val (controller, activity) = openApp()
        val views = activity.get().window.decorView.tree()
        val switch = views.filterIsInstance<Switch>().single()
        assertTrue(switch.isChecked)
        // The click turns statistics off.
        switch.performClick()
        assertFalse(Stats.isEnabled(app))
        val mood = views.filterIsInstance<Button>().first { it.text == Mood.CALM.displayName }
        // With statistics on, ten taps would fill a batch.
        repeat(10) { mood.performClick() }
        Stats.flush(app)
        activity.pause().stop().destroy()
        controller.destroy()
        // Only the earlier event stays queued; nothing new was added and nothing was sent.
        assertPending(listOf("earlier"))
        assertEquals(before, received().length())
    }

    @Test fun aRefusedBatchGoesBackInFrontOfNewerEvents() {
        // /refused answers 404, so every batch is refused.
        System.setProperty("moodon.endpoint", "http://127.0.0.1:$port/refused")
        val types = (0..10).map { "e$it" }
        types.forEach { Stats.track(app, it) }
        // Eleven events: the refused batch of ten must return ahead of e10, keeping the order e0
        // to e10.
        assertPending(types)
    }

    @Test fun theQueueKeepsTheNewest200AndReadsAnUnreadableQueueAsEmpty() {
        System.setProperty("moodon.endpoint", "http://127.0.0.1:$port/refused")
        // Stores a queue string that is not valid JSON.
        app.getSharedPreferences("moodon_stats", 0).edit().putString("pending", "{not json").commit()
        val types = (0 until 205).map { "e$it" }
        types.forEach { Stats.track(app, it) }
        // After 205 events, the oldest five are dropped and the newest 200 stay in order.
        assertPending(types.drop(5))
    }
}
