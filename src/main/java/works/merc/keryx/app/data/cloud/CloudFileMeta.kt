/*
 * Carries the revision string a backend reports for a remote object after a transfer or metadata
 * lookup.
 */
package works.merc.keryx.app.data.cloud

class CloudFileMeta(val rev: String)
