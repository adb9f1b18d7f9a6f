package belvazo.moodon

/** A mood to pick; [id] names it in the stations file and in the statistics. */
enum class Mood(val id: String, val displayName: String) {
    CALM("calm", "平静"),
    HAPPY("happy", "开心"),
    FOCUS("focus", "专注"),
    SAD("sad", "忧郁"),
    ENERGETIC("energetic", "活力"),
}
