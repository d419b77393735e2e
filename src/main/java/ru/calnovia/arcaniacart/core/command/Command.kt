/*
 * Defines a sealed command model and turns each command tree into a CommandAPI registration
 * through build, which recurses into subcommands while carrying the space-joined full name. A
 * command is one of three kinds: NoOp registers no executor, Sync runs on the calling thread, and
 * Async launches a coroutine on Dispatchers.IO in the plugin's scope. Sync and Async failures are
 * caught and logged with the full name. The optional Usage, ShortDescription and LongDescription
 * interfaces add help text. Sequential Async runs share one companion-held map of mutexes keyed by
 * command and sender.
 */
package ru.calnovia.arcaniacart.core.command

import com.github.shynixn.mccoroutine.bukkit.CoroutineSession
import com.github.shynixn.mccoroutine.bukkit.launch
import dev.jorel.commandapi.CommandAPICommand
import dev.jorel.commandapi.arguments.Argument
import dev.jorel.commandapi.executors.CommandArguments
import dev.jorel.commandapi.executors.CommandExecutor
import dev.jorel.commandapi.executors.ExecutorType
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.bukkit.command.CommandSender
import ru.calnovia.arcaniacart.ArcaniaPlugin
import ru.calnovia.arcaniacart.core.extensions.coroutineSession

sealed class Command {

    /**
     * Sender types passed to executes; they are only used when the command has an executor, so a
     * NoOp ignores them.
     */
    open val executors: List<ExecutorType> = emptyList()

    open val aliases: List<String> = emptyList()

    open val arguments: List<Argument<*>> = emptyList()

    open val subcommands: List<Command> = emptyList()

    abstract val name: String

    abstract val permission: String

    fun build(plugin: ArcaniaPlugin): CommandAPICommand = build(plugin, null)

    private fun build(plugin: ArcaniaPlugin, parentName: String?): CommandAPICommand {
        // With parent "cart configs" and name "reload" this gives "cart configs reload", which is
        // used in error logs and lock keys.
        val fullyQualifiedName = listOfNotNull(parentName, name).joinToString(" ")
        // Subcommands are built first with this command's full name as their parent, so names
        // accumulate at every nesting level.
        val registeredSubcommands = subcommands.map { it.build(plugin, fullyQualifiedName) }
        var commandBuilder = CommandAPICommand(name)
            .withPermission(permission)
            .withAliases(*aliases.toTypedArray())
            .withSubcommands(*registeredSubcommands.toTypedArray())
            .withArguments(*arguments.toTypedArray())
        // The executor is chosen by subclass; because the class is sealed, these three cases cover
        // every command.
        val executor = when (this) {
            is NoOp -> null
            is Sync -> CommandExecutor { sender, args ->
                runCatching { execute(sender, args) }
                    .onFailure { error ->
                        plugin.meta.logger.error("Error with Command.Sync($fullyQualifiedName) execution: $error")
                    }
            }
            is Async -> {
                CommandExecutor { sender, args ->
                    // Sequential executions are serialized per command and sender
                    val commandKey = "$fullyQualifiedName ${sender.name}".toByteArray(Charsets.UTF_8).let(UUID::nameUUIDFromBytes)
                    plugin.launch(Dispatchers.IO) {
                        // Errors are caught inside the coroutine after the executor has already
                        // returned, so they reach only the log.
                        runCatching {
                            when (order) {
                                Async.ExecutionOrder.CONCURRENT -> execute(sender, args, plugin.coroutineSession)
                                // computeIfAbsent is atomic on ConcurrentHashMap, so two first
                                // calls racing on one key still receive the same Mutex.
                                Async.ExecutionOrder.SEQUENTIALLY -> asyncCommandsLocks.computeIfAbsent(commandKey) { Mutex() }.withLock {
                                    execute(sender, args, plugin.coroutineSession)
                                }
                            }
                        }.onFailure { error ->
                            plugin.meta.logger.error("Error with Command.Async($fullyQualifiedName) execution: $error")
                        }
                    }
                }
            }
        }
        // A NoOp gives a null executor, so executes is skipped and no executor is registered.
        executor?.let { commandBuilder = commandBuilder.executes(it, *executors.toTypedArray()) }
        when (this) {
            is Usage -> commandBuilder = commandBuilder.withUsage(usage)
            else ->  {}
        }
        when {
            // The combined case must be checked first; otherwise a command with both texts would
            // match a single-interface branch and lose the other text.
            this is ShortDescription && this is LongDescription -> commandBuilder = commandBuilder.withHelp(shortDescription, longDescription)
            this is ShortDescription -> commandBuilder = commandBuilder.withShortDescription(shortDescription)
            this is LongDescription -> commandBuilder = commandBuilder.withFullDescription(longDescription)
            else -> {}
        }
        return commandBuilder
    }

    abstract class NoOp : Command()

    abstract class Sync : Command() {

        abstract fun execute(sender: CommandSender, arguments: CommandArguments)
    }

    abstract class Async(internal val order: ExecutionOrder) : Command() {

        abstract suspend fun execute(sender: CommandSender, arguments: CommandArguments, session: CoroutineSession)

        enum class ExecutionOrder {
            CONCURRENT,
            SEQUENTIALLY
        }
    }

    interface Usage {

        val usage: String
    }

    interface ShortDescription {

        val shortDescription: String
    }

    interface LongDescription {

        val longDescription: String
    }

    companion object {

        /**
         * Shared by every Async command across all registrations; entries are added on first
         * sequential use of a key.
         */
        private val asyncCommandsLocks = ConcurrentHashMap<UUID, Mutex>()
    }
}
