// Stand-in for PlaceholderAPI (me.clip.placeholderapi): fills each %identifier_params% of a text
// from the registered expansion of that identifier; an unknown one or a null answer stays as typed.
package me.clip.placeholderapi

import java.util.concurrent.ConcurrentHashMap
import me.clip.placeholderapi.expansion.PlaceholderExpansion
import org.bukkit.OfflinePlayer

object PlaceholderAPI {
    val expansions = ConcurrentHashMap<String, PlaceholderExpansion>()

    fun setPlaceholders(player: OfflinePlayer, text: String): String =
        Regex("%([^%_]+)_([^%]+)%").replace(text) { match ->
            expansions[match.groupValues[1].lowercase()]?.onRequest(player, match.groupValues[2]) ?: match.value
        }
}
