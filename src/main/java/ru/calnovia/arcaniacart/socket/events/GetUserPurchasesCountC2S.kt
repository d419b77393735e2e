/*
 * Serializable request and response payloads for one socket event, each nesting its fields under a
 * data property.
 */
package ru.calnovia.arcaniacart.socket.events

import kotlinx.serialization.Serializable

object GetUserPurchasesCountC2S {
    const val NAME = "getUserPurchasesCount"

    @Serializable
    data class Request(val data: Data) : ServerEvent(NAME) {
        @Serializable
        data class Data(
            val username: String
        )
    }

    @Serializable
    data class Response(val data: Data) : ServerEvent(NAME) {
        @Serializable
        data class Data(val count: Int)
    }
}
