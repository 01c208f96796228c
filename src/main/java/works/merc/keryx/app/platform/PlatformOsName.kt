package works.merc.keryx.app.platform

/** The operating system's name as the app reports it to servers, e.g. in its client name. */
val platformOsName: String = "Android"
