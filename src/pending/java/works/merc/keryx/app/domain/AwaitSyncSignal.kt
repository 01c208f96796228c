/*
 * Suspends the caller until syncSignals yields one value.
 */
package works.merc.keryx.app.domain

/**
 * [SyncRepository.syncSignals] 에서 신호 하나가 올 때까지 기다린다.
 */
internal suspend fun SyncRepository.awaitSyncSignal() {
    syncSignals.receive()
}
