/*
 * Registers a suspending handler that turns GetOnlineS2C requests into responses.
 */
package ru.calnovia.arcaniacart.socket

import ru.calnovia.arcaniacart.socket.events.GetOnlineS2C

interface OnlineSocket {
    fun onGetOnline(handler: suspend GetOnlineS2C.Request.() -> GetOnlineS2C.Response)
}
