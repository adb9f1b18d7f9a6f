package belvazo.moodon

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, with Robolectric as the Android host; outside the test run (start.sh runs it).
 * Opens MainActivity against the service, taps the buttons named by -Dtap (comma-separated texts,
 * or PLAY and NEXT, from 2 s on and 5 s apart), runs for -Dseconds in step with real time, prints
 * the screen's texts whenever they change and at the end writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test fun run() {
        val (service, activity) = openApp()
        val root = activity.get().window.decorView
        val taps = System.getProperty("tap", "").split(',').filter { it.isNotBlank() }
        var tapped = 0
        val start = System.nanoTime()
        var shown = ""
        runUntil(System.getProperty("seconds", "30").toDouble()) {
            if (tapped < taps.size && System.nanoTime() - start >= (2 + 5L * tapped) * 1_000_000_000) {
                val name = taps[tapped++]
                println("tap $name")
                root.tree().first { it is Button && it.text == name || it is TransportButton && it.kind.name == name }
                    .performClick()
            }
            val text = root.tree().filterIsInstance<TextView>().joinToString(" | ") { it.text }
            if (text != shown) { shown = text; println(text) }
            false
        }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        activity.pause().stop().destroy()
        service.destroy()
    }
}
