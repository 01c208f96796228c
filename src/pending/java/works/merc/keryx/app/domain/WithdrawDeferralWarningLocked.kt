package works.merc.keryx.app.domain

import kotlinx.coroutines.sync.withLock

/**
 * [SyncRepository.deferralMutex] 를 잡은 상태에서 보류 경고를 철회한다.
 */
internal suspend fun SyncRepository.withdrawDeferralWarningLocked(
) = deferralMutex.withLock { withdrawDeferralWarning(); }
