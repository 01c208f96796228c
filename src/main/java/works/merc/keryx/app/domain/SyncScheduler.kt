package works.merc.keryx.app.domain

/**
 * 동기화 작업을 예약하는 스케줄러 계약.
 */
public interface SyncScheduler {

    /**
     * 다음 동기화를 예약한다.
     */
    public fun scheduleSync()

    /**
     * 보류된 동기화를 예약한다. 기본 구현은 [scheduleSync] 를 호출한다.
     */
    public fun scheduleDeferredSync() = scheduleSync()
}
