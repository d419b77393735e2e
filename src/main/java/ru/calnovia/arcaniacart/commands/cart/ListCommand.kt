/*
 * Provides the player-only "list" cart subcommand, which shows one page of the sender's cart. The
 * page size is read from OtherConfig on each call. Both the tab-completion suggestions and the
 * executor pass that size to CartService, so the suggested page numbers match the pages the
 * listing can show. The executor turns each GetCartPageResult case into a configured message,
 * filling placeholders for the title and one entry line per cart item.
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
import net.kyori.adventure.text.Component
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import ru.calnovia.arcaniacart.configs.MessagesConfig
import ru.calnovia.arcaniacart.configs.OtherConfig
import ru.calnovia.arcaniacart.core.command.Command
import ru.calnovia.arcaniacart.core.config.ConfigService
import ru.calnovia.arcaniacart.core.extensions.toComponent
import ru.calnovia.arcaniacart.services.cart.CartService
import ru.calnovia.arcaniacart.services.cart.results.GetCartPageResult

class ListCommand(
    private val cartService: CartService,
    private val messages: ConfigService<MessagesConfig>,
    private val other: ConfigService<OtherConfig>,
    private val coroutineScope: CoroutineScope
) : Command.Async(Command.Async.ExecutionOrder.CONCURRENT) {
    override val name = "list"
    override val permission = "arcaniacart.cart.list"
    override val executors = listOf(ExecutorType.PLAYER)

    /**
     * Bounds of 1 to Int.MAX_VALUE make the parser reject zero or negative pages before execute
     * runs.
     */
    private val pageArgument: Argument<Int> = IntegerArgument("page", 1, Int.MAX_VALUE)
        .setOptional(true)
        .replaceSuggestions(ArgumentSuggestions.stringsAsync { info ->
            // Suggests every existing page number of the sender's cart
            coroutineScope.future {
                val pagesCount = cartService.getUserPagesCount(
                    username = info.sender().name,
                    pageSize = other.get().pages.size
                )
                // A user with no pages gets no suggestions; a count of 3 yields "1", "2" and "3".
                if (pagesCount == 0)
                    return@future emptyArray<String>()
                (1..pagesCount).map(Int::toString).toTypedArray()
            }
        })

    override val arguments: List<Argument<*>> = listOf(pageArgument)

    override suspend fun execute(sender: CommandSender, arguments: CommandArguments, session: CoroutineSession) {
        // When the page is omitted it defaults to 1.
        val page = arguments.getByArgumentOrDefault(pageArgument, 1) ?: return
        // Executors are limited to players, so this return only guards the cast.
        val player = sender as? Player ?: return
        val messagesConfig = messages.get()
        val otherConfig = other.get()
        val response = cartService.getCartPage(
            username = player.name,
            page = page,
            pageSize = otherConfig.pages.size
        )
        when (response) {
            // An empty cart and an empty requested page get separate configured messages.
            GetCartPageResult.Error.OrdersIsEmpty -> sender.sendMessage(messagesConfig.cart.base.empty.toComponent())
            GetCartPageResult.Error.PageIsEmpty -> sender.sendMessage(messagesConfig.cart.base.pages.empty.toComponent())
            is GetCartPageResult.Success.Ok -> {
                // The title shows the total order count, the current page and the total page
                // count.
                val title = messagesConfig.cart.base.title.toComponent(
                    mapOf(
                        "total-orders" to response.itemsCount,
                        "cart-page" to page,
                        "cart-total-pages" to response.pages,
                    )
                )
                val entries = response.entries.map {
                    messagesConfig.cart.base.suggestions.entry.toComponent(
                        mapOf(
                            "item-position" to it.idx,
                            "order-title" to it.name,
                            "order-count" to it.count
                        )
                    )
                }
                // The title comes first, then the entries in the order CartService returned them,
                // all sent as one message.
                val message = Component.text().append(title).append(*entries.toTypedArray()).build()

                sender.sendMessage(message)
            }
        }
    }
}
