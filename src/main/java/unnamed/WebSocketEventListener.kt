package unnamed

import okhttp3.Response
import okhttp3.WebSocket
import okio.ByteString

/**
 * WebSocket 事件监听器，所有回调默认为空实现。
 */
public abstract class WebSocketEventListener {
    /**
     * Callbacks receive OkHttp's Response, WebSocket and ByteString. Only
     * onFailure's response may be null.
     */
    public open fun onOpen(webSocket: WebSocket, response: Response) {

        // 回调：获取客户端与服务器已经握手好了。

    }

    /**
     * 当接收到 Byte string 消息时调用
     */
    public open fun onMessageBytes(webSocket: WebSocket, bytes: ByteString) {}

    /**
     * 当接收到 TextMessage 消息时调用
     */
    public open fun onMessageText(webSocket: WebSocket, text: String) {}


    /**
     * 连接正在关闭时调用。
     *
     * @param code                 关闭码
     * @param reason               关闭原因
     */
    public open fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
    }
    /**
     * 连接已经关闭时调用。
     *
     * @param code                 关闭码
     * @param reason               关闭原因
     */
    public open fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
    }

    /**
     * 当发生异常时调用。
     */
    public open fun onFailure(
        webSocket: WebSocket,
        t: Throwable,
        response: Response?
    ) {
    }
}
