package works.merc.keryx.app.domain

/**
 * [scope] 가 [other] 이상이면 [scope] 를, 아니면 null 을 돌려준다.
 */
internal fun allowedScope(scope: AutoSyncScope, other: AutoSyncScope): AutoSyncScope? =
    scope.takeIf { it.compareTo(other) >= 0 }
