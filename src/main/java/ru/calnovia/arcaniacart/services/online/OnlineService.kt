/*
 * Answers each online-count request arriving on the socket, from construction onward, with the
 * number of players online at that moment.
 */
package ru.calnovia.arcaniacart.services.online

import org.bukkit.Bukkit
import ru.calnovia.arcaniacart.socket.OnlineSocket
import ru.calnovia.arcaniacart.socket.events.GetOnlineS2C

class OnlineService(private val socket: OnlineSocket) {
    init {
        onGetOnline { Bukkit.getOnlinePlayers().size }
    }

    /**
     * Wraps the bare count in the nested response shape that the socket sends back.
     */
    private fun onGetOnline(function: suspend () -> Int) {
        socket.onGetOnline {
            GetOnlineS2C.Response(GetOnlineS2C.Response.Data(function.invoke()))
        }
    }
}
