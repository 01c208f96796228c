package works.merc.keryx.app.ui.menu

/**
 * A command from the app menu. App handles [About] and [OpenSettings]; Home handles the rest,
 * each acting on what is selected when the command arrives.
 */
enum class MenuCommand {
    About,
    OpenSettings,
    AddFeed,
    AddFolder,
    AddTag,
    FocusSearch,
    OpenInBrowser,
    CopyUrl,
    CopyFeedUrl,
    CopySiteUrl,
    RenameFeed,
    UnsubscribeFeed,
    NewFolderForSelectedFeed,
    NewTagForSelectedFeed,
}
