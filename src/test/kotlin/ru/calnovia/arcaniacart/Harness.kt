package ru.calnovia.arcaniacart

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.bukkit.Server
import stubs.panel.Panel
import stubs.server.Console

/** Waits up to 20 s for [condition], polling; [detail] is read when it times out. */
fun await(what: String, detail: () -> String = { "" }, condition: () -> Boolean) {
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
    while (!condition()) {
        if (System.nanoTime() > end) throw AssertionError("timed out waiting for $what${detail()}")
        Thread.sleep(20)
    }
}

/** Ports given out in this run: a disabled plug-in keeps reconnecting to its old panel's port. */
private val usedPorts = mutableSetOf<Int>()

private fun freshPort() = generateSequence { ServerSocket(0).use { it.localPort } }.first { usedPorts.add(it) }

/** The panel stand-in, started on [port]; reusable, so that it can bind while an old panel's connections linger. */
fun startPanel(port: Int) = Panel(port, "secret", print = {}).apply { isReuseAddr = true; start(); started.get(10, TimeUnit.SECONDS) }

/** The panel stand-in on a free loopback port, and the server stand-in with ArcaniaCart from plugin.yml. */
class Harness(key: String = "secret", pageSize: Int? = null, val dir: File = Files.createTempDirectory("arcania").toFile()) {
    val out = CopyOnWriteArrayList<String>()
    val panel = startPanel(freshPort())
    val configs = File(dir, "plugins/ArcaniaCart").apply {
        mkdirs()
        resolve("api.json").writeText("""{"url":"http://127.0.0.1:${panel.port}/","key":"$key","serverId":1}""")
        pageSize?.let { resolve("other.json").writeText("""{"pages":{"size":$it}}""") }
    }
    val server = Server(dir, print = { out += it }).apply { loadPlugins(); enablePlugins() }
    val plugin = server.plugins.single() as ArcaniaCart
    private val console = Console(server)

    fun type(line: String) = console.handle(line)

    /** Waits for a printed line that contains [text]. */
    fun said(text: String) = await("'$text'", { " in ${out.toList()}" }) { out.any { text in it } }

    fun messages(player: String) = server.getPlayer(player)!!.received

    /** Adds an order at the panel as the shop would; the panel pushes it to the server. */
    fun order(username: String, title: String, total: Int = 0, slots: Int = 0, autoGrant: Boolean = false, serverId: Int? = null) =
        panel.add(buildJsonObject {
            put("title", title); put("username", username); put("count", 1)
            put("commands", JsonArray(listOf(JsonPrimitive("give $username $title 1"))))
            put("serverId", serverId); put("independentTotal", total); put("locked", false)
            put("autoGrant", autoGrant); put("requiredFullSlots", slots)
        }).id

    /** Adds an order for an online player and waits until they are told of it. */
    fun delivered(username: String, title: String, total: Int = 0, slots: Int = 0) =
        order(username, title, total, slots).also { said("[$username] Вам пришёл новый товар ($title)") }

    fun stop() {
        type("stop")
        panel.stop(1000)
    }
}
