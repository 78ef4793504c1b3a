/*
 * Drives WeePermissionPlugin as Dart would, through a fresh FlutterHost per test and the channel
 * names. Replies come back from call, and answers sent through invokeMethod are read from
 * host.invoked. Download progress and ends are events the host collects, awaited with awaitEnd and
 * awaitEnds. Permission dialogs are played by host.answer, and started activities are read from
 * the activity's shadow. Each test works in a "work" folder under filesDir. Download tests add
 * contexts to one loopback HttpServer and start it, and stopServer stops it after every test.
 */
package app.download

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import example.FlutterHost
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.ErrorReply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class WeePermissionPluginTest {
    private lateinit var host: FlutterHost
    private lateinit var activity: FlutterActivity
    private lateinit var folder: File
    /**
     * Binds at creation on a system-chosen port, so url() knows the port before the server starts.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before
    fun attach() {
        host = FlutterHost()
        activity = host.activity
        folder = File(activity.filesDir, "work").apply { mkdirs() }
    }

    @After
    fun stopServer() = server.stop(0)

    private fun call(method: String, arguments: Any? = null) = host.call(method, arguments)

    /**
     * Each file's content is its own name; the files are returned in argument order.
     */
    private fun files(vararg names: String) = names.map { File(folder, it).apply { writeText(it) } }

    @Test
    fun getWorkingDirAnswersTheCreatedPrivateFolder() {
        val dir = call("getWorkingDir", "videos") as String
        // The working folder is the app's private "app_" directory for the given name, with a
        // trailing slash.
        assertTrue(dir.endsWith("/app_videos/"))
        assertTrue(File(dir).isDirectory)
        assertEquals(dir, WeePermissionPlugin.getWorkingDirectory(activity.application, "videos"))
    }

    @Test
    fun getFileInFolderListsNewestFirstAndNothingForWhatIsNoFolder() {
        val now = System.currentTimeMillis()
        // Ages in ms are old.txt 3000, new.jpg 1000 and mid.png 2000, so newest first is new, mid,
        // old.
        files("old.txt", "new.jpg", "mid.png").zip(listOf(3000, 1000, 2000)).forEach { (file, age) -> file.setLastModified(now - age) }
        assertEquals(listOf("new.jpg", "mid.png", "old.txt"), call("getFileInFolder", folder.path))
        // A plain file instead of a folder answers an empty list, not an error.
        assertEquals(listOf<String>(), call("getFileInFolder", File(folder, "old.txt").path))
    }

    @Test
    fun cleanFileInFolderKeepsTheExceptedNamesAndAnswersAnErrorForAMissingFolder() {
        files("keep.txt", "a.jpg", "b.png")
        // A null reply means success.
        assertEquals(null, call("cleanFileInFolder", mapOf("folder" to folder.path, "excepts" to listOf("keep.txt"))))
        assertEquals(listOf("keep.txt"), folder.list()!!.toList())
        val missing = File(folder, "missing").path
        assertEquals("Clean Folder", (call("cleanFileInFolder", mapOf("folder" to missing, "excepts" to listOf<String>())) as ErrorReply).code)
    }

    @Test
    fun cleanTypeInFolderMatchesTheLastExtensionOnlyAndAnswersAnErrorForAMissingFolder() {
        // With ext tar and jpg, b.tar, d.jpg and the file named just "jpg" are removed. a.tar.gz
        // is kept because its last extension is gz, and c.JPG because the match is case-sensitive.
        files("a.tar.gz", "b.tar", "jpg", "c.JPG", "d.jpg")
        assertEquals(null, call("cleanTypeInFolder", mapOf("folder" to folder.path, "ext" to listOf("tar", "jpg"))))
        assertEquals(setOf("a.tar.gz", "c.JPG"), folder.list()!!.toSet())
        val missing = File(folder, "missing").path
        assertEquals("Clean Folder", (call("cleanTypeInFolder", mapOf("folder" to missing, "ext" to listOf("jpg"))) as ErrorReply).code)
    }

    @Test
    fun setOrientationSetsTheActivityOrientationAndIgnoresUnknownValues() {
        call("setOrientation", "landscape")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        call("setOrientation", "sideways")
        // The unknown "sideways" leaves the previous landscape setting in place.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        call("setOrientation", "both")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.requestedOrientation)
        call("setOrientation", "portrait")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun checkPermissionCallsAnswerWhetherGrantedAndNotificationAs1Or0ThroughInvokeMethod() {
        assertEquals(false, call("checkCameraPermission"))
        // The notification check sends no reply; it answers 0 through invokeMethod instead.
        assertEquals(FlutterHost.NO_REPLY, call("checkNotificationPermission"))
        assertEquals("notificationPermission" to 0, host.invoked.removeLast())
        shadowOf(activity.application).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS
        )
        assertEquals(true, call("checkCameraPermission"))
        assertEquals(true, call("checkMicrophonePermission"))
        // Storage is checked against READ_MEDIA_IMAGES, the permission granted above.
        assertEquals(true, call("checkStoragePermission"))
        call("checkNotificationPermission")
        assertEquals("notificationPermission" to 1, host.invoked.removeLast())
    }

    /**
     * The result of a request comes through invokeMethod, so the last invoked pair is returned.
     */
    private fun answer(method: String, granted: Boolean, rationale: Boolean = false): Pair<String, Any?> {
        call(method)
        host.answer(granted, rationale)
        return host.invoked.removeLast()
    }

    @Test
    fun requestPermissionCallsAskTheSystemAndSendTheGrantedResult() {
        assertEquals("cameraPermission" to 1, answer("requestCameraPermission", true))
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        assertEquals("microphonePermission" to 1, answer("requestMicrophonePermission", true))
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        assertEquals("storagePermission" to 1, answer("requestStoragePermission", true))
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // The notification request answers under notificationPermissionResult, not the
        // notificationPermission name used by its check.
        assertEquals("notificationPermissionResult" to 1, answer("requestNotificationPermission", true))
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun deniedResultsFollowTheRationaleAndTheAskedAndDeniedFlagsOfEachPermission() {
        // An interrupted request delivers empty arrays; it answers 0 and counts as no ask.
        call("requestCameraPermission")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("cameraPermission" to 0, host.invoked.removeLast())
        // Plain denial after the interrupted request answers 2.
        assertEquals("cameraPermission" to 2, answer("requestCameraPermission", false))
        // With rationale shown, the denial answers 0.
        assertEquals("cameraPermission" to 0, answer("requestCameraPermission", false, rationale = true))
        // Without rationale, it is 2 again.
        assertEquals("cameraPermission" to 2, answer("requestCameraPermission", false))
        // The camera's answers leave the microphone's flags alone.
        assertEquals("microphonePermission" to 1, answer("requestMicrophonePermission", true))
        // For the microphone, the first denial after a grant answers 0 and the next one 2.
        assertEquals("microphonePermission" to 0, answer("requestMicrophonePermission", false))
        assertEquals("microphonePermission" to 2, answer("requestMicrophonePermission", false))
    }

    @Test
    fun checkExifImageAnswersTheRotationInDegrees() {
        val photo = File(folder, "photo.jpg")
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        for ((orientation, degrees) in listOf(ExifInterface.ORIENTATION_ROTATE_90 to 90, ExifInterface.ORIENTATION_ROTATE_180 to 180,
            ExifInterface.ORIENTATION_ROTATE_270 to 270, ExifInterface.ORIENTATION_FLIP_HORIZONTAL to 0)) {
            ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
            assertEquals(degrees, call("checkExifImage", mapOf("path" to photo.path)))
        }
        // A missing file also answers 0 rather than an error.
        assertEquals(0, call("checkExifImage", mapOf("path" to File(folder, "missing.jpg").path)))
    }

    @Test
    fun openAppSettingStartsThisAppsDetailsPage() {
        call("openAppSetting")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals(Uri.parse("package:com.wee.flutter.permission.wee_permission"), intent.data)
        // NEW_TASK is set on the settings intent.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun getTimeZoneAnswersTheDefaultRegion() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"))
        assertEquals("Asia/Ho_Chi_Minh", call("getTimeZone"))
    }

    @Test
    fun shareImageWritesTheBytesAndSharesThemThroughTheFileProvider() {
        // The bytes go to cacheDir under the title plus ".jpg". The content URI comes from the
        // FileProvider root named "cache", and the chooser carries the title.
        call("shareImage", mapOf("data" to byteArrayOf(1, 2, 3), "title" to "card"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("card", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/*", send.type)
        assertEquals(Uri.parse("content://com.wee.flutter.permission.wee_permission/cache/card.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals(listOf<Byte>(1, 2, 3), File(activity.cacheDir, "card.jpg").readBytes().toList())
    }

    /**
     * Events arrive on the WeePermissionDownload channel the host listens to, whatever eventName
     * is sent.
     */
    private fun download(path: String, fileName: String) = call("downloadFile", mapOf(
        "eventName" to "download", "folder" to folder.path, "fileName" to fileName, "url" to url(path)
    ))

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @Test
    fun downloadFileWritesTheFileAndSendsDone() {
        val body = ByteArray(10_000) { it.toByte() }
        server.createContext("/file.bin") { it.sendResponseHeaders(200, body.size.toLong()); it.responseBody.use { out -> out.write(body) } }
        server.start()
        download("/file.bin", "file.bin")
        // The end event carries the URL, the done state and progress as the Double 100.0.
        assertEquals(mapOf("url" to url("/file.bin"), "state" to 2, "progress" to 100.0), host.awaitEnd())
        assertEquals(body.toList(), File(folder, "file.bin").readBytes().toList())
    }

    @Test
    fun downloadsEndingTogetherEachKeepTheirFileAndSendDone() {
        // Eight server threads let many responses finish at once, testing that concurrent
        // downloads keep separate files.
        server.executor = Executors.newFixedThreadPool(8)
        server.createContext("/") { it.sendResponseHeaders(200, 10); it.responseBody.use { out -> out.write(ByteArray(10)) } }
        server.start()
        repeat(200) { download("/f$it", "f$it") }
        // All 200 end as DONE; if awaitEnds hits its 10 s limit, it returns fewer and the list
        // comparison fails.
        assertEquals(List(200) { DownloadStatus.DONE.code }, host.awaitEnds(200).map { it["state"] })
        assertEquals(200, folder.list()!!.size)
    }

    @Test
    fun downloadAnsweredOtherThan200SendsError() {
        // Length -1 sends a 404 with no body.
        server.createContext("/missing") { it.sendResponseHeaders(404, -1); it.close() }
        server.start()
        download("/missing", "missing.bin")
        assertEquals(DownloadStatus.ERROR.code, host.awaitEnd()!!["state"])
    }

    @Test
    fun cancelDownloadStopsTheTaskAndASecondTaskForTheSameUrlIsSkipped() {
        val requests = AtomicInteger()
        val sending = CountDownLatch(1)
        val ended = CountDownLatch(1)
        server.createContext("/slow") {
            requests.incrementAndGet()
            // 1000 chunks of 4096 bytes, 20 ms apart, keep the first download running while the
            // second is sent.
            it.sendResponseHeaders(200, 4096L * 1000)
            try {
                // The first flushed chunk opens the sending latch, so the second request is sent
                // only while the first is in progress.
                repeat(1000) { _ -> it.responseBody.write(ByteArray(4096)); it.responseBody.flush(); sending.countDown(); Thread.sleep(20) }
            } catch (e: IOException) {
            }
            ended.countDown()
        }
        server.start()
        download("/slow", "slow.bin")
        assertTrue(sending.await(10, TimeUnit.SECONDS))
        download("/slow", "again.bin")
        val end = System.currentTimeMillis() + 10_000
        // The refusal is logged off the test thread, so the log is polled for up to 10 s.
        while (ShadowLog.getLogsForTag("WeeDownload").isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
        assertEquals("Has contain download task", ShadowLog.getLogsForTag("WeeDownload").single().msg)

        // The server would need 20 s for the whole body; cancelling closes the connection long before.
        call("cancelDownload", url("/slow"))
        assertTrue(ended.await(10, TimeUnit.SECONDS))
        // Delivers any events the cancelled task posted to the main looper before checking that
        // none was DONE.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(host.events.none { it["state"] == DownloadStatus.DONE.code })
        // One request means the second download for the same URL never reached the server.
        assertEquals(1, requests.get())
        assertFalse(File(folder, "again.bin").exists())
    }
}
