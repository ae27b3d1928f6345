/*
 * Tests settings models: snapshot and revert, change detection against the initial state,
 * parcelling and freezing. Two small models cover the two ways settings hold data. ProbeSettings
 * uses value delegates, including a float and a non-persistent value. FieldSettings keeps a plain
 * field marked revertible and answers hasNonDefaults itself.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.views.GlGroundTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Settings with a float (for the tolerance) and a non-persistent value. */
class ProbeSettings : ImglySettings {
    constructor() : super()
    /**
     * Private and reached only through CREATOR, which rebuilds the values that writeToParcel
     * wrote.
     */
    private constructor(parcel: Parcel) : super(parcel)

    var count by value(1)
    var scale by value(1f)
    /**
     * persistent = false keeps this value out of the parcel and out of reverts: it reads back null
     * after parcelling and keeps its live value through revertState.
     */
    var cache by value<String?>(null, persistent = false)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ProbeSettings> {
            override fun createFromParcel(source: Parcel) = ProbeSettings(source)
            override fun newArray(size: Int) = arrayOfNulls<ProbeSettings>(size)
        }
    }
}

/** Settings with an annotated field and so no value dump. */
class FieldSettings : Settings<StateObservable.NoEvent>() {
    /**
     * Tracked through the annotation rather than a value delegate; the test still sees hasChanges
     * flip when the field moves from 1 to 2.
     */
    @Settings.RevertibleField
    var size = 1

    override fun hasNonDefaults() = size != 1
}

@RunWith(RobolectricTestRunner::class)
class SettingsStateTest {
    private val handler = StateHandler(RuntimeEnvironment.getApplication())

    /**
     * Rewinding to position 0 after writing is needed, or the reader would start at the end of the
     * data; the parcel is recycled only after read returns.
     */
    private fun <T> roundTrip(write: (Parcel) -> Unit, read: (Parcel) -> T): T {
        val parcel = Parcel.obtain()
        write(parcel)
        parcel.setDataPosition(0)
        return read(parcel).also { parcel.recycle() }
    }

    @Test
    fun snapshotRevertReplaysEventsAndHasChangesUsesTolerance() {
        val transform = handler.getSettingsModel(TransformSettings::class.java)
        val seen = mutableListOf<Pair<String, Boolean>>()
        handler.addCallback(object : StateHandler.EventCallback {
            override fun onStateChanged(event: String, isRevert: Boolean) {
                seen += event to isRevert
            }
        })
        val save = transform.createSaveState()
        transform.rotation = 90
        transform.horizontalFlip = true
        seen.clear()

        // Reverting sets each changed value back and raises that value's event with isRevert true.
        transform.revertState(save)

        assertEquals(0, transform.rotation)
        assertFalse(transform.horizontalFlip)
        assertTrue(seen.contains("TransformSettings.ROTATION" to true))
        assertTrue(seen.contains("TransformSettings.HORIZONTAL_FLIP" to true))
        // STATE_REVERTED comes after the per-value events and is sent as a plain, non-revert
        // event.
        assertEquals("TransformSettings.STATE_REVERTED" to false, seen.last())

        val probe = handler.getSettingsModel(ProbeSettings::class.java)
        probe.saveInitState()
        // saveInitState stores the snapshot in HistoryState, and initState is that very object.
        assertSame(probe.initState, handler.getStateModel(HistoryState::class.java).getInitialState(ProbeSettings::class.java))
        probe.scale = 1.000001f
        // A float that differs by 0.000001 counts as unchanged, while the int change from 1 to 2
        // below counts as a change.
        assertFalse(probe.hasChanges())
        probe.count = 2
        assertTrue(probe.hasChanges())

        val fields = handler.getSettingsModel(FieldSettings::class.java)
        fields.saveInitState()
        assertFalse(fields.hasChanges())
        fields.size = 2
        assertTrue(fields.hasChanges())
    }

    @Test
    fun parcelRoundTripKeepsValuesAndEmptiesNonPersistentOnes() {
        val probe = handler.getSettingsModel(ProbeSettings::class.java)
        probe.count = 7
        probe.scale = 2.5f
        probe.cache = "temp"

        // Writes the live model to the parcel and rebuilds a new object from it through CREATOR.
        val back = roundTrip({ probe.writeToParcel(it, 0) }, { ProbeSettings.CREATOR.createFromParcel(it) })
        assertEquals(7, back.count)
        assertEquals(2.5f, back.scale, 0f)
        // The non-persistent cache is not parcelled, so the copy holds its default null.
        assertNull(back.cache)

        val save = probe.createSaveState()
        val savedBack = roundTrip({ save.writeToParcel(it, 0) }, { Settings.SaveState(it) })
        // The parcelled snapshot is bound to the handler before it is compared or reverted to.
        savedBack.initLayerSettings(handler)
        assertFalse(save.nonEquals(savedBack))
        probe.count = 3
        probe.cache = "kept"
        probe.revertState(savedBack)
        assertEquals(7, probe.count)
        // Revert restores the persistent count to 7 but leaves the non-persistent cache at its
        // current value.
        assertEquals("kept", probe.cache)

        // The project's own models come back from a parcelled SettingsList.
        val transform = handler.getSettingsModel(TransformSettings::class.java).apply { rotation = 90 }
        val models = SettingsList(listOf(transform, handler.getSettingsModel(TrimSettings::class.java)))
        // Each model in the list comes back as its own class with its values, here rotation 90.
        val list = roundTrip({ models.writeToParcel(it, 0) }, { SettingsList.CREATOR.createFromParcel(it) })
        assertEquals(90, (list.settings[0] as TransformSettings).rotation)
        assertTrue(list.settings[1] is TrimSettings)
    }

    @Test
    fun frozenSettingsKeepTheirValuesAndIgnoreRevert() {
        val transform = handler.getSettingsModel(TransformSettings::class.java)
        transform.rotation = 180
        val save = transform.createSaveState()
        // The frozen copy keeps the values it had when frozen (180), and later writes to either
        // object do not reach the other.
        val frozen = transform.getFrozenSettings<TransformSettings>()
        transform.rotation = 270

        assertTrue(frozen.isFrozen())
        assertFalse(transform.isFrozen())
        assertEquals(180, frozen.rotation)
        frozen.rotation = 90
        // A frozen model ignores revertState, so the 90 stays.
        frozen.revertState(save)
        assertEquals(90, frozen.rotation)
        assertEquals(270, transform.rotation)

        val layers = handler.getSettingsModel(LayerListSettings::class.java)
        val layer = GlGroundTest.LayerSettings(GlGroundTest.CountingLayer(handler))
        layers.addLayer(layer)
        val frozenLayers = layers.getFrozenSettings<LayerListSettings>()
        layers.addLayer(layer)
        // The frozen layer list keeps the single layer it had; adding the layer again to the live
        // list does not change it.
        assertEquals(1, frozenLayers.layerSettingsList.size)
    }
}
