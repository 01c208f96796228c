package works.merc.keryx.app.presentation.home

/** A display name with its optional ordinal; [ordinal] is null when the name carries none. */
data class OrdinalName(val name: String, val ordinal: Int?)
