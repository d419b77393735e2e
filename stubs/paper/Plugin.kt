// Stand-in for Paper's plug-in types (org.bukkit.plugin): Plugin and the PluginManager that keeps
// the registered event handlers and calls them.
package org.bukkit.plugin

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Job
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener

interface Plugin

class PluginManager {
    /** A handler for events of [type]; a suspending one answers with the Job that runs it. */
    class Registration(val type: Class<*>, val handle: (Event) -> Job?)

    val registrations = CopyOnWriteArrayList<Registration>()

    fun registerEvents(listener: Listener, plugin: Plugin) =
        handlerMethods(listener).forEach { method ->
            registrations += Registration(method.parameterTypes[0]) { method.invoke(listener, it); null }
        }

    fun handlerMethods(listener: Listener) =
        listener.javaClass.methods.filter { it.isAnnotationPresent(EventHandler::class.java) }

    fun callEvent(event: Event): List<Job> =
        registrations.filter { it.type.isInstance(event) }.mapNotNull { it.handle(event) }
}
