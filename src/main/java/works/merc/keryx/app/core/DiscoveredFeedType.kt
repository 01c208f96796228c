package works.merc.keryx.app.core

/** Тип обнаруженной feed-ссылки. */
enum class DiscoveredFeedType { Rss, Atom }
