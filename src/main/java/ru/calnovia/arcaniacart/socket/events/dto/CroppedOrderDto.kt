/*
 * Order data class that kotlinx.serialization can encode and decode, exposing every OrderBase
 * property.
 */
package ru.calnovia.arcaniacart.socket.events.dto

import kotlinx.serialization.Serializable

/**
 * The generated serializer keys fields by these property names.
 */
@Serializable
data class CroppedOrderDto(
    override val title: String,
    override val username: String,
    override val count: Int,
    override val commands: List<String>,
    override val serverId: Int?,
    override val independentTotal: Int,
    override val locked: Boolean,
    override val autoGrant: Boolean,
    override val requiredFullSlots: Int
) : OrderBase
