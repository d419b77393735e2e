/*
 * Serializable request carrying a username and response carrying an integer total, both passing
 * one event name to ServerEvent.
 */
package ru.calnovia.arcaniacart.socket.events

import kotlinx.serialization.Serializable

object GetUserOrdersTotalC2S {
    /**
     * Request and Response both pass this same name to ServerEvent.
     */
    const val NAME = "getUserOrdersTotal"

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
