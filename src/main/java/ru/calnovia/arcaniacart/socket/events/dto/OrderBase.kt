/*
 * Read-only order properties shared by implementations such as CroppedOrderDto.
 */
package ru.calnovia.arcaniacart.socket.events.dto

interface OrderBase {
    val title: String
    val username: String
    val count: Int
    val commands: List<String>
    /**
     * The only nullable member, so callers must handle null.
     */
    val serverId: Int?
    val independentTotal: Int
    val locked: Boolean
    val autoGrant: Boolean
    val requiredFullSlots: Int
}
