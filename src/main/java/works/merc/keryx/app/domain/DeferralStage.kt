package works.merc.keryx.app.domain

/** Where a sync stopped to wait for a network that allows bulk transfers. */
enum class DeferralStage {
    /** Before downloading a base or the pre-delta file. */
    RECEIVE,

    /** Before uploading a full copy of the local data. */
    FULL_SEND,
}
