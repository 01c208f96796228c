package works.merc.keryx.app.domain

import java.util.UUID

/**
 * Row ids. Feeds, articles and notifications get random ids; tags and folders get ids derived
 * from their name, so the same name created on two devices is one row after a sync.
 */
object IdGenerator {
    fun newId(): String = UUID.randomUUID().toString()

    fun tagId(name: String): String = nameId("tag", name)

    fun folderId(name: String): String = nameId("folder", name)

    private fun nameId(kind: String, name: String): String =
        UUID.nameUUIDFromBytes("$kind:$name".encodeToByteArray()).toString()
}
