// Stand-in for androidx.exifinterface's ExifInterface, which is not served here: it hands on to
// the platform's android.media.ExifInterface.
package androidx.exifinterface.media

class ExifInterface(path: String) {
    private val exif = android.media.ExifInterface(path)

    fun getAttributeInt(tag: String, defaultValue: Int) = exif.getAttributeInt(tag, defaultValue)

    companion object {
        const val TAG_ORIENTATION = android.media.ExifInterface.TAG_ORIENTATION
        const val ORIENTATION_UNDEFINED = android.media.ExifInterface.ORIENTATION_UNDEFINED
        const val ORIENTATION_ROTATE_90 = android.media.ExifInterface.ORIENTATION_ROTATE_90
        const val ORIENTATION_ROTATE_180 = android.media.ExifInterface.ORIENTATION_ROTATE_180
        const val ORIENTATION_ROTATE_270 = android.media.ExifInterface.ORIENTATION_ROTATE_270
    }
}
