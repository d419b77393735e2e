/*
 * On player join, asks OrdersService how many orders the player has by name. When the count is
 * nonzero, it sends the configured undelivered message with that count filled in as total-orders.
 */
package ru.calnovia.arcaniacart.listeners

import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent
import ru.calnovia.arcaniacart.configs.MessagesConfig
import ru.calnovia.arcaniacart.core.config.ConfigService
import ru.calnovia.arcaniacart.core.extensions.toComponent
import ru.calnovia.arcaniacart.services.orders.OrdersService

class PlayerJoinListener(
    private val ordersService: OrdersService,
    private val messages: ConfigService<MessagesConfig>
) : Listener {

    @EventHandler
    suspend fun onPlayerJoin(event: PlayerJoinEvent) {
        val playerOrdersCount = ordersService.getUserOrdersCount(event.player.name)

        // A count of zero means nothing is waiting, so the join stays silent.
        if (playerOrdersCount == 0) return

        event.player.sendMessage(
            messages.get().cart.base.undelivered.toComponent(mapOf("total-orders" to playerOrdersCount))
        )
    }
}
