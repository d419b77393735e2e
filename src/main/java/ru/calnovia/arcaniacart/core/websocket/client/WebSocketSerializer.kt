package ru.calnovia.arcaniacart.core.websocket.client

import kotlinx.serialization.KSerializer
import kotlinx.serialization.StringFormat
import ru.calnovia.arcaniacart.core.websocket.events.WebSocketEvent

/**
 * A utility class for handling WebSocket event serialization.
 *
 * @property transformer A [StringFormat] used for encoding and decoding data (e.g. JSON, XML).
 * @property serializer The [KSerializer] for serializing and deserializing WebSocket events.
 */
data class WebSocketSerializer<T : WebSocketEvent>(
    val transformer: StringFormat,
    val serializer: KSerializer<T>
)
