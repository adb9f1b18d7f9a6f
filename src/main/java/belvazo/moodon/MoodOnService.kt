/*
 * Plays internet radio streams picked by mood through one ExoPlayer exposed as a media session,
 * with automatic fail-over between stations and a sleep timer. A play request draws a station from
 * a per-mood shuffled queue, fades out, loads the stream URL, and waits for the player listener to
 * report playback, which moves the phase to PLAYING and fades the volume in. A once-a-second tick
 * on the main looper runs the health check and the sleep countdown. The health check fails over
 * from stations that never start and reconnects to, or abandons, stations that stall. Screen
 * clients bind with ACTION_LOCAL, register a Listener, and read the public properties whenever
 * onState is posted.
 */
package belvazo.moodon

import android.app.PendingIntent
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import kotlin.math.ceil
import kotlin.math.min

/**
 * startService is called on every play request, and onStartCommand returns START_STICKY, so
 * playback outlives the binding clients.
 */
class MoodOnService : MediaSessionService() {

    /**
     * CONNECTING lasts from playStation until the player reports isPlaying. PAUSED comes from
     * toggle, systemPause or a controller pause. IDLE is the state at start, after giveUp and
     * after the sleep timer ends.
     */
    enum class Phase { IDLE, CONNECTING, PLAYING, PAUSED }

    /**
     * onState carries no data; receivers re-read currentMood, phase, statusText, songText and the
     * sleep fields.
     */
    interface Listener { fun onState() }

    /**
     * Handed out only to binds whose action is ACTION_LOCAL; every other bind gets the media
     * session binder from super.
     */
    inner class LocalBinder : Binder() {
        fun service(): MoodOnService = this@MoodOnService
        fun addListener(l: Listener) { listeners.add(l) }
        fun removeListener(l: Listener) { listeners.remove(l) }
    }

    private lateinit var session: MediaSession
    internal lateinit var player: ExoPlayer
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * A set, so adding the same listener twice registers it once; iterated only inside the posted
     * notifyListeners message.
     */
    private val listeners = mutableSetOf<Listener>()
    private var stations: List<Station> = emptyList()
    private var sessionStartMs = 0L

    var currentMood: Mood? = null
        private set
    var currentStation: Station? = null
        private set
    var phase = Phase.IDLE
        private set
    var statusText = ""
        private set
    var songText: String? = null
        private set

    // Shuffled play queues per mood
    private val queues = mutableMapOf<Mood, ArrayDeque<Station>>()

    // Reconnect state
    private var reconnectTried = 0
    /**
     * Start of the latest playStation call; the ready-gate measures its 8 s limit from here, and
     * station_start reports the latency since this time.
     */
    private var requestStart = 0L
    /**
     * Zero means no stall is being timed; the first stalled tick sets it to now plus 10 s.
     */
    private var stallDeadline = 0L
    private var everPlayed = false   // current station has ever reached PLAYING (ready-gate)
    // Round budget: per-play-request
    private var roundStations = mutableSetOf<String>()
    /**
     * Zero means no time limit; cleared when a station first plays, so the budget covers only the
     * initial connection attempts.
     */
    private var roundDeadline = 0L
    /**
     * Nothing in this class removes ids, so a failed station stays out of every mood's pool for
     * the life of the service.
     */
    private val sessionFailed = mutableSetOf<String>()

    // Sleep timer
    private var sleepDeadline = 0L
    /**
     * The last published countdown text, kept so listeners are notified only when the text
     * changes.
     */
    private var lastSleepText: String? = null
    var sleepRemainText: String? = null
        private set
    val sleepActive get() = sleepDeadline != 0L

    // Set when playback was paused by the user or the system; suppresses fail-over.
    private var userPaused = false

    // Gentle fades instead of hard cuts.
    private var fadeRunnable: Runnable? = null
    /**
     * Full volume level; fadeIn and setSleep restore it, and every fade scales it.
     */
    internal val baseGain = 0.80f

    /** Volume factor for the sleep timer: 1 → 0 over the final 20 seconds. */
    private fun sleepFactor(): Float {
        if (sleepDeadline == 0L) return 1f
        val remain = sleepDeadline - SystemClock.uptimeMillis()
        // Example: 5,000 ms left gives 5,000 / 20,000 = 0.25, a quarter of the normal level.
        return if (remain >= 20_000L) 1f else remain.coerceAtLeast(0L) / 20_000f
    }

    /**
     * Reposts itself after each run; started in onCreate and stopped only by
     * removeCallbacksAndMessages in onDestroy.
     */
    private val tick = object : Runnable {
        override fun run() {
            checkHealth()
            checkSleep()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        stations = StationRepository.load(this)
        sessionStartMs = SystemClock.uptimeMillis()
        // The player starts silent so the first audio arrives through fadeIn. Passing true to
        // setAudioAttributes lets the player handle audio focus, and the noisy-audio flag makes it
        // drop playWhenReady, which onPlayWhenReadyChanged turns into a labelled pause.
        player = ExoPlayer.Builder(this).build().apply {
            setAudioAttributes(AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(), true)
            setWakeMode(C.WAKE_MODE_NETWORK)
            setHandleAudioBecomingNoisy(true)
            volume = 0f
            addListener(playerListener)
        }
        // Tapping the session in the system media controls opens MainActivity.
        val pi = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        session = MediaSession.Builder(this, player).setSessionActivity(pi).build()
        handler.post(tick)
    }

    /**
     * Every controller is given the same single session.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    private fun ensureStarted() {
        startService(Intent(this, MoodOnService::class.java))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        if (intent?.action == ACTION_LOCAL) return LocalBinder()
        return super.onBind(intent)
    }

    /**
     * While playing or still connecting, the service keeps running after the task is swiped away;
     * otherwise it stops.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        if (!player.isPlaying && phase != Phase.CONNECTING) {
            player.stop()
            stopSelf()
        }
    }

    override fun onDestroy() {
        // Clears the tick, any fade, the hint clear and pending notifications in one call, before
        // the player is released.
        handler.removeCallbacksAndMessages(null)
        hintRunnable = null
        // session length in minutes, tracked only from half a minute on
        val minutes = (SystemClock.uptimeMillis() - sessionStartMs) / 60_000.0
        if (minutes >= 0.5) Stats.track(this, "session_duration", minutes = minutes)
        Stats.flush(this)
        session.release()
        player.release()
        super.onDestroy()
    }

    // ---------- mood / station logic ----------

    private fun poolFor(mood: Mood): List<Station> =
        stations.filter { it.active && it.moods.contains(mood) && !sessionFailed.contains(it.id) }

    /**
     * Keeps the remaining queue order, dropping stations that have since left the pool. Example:
     * pool {A,B,C} and queue [C,X], where X has failed, returns C and leaves an empty queue, so
     * the next call reshuffles. On a fresh cycle whose first pick equals avoid, the first and last
     * picks are swapped: [A,B,C] with avoid A becomes [C,B,A]. Returns null only when the pool is
     * empty.
     */
    private fun drawNext(mood: Mood, avoid: Station?): Station? {
        val pool = poolFor(mood)
        if (pool.isEmpty()) return null
        val queue = queues[mood] ?: ArrayDeque()
        val stillValid = queue.filter { it in pool }
        val order = if (stillValid.isEmpty()) {
            // fresh shuffled cycle, avoiding the station that just played first
            val shuffled = pool.shuffled().toMutableList()
            if (avoid != null && shuffled.size > 1 && shuffled.first() == avoid) {
                shuffled[0] = shuffled[shuffled.lastIndex]
                shuffled[shuffled.lastIndex] = avoid
            }
            shuffled
        } else stillValid
        val next = order.first()
        queues[mood] = ArrayDeque(order.drop(1))
        return next
    }

    // ---------- public control ----------

    fun playMood(mood: Mood) {
        // Clears any earlier error text; playRandomMood relies on statusText staying empty when a
        // station is found.
        statusText = ""
        currentMood = mood
        userPaused = false
        Stats.track(this, "mood_selected", mood.id)
        val next = drawNext(mood, currentStation)
        if (next == null) { statusText = "这个状态暂时没有可用电台"; notifyListeners(); return }
        playStation(next, isReconnect = false, newRound = true)
    }

    /**
     * Does nothing until a mood has been chosen.
     */
    fun shuffleStation() {
        val mood = currentMood ?: return
        statusText = ""
        Stats.track(this, "station_skip", mood.id, currentStation?.id)
        val next = drawNext(mood, currentStation)
        if (next == null) { statusText = "这个状态暂时没有可用电台"; notifyListeners(); return }
        playStation(next, isReconnect = false, newRound = true)
    }

    /**
     * Pausing stops the player and clears its item instead of calling pause, so a resume
     * reconnects to the live stream through playStation. Phase becomes PAUSED at once, while the
     * 150 ms fade is still running.
     */
    fun toggle() {
        when (phase) {
            Phase.PLAYING, Phase.CONNECTING -> {
                userPaused = true
                statusText = ""
                fadeOut(150) { player.stop(); player.clearMediaItems() }
                phase = Phase.PAUSED
                notifyListeners()
            }
            // Resumes the same station as a new round; without a station it falls back to the
            // mood, then to a random mood.
            Phase.PAUSED -> currentStation?.let {
                userPaused = false
                statusText = ""
                playStation(it, isReconnect = false, newRound = true)
            } ?: currentMood?.let { playMood(it) } ?: playRandomMood()
            else -> {
                val mood = currentMood
                if (mood != null) playMood(mood) else playRandomMood()
            }
        }
    }

    /**
     * At most one pending hint clear; a new hint cancels the previous one.
     */
    private var hintRunnable: Runnable? = null

    private fun playRandomMood() {
        val mood = Mood.entries.random()
        playMood(mood)
        // An empty status means playMood found a station. The delayed clear checks the prefix so
        // that a status set in the meantime is left alone.
        if (statusText.isEmpty()) {
            statusText = "随心情播放 · ${mood.displayName}"
            notifyListeners()
            hintRunnable?.let { handler.removeCallbacks(it) }
            hintRunnable = Runnable {
                if (statusText.startsWith("随心情播放")) { statusText = ""; notifyListeners() }
            }.also { handler.postDelayed(it, 4000) }  // transient hint, then clear
        }
    }

    /**
     * A reconnect only counts retries and keeps everPlayed, so a stalled station stays on the
     * stall path. Any other call resets everPlayed so the 8 s ready-gate applies, and newRound
     * opens a fresh 25 s, three-fail-over budget.
     */
    private fun playStation(st: Station, isReconnect: Boolean, newRound: Boolean) {
        ensureStarted()
        if (isReconnect) reconnectTried += 1 else { everPlayed = false; if (newRound) startRound() }
        currentStation = st
        phase = Phase.CONNECTING
        songText = null           // no song text left over from the previous station
        userPaused = false
        requestStart = SystemClock.uptimeMillis()
        notifyListeners()
        // The stop and clear happen after the 200 ms fade, so the previous stream fades out before
        // the new connection starts.
        fadeOut(200) {
            player.stop(); player.clearMediaItems()
            player.setMediaItem(MediaItem.fromUri(st.url))
            player.volume = 0f            // fade back in once data arrives
            player.prepare()
            player.play()
        }
    }

    /** System-initiated pause (e.g. headphones disconnected): own the pause so
     *  the UI shows why. */
    private fun systemPause(label: String) {
        userPaused = true
        fadeOut(150) { player.stop(); player.clearMediaItems() }
        phase = Phase.PAUSED
        statusText = label
        notifyListeners()
    }

    private fun startRound() {
        roundStations = mutableSetOf()
        roundDeadline = SystemClock.uptimeMillis() + 25_000
    }

    /**
     * Example: the round opens on S0, which is not counted. The failures of S0, S1 and S2 each add
     * the next station, bringing the set to 3. When S3 fails, the round gives up, so at most four
     * stations are tried unless 25 s pass first. The failed station is already excluded through
     * sessionFailed, so no avoid is passed.
     */
    private fun attemptNext() {
        val mood = currentMood ?: return
        statusText = ""
        val limitReached = (roundDeadline != 0L && SystemClock.uptimeMillis() >= roundDeadline)
            || roundStations.size >= 3
        if (limitReached) { giveUp(); return }
        val next = drawNext(mood, null)
        if (next == null) { giveUp(); return }
        roundStations.add(next.id)
        playStation(next, isReconnect = false, newRound = false)
    }

    /**
     * Clearing currentStation makes the next toggle start from the mood instead of retrying this
     * station.
     */
    private fun giveUp() {
        currentStation?.let { Stats.track(this, "station_failed", currentMood?.id, it.id, false) }
        phase = Phase.IDLE
        currentStation = null
        everPlayed = false
        player.stop()
        player.clearMediaItems()
        statusText = "暂时无法播放，请稍后重试"
        notifyListeners()
    }

    // ---------- health: per-station fail-over ----------

    private fun checkHealth() {
        if (userPaused) return
        if (phase == Phase.IDLE || phase == Phase.PAUSED) return
        // A player held by a transient loss of audio focus (a call) resumes by itself.
        val held = player.playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE
        if (player.isPlaying || held) { stallDeadline = 0L; return }
        val st = currentStation ?: return
        val now = SystemClock.uptimeMillis()
        // The round deadline is checked before the per-station 8 s limit, so an expired round
        // gives up without trying another station.
        if (!everPlayed) {
            // Never reached PLAYING since this station became current → ready-gate fail-over
            if (roundDeadline != 0L && now >= roundDeadline) { giveUp(); return }
            if ((now - requestStart) >= 8000) {
                sessionFailed.add(st.id)
                attemptNext()
            }
            return
        }
        // Had played earlier, now stalled → reconnect 1s / 3s / fail-over at 10s
        if (stallDeadline == 0L) {
            stallDeadline = now + 10_000
            reconnectTried = 0
        }
        val elapsed = 10_000 - (stallDeadline - now)
        if (reconnectTried == 0 && elapsed >= 1000) {
            playStation(st, isReconnect = true, newRound = false); return
        }
        if (reconnectTried == 1 && elapsed >= 3000) {
            playStation(st, isReconnect = true, newRound = false); return
        }
        if (now >= stallDeadline) {
            sessionFailed.add(st.id)
            stallDeadline = 0L
            // The round deadline was cleared when this station first played, so the fail-over gets
            // a fresh budget of its own.
            startRound()
            attemptNext()
        }
    }

    // ---------- sleep timer ----------

    fun setSleep(minutes: Int) {
        // Zero or negative minutes cancels the timer. Example: 30 gives now + 1,800,000 ms.
        sleepDeadline = if (minutes > 0)
            SystemClock.uptimeMillis() + minutes * 60_000L else 0L
        lastSleepText = null
        sleepRemainText = null
        // Volume is restored whenever the timer is set: a new one ends a minute or more away, so
        // its final 20 s fade has not begun.
        player.volume = baseGain   // restore full volume
        notifyListeners()
    }

    private fun checkSleep() {
        if (sleepDeadline == 0L) return
        val remain = sleepDeadline - SystemClock.uptimeMillis()
        // At the deadline everything is cleared, including the mood, so the next toggle picks a
        // random mood.
        if (remain <= 0) {
            fadeRunnable?.let { handler.removeCallbacks(it) }
            player.stop(); player.clearMediaItems()
            sleepDeadline = 0L
            sleepRemainText = null
            lastSleepText = null
            currentMood = null; currentStation = null
            everPlayed = false; songText = null; statusText = ""
            phase = Phase.IDLE
            notifyListeners()
            return
        }
        // fade out over the final 20 seconds
        if (remain <= 20_000 && phase == Phase.PLAYING) {
            player.volume = baseGain * (remain / 20_000f)
        }
        // Example: 61,000 ms rounds up to 2 minutes and 60,000 ms gives 1; anything below 60,000
        // ms shows the under-a-minute text.
        val text = if (remain < 60_000) "不足 1 分钟"
            else "还剩 ${ceil(remain / 60_000.0).toInt()} 分钟"
        // The text changes about once a minute, so listeners are not woken on every tick.
        if (text != lastSleepText) {
            lastSleepText = text
            sleepRemainText = text
            notifyListeners()
        }
    }

    // ---------- gentle fades ----------

    private fun cancelFade() {
        fadeRunnable?.let { handler.removeCallbacks(it) }
        fadeRunnable = null
    }

    /**
     * Only one fade runs at a time: starting a fade cancels the previous one, and a cancelled
     * fadeOut never runs its then block. The fade steps linearly every 33 ms from the current
     * volume, scaled by sleepFactor. Example: at 100 ms of a 200 ms fade from 0.8, the volume is
     * 0.4. The then block runs once, when t reaches 1.
     */
    private fun fadeOut(durationMs: Long, then: () -> Unit) {
        cancelFade()
        val start = SystemClock.uptimeMillis()
        val from = player.volume
        val r = object : Runnable {
            override fun run() {
                val t = (SystemClock.uptimeMillis() - start).toFloat() / durationMs
                if (t >= 1f) then()
                else {
                    player.volume = from * (1f - t) * sleepFactor()
                    handler.postDelayed(this, 33)
                }
            }
        }
        fadeRunnable = r
        handler.post(r)
    }

    /**
     * Rises linearly to baseGain over 300 ms, capped at the sleep level so a fade-in during the
     * final 20 s never overshoots it. Example: t = 0.5 with no timer gives 0.80 × 0.5 = 0.40.
     */
    private fun fadeIn() {
        cancelFade()
        val start = SystemClock.uptimeMillis()
        val r = object : Runnable {
            override fun run() {
                val t = (SystemClock.uptimeMillis() - start) / 300f
                if (t >= 1f) player.volume = baseGain * sleepFactor()
                else { player.volume = baseGain * min(t, sleepFactor()); handler.postDelayed(this, 33) }
            }
        }
        fadeRunnable = r
        handler.post(r)
    }

    // ---------- player listener ----------

    private val playerListener = object : Player.Listener {
        // Only the CONNECTING-to-playing transition changes state. The first success for a station
        // records its latency and drops the round budget, so later trouble goes through the stall
        // path. Listeners are notified on both true and false.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                stallDeadline = 0L
                if (phase == Phase.CONNECTING) {
                    if (!everPlayed) {
                        everPlayed = true
                        currentStation?.let { Stats.track(this@MoodOnService,
                            "station_start", currentMood?.id, it.id, true,
                            (SystemClock.uptimeMillis() - requestStart).toInt()) }
                        reconnectTried = 0
                        roundStations.clear()
                        roundDeadline = 0L
                    }
                    phase = Phase.PLAYING
                    fadeIn()
                }
            }
            notifyListeners()
        }

        // The station is marked failed before attemptNext so that drawNext cannot pick it again.
        override fun onPlayerError(error: PlaybackException) {
            if (userPaused) return
            val st = currentStation ?: return
            sessionFailed.add(st.id)
            Stats.track(this@MoodOnService, "station_failed", currentMood?.id, st.id, false)
            attemptNext()
        }

        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
            // A blank or missing title becomes null, and listeners are notified only when the
            // value changes.
            val t = mediaMetadata.title?.toString()?.trim()
                ?.takeIf { it.isNotBlank() }?.take(200)   // cap title length
            if (t != songText) { songText = t; notifyListeners() }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // Headphones disconnected: own the pause so the UI shows why.
            if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY)
                systemPause("耳机已断开，已暂停")
            // A pause from a media controller or a lost audio focus is owned too, so the health
            // check doesn't take it for a stall; the player keeps its item, so a controller's play
            // comes back here and reconnects as a resume from the screen does.
            else if (!playWhenReady && (phase == Phase.PLAYING || phase == Phase.CONNECTING)) {
                // The player keeps its media item, so a controller's play arrives in the branch
                // below.
                userPaused = true; phase = Phase.PAUSED; notifyListeners()
            } else if (playWhenReady && phase == Phase.PAUSED) toggle()
        }
    }

    /**
     * Posting runs the listeners after the caller has finished changing state, and always on the
     * main thread.
     */
    private fun notifyListeners() { handler.post { listeners.forEach { it.onState() } } }

    /**
     * Bind intent action that selects LocalBinder instead of the session binder.
     */
    companion object { const val ACTION_LOCAL = "belvazo.moodon.LOCAL" }
}
