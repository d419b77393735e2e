/*
 * Serializable request and response payloads for the revokeOrder server event, both tagged with
 * NAME; the request carries an order id.
 */
package ru.calnovia.arcaniacart.socket.events

import kotlinx.serialization.Serializable

object RevokeOrderS2C {
    const val NAME = "revokeOrder"

    @Serializable
    data class Request(val data: Data) : ServerEvent(NAME) {
        @Serializable
        data class Data(
            val id: Int
        )
    }

    /**
     * The response carries no payload, since Nothing? admits only null.
     */
    @Serializable
    data class Response(val data: Nothing? = null) : ServerEvent(NAME)
}
