// Stand-in for Flutter's BinaryMessenger (the engine's link between Dart and the platform side),
// which is not served here. Messages pass as objects instead of encoded bytes.
package io.flutter.plugin.common

/**
 * The plugin registers its handlers by channel name with setMessageHandler and reaches Dart with
 * send. The host side, in place of Dart, registers its own with setDartHandler and reaches the
 * plugin with sendToPlatform.
 */
class BinaryMessenger {
    fun interface MessageHandler {
        fun onMessage(message: Any?, reply: (Any?) -> Unit)
    }

    private val platformHandlers = HashMap<String, MessageHandler>()
    private val dartHandlers = HashMap<String, MessageHandler>()

    fun setMessageHandler(channel: String, handler: MessageHandler?) {
        if (handler == null) platformHandlers.remove(channel) else platformHandlers[channel] = handler
    }

    fun setDartHandler(channel: String, handler: MessageHandler) {
        dartHandlers[channel] = handler
    }

    fun send(channel: String, message: Any?) {
        dartHandlers[channel]?.onMessage(message) {}
    }

    /** Returns false when nothing is registered under the channel. */
    fun sendToPlatform(channel: String, message: Any?, reply: (Any?) -> Unit): Boolean {
        val handler = platformHandlers[channel] ?: return false
        handler.onMessage(message, reply)
        return true
    }
}
