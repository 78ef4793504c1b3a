/*
 * Bridges a Flutter app to Android for runtime permissions, app-private folders, file cleanup,
 * downloads, EXIF rotation, image sharing and device settings. Calls arrive on the
 * "wee_permission" method channel and are dispatched by onMethodCall. Quick queries reply through
 * the Result, while permission requests answer later from onRequestPermissionsResult by invoking
 * methods back on the same channel. Download progress and completion go out as maps on the
 * "WeePermissionDownload" event channel, whose sink is stored by onListen. The engine must attach
 * first to set appContext and channel, and an activity must attach before any call that uses
 * activity!!.
 */
package app.download

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.time.ZoneId
import java.util.Arrays
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** WeePermissionPlugin */
class WeePermissionPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
    PluginRegistry.RequestPermissionsResultListener, EventChannel.StreamHandler {

    /**
     * Set on each activity attach or config-change reattach; every branch that uses activity!!
     * throws until it has been set.
     */
    private var activity: FlutterActivity? = null
    /**
     * Application context from the engine binding, used by shareImage for the cache directory and
     * the FileProvider lookup.
     */
    private lateinit var appContext: Context
    /**
     * Each asked and denied pair drives the 0/1/2 answer in onRequestPermissionsResult; the flags
     * are only ever set to true, so they hold for the life of this plugin instance.
     */
    private var storagePermissionAsked = false
    private var storagePermissionDenied = false

    private var cameraPermissionAsked = false
    private var cameraPermissionDenied = false

    private var microphonePermissionAsked = false
    private var microphonePermissionDenied = false

    private var notificationPermissionAsked = false
    private var notificationPermissionDenied = false

    private lateinit var channel: MethodChannel
    /**
     * Null until Dart listens on the event channel; download events sent before then are dropped
     * by the safe calls.
     */
    private var eventSink: EventChannel.EventSink? = null


    /**
     * Each permission uses its own code so onRequestPermissionsResult can tell which request a
     * result belongs to.
     */
    private val storageRequestCode = 1996
    private val cameraRequestCode = 1997
    private val microphoneRequestCode = 1998
    private val notificationRequestCode = 1999

    /**
     * The cast requires the host to be a FlutterActivity. Registering as the permissions listener
     * here is what routes system dialog results back to onRequestPermissionsResult.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity as FlutterActivity
        binding.addRequestPermissionsResultListener(this)
    }

    /**
     * Runs before activity attach; it creates the method channel handled by onMethodCall and the
     * event channel whose stream handler is this plugin.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        appContext = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "wee_permission")
        channel.setMethodCallHandler(this)
        EventChannel(flutterPluginBinding.binaryMessenger, "WeePermissionDownload").setStreamHandler(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {}

    /**
     * Downloads in flight, keyed by url for cancellation. IO coroutines and the main thread both
     * touch it, so every access takes the list's own lock.
     */
    private val downloadTasks: MutableList<DownloadTask> = mutableListOf()

    /**
     * Requires API 23 because Activity.requestPermissions and shouldShowRequestPermissionRationale
     * exist only from then.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getWorkingDir" -> {
                // The argument is a bare folder name; the reply is the absolute path from
                // getWorkingDirectory, ending in a slash.
                val folderName = call.arguments as String
                result.success(getWorkingDirectory(activity!!, folderName))
            }
            "getFileInFolder" -> {
                val folderPath = call.arguments as String
                val directory = File(folderPath)
                if (directory.isDirectory) {
                    val listFile = directory.listFiles()
                    // Sort by newest modify file first -> last
                    val newestFirst = { f1: File, f2: File -> f2.lastModified().compareTo(f1.lastModified()) }
                    // The comparator swaps f1 and f2 so larger lastModified values come first;
                    // files modified at 300, 100 and 200 come out as 300, 200, 100. Only names are
                    // returned, not full paths.
                    Arrays.sort(listFile, newestFirst)
                    // convert to list name
                    val fileNames = listFile.map { it.name }
                    result.success(fileNames)
                } else {
                    // A path that is not a directory, including one that does not exist, answers
                    // an empty list rather than an error.
                    result.success(arrayListOf<String>())
                }
            }
            "cleanFileInFolder" -> {
                try {
                    // Arguments arrive as a map. excepts holds bare file names compared exactly,
                    // so "a.mp4" keeps only that file and not "A.mp4".
                    val folderPath = call.argument<String>("folder")!!
                    val ignoredList = call.argument<List<String>>("excepts")!!
                    val directory = File(folderPath)
                    val listFile = directory.listFiles()

                    Log.e("CleanTrash", "Folder has ${listFile.size} files")
                    listFile.forEach {
                        if (!ignoredList.contains(it.name)){
                            it.delete()
                        }
                    }
                    result.success(null)
                } catch (ex:Exception){
                    Log.e("Clean Folder", "Error clean folder")
                    ex.printStackTrace()
                    result.error("Clean Folder", ex.message, null)
                }
            }
            "cleanTypeInFolder" -> {
                try {
                    val folderPath = call.argument<String>("folder")!!
                    // ext holds extensions without the dot, compared case-sensitively against the
                    // text after the last dot.
                    val exts = call.argument<List<String>>("ext")!!
                    val directory = File(folderPath)
                    val listFile = directory.listFiles()

                    // With ext [mp4], "clip.final.mp4" yields "mp4" and is deleted, while
                    // "clip.MP4" is kept. A name with no dot is compared as a whole.
                    listFile.forEach { file ->
                        if (exts.contains(file.name.substringAfterLast("."))){
                            file.delete()
                        }
                    }
                    result.success(null)
                } catch (ex:Exception){
                    Log.e("Clean Folder", "Error clean folder")
                    ex.printStackTrace()
                    result.error("Clean Folder", ex.message, null)
                }
            }
            "setOrientation" -> {
                val orientation = call.arguments as String
                // Any other string leaves the requested orientation unchanged.
                when (orientation) {
                    "portrait" -> {
                        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                    "landscape" -> {
                        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }
                    "both" -> {
                        // FULL_SENSOR lets the sensor pick any of the four rotations.
                        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                    }
                }
            }
            "requestMicrophonePermission" -> {
                // The grant is not returned through result; onRequestPermissionsResult reports it
                // later as a microphonePermission call on the channel.
                activity!!.requestPermissions(
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    microphoneRequestCode
                )
            }
            "checkMicrophonePermission" -> {
                val granted = ContextCompat.checkSelfPermission(
                    activity!!,
                    Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED
                result.success(granted)
            }
            "requestCameraPermission" -> {
                // The outcome arrives later as a cameraPermission call on the channel, not through
                // result.
                activity!!.requestPermissions(
                    arrayOf(Manifest.permission.CAMERA),
                    cameraRequestCode
                )
            }
            "checkCameraPermission" -> {
                val granted =
                    ContextCompat.checkSelfPermission(
                        activity!!,
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                result.success(granted)
            }
            "requestStoragePermission" -> {
                var permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
                // From Android 13 the legacy storage permission is no longer granted, so the image
                // media permission is requested instead. The outcome arrives as storagePermission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    permission = Manifest.permission.READ_MEDIA_IMAGES
                }
                activity!!.requestPermissions(
                    arrayOf(permission),
                    storageRequestCode
                )
            }
            "checkStoragePermission" -> {
                // This picks the same permission as requestStoragePermission, so a check made
                // right after a grant agrees with it.
                var permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    permission = Manifest.permission.READ_MEDIA_IMAGES
                }
                val granted = ContextCompat.checkSelfPermission(
                    activity!!,
                    permission
                ) == PackageManager.PERMISSION_GRANTED

                result.success(granted)
            }
            "requestNotificationPermission" -> {
                // POST_NOTIFICATIONS is a runtime permission only from Android 13. The outcome
                // comes back as notificationPermissionResult, the same name the older-device
                // branch uses.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    activity!!.requestPermissions(
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        notificationRequestCode
                    )
                } else {
                    // The permission is not needed, it's always granted.
                    channel.invokeMethod("notificationPermissionResult", 1)
                }
            }

            "checkNotificationPermission" -> {
                // Below Android 13 notifications need no runtime grant, so granted stays true. The
                // answer goes back as a notificationPermission channel call with 1 or 0, not
                // through result.
                var granted = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    granted = ContextCompat.checkSelfPermission(
                                    activity!!,
                                    Manifest.permission.POST_NOTIFICATIONS
                                ) == PackageManager.PERMISSION_GRANTED
                }
                channel.invokeMethod("notificationPermission", if(granted) 1 else 0)
            }

            "checkExifImage" -> {
                // The reply is 0, 90, 180 or 270 from getPhotoRotation.
                val path = call.argument<String>("path")!!
                val deg = getPhotoRotation(path)
                result.success(deg)
            }

            "openAppSetting" -> {
                // Opens this app's page in system settings, where a permission reported as 2 can
                // still be granted by hand. NEW_TASK starts settings as its own task.
                val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val uri: Uri = Uri.fromParts("package", activity!!.packageName, null)
                intent.data = uri
                activity!!.startActivity(intent)
            }

            "getTimeZone" -> {
                // java.time.ZoneId needs API 26, so older devices read the same region id, such as
                // "Asia/Ho_Chi_Minh", from TimeZone.
                result.success(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        ZoneId.systemDefault().id
                    else
                        TimeZone.getDefault().id
                )
            }

            "cancelDownload" -> {
                // The argument is the url the download was started with, which is the key every
                // task and event uses.
                val url = call.arguments as String
                cancelDownloadTask(url)
            }

            "downloadFile" -> {
                val eventName = call.argument<String>("eventName")!!
                val folderPath = call.argument<String>("folder")!!
                val url = call.argument<String>("url")!!
                val fileName = call.argument<String>("fileName")!!
                // The coroutine runs the download on the IO pool so the platform thread stays
                // free. Progress and completion are reported only through the event channel.
                GlobalScope.launch {
                    withContext(Dispatchers.IO) {
                        val downloadTask = DownloadTask(
                            url,
                            folderPath,
                            fileName,
                            progress = { percent ->
                                withContext(Dispatchers.Main) {
                                    // Flutter event sinks must be called on the platform thread,
                                    // so each callback switches to Main before sending. Events
                                    // carry the url so Dart can tell concurrent downloads apart.
                                    eventSink?.success(
                                        DownloadProgress(
                                            url,
                                            DownloadStatus.PROGRESS,
                                            percent
                                        ).toMap()
                                    )
                                }
                            },
                            result = { success, taskUrl ->
                                withContext(Dispatchers.Main) {
                                    // Completion always reports 100.0, with DONE or ERROR chosen
                                    // from success, so a task that fails at 40 percent still ends
                                    // with an ERROR event at 100.0. After sending, the task is
                                    // removed from downloadTasks by taskUrl.
                                    eventSink?.success(
                                        DownloadProgress(
                                            url,
                                            if (success) DownloadStatus.DONE else DownloadStatus.ERROR,
                                            100.0
                                        ).toMap()
                                    )
                                }
                                cancelDownloadTask(taskUrl)
                            })
                        // contains uses DownloadTask equality, so this skips a task that compares
                        // equal to one already running. The list is shared with the main thread and
                        // other downloads, so the check and the add hold its lock together.
                        val running = synchronized(downloadTasks) {
                            downloadTasks.contains(downloadTask).also { if (!it) downloadTasks.add(downloadTask) }
                        }
                        // Only a task newly added to the list starts downloading; a duplicate is
                        // dropped after logging.
                        if (running) {
                            Log.e("WeeDownload", "Has contain download task")
                        } else {
                            downloadTask.download()
                        }
                    }
                }
            }

            "shareImage"->{
                // The image arrives as raw bytes and is written to the app cache as <title>.jpg,
                // replacing any earlier file of that name, so the chooser can share a content URI
                // instead of a file path.
                val image = call.argument<ByteArray>("data")
                val shareTitle = call.argument<String>("title")
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "image/*"

                val imageFile = File(appContext.cacheDir,"${shareTitle}.jpg").apply {
                    if (exists()) {
                        delete()
                    }
                }
                FileOutputStream(imageFile).use { stream -> stream.write(image!!) }
                // The authority string must match a FileProvider declared in the app manifest
                // whose paths cover the cache directory, or getUriForFile throws.
                val uri = FileProvider.getUriForFile(
                    appContext,
                    "com.wee.flutter.permission.wee_permission",
                    imageFile
                )
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                activity?.startActivity(Intent.createChooser(intent, shareTitle))
            }
        }
    }

    /**
     * Re-registers the listener after a configuration change, because the binding and activity are
     * new.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity as FlutterActivity
        binding.addRequestPermissionsResultListener(this)
    }

    /**
     * Runs under the same lock as the check at download start. It cancels only the first task with
     * this url, then removes every entry with it. Both cancelDownload from Dart and each task's
     * result callback call it, and when nothing matches, the list stays as it was.
     */
    fun cancelDownloadTask(url: String) = synchronized(downloadTasks) {
        val task = downloadTasks.find { it.url == url }
        task?.cancel()
        downloadTasks.removeAll {
            it.url == url
        }
        println("After remove ${downloadTasks.size}")
    }

    /**
     * Maps the EXIF orientation tag to degrees of rotation. Normal, undefined and mirrored
     * orientations give 0, as does a file whose EXIF cannot be read (IOException).
     */
    fun getPhotoRotation(photoPath: String): Int {
        var rotate = 0
        try {
            val exif = ExifInterface(photoPath)
            val orientation =
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotate = 90
                ExifInterface.ORIENTATION_ROTATE_180 -> rotate = 180
                ExifInterface.ORIENTATION_ROTATE_270 -> rotate = 270
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return rotate
    }

    /**
     * Each branch sends the first permission's outcome on the channel under its own method name
     * and returns true to mark the result handled.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        if (requestCode == storageRequestCode) {
            // An interrupted request delivers empty arrays. It is answered 0 and counts as no ask.
            if (grantResults.isEmpty()) { channel.invokeMethod("storagePermission", 0); return true }
            // 0 = undetermined
            // 1 = authorized
            // 2 = denied
            // With no rationale and no earlier ask this session, the result is 2. After an earlier
            // ask, the first such answer gives 0 and sets the denied flag, and any later one gives
            // 2. When the rationale should be shown, the result is always 0.
            val permission = if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                1
            } else if (!activity!!.shouldShowRequestPermissionRationale(permissions[0])) {
                if (!storagePermissionAsked) {
                    storagePermissionDenied = true
                    2
                } else if (!storagePermissionDenied) {
                    storagePermissionDenied = true
                    0
                } else {
                    2
                }
            } else {
                0
            }
            channel.invokeMethod("storagePermission", permission)
            storagePermissionAsked = true
            return true
        } else if (requestCode == cameraRequestCode) {
            // The camera branch uses the same scheme as storage. Trace: a first denial with the
            // rationale shown gives 0 and sets asked. A later denial with no rationale finds asked
            // but not denied, gives 0 and sets denied. Any denial after that gives 2.
            if (grantResults.isEmpty()) { channel.invokeMethod("cameraPermission", 0); return true }
            val permission = if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                1
            } else if (!activity!!.shouldShowRequestPermissionRationale(permissions[0])) {
                if (!cameraPermissionAsked) {
                    cameraPermissionDenied = true
                    2
                } else if (!cameraPermissionDenied) {
                    cameraPermissionDenied = true
                    0
                } else {
                    2
                }
            } else {
                0
            }
            channel.invokeMethod("cameraPermission", permission)
            cameraPermissionAsked = true
            return true
        } else if (requestCode == microphoneRequestCode) {
            if (grantResults.isEmpty()) { channel.invokeMethod("microphonePermission", 0); return true }
            val permission = if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                1
            } else if (!activity!!.shouldShowRequestPermissionRationale(permissions[0])) {
                if (!microphonePermissionAsked) {
                    microphonePermissionDenied = true
                    2
                } else if (!microphonePermissionDenied) {
                    microphonePermissionDenied = true
                    0
                } else {
                    2
                }
            } else {
                0
            }
            channel.invokeMethod("microphonePermission", permission)
            microphonePermissionAsked = true
            return true
        } else if(requestCode == notificationRequestCode){
            // Reported under notificationPermissionResult, the name requestNotificationPermission
            // also uses below Android 13 with 1, so Dart handles both paths in one place.
            if (grantResults.isEmpty()) { channel.invokeMethod("notificationPermissionResult", 0); return true }
            val permission = if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                1
            } else if (!activity!!.shouldShowRequestPermissionRationale(permissions[0])) {
                if (!notificationPermissionAsked) {
                    notificationPermissionDenied = true
                    2
                } else if (!notificationPermissionDenied) {
                    notificationPermissionDenied = true
                    0
                } else {
                    2
                }
            } else {
                0
            }
            channel.invokeMethod("notificationPermissionResult", permission)
            notificationPermissionAsked = true
            return true
        }
        // Unknown codes return false so other listeners still get their results.
        return false
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * Stores the sink that downloads report to; each new listen replaces the previous one.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
    }

    override fun onDetachedFromActivity() {
    }

    companion object {
        /**
         * getDir creates the folder if needed inside the app's private data directory, and the
         * system adds an "app_" prefix, so "videos" returns a path ending in "app_videos/". The
         * trailing slash lets callers append a file name directly.
         */
        fun getWorkingDirectory(context: Context, subFolder: String): String {
            val directory = context.getDir(subFolder, Context.MODE_PRIVATE)
            return directory.absolutePath + "/"
        }
    }
}
