// Stand-in for Paper's OfflinePlayer (org.bukkit): a player known by name, online or not.
package org.bukkit

interface OfflinePlayer {
    val name: String?

    class Offline(override val name: String) : OfflinePlayer
}
