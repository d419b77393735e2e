package ru.calnovia.arcaniacart.core.websocket.client

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * A utility class for managing WebSocket reconnection attempts with configurable delays and attempts.
 *
 * @property attempts The number of attempts to reconnect.
 * @property baseDelay The base delay between each reconnection attempt.
 */
data class WebSocketReconnection(
    val attempts: Int = 5,
    val baseDelay: Duration = 1.seconds
)
