package belvazo.moodon

import android.content.Context
import java.io.File
import org.json.JSONArray

object StationRepository {

    /**
     * Reads the bundled assets/stations.json, or the file that the system property
     * `moodon.stations` names: a JSON array of {id, name, url, moods: [mood id…], active}.
     */
    fun load(ctx: Context): List<Station> {
        val text = System.getProperty("moodon.stations")?.let { File(it).readText() }
            ?: ctx.assets.open("stations.json").bufferedReader().use { it.readText() }
        val arr = JSONArray(text)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val moods = o.getJSONArray("moods")
            Station(
                o.getString("id"), o.getString("name"), o.getString("url"),
                (0 until moods.length()).mapNotNull { j -> Mood.entries.find { it.id == moods.getString(j) } }.toSet(),
                o.optBoolean("active", true),
            )
        }
    }
}
