// Stand-in for CommandAPI's command builder (dev.jorel.commandapi). register puts the command into
// the stand-in server's command map, which then hands it typed lines to run or to complete: literal
// subcommands first, then the arguments in order, trailing optional ones may be left out. Every
// sender has every permission here.
package dev.jorel.commandapi

import dev.jorel.commandapi.arguments.Argument
import dev.jorel.commandapi.executors.CommandArguments
import dev.jorel.commandapi.executors.CommandExecutor
import dev.jorel.commandapi.executors.ExecutorType
import java.util.concurrent.CompletableFuture
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import org.bukkit.Server
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

class CommandSyntaxException(message: String) : Exception(message)

class SuggestionInfo(private val sender: CommandSender) {
    fun sender() = sender
}

/** Reads words of a typed line; a word ends at a space. */
class Reader(private val text: String) {
    private var position = 0

    fun skipSpaces(): Reader = apply { while (position < text.length && text[position] == ' ') position++ }

    fun atEnd() = skipSpaces().position >= text.length

    fun peekWord() = skipSpaces().text.substring(position).substringBefore(' ')

    fun readWord(): String = peekWord().also { position += it.length }

    fun readQuotable(): String {
        if (skipSpaces().text.getOrNull(position) != '"') return readWord()
        val end = text.indexOf('"', position + 1)
        if (end < 0) throw CommandSyntaxException("Unclosed quoted text")
        return text.substring(position + 1, end).also { position = end + 1 }
    }
}

class CommandAPICommand(private val name: String) {
    private var aliases = listOf<String>()
    private var subcommands = listOf<CommandAPICommand>()
    private var arguments = listOf<Argument<*>>()
    private var executor: CommandExecutor? = null
    private var executorTypes = listOf<ExecutorType>()

    fun withPermission(permission: String) = this

    fun withAliases(vararg aliases: String) = apply { this.aliases = aliases.toList() }

    fun withSubcommands(vararg subcommands: CommandAPICommand) = apply { this.subcommands = subcommands.toList() }

    fun withArguments(vararg arguments: Argument<*>) = apply { this.arguments = arguments.toList() }

    fun executes(executor: CommandExecutor, vararg types: ExecutorType) = apply {
        this.executor = executor
        executorTypes = types.toList()
    }

    /**
     * Usage and help texts are dropped here, while CommandAPI registers them with the server's
     * help.
     */
    fun withUsage(vararg usage: String) = this

    fun withHelp(shortDescription: String, fullDescription: String) = this

    fun withShortDescription(description: String) = this

    fun withFullDescription(description: String) = this

    fun register(plugin: JavaPlugin) = plugin.server.register(listOf(name) + aliases, object : Server.RegisteredCommand {
        override fun execute(sender: CommandSender, args: String) = try {
            run(sender, Reader(args))
        } catch (error: CommandSyntaxException) {
            // Only the bare message is sent here, while Brigadier's syntax exception message also
            // shows the position and the input up to the error.
            sender.sendMessage(Component.text(error.message.orEmpty(), NamedTextColor.RED))
        }

        override fun suggest(sender: CommandSender, args: String) = suggestions(sender, args)
    })

    private fun subcommand(reader: Reader) =
        reader.peekWord().let { word -> subcommands.firstOrNull { word == it.name || word in it.aliases } }

    private fun run(sender: CommandSender, reader: Reader) {
        subcommand(reader)?.let { reader.readWord(); return it.run(sender, reader) }
        val values = mutableMapOf<String, Any?>()
        for (argument in arguments) {
            if (reader.atEnd()) {
                if (argument.isOptional) break
                throw CommandSyntaxException("Incomplete command: <${argument.nodeName}> is missing")
            }
            values[argument.nodeName] = argument.parse(reader)
        }
        if (!reader.atEnd()) throw CommandSyntaxException("Incorrect argument for command: ${reader.readWord()}")
        val executor = executor ?: throw CommandSyntaxException("Unknown or incomplete command")
        if (executorTypes.isNotEmpty() && executorTypes.none { it.accepts(sender) })
            throw CommandSyntaxException("This command has no implementations for ${sender.name}")
        executor.run(sender, CommandArguments(values))
    }

    private fun ExecutorType.accepts(sender: CommandSender) = when (this) {
        ExecutorType.PLAYER -> sender is Player
        ExecutorType.CONSOLE -> sender is ConsoleCommandSender
        // BLOCK never matches here, while CommandAPI runs BLOCK executors for command block
        // senders.
        ExecutorType.BLOCK -> false
    }

    /** Suggestions for the last word of [args], the words before it read as [run] reads them. */
    private fun suggestions(sender: CommandSender, args: String): CompletableFuture<List<String>> {
        val reader = Reader(args.substringBeforeLast(' ', ""))
        val current = args.substringAfterLast(' ')
        subcommand(reader)?.takeIf { ' ' in args }?.let { return it.suggestions(sender, args.substringAfter(' ')) }
        var parsed = 0
        try {
            while (parsed < arguments.size && !reader.atEnd()) arguments[parsed++].parse(reader)
        } catch (error: CommandSyntaxException) {
            return CompletableFuture.completedFuture(emptyList())
        }
        if (!reader.atEnd()) return CompletableFuture.completedFuture(emptyList())
        val names = if (parsed == 0) subcommands.flatMap { listOf(it.name) + it.aliases } else emptyList()
        val argument = arguments.getOrNull(parsed)
        val offered = argument?.suggestions?.suggest(SuggestionInfo(sender))
            ?: CompletableFuture.completedFuture(argument?.defaultSuggestions().orEmpty())
        return offered.thenApply { (names + it).filter { word -> word.startsWith(current, ignoreCase = true) } }
    }
}
