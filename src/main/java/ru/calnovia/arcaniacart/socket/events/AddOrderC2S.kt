/*
 * Defines the addOrder request and response payloads as serializable event types.
 */
package ru.calnovia.arcaniacart.socket.events

import kotlinx.serialization.Serializable
import ru.calnovia.arcaniacart.socket.events.dto.CroppedOrderDto

object AddOrderC2S {
    const val NAME = "addOrder"

    @Serializable
    data class Request(val data: CroppedOrderDto) : ServerEvent(NAME)

    @Serializable
    data class Response(val data: Data) : ServerEvent(NAME) {
        @Serializable
        data class Data(val success: Boolean)
    }
}
