/*
 * A radio station read from the stations file.
 */
package belvazo.moodon

data class Station(
    val id: String,
    val name: String,
    val url: String,
    val moods: Set<Mood>,
    val active: Boolean,
)
