/*
 * Gives a suspending plugin access to its MCCoroutine session; the cast throws if the object is
 * not also a Bukkit Plugin.
 */
package ru.calnovia.arcaniacart.core.extensions

import com.github.shynixn.mccoroutine.bukkit.CoroutineSession
import com.github.shynixn.mccoroutine.bukkit.SuspendingPlugin
import com.github.shynixn.mccoroutine.bukkit.mcCoroutine

import org.bukkit.plugin.Plugin

val SuspendingPlugin.coroutineSession: CoroutineSession
    get() = mcCoroutine.getCoroutineSession(this as Plugin)
