package works.merc.keryx.app.ui.settings

/** Which purpose the server dialog is opened for. */
internal enum class ServerDialogKind { CONNECT, RECONNECT, SWITCH }
