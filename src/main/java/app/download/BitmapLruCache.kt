/*
 * Caches bitmaps with their size counted as byteCount / 1024, so maxSize is in KiB; a 2 MiB bitmap
 * counts as 2048.
 */
package app.download

class BitmapLruCache(maxSize: Int) : android.util.LruCache<String, android.graphics.Bitmap>(maxSize) {
    override fun sizeOf(key: String, bitmap: android.graphics.Bitmap): Int = bitmap.byteCount / 1024

    override fun entryRemoved(
        evicted: Boolean,
        key: String,
        oldValue: android.graphics.Bitmap,
        newValue: android.graphics.Bitmap?
    ) {
        // Only evictions made to free space recycle the bitmap; one replaced by put or dropped by
        // remove is left intact.
        if (evicted && !oldValue.isRecycled) {
            oldValue.recycle()
        }
    }
}
