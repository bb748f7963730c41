/*
 * One shared Json instance serves requests, responses and stored maps, so all of them parse under
 * the same lenient rules.
 */
package app.device

import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The SDK's one JSON setup. Unknown keys are skipped; absent keys take the class defaults.
 */
object ConfigSerializer {
    @JvmField
    val json: Json = Json { ignoreUnknownKeys = true }

    /** The format that stored config maps are written with. */
    @JvmField
    val format: Json = json

    /** A stored config map; text that is not a JSON string map gives an empty map. */
    @JvmStatic
    fun deserialize(value: String): Map<String, String> = try {
        // Both exception types end in an empty map, so a caller cannot tell unreadable text from a
        // stored empty map.
        format.decodeFromString(MapSerializer(String.serializer(), String.serializer()), value)
    } catch (e: SerializationException) {
        emptyMap()
    } catch (e: IllegalArgumentException) {
        emptyMap()
    }
}
