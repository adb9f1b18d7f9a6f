package belvazo.moodon

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

private val ports = mutableMapOf<String, Int>()

/** Starts a stand-in of stubs/ (`java stubs/NAME.java 0`) once for the run; returns its port. */
fun stub(name: String): Int = ports.getOrPut(name) {
    val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/$name.java", "0")
        .redirectErrorStream(true).start()
    Runtime.getRuntime().addShutdownHook(Thread(p::destroy))
    val port = p.inputStream.bufferedReader().readLine().substringAfterLast(' ').toInt()
    Thread { p.inputStream.copyTo(System.out) }.apply { isDaemon = true }.start()
    port
}

/** A stations file of (id, url, moods) for `moodon.stations`. */
fun stationsFile(vararg stations: Triple<String, String, String>): String =
    File.createTempFile("stations", ".json").apply {
        writeText(stations.joinToString(",", "[", "]") { (id, url, moods) ->
            """{"id":"$id","name":"电台 $id","url":"$url","moods":[${moods.split(',').joinToString(",") { "\"$it\"" }}],"active":true}"""
        })
    }.path

/**
 * Runs the main looper until [done] holds, [stepMs] of the clock for each 10 ms of real time;
 * false when [seconds] of real time pass.
 */
fun runUntil(seconds: Double, stepMs: Long = 10, done: () -> Boolean): Boolean {
    val end = System.nanoTime() + (seconds * 1e9).toLong()
    while (!done()) {
        if (System.nanoTime() > end) return false
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(stepMs))
        Thread.sleep(10)
    }
    return true
}

/**
 * Does the host's part in opening the app: creates MoodOnService as Android would, hands its
 * binder to MainActivity's bindService (Robolectric creates no bound service) and sets
 * MainActivity up.
 */
fun openApp(): Pair<ServiceController<MoodOnService>, ActivityController<MainActivity>> {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(MoodOnService::class.java).create()
    val intent = Intent(app, MoodOnService::class.java).setAction(MoodOnService.ACTION_LOCAL)
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        intent, ComponentName(app, MoodOnService::class.java), service.get().onBind(intent))
    return service to Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** This view and all below it. */
fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())
