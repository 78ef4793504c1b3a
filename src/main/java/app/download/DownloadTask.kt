/*
 * Downloads one URL over HttpURLConnection into saveFolder/fileName, sending percentages to the
 * progress callback and the outcome to result. download runs the whole transfer in the calling
 * coroutine. cancel sets a flag and disconnects the live connection, and the read loop checks that
 * flag. Tasks are identified by URL alone.
 */
package app.download

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

internal class DownloadTask(val url: String,
                            private val saveFolder: String,
                            private val fileName: String,
                            private val progress: suspend (progress: Double) -> Unit,
                            private val result: suspend (Boolean, url: String) -> Unit) {
    /**
     * Once set, this flag stays set for the life of the task.
     */
    private var cancelled = false

    /**
     * Kept as a field so that cancel can disconnect a request in progress; it is null until
     * download opens it.
     */
    private var connection: HttpURLConnection? = null

    fun cancel() {
        connection?.disconnect()
        cancelled = true
    }

    suspend fun download() {
        val file = File(saveFolder, fileName)
        // Create new File if not exists or delete File if exists
        if (!file.exists()){
            file.createNewFile()
        }else{
            file.delete()
        }
        // Prepare File
        var outputStream: OutputStream? = null
        var inputStream: InputStream? = null
        try {
            // Open Stream and get content length
            connection = URL(url).openConnection() as HttpURLConnection
            connection!!.connect()
            // Any status other than 200 is reported as a failure before anything is written to the
            // file.
            if (connection!!.responseCode != HttpURLConnection.HTTP_OK) {
                connection!!.disconnect()
                result(false, this.url)
                return
            }
            // This is -1 when the server sends no length, and then progress is never reported.
            val fileLength = connection!!.contentLength

            // Read from URL input stream and write to file output stream
            inputStream = connection!!.inputStream
            outputStream = FileOutputStream(file)
            val data = ByteArray(4096)
            var timeStamp = System.currentTimeMillis()
            var total: Long = 0
            var count: Int
            // read returns -1 at end of stream; each chunk holds at most 4096 bytes.
            while (inputStream.read(data).also { count = it } != -1) {
                // Because the flag is checked before writing, the chunk just read is dropped on
                // cancel.
                if (cancelled){
                    break
                }
                total += count.toLong()
                if (fileLength > 0) {
                    // Update in a period of time
                    if (System.currentTimeMillis() - timeStamp >= 200){
                        timeStamp = System.currentTimeMillis()
                        // Reports are spaced at least 200 ms apart, so 100 may never arrive and
                        // completion comes only through result; for example, 512000 of 1024000
                        // bytes gives 50.0.
                        progress((total * 100).toDouble() / fileLength)
                    }
                }
                outputStream.write(data, 0, count)
            }
            outputStream.close()
            inputStream.close()
            connection!!.disconnect()
            // A cancelled download reports no result here, and its partial file is deleted.
            if (!cancelled){
                result(true, this.url)
            } else {
                file.delete()
            }
        } catch (e: Exception) {
            try {
                outputStream?.close()
                inputStream?.close()
                file.delete()
            } catch (ignored: IOException) { }
            connection?.disconnect()
            result(false, this.url)
        }
    }

    /**
     * Only url is compared, so two tasks for the same URL but different target files are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DownloadTask

        if (url != other.url) return false

        return true
    }

    override fun hashCode(): Int {
        return url.hashCode()
    }
}
