/*
 * Adapts a Caffeine AsyncCache to suspend code: values are computed by coroutines in the caller's
 * coroutineScope, stored as CompletableFutures and awaited; the scope keeps each call suspended
 * until any computation it started finishes.
 */
package ru.calnovia.arcaniacart.core.cache

import com.github.benmanes.caffeine.cache.AsyncCache
import com.github.benmanes.caffeine.cache.Cache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.future.await
import kotlinx.coroutines.future.future

class SuspendCacheImpl<K : Any, V : Any>(
    private val cache: AsyncCache<K, V>
) : SuspendCache<K, V> {
    override fun synchronous(): Cache<K, V> = cache.synchronous()

    /**
     * The future is stored before compute finishes, so concurrent readers of the key await the
     * same pending value.
     */
    override suspend fun put(key: K, compute: suspend CoroutineScope.() -> V) {
        coroutineScope {
            cache.put(
                key,
                async { compute() }
                    .asCompletableFuture()
            )
        }
    }

    override suspend fun getIfPresent(key: K): V? = cache.getIfPresent(key)?.await()


    override suspend fun get(key: K, create: suspend CoroutineScope.(K) -> V): V = coroutineScope {
        cache.get(key) { _, _ ->
            future { create(key) }
        }.await()
    }

    /**
     * Caffeine passes only the keys not already cached, so create need not return entries for the
     * others.
     */
    override suspend fun getAll(keys: Collection<K>, create: suspend CoroutineScope.(Collection<K>) -> Map<K, V>): Map<K, V> = coroutineScope {
        cache.getAll(keys) { missingKeys, _ ->
            future { create(missingKeys) }
        }.await()
    }
}
