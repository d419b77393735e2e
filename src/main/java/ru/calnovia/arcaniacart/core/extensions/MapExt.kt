/*
 * Helpers for building ConcurrentHashMap instances; copying a map with null keys or values throws.
 */
package ru.calnovia.arcaniacart.core.extensions

import java.util.concurrent.ConcurrentHashMap

fun <K, V> Map<K, V>.toConcurrentHashMap(): ConcurrentHashMap<K, V> =
    ConcurrentHashMap(this)

fun <K, V> emptyConcurrentMap(): ConcurrentHashMap<K, V> =
    ConcurrentHashMap()
