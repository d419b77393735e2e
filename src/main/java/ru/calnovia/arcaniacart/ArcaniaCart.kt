/*
 * Bukkit plugin entry point that loads three JSON configs, builds one socket shared by the online
 * and orders services, layers the cart service on the orders service, and then registers
 * listeners, a command and a placeholder expansion. The order in onEnable is required: services
 * read the loaded API config, and every registration takes the built services or configs. Configs
 * and services are lateinit fields set once during enable. Coroutine shutdown is manual, so
 * onDisableAsync waits for the plugin's running coroutines and then disposes the coroutine session
 * itself.
 */
package ru.calnovia.arcaniacart

import com.github.shynixn.mccoroutine.bukkit.ShutdownStrategy
import com.github.shynixn.mccoroutine.bukkit.mcCoroutineConfiguration
import com.github.shynixn.mccoroutine.bukkit.registerSuspendingEvents
import com.github.shynixn.mccoroutine.bukkit.scope
import java.nio.file.Paths
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import me.clip.placeholderapi.expansion.PlaceholderExpansion
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.bukkit.Bukkit
import org.bukkit.event.Listener
import ru.calnovia.arcaniacart.commands.base.CoreCommand
import ru.calnovia.arcaniacart.configs.ApiConfig
import ru.calnovia.arcaniacart.configs.MessagesConfig
import ru.calnovia.arcaniacart.configs.OtherConfig
import ru.calnovia.arcaniacart.core.command.Command
import ru.calnovia.arcaniacart.core.config.codec.impl.JsonConfigCodec
import ru.calnovia.arcaniacart.core.config.impl.ConfigServiceImpl
import ru.calnovia.arcaniacart.core.config.loader.impl.FileResourceLoader
import ru.calnovia.arcaniacart.events.orders.publishers.BukkitOrdersEventsPublisher
import ru.calnovia.arcaniacart.listeners.NewOrderListener
import ru.calnovia.arcaniacart.listeners.PlayerJoinListener
import ru.calnovia.arcaniacart.placeholders.orders.OrdersPlaceholders
import ru.calnovia.arcaniacart.services.cart.impl.CartServiceImpl
import ru.calnovia.arcaniacart.services.online.OnlineService
import ru.calnovia.arcaniacart.services.orders.impl.OrdersServiceImpl
import ru.calnovia.arcaniacart.socket.impl.ServerSocketImpl

class ArcaniaCart : ArcaniaPlugin() {

    override val meta: Meta = Meta(this::class.java.simpleName, slF4JLogger)
    /**
     * Reading this before initConfigs runs throws UninitializedPropertyAccessException.
     */
    override lateinit var configs: Configs
    /**
     * Assigned in initServices, which must run after initConfigs because it reads configs.api.
     */
    override lateinit var services: Services

    override fun onLoad() {
        logger.info("${meta.name} loaded.")
    }

    override fun onEnable() {
        super.onEnable()

        // With the manual strategy, the coroutine session is not disposed automatically;
        // onDisableAsync does it after joining outstanding jobs.
        mcCoroutineConfiguration.apply { shutdownStrategy = ShutdownStrategy.MANUAL }

        initConfigs()
        initServices()

        registerEvents()
        registerCommands()
        registerPlaceholders()

        logger.info("${meta.name} enabled.")
    }

    override fun onDisable() {
        super.onDisable()

        logger.info("${meta.name} disabled.")
    }

    override suspend fun onDisableAsync() {
        // Wait for all running plugin coroutines before disposing the session
        withContext(Dispatchers.IO) {
            // Joins each direct child in turn; a child job completes only after its own children,
            // so nested work is awaited too. If the scope has no Job, nothing is joined.
            scope.coroutineContext[Job]?.children?.forEach { it.join() }
            mcCoroutineConfiguration.disposePluginSession()
        }

        logger.info("${meta.name} disabled async.")
    }

    private fun initConfigs() = runBlocking {
        val api = ConfigServiceImpl(
            FileResourceLoader(Paths.get(Bukkit.getPluginsFolder().absolutePath, meta.name, "api.json")),
            JsonConfigCodec(),
            ApiConfig.serializer(),
            ApiConfig.Default
        )
        api.load()

        val messages = ConfigServiceImpl(
            FileResourceLoader(Paths.get(Bukkit.getPluginsFolder().absolutePath, meta.name, "messages.json")),
            JsonConfigCodec(),
            MessagesConfig.serializer(),
            MessagesConfig.default
        )
        messages.load()

        val other = ConfigServiceImpl(
            FileResourceLoader(Paths.get(Bukkit.getPluginsFolder().absolutePath, meta.name, "other.json")),
            JsonConfigCodec(),
            OtherConfig.serializer(),
            OtherConfig.Default
        )
        other.load()

        configs = Configs(api, messages, other)
    }

    private fun initServices() {
        // get() returns the API config that initConfigs has just loaded.
        val api = configs.api.get()

        // toHttpUrl throws IllegalArgumentException on a malformed URL, which aborts onEnable.
        val socket = ServerSocketImpl(api.url.toHttpUrl(), api.key, api.serverId)

        val onlineService = OnlineService(socket)
        // The orders service uses the same socket as the online service and publishes order events
        // through Bukkit.
        val orderService = OrdersServiceImpl(socket, BukkitOrdersEventsPublisher(this))
        val cartService = CartServiceImpl(orderService)

        services = Services(onlineService, orderService, cartService)
    }

    private fun registerEvents() {
        // Suspending registration lets the listeners' handlers be suspend functions running in the
        // plugin's coroutine scope.
        registerSuspendingEvent(PlayerJoinListener(services.orders, configs.messages))
        registerSuspendingEvent(NewOrderListener(this, services.cart, configs.messages))
    }

    private fun registerCommands() {
        // Passing the plugin scope ties coroutines launched by the command to the session that
        // onDisableAsync waits for.
        registerCommand(CoreCommand(services.cart, services.orders, configs, scope))
    }

    private fun registerPlaceholders() {
        registerPlaceholderExpansion(
            OrdersPlaceholders(meta.name, "ExampleAuthor", "1.0.0", services.orders)
        )
    }

    private fun registerSuspendingEvent(listener: Listener) =
        server.pluginManager.registerSuspendingEvents(listener, this)

    private fun registerEvent(listener: Listener) =
        server.pluginManager.registerEvents(listener, this)

    private fun registerCommand(command: Command) =
        command.build(this).register(this)

    private fun registerPlaceholderExpansion(expansion: PlaceholderExpansion) =
        expansion.register()
}
