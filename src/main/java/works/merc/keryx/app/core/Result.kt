package works.merc.keryx.app.core

/**
 * Sealed result type for domain operations.
 *
 * Either [Ok] with a value, or [Err] with a [KeryxException].
 */
sealed interface Result<out T> {
    data class Ok<T>(val value: T) : Result<T>
    /**
     * Because T is covariant, an Err typed Result<Nothing> fits any Result<T> without a cast.
     */
    data class Err(val exception: KeryxException) : Result<Nothing>
}
