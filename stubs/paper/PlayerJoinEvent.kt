// Stand-in for Paper's PlayerJoinEvent (org.bukkit.event.player), fired when a player joins.
package org.bukkit.event.player

import org.bukkit.entity.Player
import org.bukkit.event.Event
import org.bukkit.event.HandlerList

class PlayerJoinEvent(val player: Player) : Event() {
    override fun getHandlers() = handlers

    companion object {
        private val handlers = HandlerList()
    }
}
