/*
 * Wraps a WebSocketEvent payload in one of three serializable envelope variants, which are told
 * apart when serialized by the names ask, notify and reply. Ask and Reply carry an id string
 * alongside the payload, while Notify carries only the payload.
 */
package ru.calnovia.arcaniacart.core.websocket.events

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class WebSocketEnvelope<T: WebSocketEvent> {
    abstract val type: EnvelopeType
    abstract val payload: T

    @Serializable
    @SerialName("ask")
    data class Ask<T: WebSocketEvent>(
        val id: String,
        override val payload: T
    ) : WebSocketEnvelope<T>() {
        override val type: EnvelopeType = EnvelopeType.ASK
    }

    @Serializable
    @SerialName("notify")
    data class Notify<T: WebSocketEvent>(
        override val payload: T
    ) : WebSocketEnvelope<T>() {
        override val type: EnvelopeType = EnvelopeType.NOTIFY
    }

    /**
     * Reply has the same fields as Ask; only its serial name and its type value differ.
     */
    @Serializable
    @SerialName("reply")
    data class Reply<T: WebSocketEvent>(
        val id: String,
        override val payload: T
    ) : WebSocketEnvelope<T>() {
        override val type: EnvelopeType = EnvelopeType.REPLY
    }
}
