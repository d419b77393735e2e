/*
 * Serializable request and response payloads for the getOrders socket event; both pass the shared
 * NAME to ServerEvent.
 */
package ru.calnovia.arcaniacart.socket.events

import kotlinx.serialization.Serializable
import ru.calnovia.arcaniacart.socket.events.dto.OrderDto

object GetOrdersC2S {

    const val NAME = "getOrders"

    @Serializable
    data class Request(val data: Data) : ServerEvent(NAME) {

        /**
         * Both filters are nullable, so a request may carry ids, a username, both, or neither.
         */
        @Serializable
        data class Data(
            val ids: List<Int>?,
            val username: String?,
        )

    }

    @Serializable
    data class Response(val data: Data) : ServerEvent(NAME) {

        @Serializable
        data class Data(
            val orders: List<OrderDto>,
        )

    }

}
