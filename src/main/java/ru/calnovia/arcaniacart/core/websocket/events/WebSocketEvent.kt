/*
 * Common contract for WebSocket events, each of which exposes a name string.
 */
package ru.calnovia.arcaniacart.core.websocket.events

import kotlinx.serialization.SerialName

interface WebSocketEvent {

    @SerialName("name")
    val name: String
}
