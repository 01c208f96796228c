package works.merc.keryx.app.domain

/**
 * [IdGenerator.newId] 를 가리키는 함수 참조를 돌려준다.
 */
internal fun IdGenerator.newIdReference(): () -> String = this::newId
