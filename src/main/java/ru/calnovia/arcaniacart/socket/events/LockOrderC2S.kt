/*
 * Declares the kotlinx-serializable request and response bodies for one event, each wrapping its
 * payload in a data field.
 */
package ru.calnovia.arcaniacart.socket.events

import kotlinx.serialization.Serializable

object LockOrderC2S {

    /**
     * Both Request and Response pass this to ServerEvent, so they share one event name.
     */
    const val NAME = "lockOrder"

    @Serializable data class Request(val data: Data) : ServerEvent(NAME) {
        @Serializable data class Data(val id: Int)
    }

    @Serializable data class Response(val data: Data) : ServerEvent(NAME) {
        @Serializable data class Data(val response: Int)
    }

}
