/*
 * Holds the layer settings in drawing order under a fair read-write lock, together with a
 * background colour. addLayer and removeLayer take the write lock only around the list change and
 * send LAYER_LIST after releasing it. Readers such as setImageRect hold the read lock while they
 * walk the list. onBind records the handler so that layers added later are bound to it. clone
 * gives the copy its own list, but the layer objects in it are shared with the original.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.locks.ReentrantReadWriteLock
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * The layers drawn over the image, in drawing order.
 */
open class LayerListSettings : ImglySettings {

    constructor() : super()

    protected constructor(parcel: Parcel?) : super(parcel)

    @ImglyEvents
    object Event {
        private const val CLASS = "LayerListSettings"
        const val LAYER_LIST = "$CLASS.LAYER_LIST"
        const val PREVIEW_DIRTY = "$CLASS.PREVIEW_DIRTY"
        const val BACKGROUND_COLOR = "$CLASS.BACKGROUND_COLOR"
    }

    /**
     * Fair mode grants the lock roughly in arrival order, so a steady stream of readers cannot
     * keep a waiting writer out for long.
     */
    private val layerLock = ReentrantReadWriteLock(true)

    @field:Settings.RevertibleField(strategy = RevertStrategy.SETTINGS_LIST_REVERT)
    private var layerList = ArrayList<AbsLayerSettings>()

    /**
     * Stays null until onBind runs; layers added before that are not bound to any handler.
     */
    private var handler: StateHandler? = null

    private var backgroundColorValue by value(Color.BLACK)

    /** Read it between [acquireLayerReadLock] and [releaseLayerReadLock]. */
    val layerSettingsList: List<AbsLayerSettings>
        get() = layerList

    var backgroundColor: Int
        get() = backgroundColorValue
        set(value) {
            backgroundColorValue = value
            // Sent on every assignment, even when the colour has not changed.
            dispatchEvent(Event.BACKGROUND_COLOR)
        }

    override fun onBind(stateHandler: StateHandler) {
        super.onBind(stateHandler)
        handler = stateHandler
    }

    /** The copy, a frozen one too, keeps its own layer list. */
    public override fun clone(): Any = (super.clone() as LayerListSettings).also { it.layerList = ArrayList(layerList) }

    fun acquireLayerReadLock() = layerLock.readLock().lock()

    fun releaseLayerReadLock() = layerLock.readLock().unlock()

    /** Appends [layerSettings], bound to this list's handler; sends LAYER_LIST. */
    fun addLayer(layerSettings: AbsLayerSettings) {
        // The layer is bound before the lock is taken, so binding code never runs while the write
        // lock is held.
        handler?.let { layerSettings.bindTo(it) }
        layerLock.writeLock().lock()
        try {
            layerList.add(layerSettings)
        } finally {
            layerLock.writeLock().unlock()
        }
        // Dispatched after the write lock is released, so listeners that take the read lock to
        // read the list do not block on this writer.
        dispatchEvent(Event.LAYER_LIST)
    }

    fun removeLayer(layerSettings: AbsLayerSettings) {
        layerLock.writeLock().lock()
        // remove uses equals and drops only the first match; for a layer that is not in the list
        // it returns false and no event is sent.
        val removed = try {
            layerList.remove(layerSettings)
        } finally {
            layerLock.writeLock().unlock()
        }
        if (removed) dispatchEvent(Event.LAYER_LIST)
    }

    /** On EditorShowState.IMAGE_RECT: passes the image rect to each layer. */
    fun setImageRect(showState: EditorShowState) {
        acquireLayerReadLock()
        try {
            // Every layer gets the same Rect instance from the show state, not a copy of it.
            layerList.forEach { it.layer.setImageRect(showState.imageRect) }
        } finally {
            releaseLayerReadLock()
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LayerListSettings> {
            override fun createFromParcel(source: Parcel) = LayerListSettings(source)
            override fun newArray(size: Int) = arrayOfNulls<LayerListSettings>(size)
        }
    }
}
