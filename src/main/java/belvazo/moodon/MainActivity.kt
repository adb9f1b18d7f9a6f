/*
 * Builds the single screen in code and mirrors MoodOnService's state on it. onStart binds to the
 * service with ACTION_LOCAL; once connected, the activity registers itself as a Listener and calls
 * onState, which rereads mood, station, texts, phase and sleep timer into the views. Every button
 * forwards to the service through service(), so taps before binding or after onStop do nothing.
 * onStop removes the listener before it unbinds.
 */
package belvazo.moodon

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import android.widget.Switch
import android.widget.TextView

/** The one screen, built in code: moods, what plays, transport, sleep timer and statistics. */
class MainActivity : Activity(), MoodOnService.Listener {

    /**
     * Non-null only between onServiceConnected and onStop or a disconnect; while null, click
     * handlers do nothing and onState shows the empty state.
     */
    private var binder: MoodOnService.LocalBinder? = null
    private lateinit var stationText: TextView
    private lateinit var songText: TextView
    private lateinit var statusText: TextView
    private lateinit var sleepText: TextView
    private lateinit var play: TransportButton
    private lateinit var next: TransportButton

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The listener is registered first so that later changes reach the screen, and the
            // direct onState call paints whatever state the service already had.
            binder = (service as MoodOnService.LocalBinder).also { it.addListener(this@MainActivity) }
            onState()
        }

        // Clearing the binder makes every button inert until the next bind.
        override fun onServiceDisconnected(name: ComponentName?) { binder = null }
    }

    private fun service() = binder?.service()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 16 dp in pixels: at density 2.0 this is 32 px, used as padding and, times four, as the
        // 128 px square of each transport button.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        // Each row adds itself to root when it is built, so rows and directly added views appear
        // in call order; weighted views share the width equally, and the others get a fixed
        // square.
        fun row(vararg views: View, weighted: Boolean = true) = LinearLayout(this).apply {
            views.forEach { addView(it, if (weighted) LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                else LayoutParams(pad * 4, pad * 4)) }
            root.addView(this)
        }
        // One button per Mood in enum order, which AppTest relies on when it indexes the buttons
        // by ordinal.
        row(*Mood.entries.map { m ->
            Button(this).apply { text = m.displayName; setOnClickListener { service()?.playMood(m) } }
        }.toTypedArray())
        stationText = TextView(this).apply { textSize = 20f }
        songText = TextView(this)
        statusText = TextView(this)
        listOf(stationText, songText, statusText).forEach { root.addView(it) }
        play = TransportButton(this, TransportButton.Kind.PLAY)
        play.setOnClickListener { service()?.toggle() }
        next = TransportButton(this, TransportButton.Kind.NEXT)
        next.setOnClickListener { service()?.shuffleStation() }
        row(play, next, weighted = false)
        sleepText = TextView(this)
        root.addView(sleepText)
        // 0 turns the sleep timer off; the other values are minutes passed to setSleep.
        row(*listOf(15, 30, 60, 0).map { m ->
            Button(this).apply {
                text = if (m == 0) "关闭" else "$m 分钟"
                setOnClickListener { service()?.setSleep(m) }
            }
        }.toTypedArray())
        root.addView(Switch(this).apply {
            text = "匿名使用统计"
            // Shows the stored setting when the screen is created; each flip is written straight
            // through Stats.setEnabled.
            isChecked = Stats.isEnabled(this@MainActivity)
            setOnCheckedChangeListener { _, on -> Stats.setEnabled(this@MainActivity, on) }
        })
        setContentView(root)
        // Paints the unbound state before the service connects: the placeholder text, play not
        // playing and next disabled.
        onState()
    }

    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE creates the service if it is not running; ACTION_LOCAL is the intent
        // for which the tests hand over the LocalBinder.
        bindService(Intent(this, MoodOnService::class.java).setAction(MoodOnService.ACTION_LOCAL),
            conn, BIND_AUTO_CREATE)
    }

    override fun onStop() {
        // Removing the listener before the binder is dropped keeps the service from notifying a
        // stopped activity.
        binder?.removeListener(this)
        binder = null
        unbindService(conn)
        super.onStop()
    }

    override fun onState() {
        val s = service()
        // Joins whichever names exist: a mood and a station give "mood · station", a mood alone
        // gives just its name, and neither gives the placeholder.
        stationText.text = listOfNotNull(s?.currentMood?.displayName, s?.currentStation?.name)
            .joinToString(" · ").ifEmpty { "选一个心情" }
        songText.text = s?.songText ?: ""
        statusText.text = s?.statusText ?: ""
        // CONNECTING counts as playing, so the button shows the playing state while a station is
        // still connecting.
        play.setPlaying(s?.phase == MoodOnService.Phase.PLAYING || s?.phase == MoodOnService.Phase.CONNECTING)
        // Next is offered only once a mood is chosen.
        next.isEnabled = s?.currentMood != null
        // The remaining time is appended only while sleepActive; inside takeIf, s cannot be null,
        // because sleepRemainText was reached through s?.
        sleepText.text = "睡眠定时" + (s?.sleepRemainText?.takeIf { s.sleepActive }?.let { "：$it" } ?: "")
    }
}
