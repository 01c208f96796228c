/*
 * Always settles the network deferral for the outcome, then withdraws the deferral warning while
 * holding deferralMutex, but only when completed is set.
 */
package works.merc.keryx.app.domain

import kotlin.jvm.internal.Ref
import works.merc.keryx.app.core.Result

/**
 * 네트워크 보류 상태를 정리하고, 동기화가 끝났다면 보류 경고를 철회한다.
 */
internal suspend fun SyncRepository.settleAndWithdraw(
    outcome: Result<SyncOutcome>,
    deferralAtStart: Int,
    completed: Ref.BooleanRef,
) {
    settleNetworkDeferral(outcome, deferralAtStart)
    if (!completed.element) return
    withdrawDeferralWarningLocked()
}
