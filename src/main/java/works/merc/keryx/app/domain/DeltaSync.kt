package works.merc.keryx.app.domain

// The mark-pending statement (sync_index_pending). INSERT OR REPLACE also
// creates the row when it is missing.
const val MARK_INDEX_PENDING_SQL =
    "INSERT OR REPLACE INTO main.sync_state (key, value) VALUES ('sync_index_pending', '1')"
