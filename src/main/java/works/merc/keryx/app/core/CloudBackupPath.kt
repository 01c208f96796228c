package works.merc.keryx.app.core

/** Cloud path under which a replaced legacy database is archived, stamped with [nowMillis]. */
fun cloudBackupPath(nowMillis: Long): String = "/keryx-$nowMillis.db.gz.bak"
