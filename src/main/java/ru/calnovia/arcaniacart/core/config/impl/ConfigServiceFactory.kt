/*
 * Builds a config service for a reified type, resolving its serializer at the call site so that
 * callers pass only the loader, the codec and the default.
 */
package ru.calnovia.arcaniacart.core.config.impl

import kotlinx.serialization.serializer
import ru.calnovia.arcaniacart.core.config.ConfigService
import ru.calnovia.arcaniacart.core.config.codec.ConfigCodec
import ru.calnovia.arcaniacart.core.config.loader.ConfigResourceLoader

/**
 * Фабрика для более удобного создания [ConfigServiceImpl].
 */
inline fun <reified T : Any> createConfigService(
    loader: ConfigResourceLoader,
    codec: ConfigCodec,
    defaultConfig: T
): ConfigService<T> {
    return ConfigServiceImpl(loader, codec, serializer<T>(), defaultConfig)
}
