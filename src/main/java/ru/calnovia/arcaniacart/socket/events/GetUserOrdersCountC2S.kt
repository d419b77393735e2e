/*
 * Serializable payloads for one socket event: the request sends a username, and the response
 * returns a count.
 */
package ru.calnovia.arcaniacart.socket.events

import kotlinx.serialization.Serializable

object GetUserOrdersCountC2S {
    /**
     * Both payloads pass this name to ServerEvent.
     */
    const val NAME = "getUserOrdersCount"

    @Serializable
    data class Request(val data: Data) : ServerEvent(NAME) {
        @Serializable
        data class Data(val username: String)
    }

    @Serializable
    data class Response(val data: Data) : ServerEvent(NAME) {
        @Serializable
        data class Data(val count: Int)
    }
}
