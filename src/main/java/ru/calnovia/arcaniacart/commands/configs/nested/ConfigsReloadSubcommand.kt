/*
 * Reloads one config, chosen by a literal argument, and tells the sender how it went. The allowed
 * literals come from the enum keys. The chosen literal is matched back to an enum entry without
 * regard to case, and an absent or unmatched value gets the unknown message. Any exception thrown
 * by load is caught and answered with the failed message instead.
 */
package ru.calnovia.arcaniacart.commands.configs.nested

import com.github.shynixn.mccoroutine.bukkit.CoroutineSession
import dev.jorel.commandapi.arguments.MultiLiteralArgument
import dev.jorel.commandapi.executors.CommandArguments
import org.bukkit.command.CommandSender
import ru.calnovia.arcaniacart.ArcaniaPlugin
import ru.calnovia.arcaniacart.core.command.Command
import ru.calnovia.arcaniacart.core.extensions.toComponent

class ConfigsReloadSubcommand(
    private val configs: ArcaniaPlugin.Configs
) : Command.Async(ExecutionOrder.SEQUENTIALLY) {

    override val name = "reload"

    override val permission = "arcaniacart.configs.reload"

    /**
     * The literals are built from every ConfigType key, so adding an entry also adds a command
     * option.
     */
    private val configTypeArgument = MultiLiteralArgument(
        "type",
        *ConfigType.entries.map { it.key }.toTypedArray()
    )

    override val arguments = listOf(configTypeArgument)

    override suspend fun execute(
        sender: CommandSender,
        arguments: CommandArguments,
        session: CoroutineSession
    ) {
        // This is fetched before loading, so replies after reloading "messages" still use the
        // texts loaded earlier.
        val messages = configs.messages.get()
        val key = arguments.getByArgument(configTypeArgument) ?: return sender.sendMessage(messages.configs.reload.unknown.toComponent())
        val type = ConfigType.fromKey(key) ?: return sender.sendMessage(messages.configs.reload.unknown.toComponent())

        val result = runCatching {
            when (type) {
                ConfigType.MESSAGES -> configs.messages.load()
                ConfigType.OTHER -> configs.other.load()
            }
        }

        result
            .onSuccess { sender.sendMessage(messages.configs.reload.success.toComponent()) }
            .onFailure { sender.sendMessage(messages.configs.reload.failed.toComponent()) }
    }

    private enum class ConfigType(val key: String) {
        MESSAGES("messages"),
        OTHER("other");

        companion object {

            fun fromKey(key: String): ConfigType? {
                return entries.firstOrNull { it.key.equals(key, ignoreCase = true) }
            }
        }
    }

}
