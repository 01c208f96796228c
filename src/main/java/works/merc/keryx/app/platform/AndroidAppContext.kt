package works.merc.keryx.app.platform

import android.app.Application

/** The running [Application], set once by the app's start, for code that has no Context at hand. */
object AndroidAppContext {
    lateinit var application: Application
}
