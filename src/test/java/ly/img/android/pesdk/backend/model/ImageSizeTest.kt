/*
 * A 90-degree rotation swaps the sides. width and height, and hence aspect and equality, use the
 * rotated sides, while the rotation itself survives a Parcel round trip.
 */
package ly.img.android.pesdk.backend.model

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageSizeTest {
    @Test
    fun rotationSwapsSidesAndKeepsEqualityAndParcel() {
        val size = ImageSize(400, 300, rotation = 90)
        assertEquals(300, size.width)
        assertEquals(400, size.height)
        assertEquals(0.75f, size.aspect, 0.0001f)
        // A zero side yields an aspect of 1, not 0.
        assertEquals(1f, ImageSize(0, 10).aspect, 0f)
        assertEquals(ImageSize(300, 400), size)
        assertNotEquals(ImageSize(400, 300), size)

        val parcel = Parcel.obtain()
        size.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val back = ImageSize.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        assertEquals(size, back)
        assertEquals(90, back.rotation)
    }
}
