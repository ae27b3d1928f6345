/*
 * Keeps each value declared through value() in two parallel lists indexed by declaration order:
 * one of ValueType descriptors and one of current values. The returned ValueType is the property
 * delegate that reads and writes its own slot. createValueDump and restoreValueDump turn the value
 * list into a snapshot array for SaveState and back. writeToParcel and the Parcel constructor
 * carry that list across a parcel, and clone gives the copy its own value list.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import ly.img.android.pesdk.backend.model.constant.RevertStrategy

/**
 * Base of the settings models. Values declared with [value] form the value dump that
 * [Settings.SaveState] snapshots, compares, reverts and parcels.
 */
abstract class ImglySettings : Settings<StateObservable.NoEvent> {

    // Nullable and filled lazily: the Settings constructor reads hasRevertibleValues before
    // the fields of this class are initialised.
    private var types: ArrayList<ValueType<*>>? = null
    private var values: ArrayList<Any?>? = null
    /**
     * Filled by the Parcel constructor and read by value() by index as delegates are declared. The
     * declaration order must therefore match the order of the instance that wrote the parcel.
     */
    private var parcelledValues: Array<Any?>? = null

    constructor() : super()

    protected constructor(parcel: Parcel?) : super(parcel) {
        if (parcel != null) {
            // Each slot starts with a byte. A 1 is followed by the value; a 0 marks a
            // non-persistent slot, which becomes Empty so that value() keeps the initial value.
            parcelledValues = Array(parcel.readInt()) {
                if (parcel.readByte().toInt() == 1) parcel.readValue(javaClass.classLoader) else NonPersistentWrapper.Empty
            }
        }
    }

    /**
     * Declares a value. [strategy] NONE makes it non-revertible, [persistent] = false keeps it out
     * of parcels, and [isChangeMarker] = false keeps it out of hasChanges.
     */
    protected fun <T> value(
        initial: T,
        strategy: RevertStrategy = RevertStrategy.PRIMITIVE,
        persistent: Boolean = true,
        isChangeMarker: Boolean = true
    ): ReadWriteProperty<ImglySettings, T> {
        require(strategy != RevertStrategy.SETTINGS_LIST_REVERT) { "Layer lists need a @RevertibleField" }
        val typeList = types ?: ArrayList<ValueType<*>>().also { types = it }
        val valueList = values ?: ArrayList<Any?>().also { values = it }
        // The index is the current list size, so the first declared value gets 0, the next gets 1,
        // and so on.
        val type = ValueType(typeList.size, initial, strategy, persistent, isChangeMarker)
        // A slot past the end of the parcelled array, or one written as non-persistent, falls back
        // to the initial value.
        val parcelled = parcelledValues.let { if (it != null && type.index < it.size) it[type.index] else NonPersistentWrapper.Empty }
        typeList.add(type)
        @Suppress("UNCHECKED_CAST")
        valueList.add(if (parcelled === NonPersistentWrapper.Empty) initial else parcelled as T)
        return type
    }

    val hasRevertibleValues: Boolean
        get() = types?.any { it.strategy != RevertStrategy.NONE } ?: false

    /**
     * Has one entry per value in declaration order. A value with strategy NONE is never a change
     * marker, even when declared as one.
     */
    val changeMarkerList: Array<Boolean>
        get() = types?.map { it.isChangeMarker && it.strategy != RevertStrategy.NONE }?.toTypedArray() ?: arrayOf()

    fun createValueDump(): Array<Any?> {
        val typeList = types ?: return arrayOf()
        return Array(typeList.size) {
            val type = typeList[it]
            // A non-persistent dump is wrapped in NonPersistentWrapper.Value, which
            // restoreValueDump unwraps before comparing.
            val dump = Settings.SaveState.createDumpByStrategy(values!![it], type.strategy)
            if (type.persistent) dump else NonPersistentWrapper.Value(dump)
        }
    }

    /** @return true if any value changed. */
    fun restoreValueDump(dump: Array<Any?>?): Boolean {
        val typeList = types ?: return false
        if (dump == null) return false
        var changed = false
        // Only the overlapping slots are restored, so a dump that is longer or shorter than the
        // declared values doesn't fail.
        for (i in 0 until minOf(dump.size, typeList.size)) {
            val type = typeList[i]
            var saved = dump[i]
            if (type.strategy == RevertStrategy.NONE || saved === NonPersistentWrapper.Empty) continue
            if (saved is NonPersistentWrapper.Value) saved = saved.value
            val current = values!![i]
            when (type.strategy) {
                // A Revertible restores itself in place, so the slot keeps the same object.
                RevertStrategy.REVERTIBLE_INTERFACE -> if (current is Revertible && current.createSaveState() != saved) {
                    current.revertState(saved)
                    changed = true
                }
                else -> if (current != saved) {
                    // Other strategies replace the slot with the unwrapped dump. The comparison
                    // uses equals, so an equal value doesn't count as a change.
                    values!![i] = Settings.SaveState.unwrapDumpByStrategy(saved, type.strategy)
                    changed = true
                }
            }
        }
        return changed
    }

    override fun hasNonDefaults(): Boolean {
        val typeList = types ?: return false
        // Uses equals against the declared initial value and covers every value, including those
        // with strategy NONE and those that are not change markers.
        return typeList.any { values!![it.index] != it.initial }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // Writes the count and then one flag byte per slot, the layout the Parcel constructor
        // reads.
        val typeList = types ?: emptyList<ValueType<*>>()
        dest.writeInt(typeList.size)
        for (type in typeList) {
            if (type.persistent) {
                dest.writeByte(1)
                dest.writeValue(values!![type.index])
            } else {
                dest.writeByte(0)
            }
        }
    }

    public override fun clone(): Any {
        val clone = super.clone() as ImglySettings
        // The copied list makes writes through the clone's delegates land in the clone's own list.
        clone.values = values?.let { ArrayList(it) }
        return clone
    }

    private class ValueType<T>(
        val index: Int,
        val initial: T,
        val strategy: RevertStrategy,
        val persistent: Boolean,
        val isChangeMarker: Boolean
    ) : ReadWriteProperty<ImglySettings, T> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: ImglySettings, property: KProperty<*>): T = thisRef.values!![index] as T

        override fun setValue(thisRef: ImglySettings, property: KProperty<*>, value: T) {
            thisRef.values!![index] = value
        }
    }
}
