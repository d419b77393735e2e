// Stand-in for the Paper server (org.bukkit.Server) and its host: the plugins folder, the online
// players, the console sender, the command map, the plug-in loader and one main thread. It is not
// Minecraft: a player is a name, an inventory and the messages sent to them.
package org.bukkit

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.entity.Player
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin

class Server(root: File, val print: (String) -> Unit = ::println) {
    val pluginsFolder = File(root, "plugins").apply { mkdirs() }
    val pluginManager = PluginManager()
    val consoleSender = ConsoleCommandSender(this)
    private val players = ConcurrentHashMap<String, Player>()
    val onlinePlayers: Collection<Player> get() = players.values
    val plugins = mutableListOf<JavaPlugin>()

    /** A registered command: runs the text after its name, or suggests for its last word. */
    interface RegisteredCommand {
        fun execute(sender: CommandSender, args: String)
        fun suggest(sender: CommandSender, args: String): CompletableFuture<List<String>>
    }

    private val commands = ConcurrentHashMap<String, RegisteredCommand>()
    private val tasks = LinkedBlockingQueue<Runnable>()
    val mainThread = Thread({ while (true) runTask(tasks.take()) }, "Server thread").apply { isDaemon = true }

    init {
        Bukkit.instance = this
        mainThread.start()
    }

    private fun runTask(task: Runnable) = runCatching { task.run() }.onFailure { it.printStackTrace() }

    fun runOnMain(task: Runnable) = tasks.put(task)

    /** Runs [block] on the main thread and waits for it; called from any other thread. */
    fun <T> callOnMain(block: () -> T): T {
        if (Thread.currentThread() == mainThread) return block()
        val result = CompletableFuture<T>()
        runOnMain { runCatching(block).fold(result::complete, result::completeExceptionally) }
        return result.get(30, TimeUnit.SECONDS)
    }

    /** Keeps the main thread running its tasks while it waits for [done]. */
    fun pumpUntil(done: () -> Boolean) {
        while (!done()) tasks.poll(10, TimeUnit.MILLISECONDS)?.let(::runTask)
    }

    fun getPlayer(name: String): Player? = players[name.lowercase()]

    fun addPlayer(player: Player) = players.put(player.name.lowercase(), player)

    fun removePlayer(name: String) = players.remove(name.lowercase())

    fun register(names: List<String>, command: RegisteredCommand) = names.forEach { commands[it.lowercase()] = command }

    fun dispatchCommand(sender: CommandSender, commandLine: String): Boolean {
        val command = commands[commandLine.substringBefore(' ').lowercase()]
        if (command == null) print("[server] $commandLine") else command.execute(sender, commandLine.substringAfter(' ', ""))
        return true
    }

    fun tabComplete(sender: CommandSender, commandLine: String): CompletableFuture<List<String>> =
        commands[commandLine.substringBefore(' ').lowercase()]?.suggest(sender, commandLine.substringAfter(' ', ""))
            ?: CompletableFuture.completedFuture(emptyList())

    /** Loads each plug-in named by a plugin.yml on the class path, as a server loads its jars. */
    fun loadPlugins() = callOnMain {
        javaClass.classLoader.getResources("plugin.yml").toList().forEach { url ->
            val yml = url.readText().lines().filter { ':' in it }
                .associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
            JavaPlugin.loading = yml.getValue("name")
            val plugin = Class.forName(yml.getValue("main")).getDeclaredConstructor().newInstance() as JavaPlugin
            plugins += plugin
            plugin.onLoad()
        }
    }

    fun enablePlugins() = callOnMain { plugins.forEach { it.onEnable() } }

    fun disablePlugins() = callOnMain { plugins.reversed().forEach { it.onDisable() } }
}
