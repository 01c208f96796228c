package works.merc.keryx.app.core

/** The failure of an [Result.Err], or null for [Result.Ok]. */
val <T> Result<T>.errorOrNull: KeryxException?
    get() = (this as? Result.Err)?.exception

/** The value of an [Result.Ok], or null for [Result.Err]. */
val <T> Result<T>.valueOrNull: T?
    get() = (this as? Result.Ok)?.value
