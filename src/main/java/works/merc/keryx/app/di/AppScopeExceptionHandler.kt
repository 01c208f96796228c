/*
 * Gives the app-wide scope an exception handler that logs uncaught coroutine failures under the
 * AppScope tag.
 */
package works.merc.keryx.app.di

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import works.merc.keryx.app.core.Log

/** Logs uncaught exceptions of the app-wide coroutine scope. */
class AppScopeExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    /**
     * The context is ignored, and every exception is logged the same way.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.error("AppScope", "Uncaught coroutine exception", exception)
    }
}
