/*
 * Wraps one download's URL, status code and progress value into a string-keyed map through toMap.
 */
package app.download

internal class DownloadProgress(private val url: String,
                                private val state: DownloadStatus,
                                private val progress: Double) {
    fun toMap(): HashMap<String, Any> = hashMapOf(
        "url" to url,
        "state" to state.code,
        "progress" to progress
    )
}
