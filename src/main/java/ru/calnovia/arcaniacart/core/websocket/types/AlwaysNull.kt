/*
 * Alias for Nothing?, a type whose only possible value is null.
 */
package ru.calnovia.arcaniacart.core.websocket.types

typealias AlwaysNull = Nothing?
