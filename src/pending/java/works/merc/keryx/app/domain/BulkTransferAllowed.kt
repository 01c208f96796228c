package works.merc.keryx.app.domain

/**
 * 대량 전송이 허용되는지 돌려준다. 항상 허용한다.
 */
internal suspend fun bulkTransferAllowed(): Boolean = true
