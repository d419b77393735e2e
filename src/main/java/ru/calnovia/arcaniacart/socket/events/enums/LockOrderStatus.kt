/*
 * Enumerates five result values that an order-lock attempt can report.
 */
package ru.calnovia.arcaniacart.socket.events.enums

enum class LockOrderStatus {
    ORDER_NOT_FOUND,
    NOT_FOR_THIS_SERVER,
    ALREADY_LOCKED,
    FAILED_TO_LOCK,
    SUCCESS
}
