/*
 * Writes and reads the pointer JSON {"format":3,"generation":<id>}, checking the id against
 * TransportFileName.isSyncId both ways. `parse` never throws. It returns a Result whose error is a
 * SchemaVersionException for a newer format, and a CloudDataIncompatibleException built by
 * `incompatible` for anything else.
 */
package works.merc.keryx.app.domain

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import works.merc.keryx.app.core.CloudDataIncompatibleException
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.SchemaVersionException

/**
 * The cloud sync pointer: a small versioned JSON object naming one
 * generation by its id.
 */
internal object SyncPointer {

    /** Serializes the sync pointer. */
    fun encode(generation: String): String {
        // `require` throws IllegalArgumentException, so `encode` never emits a pointer naming an
        // invalid id.
        require(TransportFileName.isSyncId(generation)) { "Not a generation id" }
        return buildJsonObject {
            put("format", 3L)
            put("generation", generation)
        }.toString()
    }

    /**
     * Parses a sync pointer and returns the generation it names.
     *
     * A format newer than this build accepts is a [SchemaVersionException];
     * any other malformation is a
     * [works.merc.keryx.app.core.CloudDataIncompatibleException].
     *
     * `generation` is validated to the generation-id grammar.
     */
    fun parse(text: String): Result<String> {
        // Both invalid JSON, caught by runCatching, and valid JSON that is not an object, such as
        // an array, end up here as incompatible.
        val root = runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject
            ?: return incompatible("the pointer is not a JSON object")
        // The format must be an unquoted integer that fits a Long. A quoted "3", 3.5, null or a
        // missing key all fail.
        val format = (root["format"] as? JsonPrimitive)
            ?.takeUnless { it.isString } // a quoted number is unusable, not a number
            ?.longOrNull
            ?: return incompatible("the pointer has no numeric format")
        // This is checked before the equality test, so format 4 reports a version error, while 2
        // or 0 fall through to the incompatible case.
        if (format > 3L) {
            return Result.Err(SchemaVersionException(3L, format))
        }
        if (format != 3L) {
            return incompatible("the pointer's format $format is not supported")
        }
        // Only a JSON string counts here. A number or JSON null becomes null and is rejected
        // below.
        val generation = (root["generation"] as? JsonPrimitive)
            ?.takeIf { it.isString }?.contentOrNull
        if (generation == null || !TransportFileName.isSyncId(generation)) {
            return incompatible("the pointer's generation is malformed")
        }
        return Result.Ok(generation)
    }

    private fun incompatible(reason: String): Result.Err =
        Result.Err(CloudDataIncompatibleException("Cloud sync pointer is unusable: $reason"))
}
