/*
 * Registers a "create" subcommand that players, the console or command blocks may run
 * asynchronously and in sequence. It reads the typed arguments and asks CartService to create an
 * order. It then replies with the configured success or failure message. Arguments turns the raw
 * CommandArguments into a Parsed record, and the commands text is split on ":::" into a list
 * before it reaches the service.
 */
package ru.calnovia.arcaniacart.commands.cart

import com.github.shynixn.mccoroutine.bukkit.CoroutineSession
import dev.jorel.commandapi.arguments.Argument
import dev.jorel.commandapi.arguments.IntegerArgument
import dev.jorel.commandapi.arguments.StringArgument
import dev.jorel.commandapi.arguments.TextArgument
import dev.jorel.commandapi.executors.CommandArguments
import dev.jorel.commandapi.executors.ExecutorType
import kotlin.jvm.optionals.getOrNull
import org.bukkit.command.CommandSender
import ru.calnovia.arcaniacart.configs.MessagesConfig
import ru.calnovia.arcaniacart.core.command.Command
import ru.calnovia.arcaniacart.core.config.ConfigService
import ru.calnovia.arcaniacart.core.extensions.toComponent
import ru.calnovia.arcaniacart.services.cart.CartService
import ru.calnovia.arcaniacart.services.cart.results.CreateOrderResult

class CreateCommand(
    private val cartService: CartService,
    private val messages: ConfigService<MessagesConfig>,
) : Command.Async(Command.Async.ExecutionOrder.SEQUENTIALLY) {

    override val name = "create"
    override val permission = "arcaniacart.cart.create"
    override val executors = listOf(
        ExecutorType.PLAYER,
        ExecutorType.CONSOLE,
        ExecutorType.BLOCK,
    )

    override val arguments = listOf(
        Arguments.username,
        Arguments.title,
        Arguments.count,
        Arguments.slots,
        Arguments.commands,
        Arguments.serverId
    )

    override suspend fun execute(
        sender: CommandSender,
        arguments: CommandArguments,
        session: CoroutineSession,
    ) {
        // If parse yields null because any required argument is absent, the command ends without
        // sending the sender any message.
        val parsed = Arguments.parse(arguments) ?: return
        // The messages config is fetched on each run rather than when the command is built.
        val messages = this.messages.get()

        // The service takes title before username and commands before slots, which differs from
        // the order the arguments are declared in.
        val response = cartService.createOrder(
            parsed.title,
            parsed.username,
            parsed.count,
            parsed.commands,
            parsed.slots,
            parsed.serverId,
        )
        when (response) {
            CreateOrderResult.Error.FailedToCreate -> sender.sendMessage(messages.cart.item.createFailed.toComponent())
            CreateOrderResult.Success.Ok -> sender.sendMessage(messages.cart.item.create.toComponent())
        }
    }

    private object Arguments {

        val username = StringArgument("username")
        val title = StringArgument("title")
        val count = IntegerArgument("count")
        /**
         * CommandAPI limits slots to the range 0 to 34, inclusive.
         */
        val slots = IntegerArgument("slots", 0, 34)
        val commands = TextArgument("commands")

        // setOptional loses the value type, so it is restored here
        @Suppress("UNCHECKED_CAST")
        val serverId = IntegerArgument("server-id", 1, Int.MAX_VALUE)
            .setOptional(true) as Argument<Int>

        fun parse(
            arguments: CommandArguments
        ): Parsed? {
            val username = arguments.getByArgument(username) ?: return null
            val title = arguments.getByArgument(title) ?: return null
            val count = arguments.getByArgument(count) ?: return null
            val slots = arguments.getByArgument(slots) ?: return null
            // With the text "say hi:::give @p 1", the split produces ["say hi", "give @p 1"]. Text
            // with no separator produces a one-element list.
            val commandsText = arguments.getByArgument(commands) ?: return null
            // All commands come in one text argument, separated by ":::"
            val commands = commandsText.split(":::")
            // The server-id argument is optional and at least 1 when given, so an omitted value
            // reaches createOrder as null.
            val serverId = arguments.getOptionalByArgument(serverId).getOrNull()

            return Parsed(username, title, count, slots, commands, serverId)
        }

        /**
         * Parsed carries the typed values in declaration order. A null serverId means the option
         * was left out.
         */
        data class Parsed(
            val username: String,
            val title: String,
            val count: Int,
            val slots: Int,
            val commands: List<String>,
            val serverId: Int?
        )
    }
}
