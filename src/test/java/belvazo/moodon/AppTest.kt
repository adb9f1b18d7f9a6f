/*
 * Opens the app with the bundled stations through openApp and checks the screen end to end. It
 * expects one button per mood in enum order, the play and next transport buttons, and the
 * statistics switch. It then checks that tapping a mood makes it the service's current mood and
 * shows that mood's name and station.
 */
package belvazo.moodon

import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test fun opensWithAButtonPerMoodAndATapPlaysThatMood() {
        // With the property cleared, StationRepository reads assets/stations.json.
        System.clearProperty("moodon.stations")  // the bundled stations
        val (service, activity) = openApp()
        // The condition never holds, so this runs a full second, which gives binding and the first
        // onState time to happen.
        runUntil(1.0) { false }
        val views = activity.get().window.decorView.tree()
        val moods = views.filterIsInstance<Button>().filter { b -> Mood.entries.any { it.displayName == b.text } }
        assertEquals(Mood.entries.map { it.displayName }, moods.map { it.text })
        val (play, next) = views.filterIsInstance<TransportButton>()
        assertEquals(TransportButton.Kind.PLAY, play.kind)
        // Next stays disabled while no mood is chosen.
        assertFalse(next.isEnabled)
        assertTrue(views.any { it is Switch })
        moods[Mood.HAPPY.ordinal].performClick()
        assertEquals(Mood.HAPPY, service.get().currentMood)
        // Next becomes enabled only after onState reports a current mood.
        runUntil(1.0) { next.isEnabled }
        val station = service.get().currentStation!!
        assertTrue(views.any { it is TextView && it.text == "${Mood.HAPPY.displayName} · ${station.name}" })
        assertTrue(Mood.HAPPY in station.moods)
        activity.pause().stop().destroy()
        service.destroy()
    }
}
