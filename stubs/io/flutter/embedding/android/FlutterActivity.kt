// Stand-in for Flutter's FlutterActivity (the Activity that hosts the engine), which is not served
// here. It hands the permission results that Android delivers to its plugins' listeners.
package io.flutter.embedding.android

import android.app.Activity
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

open class FlutterActivity : Activity() {
    val pluginBinding = ActivityPluginBinding(this)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        pluginBinding.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
