/*
 * Declares a cache with suspending operations whose loaders run inside a CoroutineScope, and
 * synchronous() exposes a Caffeine Cache.
 */
package ru.calnovia.arcaniacart.core.cache

import com.github.benmanes.caffeine.cache.Cache
import kotlinx.coroutines.CoroutineScope

interface SuspendCache<K: Any, V: Any> {
    fun synchronous(): Cache<K, V>

    suspend fun put(key: K, compute: suspend CoroutineScope.() -> V)

    suspend fun getIfPresent(key: K): V?

    suspend fun get(key: K, create: suspend CoroutineScope.(K) -> V): V

    /**
     * The create loader takes a collection of keys and returns a map of values.
     */
    suspend fun getAll(keys: Collection<K>, create: suspend CoroutineScope.(Collection<K>) -> Map<K, V>): Map<K, V>
}
