package ru.calnovia.arcaniacart.core.websocket.client

import okhttp3.Request
import ru.calnovia.arcaniacart.core.websocket.events.WebSocketEvent

/**
 * Provides a way for the [WebSocketClient] to establish a connection.
 *
 * @property request A `Request` object containing the WebSocket URL and additional headers, if needed.
 * @property serializer The `WebSocketSerializer` used to transform and serialize incoming/outgoing WebSocket messages.
 * @property reconnection The configuration for WebSocket reconnection, specifying the number of reconnection attempts and delay between them.
 */
data class WebSocketConfig<T : WebSocketEvent>(
    val request: Request,
    val serializer: WebSocketSerializer<T>,
    val reconnection: WebSocketReconnection = WebSocketReconnection()
)
