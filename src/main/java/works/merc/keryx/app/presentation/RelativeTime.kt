package works.merc.keryx.app.presentation

/**
 * How long ago something happened, in the coarsest unit that still reads naturally:
 * under a minute (or in the future: a clock reading taken before the event) is [Now], under an
 * hour [Minutes], under a day [Hours], under a week [Days], and anything older [Absolute].
 */
sealed interface RelativeTime {
    data object Now : RelativeTime
    data class Minutes(val count: Int) : RelativeTime
    data class Hours(val count: Int) : RelativeTime
    data class Days(val count: Int) : RelativeTime
    data object Absolute : RelativeTime
}

private const val MINUTE_MS = 60_000L
private const val HOUR_MS = 60 * MINUTE_MS
private const val DAY_MS = 24 * HOUR_MS

/** The [RelativeTime] bucket for [elapsedMillis] since the event. */
fun relativeTimeOf(elapsedMillis: Long): RelativeTime = when {
    elapsedMillis < MINUTE_MS -> RelativeTime.Now
    elapsedMillis < HOUR_MS -> RelativeTime.Minutes((elapsedMillis / MINUTE_MS).toInt())
    elapsedMillis < DAY_MS -> RelativeTime.Hours((elapsedMillis / HOUR_MS).toInt())
    elapsedMillis < 7 * DAY_MS -> RelativeTime.Days((elapsedMillis / DAY_MS).toInt())
    else -> RelativeTime.Absolute
}
