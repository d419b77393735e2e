// Stand-in for Paper's command senders (org.bukkit.command): each prints what it is sent as plain
// text and keeps it for whoever reads the output.
package org.bukkit.command

import java.util.concurrent.CopyOnWriteArrayList
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Server

abstract class CommandSender(private val server: Server) {
    abstract val name: String
    val received = CopyOnWriteArrayList<String>()

    fun sendMessage(message: Component) {
        val text = PlainTextComponentSerializer.plainText().serialize(message)
        received += text
        server.print("[$name] $text")
    }
}

class ConsoleCommandSender(server: Server) : CommandSender(server) {
    override val name = "console"
}
