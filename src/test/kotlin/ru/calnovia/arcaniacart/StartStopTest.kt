/*
 * Covers the plug-in's life in fresh directories. It checks a first start and stop with no files,
 * a Harness started later in that same directory, a panel that refuses a wrong key, and a panel
 * stopped and replaced on the same port. Each test stops the server and panels it started.
 */
package ru.calnovia.arcaniacart

import com.github.shynixn.mccoroutine.bukkit.mcCoroutine
import java.nio.file.Files
import kotlinx.serialization.json.JsonNull
import org.bukkit.Server
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.calnovia.arcaniacart.configs.MessagesConfig
import ru.calnovia.arcaniacart.core.config.codec.impl.JsonConfigCodec

class StartStopTest {
    @Test
    fun `the first start writes the defaults, a later one reads api json and connects, stop disables`() {
        val dir = Files.createTempDirectory("arcania").toFile()
        // No files exist yet, so enabling writes the default configs that are read back below.
        Server(dir).apply { loadPlugins(); enablePlugins(); disablePlugins() }
        val folder = dir.resolve("plugins/ArcaniaCart")
        assertEquals("https://panel.example/api", Regex("\"url\": \"(.*)\"").find(folder.resolve("api.json").readText())!!.groupValues[1])
        assertEquals(MessagesConfig.default, JsonConfigCodec().fromBytes(folder.resolve("messages.json").readBytes(), MessagesConfig.serializer()))
        assertTrue(folder.resolve("other.json").readText().contains("\"size\": 10"))

        // Harness writes its own api.json over the default one, pointing at its panel.
        val h = Harness(dir = dir)
        await("the plug-in to connect as server 1") { h.panel.servers.values.contains(1) }
        h.type("tab console: /cart ")
        h.said("[tab] give, all, list, create, configs")
        h.type("papi console: %ArcaniaCart_orders_count-Nobody%")
        h.said("[papi] 0")
        h.stop()
        // Stopping also ends the plug-in's coroutine session.
        assertFalse(mcCoroutine.sessions.containsKey(h.plugin))
    }

    @Test
    fun `a wrong key is refused, so cart create fails`() {
        val h = Harness(key = "wrong")
        h.type("cart create Steve Sword 1 0 x")
        h.said("[console] Не удалось добавить заказ")
        // Neither a connection nor an order reaches the panel's records.
        assertTrue(h.panel.servers.isEmpty() && h.panel.orders.isEmpty())
        h.stop()
    }

    @Test
    fun `after the panel stops cleanly, a new panel on its port gets the online count`() {
        val h = Harness()
        await("the plug-in to connect") { h.panel.servers.values.contains(1) }
        h.panel.stop(1000)
        // The new panel binds the old port, and the plug-in reconnects to it on its own.
        val panel = startPanel(h.panel.port)
        await("the online count from the new panel") { panel.ask("getOnline", JsonNull)[1] != null }
        // The server is stopped by hand because h.stop would stop the old panel again.
        h.type("stop")
        panel.stop(1000)
    }
}
