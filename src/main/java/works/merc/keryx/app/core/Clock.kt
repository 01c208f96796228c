package works.merc.keryx.app.core

/** Source of the current time, injected so that tests and sync can control it. */
interface Clock {
    /** Milliseconds since the Unix epoch. */
    fun nowMillis(): Long
}

/** The system wall clock. */
object SystemClock : Clock {
    override fun nowMillis(): Long = System.currentTimeMillis()
}
