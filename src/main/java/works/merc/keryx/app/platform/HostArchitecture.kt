/*
 * Enumerates host CPU architectures, with UNKNOWN as the catch-all value.
 */
package works.merc.keryx.app.platform

enum class HostArchitecture {
    X86_64,
    ARM64,
    UNKNOWN,
}
