/*
 * Tracks overlapping manual refreshes as a counter: started() raises running and ended() lowers it
 * while folding each outcome into pending, so only the last end yields Finished or Idle. Each
 * start needs a matching end, and ended() on a non-Checking state changes nothing.
 */
@file:JvmName("ManualRefreshStatusKt")

package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.domain.RefreshOutcome

/**
 * 手動 Refresh を 1 件起動する遷移。
 * - [ManualRefreshStatus.Idle] / [ManualRefreshStatus.Finished] → `Checking` に切り替え、`running=1`
 *   を立てる。
 * - [ManualRefreshStatus.Checking] は `running` だけを加算し `pending` を維持する。
 */
fun ManualRefreshStatus.started(): ManualRefreshStatus =
    when (this) {
        is ManualRefreshStatus.Checking -> copy(running = running + 1)
        ManualRefreshStatus.Idle, is ManualRefreshStatus.Finished -> ManualRefreshStatus.Checking(running = 1, pending = null)
    }

/**
 * 手動 Refresh が 1 件完了した遷移。`Checking` 以外はそのまま返す。
 * - `outcome` を `pending` に統合する (どちらか一方だけなら、そちらを使う)
 * - `running - 1 > 0` ⇒ 統合結果を pending に持ったまま running を 1 デクリメント
 * - `running - 1 == 0` ⇒ 統合結果があれば Finished、無ければ Idle に戻す
 */
fun ManualRefreshStatus.ended(
    outcome: RefreshOutcome?,
    generation: Long,
): ManualRefreshStatus {
    if (this !is ManualRefreshStatus.Checking) return this
    // 前の pending にこの refresh の結果を統合する。
    val merged =
        when {
            // With two outcomes they merge via plus; e.g. running=2, first ends with A gives
            // Checking(1, A), second ends with B gives Finished(A.plus(B), generation).
            outcome != null && pending != null -> pending.plus(outcome)
            outcome != null -> outcome
            pending != null -> pending
            else -> null
        }
    val nextRunning = running - 1
    return when {
        nextRunning > 0 -> ManualRefreshStatus.Checking(running = nextRunning, pending = merged)
        // Reaching zero with no outcome from any run returns to Idle.
        merged != null -> ManualRefreshStatus.Finished(outcome = merged, generation = generation)
        else -> ManualRefreshStatus.Idle
    }
}
