/*
 * Declares the serializable request and response payloads exchanged over the socket for one order
 * event.
 */
package ru.calnovia.arcaniacart.socket.events

import kotlinx.serialization.Serializable

object RealizeOrderC2S {
    /**
     * Both Request and Response pass this to ServerEvent.
     */
    const val NAME = "realizeOrder"
    @Serializable
    data class Request(val data: Data) : ServerEvent(name = NAME) {
        @Serializable
        data class Data(val id: Int)
    }
    @Serializable
    data class Response(val data: Data) : ServerEvent(name = NAME) {
        @Serializable
        data class Data(val success: Boolean)
    }
}
