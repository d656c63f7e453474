package unnamed

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * Opens a web socket whose events go to a [WebSocketEventListener]: okhttp's text and byte
 * messages arrive as onMessageText / onMessageBytes, the rest under the same names.
 */
fun OkHttpClient.newWebSocket(request: Request, listener: WebSocketEventListener): WebSocket =
    newWebSocket(request, object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = listener.onOpen(webSocket, response)

        override fun onMessage(webSocket: WebSocket, text: String) = listener.onMessageText(webSocket, text)

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = listener.onMessageBytes(webSocket, bytes)

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) =
            listener.onClosing(webSocket, code, reason)

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
            listener.onClosed(webSocket, code, reason)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
            listener.onFailure(webSocket, t, response)
    })
