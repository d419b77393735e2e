/*
 * Lets a player claim one order from their cart by its number and reports the result. The id
 * argument suggests numbers 1 through the player's order count from OrdersService. The execute
 * method turns the typed 1-based number into a 0-based offset and passes it to
 * CartService.grantSingleOrder. Each error result maps to a message from the messages config. On
 * success, the order's commands run as the console on the server thread, and then the player is
 * told what they received.
 */
package ru.calnovia.arcaniacart.commands.cart

import com.github.shynixn.mccoroutine.bukkit.CoroutineSession
import dev.jorel.commandapi.arguments.Argument
import dev.jorel.commandapi.arguments.ArgumentSuggestions
import dev.jorel.commandapi.arguments.IntegerArgument
import dev.jorel.commandapi.executors.CommandArguments
import dev.jorel.commandapi.executors.ExecutorType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.future
import kotlinx.coroutines.withContext
import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import ru.calnovia.arcaniacart.configs.MessagesConfig
import ru.calnovia.arcaniacart.core.command.Command
import ru.calnovia.arcaniacart.core.config.ConfigService
import ru.calnovia.arcaniacart.core.extensions.toComponent
import ru.calnovia.arcaniacart.services.cart.CartService
import ru.calnovia.arcaniacart.services.cart.results.GrantOrderResult
import ru.calnovia.arcaniacart.services.orders.OrdersService

class GiveCommand(
    private val cartService: CartService,
    private val ordersService: OrdersService,
    private val messages: ConfigService<MessagesConfig>,
    private val coroutineScope: CoroutineScope
) : Command.Async(Command.Async.ExecutionOrder.SEQUENTIALLY) {

    override val name: String = "give"

    override val permission: String = "arcaniacart.cart.give"

    override val executors: List<ExecutorType> = listOf(ExecutorType.PLAYER)

    // Suggests the 1-based ids of the sender's orders
    private val idArgument = IntegerArgument("id").replaceSuggestions(
        ArgumentSuggestions.stringsAsync { info ->
            coroutineScope.future {
                // With a count of 3 this suggests "1", "2", "3"; a count of 0 gives an empty
                // array.
                ordersService.getUserOrdersCount(info.sender().name).takeIf { it != 0 }?.let { count ->
                    (1..count).map { it.toString() }
                }?.toTypedArray() ?: emptyArray()
            }
        }
    )

    override val arguments: List<Argument<*>> = listOf(idArgument)

    override suspend fun execute(
        sender: CommandSender,
        arguments: CommandArguments,
        session: CoroutineSession
    ) {
        // If the id argument is absent, the command ends without sending any message.
        val id = arguments.getByArgument(idArgument) ?: return
        // Executors allow only players, so a non-player sender simply ends the command here.
        val player = sender as? Player ?: return
        val messages = messages.get()

        // Typing 1 passes offset 0, so the first listed order is the one granted.
        val response = cartService.grantSingleOrder(player.name, id - 1)

        when(response) {
            // These three failures all show the same retrieveFailed text.
            GrantOrderResult.Error.FailedToProcess -> {
                sender.sendMessage(messages.cart.item.retrieveFailed.toComponent())
            }
            GrantOrderResult.Error.FailedToLock -> {
                sender.sendMessage(messages.cart.item.retrieveFailed.toComponent())
            }
            GrantOrderResult.Error.FailedToRealize -> {
                sender.sendMessage(messages.cart.item.retrieveFailed.toComponent())
            }
            is GrantOrderResult.Error.InsufficientInventorySlots -> {
                // The slots-required placeholder is filled with the slot count the result carries.
                sender.sendMessage(messages.cart.slot.insufficient.toComponent(mapOf(
                    "slots-required" to response.required
                )))
            }
            GrantOrderResult.Error.OffsetOrderNotFound -> {
                sender.sendMessage(messages.cart.item.notFound.toComponent())
            }
            GrantOrderResult.Error.OrdersIsEmpty -> {
                sender.sendMessage(messages.cart.base.empty.toComponent())
            }
            is GrantOrderResult.Success.Ok -> {
                response.order.commands.forEach {
                    // Bukkit commands must be dispatched on the server thread. Each command
                    // switches there in list order and finishes before the next starts.
                    withContext(session.dispatcherMinecraft) {
                        Bukkit.getServer().dispatchCommand(
                            Bukkit.getConsoleSender(),
                            it
                        )
                    }
                }
                // This is sent only after every command of the order has been dispatched.
                sender.sendMessage(messages.cart.item.received.toComponent(mapOf(
                    "order-title" to response.order.title
                )))
            }
        }
    }

}
