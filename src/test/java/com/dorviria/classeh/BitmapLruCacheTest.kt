/*
 * Checks that BitmapLruCache counts its size in kilobytes and recycles a bitmap only when it is
 * evicted, not when it is replaced under the same key.
 */
package com.dorviria.classeh

import android.graphics.Bitmap
import app.download.BitmapLruCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BitmapLruCacheTest {
    @Test
    fun cacheIsSizedInKilobytesAndRecyclesOnlyWhatItEvicts() {
        val cache = BitmapLruCache(40)
        // 64 × 64 pixels × 4 bytes = 16,384 bytes, which is 16 KB.
        val bitmaps = List(3) { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888) } // 16 KB each
        cache.put("a", bitmaps[0])
        cache.put("a", bitmaps[1])
        assertFalse(bitmaps[0].isRecycled)
        cache.put("b", bitmaps[2])
        // Keys a and b at 16 KB each make 32 of the 40 KB limit.
        assertEquals(32, cache.size())
        cache.put("c", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888))
        // Adding c makes 48 KB, which is over 40, so the least recently used key a, now holding
        // bitmaps[1], is evicted and recycled.
        assertTrue(bitmaps[1].isRecycled)
        assertFalse(bitmaps[2].isRecycled)
    }
}
