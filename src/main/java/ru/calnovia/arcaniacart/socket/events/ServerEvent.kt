/*
 * Sealed, serializable root for socket events, each exposing the name that WebSocketEvent
 * requires.
 */
package ru.calnovia.arcaniacart.socket.events

import kotlinx.serialization.Serializable
import ru.calnovia.arcaniacart.core.websocket.events.WebSocketEvent

@Serializable
sealed class ServerEvent(override val name: String) : WebSocketEvent
