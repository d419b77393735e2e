// Stand-in for the Paper server API (org.bukkit), which no registry here serves: the static
// entry points the plug-in calls, answered by the running stand-in Server.
package org.bukkit

import java.io.File
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.entity.Player
import org.bukkit.plugin.PluginManager

object Bukkit {
    lateinit var instance: Server

    fun getServer(): Server = instance

    fun getPluginsFolder(): File = instance.pluginsFolder

    fun getPluginManager(): PluginManager = instance.pluginManager

    fun getConsoleSender(): ConsoleCommandSender = instance.consoleSender

    fun getOnlinePlayers(): Collection<Player> = instance.onlinePlayers

    fun getPlayer(name: String): Player? = instance.getPlayer(name)

    fun getOfflinePlayer(name: String): OfflinePlayer = instance.getPlayer(name) ?: OfflinePlayer.Offline(name)
}
