/*
 * Reacts to new-order events in one of two ways. Auto-grant orders are granted through the cart
 * service, and their console commands then run. Other orders only send a chat notice to the buyer
 * if that player is online.
 */
package ru.calnovia.arcaniacart.listeners

import kotlinx.coroutines.withContext
import org.bukkit.Bukkit
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import ru.calnovia.arcaniacart.ArcaniaPlugin
import ru.calnovia.arcaniacart.configs.MessagesConfig
import ru.calnovia.arcaniacart.core.config.ConfigService
import ru.calnovia.arcaniacart.core.extensions.toComponent
import ru.calnovia.arcaniacart.core.extensions.coroutineSession
import ru.calnovia.arcaniacart.events.orders.NewOrderEvent
import ru.calnovia.arcaniacart.services.cart.CartService
import ru.calnovia.arcaniacart.services.cart.results.GrantOrderResult
import ru.calnovia.arcaniacart.socket.events.dto.OrderDto

class NewOrderListener(
    private val plugin: ArcaniaPlugin,
    private val cartService: CartService,
    private val messages: ConfigService<MessagesConfig>,
) : Listener {

    @EventHandler
    suspend fun onNewOrder(event: NewOrderEvent) {
        // Returning here keeps auto-grant orders out of the notification branch.
        if (event.order.autoGrant) {
            handleAutoGrantOrder(event.order)
            return
        }

        handleGrantNotification(event.order)
    }

    private suspend fun handleAutoGrantOrder(order: OrderDto) {
        val result = cartService.grantSingleOrder(order.username, order)
        // Commands run only for GrantOrderResult.Success.Ok; any other result returns without
        // running anything.
        if (result !is GrantOrderResult.Success.Ok) return

        // Commands are dispatched in list order as the console sender, with a switch to the
        // Minecraft dispatcher for each command.
        order.commands.forEach { command ->
            withContext(plugin.coroutineSession.dispatcherMinecraft) {
                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), command)
            }
        }
    }

    private fun handleGrantNotification(order: OrderDto) {
        // Returns when no online player matches the username, so offline buyers get no message.
        val player = Bukkit.getPlayer(order.username) ?: return

        player.sendMessage(
            messages.get().cart.base.new.toComponent(mapOf("order-title" to order.title))
        )
    }
}
