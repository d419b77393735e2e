/*
 * Publishes a new order by wrapping it in a NewOrderEvent and firing it through the Bukkit plugin
 * manager for this plugin.
 */
package ru.calnovia.arcaniacart.events.orders.publishers

import com.github.shynixn.mccoroutine.bukkit.callSuspendingEvent
import com.github.shynixn.mccoroutine.bukkit.minecraftDispatcher
import kotlinx.coroutines.withContext
import org.bukkit.Bukkit
import ru.calnovia.arcaniacart.ArcaniaPlugin
import ru.calnovia.arcaniacart.events.orders.NewOrderEvent
import ru.calnovia.arcaniacart.socket.events.dto.OrderDto

class BukkitOrdersEventsPublisher(private val plugin: ArcaniaPlugin) : OrdersEventsPublisher {

    override suspend fun publishNewOrder(order: OrderDto) {
        // Switches to the Minecraft main-thread dispatcher before firing, and callSuspendingEvent
        // lets suspend handlers such as NewOrderListener.onNewOrder run.
        withContext(plugin.minecraftDispatcher) {
            Bukkit.getPluginManager().callSuspendingEvent(NewOrderEvent(order), plugin)
        }
    }
}
