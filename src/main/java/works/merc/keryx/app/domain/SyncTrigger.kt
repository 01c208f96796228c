package works.merc.keryx.app.domain

/**
 * 동기화를 트리거하는 방식.
 */
public enum class SyncTrigger {
    /** 수동 트리거. */
    MANUAL,

    /** 자동 트리거. */
    AUTOMATIC,
}
