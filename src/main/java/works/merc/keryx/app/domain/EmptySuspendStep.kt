package works.merc.keryx.app.domain

/**
 * 아무 일도 하지 않는 중단 함수 스텝이다.
 */
internal suspend fun emptySuspendStep() {
}
