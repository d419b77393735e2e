/*
 * Builds the root "cart" command, which does nothing by itself and only groups five subcommands.
 * It hands each subcommand the services, config holders and coroutine scope it needs from its own
 * constructor arguments.
 */
package ru.calnovia.arcaniacart.commands.base

import kotlinx.coroutines.CoroutineScope
import ru.calnovia.arcaniacart.ArcaniaPlugin
import ru.calnovia.arcaniacart.commands.cart.AllCommand
import ru.calnovia.arcaniacart.commands.cart.CreateCommand
import ru.calnovia.arcaniacart.commands.cart.GiveCommand
import ru.calnovia.arcaniacart.commands.cart.ListCommand
import ru.calnovia.arcaniacart.commands.configs.ConfigsCommand
import ru.calnovia.arcaniacart.core.command.Command
import ru.calnovia.arcaniacart.services.cart.CartService
import ru.calnovia.arcaniacart.services.orders.OrdersService

class CoreCommand(
    cartService: CartService,
    ordersService: OrdersService,
    configs: ArcaniaPlugin.Configs,
    coroutineScope: CoroutineScope
) : Command.NoOp() {
    override val name = "cart"
    /**
     * Subcommand permissions extend this node, for example arcaniacart.cart.all for AllCommand.
     */
    override val permission = "arcaniacart.cart"
    /**
     * Only GiveCommand and ListCommand get the coroutine scope, and ConfigsCommand gets the whole
     * Configs bundle while the others get single config holders.
     */
    override val subcommands: List<Command> = listOf(
        GiveCommand(cartService, ordersService, configs.messages, coroutineScope),
        AllCommand(cartService, configs.messages),
        ListCommand(cartService, configs.messages, configs.other, coroutineScope),
        CreateCommand(cartService, configs.messages),
        ConfigsCommand(configs)
    )
}
