/*
 * Registers a "configs" command for players and console that does nothing when run itself. Its
 * only child is the reload subcommand, which receives the same configs holder.
 */
package ru.calnovia.arcaniacart.commands.configs

import dev.jorel.commandapi.executors.ExecutorType
import ru.calnovia.arcaniacart.ArcaniaPlugin
import ru.calnovia.arcaniacart.commands.configs.nested.ConfigsReloadSubcommand
import ru.calnovia.arcaniacart.core.command.Command

class ConfigsCommand(
    configs: ArcaniaPlugin.Configs,
) : Command.NoOp() {

    override val name = "configs"

    override val permission = "arcaniacart.cart.configs"

    override val executors = listOf(ExecutorType.PLAYER, ExecutorType.CONSOLE)

    override val subcommands = listOf(
        ConfigsReloadSubcommand(configs)
    )

}
