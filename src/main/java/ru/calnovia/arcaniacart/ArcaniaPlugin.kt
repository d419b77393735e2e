/*
 * Declares the plugin's base as a coroutine-capable Bukkit plugin. A concrete subclass must supply
 * three bundles: its name and logger, three config holders and three services.
 */
package ru.calnovia.arcaniacart

import com.github.shynixn.mccoroutine.bukkit.SuspendingJavaPlugin
import org.slf4j.Logger
import ru.calnovia.arcaniacart.configs.ApiConfig
import ru.calnovia.arcaniacart.configs.MessagesConfig
import ru.calnovia.arcaniacart.configs.OtherConfig
import ru.calnovia.arcaniacart.core.config.ConfigService
import ru.calnovia.arcaniacart.services.cart.CartService
import ru.calnovia.arcaniacart.services.online.OnlineService
import ru.calnovia.arcaniacart.services.orders.OrdersService

abstract class ArcaniaPlugin : SuspendingJavaPlugin() {
    abstract val meta: Meta
    abstract val configs: Configs
    abstract val services: Services

    data class Meta(
        val name: String,
        val logger: Logger
    )

    /**
     * Each config sits behind a ConfigService, and commands call get() on it when they run.
     */
    data class Configs(
        val api: ConfigService<ApiConfig>,
        val messages: ConfigService<MessagesConfig>,
        val other: ConfigService<OtherConfig>
    )

    data class Services(
        val online: OnlineService,
        val orders: OrdersService,
        val cart: CartService
    )
}
