package ru.calnovia.arcaniacart.core.websocket.client

import kotlinx.coroutines.channels.Channel
import okhttp3.Response
import okhttp3.WebSocket

/**
 * A class that extends the [okhttp3.WebSocketListener],
 * it's used to operate and process WebSocket events,
 * such as opening and receiving messages.
 *
 * @property channel A channel of type [ControlEvent] that is used to manage and process various WebSocket events.
 */
class WebSocketListener(private val channel: Channel<ControlEvent>) : okhttp3.WebSocketListener() {

    /**
     * Control events that it handles.
     */
    sealed class ControlEvent {
        data object Open : ControlEvent()
        data class ReceivedMessage(val text: String) : ControlEvent()
        data class Closed(val code: Int, val reason: String) : ControlEvent()
        /**
         * The response is null when the failure happens before any HTTP response arrives.
         */
        data class Failure(val throwable: Throwable, val response: Response?) : ControlEvent()
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        // trySend never blocks the OkHttp callback thread. If the channel is full or closed, the
        // event is dropped and the result is ignored.
        channel.trySend(ControlEvent.Open)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        channel.trySend(ControlEvent.ReceivedMessage(text))
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // Answers the peer's close, so that onClosed follows. OkHttp refuses reserved codes such
        // as 1005, which it reports when the peer gave none, so the answer is a normal closure.
        webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        channel.trySend(ControlEvent.Closed(code, reason))
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        channel.trySend(ControlEvent.Failure(t, response))
    }
}
