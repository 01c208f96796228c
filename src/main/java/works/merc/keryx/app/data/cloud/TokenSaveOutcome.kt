package works.merc.keryx.app.data.cloud

/**
 * Where [TokenStorage.save] actually managed to put the tokens.
 */
public enum class TokenSaveOutcome {
    /** Tokens landed in a secure store. */
    SECURE,

    /** Tokens landed in a plaintext fallback file. */
    PLAINTEXT_FILE,

    /** The tokens could not be persisted anywhere. */
    NOT_PERSISTED,
}
