package ru.calnovia.arcaniacart.socket.events

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object GetOnlineS2C {
    /**
     * Request and Response share this name.
     */
    const val NAME = "getOnline"

    // The request carries no payload; "data" is always serialized as null.
    @Serializable
    data class Request(val data: Nothing?) : ServerEvent(name = NAME)

    @Serializable
    data class Response(val data: Data) : ServerEvent(name = NAME) {
        /**
         * The JSON key stays "players" even though the Kotlin property is named count.
         */
        @Serializable
        data class Data(@SerialName("players")
            val count: Int
        )
    }
}
