/*
 * Reports whether a count is above zero, so zero and negative counts both give false.
 */
package works.merc.keryx.app.ui.home

private suspend fun hasPositiveCount(count: Int): Boolean = count > 0
