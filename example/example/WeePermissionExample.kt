/*
 * Exercises WeePermissionPlugin through a FlutterHost and BillingDataSource on a plain Activity,
 * printing each call and its outcome. The plugin half prepares a working folder of dated files, a
 * rotated JPEG and a loopback HTTP server. It then sends the channel methods in turn, plays the
 * permission dialogs with host.answer, and drains what the plugin sent back through sentBack. The
 * billing half waits for products to load before it launches purchases.
 */
package example

import android.app.Activity
import android.content.Intent
import android.media.ExifInterface
import android.net.Uri
import app.billing.BillingDataSource
import app.billing.ProductsListener
import app.billing.PurchaseCallback
import com.android.billingclient.api.ProductDetails
import com.sun.net.httpserver.HttpServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/**
 * The start: does the Flutter host's part for WeePermissionPlugin and an app's part for
 * BillingDataSource, and prints every call and what came back. Run: mvn test -Dtest=WeePermissionExample
 */
@RunWith(RobolectricTestRunner::class)
class WeePermissionExample {
    /**
     * Lazy, so the host and its FlutterActivity are made on first use in plugin(); billing() never
     * touches them.
     */
    private val host by lazy { FlutterHost() }

    @Test
    fun run() {
        plugin()
        // Independent of plugin(): it builds its own Activity instead of using the host's.
        billing()
    }

    private fun send(method: String, arguments: Any? = null) {
        println("$method ${arguments ?: ""}")
        // Methods that answer only through invokeMethod print FlutterHost.NO_REPLY here, and their
        // answer shows in the next sentBack.
        println("  result: ${host.call(method, arguments)}")
    }

    /** Prints what the plugin sent back through invokeMethod and the activity it started since the last call. */
    private fun sentBack() {
        host.invoked.forEach { (method, value) -> println("  invokeMethod $method: $value") }
        // Cleared so the next sentBack prints only what arrived after this one.
        host.invoked.clear()
        // nextStartedActivity takes the intent off the shadow's queue, so each started activity is
        // printed once.
        val started = shadowOf(host.activity).nextStartedActivity ?: return
        // A chooser carries its content URI on the inner send intent's EXTRA_STREAM, while the
        // settings intent carries it as data.
        val shared = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        println("  started: ${started.action} ${started.data ?: shared}")
    }

    private fun request(method: String, granted: Boolean, rationale: Boolean = false) {
        send(method)
        println("  the system ${if (granted) "grants" else "denies"}${if (rationale) ", with rationale" else ""}")
        // Must follow send: answer reads the permissions of the request the plugin just made.
        host.answer(granted, rationale)
        sentBack()
    }

    private fun plugin() {
        // Asked through the channel so the files land in the folder the plugin uses; the call also
        // creates it.
        val folder = File(host.call("getWorkingDir", "album") as String)
        val now = System.currentTimeMillis()
        // Age index times one minute: beach.jpg is now, notes.txt 1 min older, clip.mp4 2 min and
        // backup.tar.gz 3 min. rotated.jpg at 10 min is listed last.
        listOf("beach.jpg", "notes.txt", "clip.mp4", "backup.tar.gz").forEachIndexed { age, name ->
            File(folder, name).apply { writeText(name) }.setLastModified(now - age * 60_000L)
        }
        val photo = File(folder, "rotated.jpg")
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        // Orientation ROTATE_90, so checkExifImage below answers 90.
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}"); saveAttributes() }
        photo.setLastModified(now - 600_000L)
        val song = ByteArray(200_000) { it.toByte() }
        // Port 0 lets the system pick a free port, which is read back for the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/song.mp3") { it.sendResponseHeaders(200, song.size.toLong()); it.responseBody.use { out -> out.write(song) } }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/song.mp3"

        send("getWorkingDir", "album")
        send("getFileInFolder", folder.path)
        // Removes clip.mp4 and backup.tar.gz, whose last extension is gz, leaving beach.jpg,
        // notes.txt and rotated.jpg.
        send("cleanTypeInFolder", mapOf("folder" to folder.path, "ext" to listOf("gz", "mp4")))
        println("  left: ${folder.list()!!.sorted()}")
        // Only notes.txt is outside the excepts, so beach.jpg and rotated.jpg remain.
        send("cleanFileInFolder", mapOf("folder" to folder.path, "excepts" to listOf("rotated.jpg", "beach.jpg")))
        println("  left: ${folder.list()!!.sorted()}")
        send("setOrientation", "landscape")
        println("  requestedOrientation: ${host.activity.requestedOrientation}")
        request("requestCameraPermission", granted = true)
        send("checkCameraPermission")
        request("requestMicrophonePermission", granted = false)
        send("checkMicrophonePermission")
        request("requestStoragePermission", granted = false, rationale = true)
        send("checkStoragePermission")
        // Storage was denied with rationale, and notification is granted; the notification check
        // answers through invokeMethod, which the sentBack below prints.
        request("requestNotificationPermission", granted = true)
        send("checkNotificationPermission")
        sentBack()
        send("checkExifImage", mapOf("path" to photo.path))
        send("openAppSetting")
        sentBack()
        send("getTimeZone")
        send("downloadFile", mapOf("eventName" to "song", "folder" to folder.path, "url" to url, "fileName" to "song.mp3"))
        // Idles the main looper until one non-progress event arrives; progress events collected
        // before it are printed too.
        host.awaitEnd()
        host.events.forEach { println("  event: $it") }
        // Expected 200_000 bytes, the size of the served body.
        println("  song.mp3: ${File(folder, "song.mp3").length()} bytes")
        send("cancelDownload", url)
        send("shareImage", mapOf("data" to photo.readBytes(), "title" to "holiday"))
        sentBack()
        server.stop(0)
    }

    private fun billing() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val loaded = CountDownLatch(1)
        // The first list becomes subscriptions and the second in-app products, as the listener's
        // printout shows.
        val billing = BillingDataSource(activity, listOf("premium_month"), listOf("remove_ads"), object : ProductsListener {
            override fun onProductsLoaded(success: Boolean, inAppDetails: List<ProductDetails>, subsDetails: List<ProductDetails>) {
                println("onProductsLoaded success=$success inApp=${inAppDetails.map { it.productId }} subs=${subsDetails.map { it.productId }}")
                loaded.countDown()
            }
        })
        // The await's result is ignored, so after 10 s the purchases run even if loading never
        // finished.
        loaded.await(10, TimeUnit.SECONDS)
        val callback = object : PurchaseCallback {
            override fun onPurchased(productDetails: ProductDetails) = println("  onPurchased ${productDetails.productId}")
            override fun onCanceled() = println("  onCanceled")
            override fun onError() = println("  onError")
            override fun onProductNotFound() = println("  onProductNotFound")
        }
        // premium_month was loaded, so the store's cancelled flow gives onCanceled; lifetime was
        // never loaded, so it gives onProductNotFound.
        for (id in listOf("premium_month", "lifetime")) {
            println("launchPurchase $id")
            billing.launchPurchase(id, callback)
        }
    }
}
