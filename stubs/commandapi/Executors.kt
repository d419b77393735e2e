// Stand-in for CommandAPI's executors (dev.jorel.commandapi.executors): what runs a command, the
// sender types it accepts and the parsed arguments it reads.
package dev.jorel.commandapi.executors

import dev.jorel.commandapi.arguments.Argument
import java.util.Optional
import org.bukkit.command.CommandSender

enum class ExecutorType { PLAYER, CONSOLE, BLOCK }

fun interface CommandExecutor {
    fun run(sender: CommandSender, arguments: CommandArguments)
}

class CommandArguments(private val values: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> getByArgument(argument: Argument<T>): T? = values[argument.nodeName] as T?

    fun <T : Any> getOptionalByArgument(argument: Argument<T>): Optional<T> = Optional.ofNullable(getByArgument(argument))

    fun <T> getByArgumentOrDefault(argument: Argument<T>, default: T): T = getByArgument(argument) ?: default
}
