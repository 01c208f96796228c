package works.merc.keryx.app.platform

/**
 * Whether the platform accessibility bridge announces a node's state description
 * through the normal `AccessibilityNodeInfo` mapping.
 */
internal val accessibilityBridgeReadsStateDescription: Boolean = true
