/*
 * Declares only a private log tag, visible nowhere outside this file.
 */
package works.merc.keryx.app.platform

private const val TAG = "ShareSheet"
