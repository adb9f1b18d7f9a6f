/*
 * Collects usage events and delivers them in batches of ten to a JSON endpoint. The caller's
 * thread builds each event. One background thread then appends the event to a JSON queue kept in
 * SharedPreferences, trims the queue to 200 entries and cuts off a batch once ten or more are
 * waiting. A batch is removed from the stored queue before it is posted. A non-2xx reply puts the
 * batch back at the front of the queue. Every load-modify-store of the queue happens inside the
 * lock, so it is not interleaved with another one.
 */
package belvazo.moodon

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Anonymous, opt-out usage statistics.
 *
 * Events are buffered (SharedPreferences JSON queue) and flushed in small
 * batches to POST /api/event. Delivery is best-effort and fully silent.
 */
object Stats {

  private const val PREFS = "moodon_stats"
  private const val KEY_DEVICE = "device_key"
  private const val KEY_ENABLED = "enabled"
  private const val KEY_QUEUE = "pending"

  /**
   * Declared as a getter, so the moodon.endpoint system property is read again on every send and
   * overrides the built-in default whenever it is set.
   */
  private val ENDPOINT get() = System.getProperty("moodon.endpoint", "https://events.example/api/event")
  private const val BATCH = 10
  private const val MAX_QUEUE = 200
  private const val PLATFORM = "Android"

  /**
   * All queue changes and network sends run on this single thread, one task at a time, in
   * submission order.
   */
  private val io = Executors.newSingleThreadExecutor()
  private val lock = Any()

  /**
   * Missing key counts as enabled, so statistics stay on until setEnabled(false) is called.
   */
  fun isEnabled(ctx: Context): Boolean =
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true)

  fun setEnabled(ctx: Context, on: Boolean) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, on).apply()
  }

  /** Random UUID, lazily created and kept in preferences. Never hardware IDs. */
  fun deviceKey(ctx: Context): String {
    val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    return prefs.getString(KEY_DEVICE, null) ?: UUID.randomUUID().toString().also {
      prefs.edit().putString(KEY_DEVICE, it).apply()
    }
  }

  private fun appVersion(ctx: Context): String {
    return try {
      // API 33 and later need the PackageInfoFlags overload; older versions use the deprecated
      // int-flag form.
      val info = if (Build.VERSION.SDK_INT >= 33)
        ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.PackageInfoFlags.of(0))
      else @Suppress("DEPRECATION") ctx.packageManager.getPackageInfo(ctx.packageName, 0)
      // A null versionName or any lookup exception yields "0.0.0".
      info.versionName ?: "0.0.0"
    } catch (e: Exception) {
      "0.0.0"
    }
  }

  /** Queue + opportunistic flush. */
  fun track(
    ctx: Context,
    type: String,
    mood: String? = null,
    stationId: String? = null,
    ok: Boolean? = null,
    ms: Int? = null,
    minutes: Double? = null,
  ) {
    // When disabled, no event is built or queued at all.
    if (!isEnabled(ctx)) return
    val event = JSONObject().apply {
      put("event_id", UUID.randomUUID().toString())
      put("ts", System.currentTimeMillis())
      put("type", type)
      put("platform", PLATFORM)
      put("app_version", appVersion(ctx))
      put("device_key", deviceKey(ctx))
      put("os_version", "Android ${Build.VERSION.RELEASE}")
      mood?.let { put("mood", it) }
      stationId?.let { put("station_id", it) }
      // The Boolean is stored as 1 or 0 rather than as a JSON boolean.
      ok?.let { put("ok", if (it) 1 else 0) }
      ms?.let { put("ms", it) }
      minutes?.let { put("minutes", it) }
    }
    io.execute {
      val batch = synchronized(lock) {
        val queue = loadQueue(ctx).apply { put(event) }
        // Drops the oldest events first: with 200 stored, the new event makes 201 and index 0 is
        // removed.
        while (queue.length() > MAX_QUEUE) queue.remove(0)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
          .putString(KEY_QUEUE, queue.toString()).apply()
        // Fewer than ten queued sends nothing; with 13 queued, takeBatch takes the first 10 and
        // stores the remaining 3.
        if (queue.length() < BATCH) null else takeBatch(ctx, queue)
      } ?: return@execute
      send(ctx, batch)
    }
  }

  /** Flush whatever is queued. */
  fun flush(ctx: Context) {
    if (!isEnabled(ctx)) return
    io.execute {
      val batch = synchronized(lock) {
        val queue = loadQueue(ctx)
        // This return@execute ends the whole task, so send is never reached for an empty queue.
        if (queue.length() == 0) return@execute
        takeBatch(ctx, queue)
      }
      send(ctx, batch)
    }
  }

  private fun loadQueue(ctx: Context): JSONArray {
    val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_QUEUE, null)
    return try {
      // A missing or empty string gives an empty array, and unparsable JSON does too, discarding
      // what was stored.
      raw?.takeIf { it.isNotEmpty() }?.let { JSONArray(it) } ?: JSONArray()
    } catch (e: Exception) {
      JSONArray()
    }
  }

  /**
   * Stores the remainder at once, so while the batch is being sent it exists only in memory.
   */
  private fun takeBatch(ctx: Context, arr: JSONArray): JSONArray {
    val n = minOf(BATCH, arr.length())
    val head = JSONArray()
    for (i in 0 until n) head.put(arr.getJSONObject(i))
    val rest = JSONArray()
    for (i in n until arr.length()) rest.put(arr.getJSONObject(i))
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putString(KEY_QUEUE, rest.toString()).apply()
    return head
  }

  private fun send(ctx: Context, batch: JSONArray) {
    if (batch.length() == 0) return
    var conn: HttpURLConnection? = null
    try {
      conn = URL(ENDPOINT).openConnection() as HttpURLConnection
      conn.requestMethod = "POST"
      conn.setRequestProperty("Content-Type", "application/json")
      // Connecting and reading are each limited to 8000 ms.
      conn.connectTimeout = 8000
      conn.readTimeout = 8000
      conn.doOutput = true
      OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { out ->
        out.write(JSONObject().put("events", batch).toString())
      }
      val code = conn.responseCode
      if (code !in 200..299) { // requeue at the front for a later flush
        synchronized(lock) {
          val queue = loadQueue(ctx)
          val merged = JSONArray()
          for (i in 0 until batch.length()) merged.put(batch.getJSONObject(i))
          for (i in 0 until queue.length()) merged.put(queue.getJSONObject(i))
          // Trims from the tail, dropping the newest events, whereas track trims the oldest: 10
          // returned plus 195 queued gives 205, and the last 5 are removed.
          while (merged.length() > MAX_QUEUE) merged.remove(merged.length() - 1)
          ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_QUEUE, merged.toString()).apply()
        }
      }
    } catch (e: Exception) {
      // best-effort delivery: failures are ignored
    } finally {
      conn?.disconnect()
    }
  }
}
