// Stand-in for Paper's JavaPlugin (org.bukkit.plugin.java): the base of a plug-in, with its
// loggers, its server and the load, enable and disable hooks.
package org.bukkit.plugin.java

import org.bukkit.Bukkit
import org.bukkit.Server
import org.bukkit.plugin.Plugin
import org.slf4j.LoggerFactory

abstract class JavaPlugin : Plugin {
    val name: String = loading
    val logger: java.util.logging.Logger = java.util.logging.Logger.getLogger(name)
    val slF4JLogger: org.slf4j.Logger = LoggerFactory.getLogger(name)
    val server: Server get() = Bukkit.getServer()

    open fun onLoad() {}

    open fun onEnable() {}

    open fun onDisable() {}

    companion object {
        /** The name from the plugin.yml being loaded, set by the server before it builds the plug-in. */
        var loading = ""
    }
}
