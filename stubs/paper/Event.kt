// Stand-in for Paper's events (org.bukkit.event): listeners register methods marked @EventHandler.
package org.bukkit.event

abstract class Event {
    abstract fun getHandlers(): HandlerList
}

class HandlerList

interface Listener

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class EventHandler
