/*
 * Converts MiniMessage-formatted strings to Adventure components, substituting named placeholders.
 */
package ru.calnovia.arcaniacart.core.extensions

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver

fun String.toComponent(placeholders: Map<String, Any> = emptyMap()): Component {
    val complexTagResolver = getComplexTagResolver(placeholders)

    return MiniMessage.miniMessage().deserialize(this, complexTagResolver)
}

/**
 * Each value is stringified and then parsed as MiniMessage, so placeholder values may carry their
 * own formatting tags.
 */
private fun getComplexTagResolver(placeholders: Map<String, Any>) =
    TagResolver.resolver(placeholders.map { Placeholder.parsed(it.key, it.value.toString()) })
