/*
 * Lists the envelope kinds, each serialized under its lowercase SerialName rather than the
 * constant name.
 */
package ru.calnovia.arcaniacart.core.websocket.events

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class EnvelopeType {
    @SerialName("notify")
    NOTIFY,

    @SerialName("ask")
    ASK,

    @SerialName("reply")
    REPLY,
}
