// Stand-in for PlaceholderAPI's expansion base (me.clip.placeholderapi.expansion), which no
// registry here serves: register() makes the expansion answer %identifier_params%.
package me.clip.placeholderapi.expansion

import me.clip.placeholderapi.PlaceholderAPI
import org.bukkit.OfflinePlayer

abstract class PlaceholderExpansion {
    abstract fun getIdentifier(): String

    abstract fun getAuthor(): String

    abstract fun getVersion(): String

    open fun onRequest(player: OfflinePlayer, params: String): String? = null

    fun register(): Boolean {
        PlaceholderAPI.expansions[getIdentifier().lowercase()] = this
        return true
    }
}
