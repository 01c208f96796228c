/*
 * Treats any non-null scope, as returned by allowedScope, as allowed.
 */
package works.merc.keryx.app.domain

/**
 * [allowedScope] 가 허용된 범위를 돌려주었는지(null 이 아닌지) 확인한다.
 */
internal fun hasAllowedScope(scope: AutoSyncScope?): Boolean {
    return scope != null
}
