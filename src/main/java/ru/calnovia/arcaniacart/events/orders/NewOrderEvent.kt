/*
 * Bukkit event carrying one incoming order. The handler list lives in the companion object,
 * because Bukkit looks up a static getHandlerList on each event class.
 */
package ru.calnovia.arcaniacart.events.orders

import org.bukkit.event.Event
import org.bukkit.event.HandlerList
import ru.calnovia.arcaniacart.socket.events.dto.OrderDto

class NewOrderEvent(
    val order: OrderDto,
) : Event() {

    override fun getHandlers(): HandlerList {
        return getHandlerList()
    }

    companion object {
        private val handlers = HandlerList()

        @JvmStatic
        fun getHandlerList(): HandlerList = handlers
    }
}
