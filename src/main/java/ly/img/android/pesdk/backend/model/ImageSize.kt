/*
 * Holds an image's stored size, its displayed size after rotation, and a bitmap config. Each
 * constructor ends in the primary one, which derives the displayed width and height from the
 * stored ones and the rotation. The aspect and isZero members read only the displayed values.
 * Instances pass through a Parcel, where writeToParcel and the Parcel constructor must keep the
 * same field order.
 */
package ly.img.android.pesdk.backend.model

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.IntRange
import androidx.annotation.Size
import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads

/**
 * This class will handle the image sizes realWidth and realHeight based on the rotation and
 * return the resulting size.
 * Normally the original size is the right.
 */
class ImageSize : Parcelable {
    /**
     * The resulting realWidth of the image
     */
    @IntRange(from = 0)
    @JvmField
    val width: Int

    /**
     * The resulting realHeight of the image
     */
    @IntRange(from = 0)
    @JvmField
    val height: Int

    /**
     * The original realWidth of the image
     */
    @IntRange(from = 0)
    @JvmField
    val realWidth: Int

    /**
     * The original realHeight of the image
     */
    @IntRange(from = 0)
    @JvmField
    var realHeight: Int
    /**
     * Rotation in degrees as given; it only decides whether width and height are swapped.
     */
    val rotation: Int
    @JvmField
    val config: Bitmap.Config
    /**
     * Displayed width over displayed height. For example, 1920x1080 at rotation 90 gives 1080/1920
     * = 0.5625.
     */
    val aspect: Float
        get() = if (isZero()) {
            // Returns 1.0 for an empty size, such as ZERO, so the division never runs with a zero
            // height.
            1.0f
        } else {
            width.toFloat() / height
        }

    fun isZero() = width <= 0 || height <= 0

    @JvmOverloads
    constructor(@IntRange(from = 0) width: Int, @IntRange(from = 0) height: Int, config: Bitmap.Config = Bitmap.Config.ARGB_8888, rotation: Int = 0) {
        this.realWidth = width
        this.realHeight = height
        this.rotation = rotation
        // Only a remainder of exactly 90 swaps the sides, as with 90 or 270. A rotation of -90
        // leaves -90 and keeps the order.
        if (rotation % 180 == 90) {
            this.width = height
            this.height = width
        } else {
            this.width = width
            this.height = height
        }
        this.config = config
    }

    constructor(width: Int, height: Int, rotation: Int = 0) : this(width, height, Bitmap.Config.ARGB_8888, rotation)
    constructor(size: IntArray, rotation: Int = 0) : this(size, Bitmap.Config.ARGB_8888, rotation)

    /**
     * Reads only the first two entries, as width and height. A shorter array throws.
     */
    @JvmOverloads
    constructor(@Size(value = 2) size: IntArray, config: Bitmap.Config = Bitmap.Config.ARGB_8888, rotation: Int = 0) :
        this(
            size[0],
            size[1],
            config,
            rotation
        )

    /**
     * Compares displayed width, displayed height and config only. So 100x200 at rotation 0 equals
     * 200x100 at rotation 90.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ImageSize

        if (width != other.width) return false
        if (height != other.height) return false
        if (config != other.config) return false

        return true
    }

    /**
     * Uses the same three fields as equals, so equal sizes hash alike.
     */
    override fun hashCode(): Int {
        var result = width
        result = 31 * result + height
        result = 31 * result + config.hashCode()
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The read order in the Parcel constructor below must match this write order exactly.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(realWidth)
        dest.writeInt(realHeight)
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeInt(rotation)
        // The config enum is written as a Serializable and cast back on read.
        dest.writeSerializable(config)
    }

    override fun toString(): String {
        return "ImageSize(width=$width, height=$height, realWidth=$realWidth, realHeight=$realHeight, rotation=$rotation, config=$config)"
    }

    companion object {
        @JvmField
        val ZERO = ImageSize(0, 0)

        @JvmField
        val CREATOR: Parcelable.Creator<ImageSize> = object : Parcelable.Creator<ImageSize> {
            override fun createFromParcel(source: Parcel): ImageSize {
                return ImageSize(source)
            }

            override fun newArray(size: Int): Array<ImageSize?> {
                return arrayOfNulls<ImageSize>(size)
            }
        }
    }

    /**
     * Copies the written fields directly and does not run the rotation swap again.
     */
    protected constructor(parcel: Parcel) {
        realWidth = parcel.readInt()
        realHeight = parcel.readInt()
        width = parcel.readInt()
        height = parcel.readInt()
        rotation = parcel.readInt()
        config = parcel.readSerializable() as Bitmap.Config
    }
}
