package ru.calnovia.arcaniacart.core.websocket.client

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.pow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import ru.calnovia.arcaniacart.core.extensions.emptyConcurrentMap
import ru.calnovia.arcaniacart.core.websocket.client.WebSocketListener.ControlEvent
import ru.calnovia.arcaniacart.core.websocket.events.EnvelopeType
import ru.calnovia.arcaniacart.core.websocket.events.WebSocketEnvelope
import ru.calnovia.arcaniacart.core.websocket.events.WebSocketEvent

/**
 * The `WebSocketClient` class is a high-level abstraction for interacting with WebSocket-based communication.
 * It provides a simple API for managing WebSocket connections, sending and receiving messages, and handling
 * retries, reconnections, and event callback subscriptions.
 *
 * @param config WebSocket client configuration, including request data, serializer and reconnection settings.
 * @param externalScope The external coroutine scope in which the client will operate. Defaults to `CoroutineScope(Dispatchers.IO)`.
 *
 * Features:
 * - Supports reconnection with exponential backoff.
 * - Allow send messages without response
 * - Allow send messages with waiting response
 * - Handles incoming messages based on predefined callbacks.
 */
class WebSocketClient<T : WebSocketEvent>(
    private val config: WebSocketConfig<T>,
    externalScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) {

    /**
     * Child of the external scope's job, so cancelling that scope stops the client. As a
     * supervisor, a failing child such as a message handler does not cancel the three loops.
     */
    private val supervisorJob = SupervisorJob(externalScope.coroutineContext[Job])

    private val scope =
        CoroutineScope(externalScope.coroutineContext + supervisorJob)

    private val client = OkHttpClient
        .Builder()
        .readTimeout(5.seconds.toJavaDuration())
        .writeTimeout(5.seconds.toJavaDuration())
        .callTimeout(5.seconds.toJavaDuration())
        .connectTimeout(5.seconds.toJavaDuration())
        .build()

    /**
     * Int.MAX_VALUE capacity means unlimited, so trySend fails only once a channel is closed.
     */
    private val connectionChannel =
        Channel<ConnectionState>(Int.MAX_VALUE)

    private val controlChannel =
        Channel<ControlEvent>(Int.MAX_VALUE)

    private val outgoingChannel =
        Channel<OutgoingMessage>(Int.MAX_VALUE)

    private val notSentMessages =
        Channel<OutgoingMessage>(Int.MAX_VALUE)

    @Volatile
    private var connectionState = ConnectionState.DISCONNECTED

    private var webSocket: WebSocket? = null

    private val ackCallbacks: ConcurrentHashMap<String, Channel<WebSocketEvent>> =
        emptyConcurrentMap()

    private val callbacks =
        ConcurrentHashMap<String, MutableList<suspend (T) -> Unit>>()

    private val callbacksWithReply =
        ConcurrentHashMap<String, MutableList<suspend (T) -> T>>()

    private val connectionWaiters =
        ConcurrentHashMap<UUID, Channel<Unit>>()

    init {
        scope.launch { runConnectionLoop() }
        scope.launch { runReadLoop() }
        scope.launch { runWriteLoop() }
    }

    private enum class ConnectionState { DISCONNECTED, CONNECTED }

    private data class OutgoingMessage(val text: String, val retryCount: Int = 0)

    private suspend fun runConnectionLoop() {
        while (scope.isActive) {
            if (connectionState == ConnectionState.DISCONNECTED) {

                var nextAttempt = 0

                // Each attempt replaces webSocket and then waits for the read loop to report Open,
                // Closed or Failure. With a base delay of 500 ms the waits after failures are
                // 500, 1000, 2000 ms and so on. Once attempts run out, the outer loop starts a new
                // round.
                while (nextAttempt < config.reconnection.attempts && scope.isActive) {

                    webSocket = client.newWebSocket(
                        request = config.request,
                        listener = WebSocketListener(controlChannel)
                    )

                    connectionState = connectionChannel.receive()

                    if (connectionState == ConnectionState.CONNECTED) break

                    nextAttempt++
                    val delayTime = config.reconnection.baseDelay * 2.0.pow(nextAttempt - 1)
                    delay(delayTime)
                }
            }

            select {
                connectionChannel.onReceive {
                    connectionState = it
                }
                onTimeout(1000) {}
            }
        }
    }

    private suspend fun runReadLoop() {
        while (scope.isActive) {
            handleControlEvent(controlChannel.receive())
        }
    }

    /**
     * Messages taken while disconnected are parked in notSentMessages. Only when no new message
     * arrives for a second is one parked message moved back, and only if connected by then.
     */
    private suspend fun runWriteLoop() {
        while (scope.isActive) {

            select {
                outgoingChannel.onReceive { outMsg ->
                    if (connectionState == ConnectionState.CONNECTED) {
                        val success = webSocket?.send(outMsg.text) ?: false
                        if (!success) {
                            retryOutgoingMessage(outMsg)
                        }

                    } else {
                        notSentMessages.send(outMsg)
                    }
                }

                onTimeout(1000) {
                    val notSent = notSentMessages.tryReceive().getOrNull()

                    if (notSent != null && connectionState == ConnectionState.CONNECTED) {
                        outgoingChannel.trySend(notSent)
                    }
                }
            }
        }
    }

    /**
     * Caps delivery at three sends: retryCount 0 is resent at once as 1, 1 is resent after 300 ms
     * as 2, and a failed send at 2 is dropped.
     */
    private fun retryOutgoingMessage(msg: OutgoingMessage) {
        val currentRetry = msg.retryCount
        if (currentRetry >= 2) return

        val nextRetry = currentRetry + 1

        if (currentRetry == 0) {
            outgoingChannel.trySend(msg.copy(retryCount = nextRetry))
        } else {
            scope.launch {
                delay(300)
                outgoingChannel.send(msg.copy(retryCount = nextRetry))
            }
        }
    }

    private suspend fun handleControlEvent(event: ControlEvent) {
        when (event) {

            is ControlEvent.Open -> connectionChannel.send(ConnectionState.CONNECTED)

            is ControlEvent.Closed,
            is ControlEvent.Failure -> {
                // This returns early, so waiters are woken only by Open. Until then they stay
                // parked until their own timeout.
                return connectionChannel.send(ConnectionState.DISCONNECTED)
            }

            is ControlEvent.ReceivedMessage -> {
                // Messages are handled in their own coroutines so that slow subscribers never hold
                // up connection state events.
                scope.launch {
                    handleIncomingMessage(event.text)
                }
                return
            }
        }

        // Wake up everyone waiting for the connection to open
        connectionWaiters.values.forEach { it.trySend(Unit) }
        connectionWaiters.clear()
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun handleIncomingMessage(text: String) {
        val envelope = deserializeEnvelope(text)

        when (envelope.type) {
            EnvelopeType.NOTIFY -> {
                envelope.payload.let { payload ->
                    callbacks[payload.name]?.forEach { it(payload) }
                }
            }

            EnvelopeType.ASK -> {
                (envelope as WebSocketEnvelope.Ask<T>).payload.let { payload ->
                    callbacksWithReply[payload.name]?.forEach {
                        // Every reply subscriber for the name sends its own reply under the same
                        // id.
                        reply(envelope.id, it(payload))
                    }
                }
            }

            EnvelopeType.REPLY -> {
                (envelope as WebSocketEnvelope.Reply<T>).let {
                    // ackChannel holds one reply, so a reply that comes before ask reaches receive
                    // is kept. Unknown or expired ids are ignored.
                    ackCallbacks[it.id]?.trySend(it.payload)
                }
            }
        }
    }

    /**
     * Subscribes to WebSocket events with a given name and attaches a handler for processing the event.
     *
     * @param name The name of the event to subscribe to.
     * @param subscriber The suspending function that handles the event, where T is the event type.
     */
    fun subscribe(name: String, subscriber: suspend (T) -> Unit) {
        // computeIfAbsent creates the list once per name. Subscribers then run in the order they
        // were added; the list may be added to while a message is handled.
        callbacks.computeIfAbsent(name) { CopyOnWriteArrayList() }.add(subscriber)
    }

    /**
     * Subscribes to WebSocket events with a given name and attaches a handler for processing the event, returning a reply.
     *
     * @param name The name of the event to subscribe to.
     * @param subscriber The suspending function that handles the event and returns a reply of type T.
     */
    fun subscribeWithReply(name: String, subscriber: suspend (T) -> T) {
        callbacksWithReply.computeIfAbsent(name) { CopyOnWriteArrayList() }.add(subscriber)
    }

    /**
     * Unsubscribes from a WebSocket event, removing all associated subscribers.
     *
     * @param name The name of the event to unsubscribe from.
     */
    fun unsubscribe(name: String) {
        // Removes both plain and reply subscribers for the name.
        callbacks.remove(name)
        callbacksWithReply.remove(name)
    }

    /**
     * Shuts down the WebSocketClient, cancelling all active connections and channels.
     */
    fun shutdown() {
        // Cancels the loops first, then closes the open socket and the channels. After that,
        // notify and ask fail to queue and report false or a failure.
        supervisorJob.cancel()
        webSocket?.close(1000, null)

        controlChannel.close()
        outgoingChannel.close()
        notSentMessages.close()

        client.dispatcher.executorService.shutdown()
    }

    /**
     * Sends a notification event via the WebSocket connection.
     *
     * @param event The WebSocket event to send.
     * @return Boolean indicating whether the message was successfully queued for sending.
     */
    fun notify(event: T): Boolean {
        // True means queued only, not delivered. A serialization error or a closed channel yields
        // false.
        return runCatching {
            val jsonStr = serializeEnvelope(WebSocketEnvelope.Notify(event))
            outgoingChannel.trySend(OutgoingMessage(jsonStr)).isSuccess
        }.getOrDefault(false)
    }

    /**
     * Sends an ask event and waits for a reply of a specific type.
     *
     * @param event The WebSocket event to send.
     * @param timeout The maximum time to wait for the reply.
     * @return The result of the reply wrapped in a `Result` object.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun <U : WebSocketEvent> ask(
        event: T,
        timeout: Duration = 10.seconds
    ): Result<U> {

        // Waiting for the connection and waiting for the reply each use the full timeout, so a
        // call can take up to twice the timeout.
        if (connectionState == ConnectionState.DISCONNECTED) {
            if (!waitConnection(timeout)) {
                return Result.failure(Exception("Connection timeout exceeded"))
            }
        }

        return withContext(Dispatchers.IO) {

            val id = UUID.randomUUID().toString()
            val envelope = WebSocketEnvelope.Ask(id, event)

            val serialized = runCatching {
                serializeEnvelope(envelope)
            }.getOrElse {
                return@withContext Result.failure<U>(it)
            }

            val ackChannel =
                Channel<WebSocketEvent>(1)

            // Closes any channel already registered under this id, so the id maps to one waiting
            // call.
            ackCallbacks[id]?.close()
            ackCallbacks[id] = ackChannel

            if (!outgoingChannel.trySend(OutgoingMessage(serialized)).isSuccess) {
                ackCallbacks.remove(id)
                return@withContext Result.failure(Exception("Failed to queue message"))
            }

            val result =
                runCatching {
                    withTimeout(timeout) {
                        ackChannel.receive()
                    }
                }

            // Runs after success, timeout or failure alike, so no entry outlives its call.
            ackCallbacks.remove(id)

            result.map { it as U }
        }
    }

    /**
     * Sends a reply event with the appropriate ID.
     *
     * @param id The ID of the original ask event.
     * @param event The reply event.
     * @return Boolean indicating whether the reply was successfully queued for sending.
     */
    private suspend fun reply(id: String, event: T): Boolean {
        return withContext(Dispatchers.IO) {
            if (connectionState == ConnectionState.DISCONNECTED) {
                // Uses the default 5-second wait. False here means the reply is not queued.
                if (!waitConnection()) return@withContext false
            }

            runCatching {
                val jsonStr = serializeEnvelope(WebSocketEnvelope.Reply(id, event))
                outgoingChannel.trySend(OutgoingMessage(jsonStr)).isSuccess
            }.getOrDefault(false)
        }
    }

    /**
     * Waits for the WebSocket connection to be established.
     *
     * @param timeout The maximum time to wait for the connection.
     * @return Boolean indicating whether the connection was established within the timeout.
     */
    private suspend fun waitConnection(timeout: Duration = 5.seconds): Boolean {
        // Fast path that avoids registering a waiter when already connected.
        if (connectionState == ConnectionState.CONNECTED) return true

        // The channel holds the wake-up sent before receive is reached, and the state is read
        // again in case the connection opened before the waiter was registered.
        val key = UUID.randomUUID()
        val channel = Channel<Unit>(1)
        connectionWaiters[key] = channel
        if (connectionState == ConnectionState.CONNECTED) channel.trySend(Unit)

        val result = runCatching {
            withTimeout(timeout) { channel.receive() }
        }

        connectionWaiters.remove(key)

        // True only if an Open event woke this waiter before the timeout.
        return result.isSuccess
    }

    /**
     * Serializes a WebSocket event envelope to a string.
     *
     * @param envelope The WebSocket event envelope to serialize.
     * @return The serialized string representation of the envelope.
     */
    private fun serializeEnvelope(envelope: WebSocketEnvelope<T>): String {
        return config.serializer.transformer.encodeToString(
            serializer = WebSocketEnvelope.serializer(config.serializer.serializer),
            value = envelope
        )
    }

    /**
     * Deserializes a string into a WebSocket event envelope.
     *
     * @param text The string to deserialize into a WebSocket event envelope.
     * @return The deserialized WebSocket event envelope.
     */
    private fun deserializeEnvelope(text: String): WebSocketEnvelope<T> {
        // A decoding error is thrown to the calling coroutine.
        return config.serializer.transformer.decodeFromString(
            deserializer = WebSocketEnvelope.serializer(config.serializer.serializer),
            string = text
        )
    }
}
