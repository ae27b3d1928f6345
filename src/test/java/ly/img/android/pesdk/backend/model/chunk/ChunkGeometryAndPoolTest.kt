package ly.img.android.pesdk.backend.model.chunk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChunkGeometryAndPoolTest {

    private class Item : Recyclable {
        var resets = 0
        override var alsoRecyclable: Recyclable? = null
        override fun onRecycle() {
            resets++
        }
        override fun recycle() = Pool.recycle(this)

        /**
         * The pool keeps at most two idle items.
         */
        companion object Pool : Recycler<Item>(2, { Item() })
    }

    private fun assertRect(l: Float, t: Float, r: Float, b: Float, rect: MultiRect) {
        assertEquals(l, rect.left, 0.01f)
        assertEquals(t, rect.top, 0.01f)
        assertEquals(r, rect.right, 0.01f)
        assertEquals(b, rect.bottom, 0.01f)
    }

    @Test
    fun centeredRectFitsOrFillsTheAreaAndIsCentred() {
        // Wide source in a square area: fit touches the sides, fill touches top and bottom.
        assertRect(0f, 250f, 1000f, 750f, MultiRect.generateCenteredRect(400f, 200f, 1000, 1000))
        val target = MultiRect.obtain()
        // 400x200 in 1000x1000: fit scales by 2.5 to 1000x500 at top 250, and fill scales by 5 to
        // 2000x1000 at left -500. The result is written into target and returned.
        val fill = MultiRect.generateCenteredRect(target, 400.0, 200.0, 1000f, 1000f, true)
        assertSame(target, fill)
        assertRect(-500f, 0f, 1500f, 1000f, fill)
        // Tall source in a wide area, as the PNG saver clamps 5000x3000 to 4096 wide.
        assertRect(250f, 0f, 350f, 200f, MultiRect.generateCenteredRect(50f, 100f, 600.0, 200.0))
        // The scale is min(4096 / 5000, 3000 / 3000) = 0.8192, which gives 4096x2457.6 with top
        // (3000 - 2457.6) / 2 = 271.2.
        val png = MultiRect.generateCenteredRect(5000f, 3000f, 4096.0, 3000.0)
        assertRect(0f, 271.2f, 4096f, 2728.8f, png)
    }

    @Test
    fun recycleFollowsTheChainAndPoolsEachObjectOnce() {
        repeat(2) { Item.obtain() } // drain what earlier tests left in the pool
        val a = Item()
        val b = Item()
        a.alsoRecyclable = b
        // Recycling follows alsoRecyclable: both objects are reset and the link is cleared.
        a.recycle()
        assertEquals(1, a.resets)
        assertEquals(1, b.resets)
        assertNull(a.alsoRecyclable)
        a.recycle() // a second recycle must not put a into the pool twice
        val first = Item.obtain()
        val second = Item.obtain()
        assertNotSame(first, second)
        // The pool then holds exactly a and b.
        assertEquals(setOf(a, b), setOf(first, second))
        // The pool holds at most two idle objects.
        val extra = Item.obtain()
        first.recycle(); second.recycle(); extra.recycle()
        val again = listOf(Item.obtain(), Item.obtain(), Item.obtain())
        // Three recycled into a pool of two drops one, so only two of the three obtains return
        // pooled objects.
        assertEquals(2, again.count { it === first || it === second || it === extra })
    }

    @Test
    fun recyclerMarkRecyclesWhatWasAddedOnlyOnce() {
        val mark = RecyclerMark.obtain()
        // The counter is zeroed because a pooled item may carry resets from earlier recycles.
        val x = Item.obtainIn(mark).also { it.resets = 0 }
        val y = Item().also { mark.add(it) }
        // Recycling the mark recycles both the objects obtained into it and those added by hand.
        mark.recycle()
        assertEquals(1, x.resets)
        assertEquals(1, y.resets)
        // A reused mark starts empty: recycling it again leaves the earlier objects alone.
        RecyclerMark.obtain().recycle()
        assertEquals(1, x.resets)
        assertEquals(1, y.resets)
    }

    /**
     * Kotlin % keeps the sign of the dividend, so the second + 360 brings -160 to 200.
     */
    private fun norm(deg: Float) = ((deg % 360f) + 360f) % 360f

    @Test
    fun mapRotationAddsMatrixRotationAndReversesOnMirror() {
        val t = Transformation.obtain()
        t.postRotate(30f)
        assertEquals(40f, norm(t.mapRotation(10f)), 0.01f)
        // Mirror on x, then rotate 30: a direction at 10 degrees flips to 170, then turns to 200.
        t.reset()
        t.postScale(-1f, 1f)
        t.postRotate(30f)
        assertEquals(200f, norm(t.mapRotation(10f)), 0.01f)
        // A mirrored angle a becomes 180 - a, then + 30, so 75 maps to 210 - 75 = 135.
        assertEquals(norm(210f - 75f), norm(t.mapRotation(75f)), 0.01f)
        // The inverse maps the rotation back.
        val inverted = t.obtainInverted()
        assertEquals(10f, norm(inverted.mapRotation(t.mapRotation(10f))), 0.01f)
        inverted.recycle()
        t.recycle()
    }
}
