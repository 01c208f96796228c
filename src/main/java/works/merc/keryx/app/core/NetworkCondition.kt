/*
 * Captures connection cost as two flags; building through of keeps the rule that dataSaver is
 * never true unless metered is true.
 */
package works.merc.keryx.app.core

/**
 * Снимок стоимости соединения в момент принятия решения.
 *
 * @property metered платное соединение.
 * @property dataSaver платное соединение и включена экономия трафика.
 */
data class NetworkCondition(
    val metered: Boolean,
    val dataSaver: Boolean,
) {
    /**
     * For example, of(unmetered = true, dataSaverRequested = true) gives metered=false and
     * dataSaver=false, while of(false, true) gives both flags true.
     */
    companion object {
        /** Соединение без ограничений. */
        val UNRESTRICTED: NetworkCondition = NetworkCondition(metered = false, dataSaver = false)

        /**
         * Экономия трафика учитывается только на платном соединении.
         */
        fun of(unmetered: Boolean, dataSaverRequested: Boolean): NetworkCondition =
            NetworkCondition(metered = !unmetered, dataSaver = !unmetered && dataSaverRequested)
    }
}
