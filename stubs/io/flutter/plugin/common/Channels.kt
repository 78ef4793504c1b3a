// Stand-in for Flutter's MethodCall, MethodChannel, EventChannel and PluginRegistry, which are not
// served here. They carry calls and events over the BinaryMessenger stand-in.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /** Reads one value from a map of arguments. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.MessageHandler { message, reply ->
                it.onMethodCall(message as MethodCall, object : Result {
                    override fun success(result: Any?) = reply(result)
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply(ErrorReply(errorCode, errorMessage, errorDetails))
                })
            }
        })
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.send(name, MethodCall(method, arguments))
    }
}

/** What Dart receives, as a PlatformException, when the platform side answers with Result.error. */
data class ErrorReply(val code: String, val message: String?, val details: Any?)

/** Dart opens and closes the stream with the calls "listen" and "cancel"; events come back on the same name. */
class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.MessageHandler { message, reply ->
                val call = message as MethodCall
                // This sink keeps sending after cancel, whereas Flutter drops events from a
                // cancelled sink.
                if (call.method == "listen") it.onListen(call.arguments, EventSink { event -> messenger.send(name, event) })
                else it.onCancel(call.arguments)
                reply(null)
            }
        })
    }
}

interface PluginRegistry {
    fun interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
    }
}
