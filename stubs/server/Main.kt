// The server stand-in's start and console. It boots the stand-in Server in a working folder
// (default run/), loads the plug-ins named by plugin.yml and reads console lines from stdin:
//   join <name> [occupied storage slots]   quit <name>
//   <name>: /<command>                     tab <name>: /<command, last word partly typed>
//   papi <name>: <text with %placeholders%>  stop
// Any other line runs as a console command.
package stubs.server

import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import me.clip.placeholderapi.PlaceholderAPI
import org.bukkit.Bukkit
import org.bukkit.Server
import org.bukkit.entity.Player
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.inventory.Inventory

class Console(private val server: Server) {
    private val said = Regex("^(?:(tab|papi) )?(\\w+): /?(.*)$")

    /** Runs one console line; false once the server has stopped. */
    fun handle(line: String): Boolean {
        val words = line.trim().split(Regex(" +"))
        val match = said.find(line.trimStart())
        when {
            words[0] == "stop" -> {
                server.disablePlugins()
                return false
            }
            words[0] == "join" && words.size > 1 -> server.callOnMain {
                val player = Player(server, words[1], Inventory(words.getOrNull(2)?.toIntOrNull() ?: 0))
                server.addPlayer(player)
                server.print("${player.name} joined the game")
                server.pluginManager.callEvent(PlayerJoinEvent(player))
            }
            words[0] == "quit" && words.size > 1 -> server.removePlayer(words[1])?.let { server.print("${it.name} left the game") }
            match != null -> {
                val (kind, name, text) = match.destructured
                when (kind) {
                    "papi" -> server.print("[papi] " + server.callOnMain { PlaceholderAPI.setPlaceholders(Bukkit.getOfflinePlayer(name), text) })
                    else -> {
                        val sender = if (name == "console") server.consoleSender else server.getPlayer(name)
                        if (sender == null) server.print("$name is not online")
                        else if (kind == "tab") server.print("[tab] " + server.callOnMain { server.tabComplete(sender, text) }.get(10, TimeUnit.SECONDS).joinToString(", "))
                        else server.callOnMain { server.dispatchCommand(sender, text) }
                    }
                }
            }
            line.isNotBlank() -> server.callOnMain { server.dispatchCommand(server.consoleSender, line.trim().removePrefix("/")) }
        }
        return true
    }
}

fun main(args: Array<String>) {
    System.setProperty("java.util.logging.SimpleFormatter.format", "[%3\$s] %5\$s%n")
    val server = Server(File(args.getOrElse(0) { "run" }))
    server.loadPlugins()
    server.enablePlugins()
    val console = Console(server)
    while (true) {
        val line = readLine() ?: "stop"
        if (!runCatching { console.handle(line) }.onFailure { it.printStackTrace() }.getOrDefault(true)) break
    }
    exitProcess(0)
}
