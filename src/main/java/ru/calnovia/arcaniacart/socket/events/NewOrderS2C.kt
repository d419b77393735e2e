/*
 * A serializable payload that wraps one OrderDto and passes the name "newOrder" to ServerEvent.
 */
package ru.calnovia.arcaniacart.socket.events

import kotlinx.serialization.Serializable
import ru.calnovia.arcaniacart.socket.events.dto.OrderDto

object NewOrderS2C {
    const val NAME = "newOrder"

    @Serializable
    data class Request(
        val data: OrderDto
    ) : ServerEvent(NAME)
}
