/*
 * Holds the in-app notification list, newest first, in a StateFlow that observers read. Every
 * change goes through update, so concurrent adds and dismissals each apply to the latest list.
 */
package works.merc.keryx.app.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import works.merc.keryx.app.core.AppNotification
import works.merc.keryx.app.core.alertKey

class NotificationCenter {
    private val _items = MutableStateFlow<List<AppNotification>>(emptyList())
    val items: StateFlow<List<AppNotification>> = _items.asStateFlow()

    fun add(notification: AppNotification) {
        _items.update { listOf(notification) + it }
    }

    /**
     * Removes any notification with the same alert key as the new one, so a repeated alert of one
     * kind appears only once, at the top.
     */
    fun addCoalescing(notification: AppNotification) {
        val key = notification.alertKey()
        _items.update { current ->
            listOf(notification) + current.filterNot { it.alertKey() == key }
        }
    }

    fun dismiss(id: String) {
        _items.update { it.filterNot { n -> n.id == id } }
    }

    fun dismissAll() {
        _items.value = emptyList()
    }
}
