/*
 * Defines how cloud credentials are saved, loaded and deleted, with save and clear returning
 * outcome values that tell callers what the store really achieved.
 */
package works.merc.keryx.app.data.cloud

public interface TokenStorage {
    /**
     * Persist [credentials].
     *
     * Returns where the tokens actually landed ([TokenSaveOutcome]).
     */
    public fun save(credentials: CloudCredentials): TokenSaveOutcome

    /** Returns the stored credentials, or null when none are stored. */
    public fun load(): CloudCredentials?

    /**
     * Deletes the stored credentials. Whether the deletion actually
     * happened is reported in the [TokenClearOutcome].
     */
    public fun clear(): TokenClearOutcome
}
