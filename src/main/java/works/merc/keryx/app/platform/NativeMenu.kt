package works.merc.keryx.app.platform

/** Whether the leaf is enabled. */
val NativeMenuLeaf.isEnabled: Boolean
    get() =
        when (this) {
            is NativeMenuItem -> enabled
            is NativeCheckMenuItem -> enabled
        }

/** The leaf's shortcut, if any. */
val NativeMenuLeaf.shortcut: NativeMenuShortcut?
    get() =
        when (this) {
            is NativeMenuItem -> shortcut
            is NativeCheckMenuItem -> shortcut
        }
