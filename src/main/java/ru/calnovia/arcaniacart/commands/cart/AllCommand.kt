/*
 * Handles the player-only "all" cart subcommand by asking CartService to grant every order for the
 * player's name and turning the result into chat messages. An empty cart ends with one message.
 * Otherwise each per-order result is reported in turn, and a granted order first has its commands
 * run by the console on the server thread.
 */
package ru.calnovia.arcaniacart.commands.cart

import com.github.shynixn.mccoroutine.bukkit.CoroutineSession
import dev.jorel.commandapi.executors.CommandArguments
import dev.jorel.commandapi.executors.ExecutorType
import kotlinx.coroutines.withContext
import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import ru.calnovia.arcaniacart.configs.MessagesConfig
import ru.calnovia.arcaniacart.core.command.Command
import ru.calnovia.arcaniacart.core.config.ConfigService
import ru.calnovia.arcaniacart.core.extensions.toComponent
import ru.calnovia.arcaniacart.services.cart.CartService
import ru.calnovia.arcaniacart.services.cart.results.GrantAllOrdersResult
import ru.calnovia.arcaniacart.services.cart.results.GrantOrderResult

class AllCommand(
    private val cartService: CartService,
    private val messages: ConfigService<MessagesConfig>
) : Command.Async(ExecutionOrder.SEQUENTIALLY) {
    override val name = "all"
    override val permission = "arcaniacart.cart.all"
    override val executors = listOf(ExecutorType.PLAYER)

    override suspend fun execute(
        sender: CommandSender,
        arguments: CommandArguments,
        session: CoroutineSession
    ) {
        // Executors are limited to players, but any other sender ends the call without a message.
        val player = sender as? Player ?: return
        // The config is read once, so every message sent in this call comes from the same
        // snapshot.
        val messages = messages.get()

        val response = cartService.grantAllOrders(player.name)

        when (response) {
            GrantAllOrdersResult.Error.OrdersIsEmpty -> {
                sender.sendMessage(messages.cart.base.empty.toComponent())
                return
            }

            is GrantAllOrdersResult.Success.Ok -> {
                // Each order gets its own message, and a failed order does not stop the ones after
                // it from being reported.
                response.results.forEach { orderResult ->
                    when (orderResult) {
                        // FailedToProcess, FailedToLock and FailedToRealize all send the same
                        // retrieve-failed message.
                        GrantOrderResult.Error.FailedToProcess -> sender.sendMessage(messages.cart.item.retrieveFailed.toComponent())
                        GrantOrderResult.Error.OrdersIsEmpty -> sender.sendMessage(messages.cart.base.empty.toComponent())
                        GrantOrderResult.Error.OffsetOrderNotFound -> sender.sendMessage(messages.cart.item.notFound.toComponent())
                        GrantOrderResult.Error.FailedToLock -> sender.sendMessage(messages.cart.item.retrieveFailed.toComponent())
                        GrantOrderResult.Error.FailedToRealize -> sender.sendMessage(messages.cart.item.retrieveFailed.toComponent())

                        is GrantOrderResult.Error.InsufficientInventorySlots -> sender.sendMessage(
                            messages.cart.slot.insufficient.toComponent(
                                mapOf(
                                    "slots-required" to orderResult.required
                                )
                            )
                        )

                        is GrantOrderResult.Success.Ok -> {
                            // Order commands are run as console on the server thread
                            orderResult.order.commands.forEach { command ->
                                withContext(session.dispatcherMinecraft) {
                                    // Each command switches to the Minecraft dispatcher and waits
                                    // there, so one order's commands run in sequence before its
                                    // received message is sent.
                                    Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), command)
                                }
                            }
                            sender.sendMessage(messages.cart.item.received.toComponent(mapOf("order-title" to orderResult.order.title)))
                        }
                    }
                }
            }
        }
    }
}
