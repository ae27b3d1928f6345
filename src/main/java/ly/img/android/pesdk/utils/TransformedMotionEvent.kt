package ly.img.android.pesdk.utils

import android.view.MotionEvent
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Recycler
import ly.img.android.pesdk.backend.model.chunk.Transformation

/**
 * A pooled copy of a [MotionEvent] whose positions are mapped through a transformation from
 * screen coordinates into the receiver's space. MotionEvent is final, so this wraps it.
 *
 * The gesture state (the centroid at the last checkpoint and the pointer count seen) is shared,
 * because there is one gesture on the screen at a time; [obtain] updates it.
 */
class TransformedMotionEvent private constructor() : Recyclable {
    private var event: MotionEvent? = null
    private val transformation = Transformation.permanent()

    override var alsoRecyclable: Recyclable? = null

    private val motionEvent: MotionEvent
        get() = event ?: throw IllegalStateException("TransformedMotionEvent used after recycle")

    private val actionMasked: Int
        get() = motionEvent.actionMasked

    /** A pooled copy in screen coordinates; the caller recycles it. */
    val screenEvent: TransformedMotionEvent
        get() = obtainCopy(motionEvent, null)

    /** @return [x, y] of the pointer at [index], mapped into this event's space. */
    fun getPosition(index: Int): FloatArray {
        val position = floatArrayOf(motionEvent.getX(index), motionEvent.getY(index))
        // mapPoints writes the result into the same array.
        transformation.mapPoints(position)
        return position
    }

    /** True on DOWN and when the number of pointers changes. */
    fun isCheckpoint(): Boolean = when (actionMasked) {
        // MOVE is not a checkpoint, so the reference centre stays fixed while pointers move.
        MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP,
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> true
        else -> false
    }

    /** True when the gesture ends and it never had more than one pointer. */
    fun hasClicked(): Boolean = actionMasked == MotionEvent.ACTION_UP && gestureMaxPointerCount == 1

    /**
     * @return the pooled offset of the pointers' centre from the centre at the last checkpoint,
     * in this event's space; the caller recycles it.
     */
    fun obtainTransformDifference(): TransformDiff {
        // -1 skips no pointer.
        val current = screenCentroid(motionEvent, -1)
        val start = floatArrayOf(gestureStartX, gestureStartY)
        // The start is stored in screen coordinates; both points are mapped so the offset is in
        // this event's space.
        transformation.mapPoints(current)
        transformation.mapPoints(start)
        return TransformDiff.obtain().also {
            it.xDiff = current[0] - start[0]
            it.yDiff = current[1] - start[1]
        }
    }

    override fun onRecycle() {
        // Frees the copied MotionEvent before the instance goes back to the pool.
        event?.recycle()
        event = null
        transformation.reset()
    }

    override fun recycle() {
        Companion.recycle(this)
    }

    /** A pooled offset between two positions. */
    class TransformDiff private constructor() : Recyclable {
        @JvmField
        var xDiff = 0f
        @JvmField
        var yDiff = 0f

        override var alsoRecyclable: Recyclable? = null

        override fun onRecycle() {
            xDiff = 0f
            yDiff = 0f
        }

        override fun recycle() {
            Companion.recycle(this)
        }

        /**
         * The pool keeps up to 20 instances.
         */
        companion object : Recycler<TransformDiff>(20, { TransformDiff() })
    }

    companion object : Recycler<TransformedMotionEvent>(20, { TransformedMotionEvent() }) {
        private var gestureStartX = 0f
        private var gestureStartY = 0f
        private var gestureMaxPointerCount = 0

        /**
         * Wraps a copy of [event], to be handed to the layers; updates the gesture state.
         *
         * @param transformation maps screen coordinates into the receiver's space; null for none.
         */
        @JvmStatic
        fun obtain(event: MotionEvent, transformation: Transformation?): TransformedMotionEvent {
            val action = event.actionMasked
            if (action == MotionEvent.ACTION_DOWN) {
                // A new gesture starts on DOWN, so the count from the last gesture is dropped.
                gestureMaxPointerCount = 0
            }
            // Updated before the copy, so on ACTION_UP it holds the most pointers the gesture had.
            gestureMaxPointerCount = maxOf(gestureMaxPointerCount, event.pointerCount)
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
                // The new checkpoint is the centre of the pointers that stay down.
                val leaving = if (action == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
                screenCentroid(event, leaving).let {
                    gestureStartX = it[0]
                    gestureStartY = it[1]
                }
            }
            return obtainCopy(event, transformation)
        }

        private fun obtainCopy(event: MotionEvent, transformation: Transformation?): TransformedMotionEvent {
            return obtain().also {
                // A copy, so the caller may recycle the original event.
                it.event = MotionEvent.obtain(event)
                // Reset when null, so a pooled instance does not keep an earlier transformation.
                if (transformation != null) it.transformation.set(transformation) else it.transformation.reset()
            }
        }

        private fun screenCentroid(event: MotionEvent, skipIndex: Int): FloatArray {
            var x = 0f
            var y = 0f
            var count = 0
            for (i in 0 until event.pointerCount) {
                if (i != skipIndex) {
                    x += event.getX(i)
                    y += event.getY(i)
                    count++
                }
            }
            // With no pointer counted, it returns the origin instead of dividing by zero.
            return if (count == 0) floatArrayOf(0f, 0f) else floatArrayOf(x / count, y / count)
        }
    }
}
