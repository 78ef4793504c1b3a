/*
 * Lists the download states, each with the integer code that DownloadProgress.toMap emits.
 */
package app.download

internal enum class DownloadStatus(val code: Int) {
    PROGRESS(1),
    DONE(2),
    ERROR(3)
}
