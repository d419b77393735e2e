// Stand-in for MCCoroutine (com.github.shynixn.mccoroutine.bukkit), which no registry here
// serves: a coroutine session per plug-in, with its scope and a dispatcher onto the server's main
// thread, suspending plug-in hooks and suspending event handlers.
package com.github.shynixn.mccoroutine.bukkit

import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.bukkit.Bukkit
import org.bukkit.event.Event
import org.bukkit.event.Listener
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin

enum class ShutdownStrategy { SCHEDULER, MANUAL }

class MCCoroutineConfiguration(private val plugin: Plugin) {
    var shutdownStrategy = ShutdownStrategy.SCHEDULER

    /** Cancels the plug-in's scope and forgets its session. */
    fun disposePluginSession() {
        mcCoroutine.sessions.remove(plugin)?.scope?.cancel()
    }
}

class CoroutineSession(plugin: Plugin) {
    val dispatcherMinecraft: CoroutineContext = object : CoroutineDispatcher() {
        override fun isDispatchNeeded(context: CoroutineContext) = Thread.currentThread() != Bukkit.getServer().mainThread
        override fun dispatch(context: CoroutineContext, block: Runnable) = Bukkit.getServer().runOnMain(block)
    }
    val scope = CoroutineScope(SupervisorJob() + dispatcherMinecraft + CoroutineExceptionHandler { _, error ->
        (plugin as JavaPlugin).slF4JLogger.error("Uncaught error in a plug-in coroutine", error)
    })
    val configuration = MCCoroutineConfiguration(plugin)
}

class MCCoroutine {
    val sessions = ConcurrentHashMap<Plugin, CoroutineSession>()

    fun getCoroutineSession(plugin: Plugin): CoroutineSession = sessions.computeIfAbsent(plugin, ::CoroutineSession)
}

val mcCoroutine = MCCoroutine()

val Plugin.scope: CoroutineScope get() = mcCoroutine.getCoroutineSession(this).scope

val Plugin.minecraftDispatcher: CoroutineContext get() = mcCoroutine.getCoroutineSession(this).dispatcherMinecraft

val Plugin.mcCoroutineConfiguration: MCCoroutineConfiguration get() = mcCoroutine.getCoroutineSession(this).configuration

fun Plugin.launch(context: CoroutineContext = minecraftDispatcher, block: suspend CoroutineScope.() -> Unit): Job =
    scope.launch(context, block = block)

interface SuspendingPlugin {
    suspend fun onDisableAsync() {}
}

abstract class SuspendingJavaPlugin : JavaPlugin(), SuspendingPlugin {
    /** Runs onDisableAsync to its end on the main thread, which keeps serving its tasks meanwhile. */
    override fun onDisable() {
        val done = CoroutineScope(Dispatchers.Unconfined).async { onDisableAsync() }
        server.pumpUntil { done.isCompleted }
        done.getCompletionExceptionOrNull()?.let { slF4JLogger.error("Error in onDisableAsync", it) }
        // Only a SuspendingJavaPlugin disposes its session here, after onDisableAsync has
        // finished. MCCoroutine itself disposes any plug-in's session when that plug-in is
        // disabled under SCHEDULER, and under MANUAL it leaves disposal to a call to
        // disposePluginSession.
        if (mcCoroutineConfiguration.shutdownStrategy == ShutdownStrategy.SCHEDULER) mcCoroutineConfiguration.disposePluginSession()
    }
}

/** Registers the listener's @EventHandler methods; a suspending one runs in the plug-in's scope. */
fun PluginManager.registerSuspendingEvents(listener: Listener, plugin: Plugin) =
    handlerMethods(listener).forEach { method ->
        registrations += PluginManager.Registration(method.parameterTypes[0]) { event ->
            if (method.parameterCount == 1) {
                method.invoke(listener, event)
                null
            } else plugin.launch {
                suspendCoroutineUninterceptedOrReturn<Any?> { continuation: Continuation<Any?> ->
                    method.invoke(listener, event, continuation)
                }
            }
        }
    }

fun PluginManager.callSuspendingEvent(event: Event, plugin: Plugin): Collection<Job> = callEvent(event)
