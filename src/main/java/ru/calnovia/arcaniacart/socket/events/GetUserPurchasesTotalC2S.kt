/*
 * Pairs a username request with an integer total response, both as serializable payloads for one
 * server event.
 */
package ru.calnovia.arcaniacart.socket.events

import kotlinx.serialization.Serializable

object GetUserPurchasesTotalC2S {
    /**
     * Both Request and Response pass this to ServerEvent, so they share one event name.
     */
    const val NAME = "getUserPurchasesTotal"

    @Serializable
    data class Request(val data: Data) : ServerEvent(NAME) {
        @Serializable
        data class Data(val username: String)
    }

    @Serializable
    data class Response(val data: Data) : ServerEvent(NAME) {
        @Serializable
        data class Data(val total: Int)
    }
}
