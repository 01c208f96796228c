package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.domain.RefreshOutcome

/**
 * 手動 Refresh の進行状態。
 */
sealed interface ManualRefreshStatus {
    /**
     * 手動 refresh が走っていない状態。
     */
    data object Idle : ManualRefreshStatus

    /**
     * 進行中: `running` は実行中の手動 refresh 件数、
     * `pending` はそれまでに終了した分を統合した [RefreshOutcome] (まだ無ければ null)。
     * 全件終了すると pending の値が [Finished] に変換される。
     */
    data class Checking(
        val running: Int,
        val pending: RefreshOutcome?,
    ) : ManualRefreshStatus

    /**
     * 直近の手動 refresh がすべて終了した状態。
     */
    data class Finished(
        val outcome: RefreshOutcome,
        /**
         * 終了を観測した世代。同じ `outcome` でも別の終了として区別できるようにする。
         */
        val generation: Long,
    ) : ManualRefreshStatus
}
