package ly.img.android.pesdk.backend.exif

import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream

/**
 * The EXIF block of a JPEG (the TIFF data of its APP1 segment), edited in place.
 */
class Exify private constructor(private val tiff: ByteArray) {

    /** Tags that can be set; the value is the TIFF tag id in IFD0. */
    enum class TAG(val id: Int) {
        ORIENTATION(0x0112)
    }

    /**
     * The TIFF byte order is "II" for little endian, otherwise big endian. A block shorter than 8
     * bytes has no header and is read as big endian.
     */
    private val littleEndian = tiff.size >= 8 && tiff[0] == 'I'.code.toByte()

    private fun u16(pos: Int): Int {
        val a = tiff[pos].toInt() and 0xFF
        val b = tiff[pos + 1].toInt() and 0xFF
        return if (littleEndian) a or (b shl 8) else (a shl 8) or b
    }

    /**
     * Joins two 16-bit halves in the block's byte order. For example, little-endian bytes 08 00 00
     * 00 give 8.
     */
    private fun u32(pos: Int): Int =
        if (littleEndian) u16(pos) or (u16(pos + 2) shl 16) else (u16(pos) shl 16) or u16(pos + 2)

    private fun put16(pos: Int, value: Int) {
        val hi = (value shr 8 and 0xFF).toByte()
        val lo = (value and 0xFF).toByte()
        tiff[pos] = if (littleEndian) lo else hi
        tiff[pos + 1] = if (littleEndian) hi else lo
    }

    private fun put32(pos: Int, value: Int) {
        // The low half goes at the lower address for little endian; the high half goes first for
        // big endian.
        put16(pos + if (littleEndian) 0 else 2, value and 0xFFFF)
        put16(pos + if (littleEndian) 2 else 0, value ushr 16)
    }

    private fun inRange(pos: Int, length: Int) = pos >= 0 && length >= 0 && pos + length <= tiff.size

    /**
     * Offset of IFD0 from the start of the TIFF header, or -1 when the header is short.
     */
    private val ifd0: Int = if (tiff.size >= 8) u32(4) else -1

    /** Position of the IFD0 entry with the tag id, or -1. */
    private fun findEntry(id: Int): Int {
        // Every read is bounds-checked, so a damaged block gives -1 instead of an index error.
        if (!inRange(ifd0, 2)) return -1
        val count = u16(ifd0)
        for (i in 0 until count) {
            // Each IFD entry is 12 bytes: the tag, type, count, then the value or its offset.
            val pos = ifd0 + 2 + i * 12
            if (!inRange(pos, 12)) return -1
            if (u16(pos) == id) return pos
        }
        return -1
    }

    /**
     * Sets a single SHORT or LONG value of an IFD0 tag. A tag the source lacks stays absent;
     * for the orientation that already means 1.
     */
    fun setTagValue(tag: TAG, value: Number) {
        val pos = findEntry(tag.id)
        // Only entries holding exactly one value are written; that value sits inline at pos + 8.
        if (pos < 0 || u32(pos + 4) != 1) return
        when (u16(pos + 2)) {
            // A SHORT fills the first two bytes of the 4-byte value field in both byte orders.
            // Other types are left untouched.
            TYPE_SHORT -> put16(pos + 8, value.toInt())
            TYPE_LONG -> put32(pos + 8, value.toInt())
        }
    }

    /** Removes the GPS block: the IFD0 pointer goes and the GPS data is zeroed. */
    fun removeLocation() {
        val pos = findEntry(GPS_IFD_POINTER)
        if (pos < 0) return
        // The pointer entry's value is the offset of the GPS IFD.
        val gps = u32(pos + 8)
        if (inRange(gps, 2)) {
            val count = u16(gps)
            for (i in 0 until count) {
                val entry = gps + 2 + i * 12
                if (!inRange(entry, 12)) break
                // Byte size is type size times count, with the count read unsigned and unknown
                // types taken as 1 byte. For example, 3 values of type 5 (8 bytes each) give 24.
                val size = TYPE_SIZES.getOrElse(u16(entry + 2)) { 1 }.toLong() * (u32(entry + 4).toLong() and 0xFFFFFFFFL)
                val offset = u32(entry + 8)
                // Values of 4 bytes or fewer sit inline in the entry and are zeroed with it below.
                // Larger values lie at the offset and are zeroed there.
                if (size > 4 && size <= tiff.size && inRange(offset, size.toInt())) tiff.fill(0, offset, offset + size.toInt())
            }
            // Zeroes the count, the entries and the 4-byte next-IFD offset, clipped to the block.
            tiff.fill(0, gps, minOf(tiff.size, gps + 2 + count * 12 + 4))
        }
        // Drop the pointer entry: later entries and the next-IFD offset move up by one entry.
        val count = u16(ifd0)
        // IFD0 is a 2-byte count, 12 bytes per entry, then a 4-byte next offset. For example, 10
        // entries end at ifd0 + 126.
        val end = ifd0 + 2 + count * 12 + 4
        if (!inRange(ifd0, end - ifd0)) return
        // Moves everything after the pointer entry 12 bytes down, including the next-IFD offset;
        // the freed last 12 bytes are then zeroed.
        System.arraycopy(tiff, pos + 12, tiff, pos, end - pos - 12)
        tiff.fill(0, end - 12, end)
        put16(ifd0, count - 1)
    }

    private fun writeApp1(out: OutputStream) {
        val length = 2 + EXIF_HEADER.size + tiff.size
        // A segment length is 16 bits and counts its own two bytes. A larger block cannot be
        // stored, so no APP1 is written.
        if (length > 0xFFFF) return
        out.write(byteArrayOf(0xFF.toByte(), 0xE1.toByte(), (length shr 8).toByte(), length.toByte()))
        out.write(EXIF_HEADER)
        out.write(tiff)
    }

    companion object {
        private const val TYPE_SHORT = 3
        private const val TYPE_LONG = 4
        private const val GPS_IFD_POINTER = 0x8825
        private val TYPE_SIZES = intArrayOf(0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8)
        private val EXIF_HEADER = byteArrayOf(0x45, 0x78, 0x69, 0x66, 0, 0)

        /** Reads the EXIF block of a JPEG stream; null if the stream is no JPEG or has none. */
        @JvmStatic
        fun read(input: InputStream): Exify? {
            val data = DataInputStream(input.buffered())
            try {
                // 0xFFD8 is the JPEG start-of-image marker.
                if (data.readUnsignedShort() != 0xFFD8) return null
                while (true) {
                    if (data.readUnsignedByte() != 0xFF) return null
                    var marker = data.readUnsignedByte()
                    // Fill bytes (repeated 0xFF) before a marker are skipped.
                    while (marker == 0xFF) marker = data.readUnsignedByte()
                    // Start of scan or end of image: the header segments are over, so no EXIF
                    // follows.
                    if (marker == 0xDA || marker == 0xD9) return null
                    // TEM and RSTn markers carry no length field.
                    if (marker == 0x01 || marker in 0xD0..0xD7) continue
                    // The length field counts its own two bytes.
                    val length = data.readUnsignedShort() - 2
                    if (length < 0) return null
                    val segment = ByteArray(length)
                    data.readFully(segment)
                    // The segment must hold more than the 6-byte Exif header plus the 8-byte TIFF
                    // header.
                    if (marker == 0xE1 && segment.size > EXIF_HEADER.size + 8 &&
                        segment.copyOfRange(0, EXIF_HEADER.size).contentEquals(EXIF_HEADER)
                    ) {
                        // Only the TIFF data is kept; writeApp1 puts the Exif header back.
                        return Exify(segment.copyOfRange(EXIF_HEADER.size, segment.size))
                    }
                }
            } catch (e: EOFException) {
                // A stream that ends before an EXIF segment gives null.
                return null
            }
        }

        /**
         * Copies a JPEG stream to [out] with [exif] placed right after its start marker.
         * A stream that is no JPEG is copied unchanged.
         */
        @JvmStatic
        fun writeJpeg(exif: Exify?, encoded: InputStream, out: OutputStream) {
            // Reads the first two bytes so the APP1 can follow the start marker directly. They are
            // written out even when they are no marker.
            val first = encoded.read()
            val second = encoded.read()
            if (first >= 0) out.write(first)
            if (second >= 0) out.write(second)
            // A null exif, or a stream that is not a JPEG, is copied unchanged.
            if (first == 0xFF && second == 0xD8) exif?.writeApp1(out)
            encoded.copyTo(out)
            out.flush()
        }
    }
}
