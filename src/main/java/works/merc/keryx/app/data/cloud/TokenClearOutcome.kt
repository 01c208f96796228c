package works.merc.keryx.app.data.cloud

/**
 * What a [TokenStorage.clear] call actually managed to remove.
 */
public enum class TokenClearOutcome {
    /** The stored credentials are confirmed deleted. */
    CLEARED,

    /** Clearing was attempted but the stored credentials may survive. */
    DATA_MAY_REMAIN,
}
