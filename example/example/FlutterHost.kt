package example

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import app.download.DownloadStatus
import app.download.WeePermissionPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Does the Flutter engine's and Dart's part for WeePermissionPlugin under Robolectric: attaches the
 * plugin to a FlutterActivity as Flutter does, reaches it only through the channel names, keeps what
 * it sends back, and plays the system's permission dialog.
 */
class FlutterHost {
    /**
     * Built and run through setup() so the plugin is attached to an activity that has gone through
     * its start-up lifecycle.
     */
    val activity: FlutterActivity = Robolectric.buildActivity(FlutterActivity::class.java).setup().get()
    private val messenger = BinaryMessenger()
    /** The plugin's invokeMethod calls, as method to arguments. */
    val invoked = mutableListOf<Pair<String, Any?>>()
    /**
     * Every event from the "WeePermissionDownload" stream in arrival order, progress events as
     * well as ends.
     */
    val events = mutableListOf<Map<*, *>>()

    init {
        val plugin = WeePermissionPlugin()
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(activity.applicationContext, messenger))
        plugin.onAttachedToActivity(activity.pluginBinding)
        // The plugin's invokeMethod calls come back on "wee_permission" as a MethodCall; the reply
        // callback is ignored.
        messenger.setDartHandler("wee_permission") { message, _ -> (message as MethodCall).let { invoked.add(it.method to it.arguments) } }
        messenger.setDartHandler("WeePermissionDownload") { event, _ -> events.add(event as Map<*, *>) }
        // Subscribes the way Dart's listen does, so the plugin has a listener before any download
        // starts; the reply is dropped.
        messenger.sendToPlatform("WeePermissionDownload", MethodCall("listen", null)) {}
    }

    /** Sends a call on "wee_permission" and gives the plugin's reply, or NO_REPLY when it sends none. */
    fun call(method: String, arguments: Any? = null): Any? {
        val replies = mutableListOf<Any?>()
        // check throws when sendToPlatform gives false.
        check(messenger.sendToPlatform("wee_permission", MethodCall(method, arguments)) { replies.add(it) })
        // single() throws if the plugin replied more than once to one call.
        return if (replies.isEmpty()) NO_REPLY else replies.single()
    }

    /** Answers the last permission request as the system would, granting or denying it. */
    fun answer(granted: Boolean, rationale: Boolean = false) {
        // Only the last request is answered, and the rationale flag is set for its first
        // permission only.
        val permissions = shadowOf(activity).lastRequestedPermission.requestedPermissions
        val app = shadowOf(activity.application)
        if (granted) app.grantPermissions(*permissions) else app.denyPermissions(*permissions)
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permissions[0], rationale)
        // A single result, so this answers a request of one permission.
        val results = intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)
        // Delivers the reply as the system's permission activity does: the request's own intent,
        // RESULT_OK, and the names and results extras.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
    }

    /** Idles the main looper, where the plugin sends its events, until [count] that are not progress have arrived (10 s at most), and gives those. */
    fun awaitEnds(count: Int): List<Map<*, *>> {
        // After 10 s this gives whatever ends have arrived, possibly fewer than count.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Events posted to the main looper from download threads are delivered only when it is
            // idled here.
            shadowOf(Looper.getMainLooper()).idle()
            val ends = events.filter { it["state"] != DownloadStatus.PROGRESS.code }
            if (ends.size >= count || System.currentTimeMillis() >= end) return ends
            Thread.sleep(10)
        }
    }

    /**
     * Null when no end event arrives within 10 s.
     */
    fun awaitEnd(): Map<*, *>? = awaitEnds(1).firstOrNull()

    companion object {
        // A reply of null is a real answer, so a missing reply needs a value of its own.
        const val NO_REPLY = "none sent"
    }
}
