/*
 * Holds the base logic for state models that can take snapshots of their values and restore them.
 * In each constructor and again on binding, reflection collects the concrete class's fields marked
 * with RevertibleField. A SaveState copies those fields into a name-to-value map, each according
 * to its RevertStrategy, and for ImglySettings it also stores a value dump with change markers.
 * revertTo writes the stored values back, after which the settings re-dispatch every event they
 * have recorded under their own class-name prefix. hasChanges compares a fresh snapshot with the
 * one kept by saveInitState. Snapshots, including nested layer lists, can be written to and read
 * from a Parcel, and frozen clones ignore save and revert.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.NotImplementedError;

import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast;
import ly.img.android.pesdk.backend.model.constant.RevertStrategy;
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings;
import ly.img.android.pesdk.backend.model.state.AbsStaticLayerReferance;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.MathUtils;

import org.jetbrains.annotations.NotNull;

/**
 * An abstract class for Settings Holder
 */

public abstract class Settings<EventEnum extends Enum<?>> extends StateObservable<EventEnum> implements Cloneable, Parcelable {
    private static final boolean DEBUG_HAS_CHANGES = false;
    /**
     * Suffix of the event sent after a successful revert; it is joined to eventPrefix to build
     * revertEvent.
     */
    public static final String STATE_REVERTED = "STATE_REVERTED";

    /**
     * Filled by searchRevertibleFields and read by SaveState.readFields and revertFieldTo. Each
     * rescan puts the same Field keys again, so repeated scans overwrite entries instead of
     * duplicating them.
     */
    protected Map<Field, RevertibleField> revertibleFields = new ConcurrentHashMap<>();

    private boolean isRevertible;
    /**
     * This Saved the internal state.
     */
    private SaveState saveState;
    /**
     * getClass() in a field initializer resolves to the concrete subclass. For a subclass named
     * ExampleSettings the prefix is "ExampleSettings" and revertEvent becomes
     * "ExampleSettings.STATE_REVERTED".
     */
    private String eventPrefix = getClass().getSimpleName();
    private String revertEvent = eventPrefix + "." + STATE_REVERTED;
    /**
     * Snapshot taken by saveInitState, which hasChanges compares against a fresh snapshot of the
     * current values.
     */
    SaveState initState = null;
    /**
     * Only getFrozenSettings sets this, and only on the clone it returns; while it is true,
     * saveState and both revertState methods return at once.
     */
    private boolean isFrozen = false;

    @Deprecated
    public Settings(Class<? extends Enum> eventEnum) {
        super(eventEnum);
        isRevertible = searchRevertibleFields();
    }

    public Settings() {
        isRevertible = searchRevertibleFields();
    }

    /**
     * Field initializers run after super(in) returns, so saveStateRelevantEvents already exists
     * when the loop fills it. The layout read here is a count followed by that many strings,
     * matching writeToParcel.
     */
    protected Settings(Parcel in) {
        super(in);
        if (in != null) {
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                saveStateRelevantEvents.add(in.readString());
            }
        }

        isRevertible = searchRevertibleFields();
    }

    /**
     * Resets this settings. Does nothing by default.
     */
    public void reset() {

    }

    /**
     * Returns true if this Settings are revertible
     *
     * @return true if this model is revertible
     */
    public boolean isRevertible() {
        return isRevertible;
    }

    @Override
    protected void onBind(@NotNull @NonNull StateHandler stateHandler) {
        super.onBind(stateHandler);

        // Recomputed at bind time because the ImglySettings part of the result is asked again from
        // the bound object.
        isRevertible = searchRevertibleFields();
    }

    /**
     * Only getDeclaredFields of the concrete class is scanned, so annotated fields declared in a
     * superclass are not collected. setAccessible lets SaveState read and write private fields. A
     * field that throws during this step is logged and left out.
     */
    private boolean searchRevertibleFields() {
        for (Field field : getClass().getDeclaredFields()) {
            try {
                boolean isRevertibleField = false;
                RevertibleField annotation = null;
                for (Annotation annotationFound : field.getDeclaredAnnotations()) {
                    if (annotationFound.annotationType() == RevertibleField.class) {
                        isRevertibleField = true;
                        annotation = (RevertibleField) annotationFound;
                        break;
                    }
                }
                if (isRevertibleField) {
                    field.setAccessible(true);
                    revertibleFields.put(field, annotation);
                }
            } catch (Exception e) {
                Log.w("Settings", "ValueField \"" + field.getName() + "\" is not revertible.", e);
            }
        }
        // && binds tighter than ||, so the result is true when at least one annotated field was
        // found, or when this is an ImglySettings that reports revertible values.
        return revertibleFields.size() > 0 || this instanceof ImglySettings
                && ((ImglySettings) this).getHasRevertibleValues();
    }

    @Override
    public boolean isFrozen() {
        return isFrozen;
    }

    // PARCELABLE STUFF ------------------------------------------------------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Written after the superclass data as a count followed by the strings; the Parcel
        // constructor reads them back in the same order.
        dest.writeInt(saveStateRelevantEvents.size());
        for (String event : saveStateRelevantEvents) {
            dest.writeString(event);
        }
    }

    /**
     * Saves current state internally.
     * Next state rolling back with #revertState(); will set to this save.
     */
    protected void saveState() {
        if (isFrozen) {
            return;
        }
        // createSaveState returns null for a non-revertible object, so the stored snapshot can be
        // null here.
        saveState = createSaveState();
    }

    /**
     * Produces a snapshot state of the current settings objects
     *
     * @return the a snapshot of the current state.
     */
    public SaveState createSaveState() {
        // Callers must handle null: no snapshot exists unless searchRevertibleFields found
        // something to revert.
        if (isRevertible) {
            return new SaveState(this);
        }
        return null;
    }

    /**
     * Revert/changes current state to the last state/SaveState saved with {@link #saveState()}
     */
    protected void revertState() {
        if (isFrozen) {
            return;
        }
        // The revertibility check throws before the stored snapshot is looked at, so calling this
        // on a non-revertible object fails even with no snapshot.
        if (!isRevertible) {
            throw new RuntimeException("\n This Settings class is not revertible please check #isRevertible()");
        }
        if (saveState == null) {
            Log.w("Settings", "A revert without a saveState are ignored. Please check #hasRevertableState()");
        } else {
            // revertTo returns true only when some value actually differed, so unchanged state
            // sends no events.
            if (saveState.revertTo(this)) {
                dispatchRevertEvents();
            }
        }
        // The stored snapshot is cleared whether or not the revert happened. Each saveState
        // therefore backs exactly one revertState, and a second call only logs a warning.
        saveState = null;
    }

    private void dispatchRevertEvents() {
        saveStateRelevantEventsLock.lock();
        // The set is copied under the lock and dispatched without it. Listeners reached through
        // dispatchEvent may send further prefixed events that add to the live set, which would
        // break an iteration over it.
        HashSet<String> list = new HashSet<>(saveStateRelevantEvents);
        saveStateRelevantEventsLock.unlock();
        for (String event : list) {
            dispatchEvent(event, true);
        }
        // Sent last, with isRevert false; dispatchEvent never records this id, so it is not
        // replayed by later reverts.
        dispatchEvent(revertEvent);
    }

    /**
     * A fair lock guards saveStateRelevantEvents, since dispatchEvent and dispatchRevertEvents may
     * run on different threads.
     */
    private Lock saveStateRelevantEventsLock = new ReentrantLock(true);
    private HashSet<String> saveStateRelevantEvents = new HashSet<>();

    @Override
    protected void dispatchEvent(String eventId, boolean isRevert) {
        // Records only this class's own events. With prefix "ExampleSettings", the ids
        // "ExampleSettings.COLOR" and "ExampleSettings_SIZE" are recorded.
        // "ExampleSettingsExtra.X" is not, since the next character is 'E'. Neither is
        // "ExampleSettings" alone (no longer than the prefix) nor revertEvent.
        if (
                eventId.startsWith(eventPrefix) &&
                        eventId.length() > eventPrefix.length() &&
                        !eventId.equals(revertEvent) &&
                        (eventId.charAt(eventPrefix.length()) == '.' || eventId.charAt(eventPrefix.length()) == '_')
                ) {
            saveStateRelevantEventsLock.lock();
            saveStateRelevantEvents.add(eventId);
            saveStateRelevantEventsLock.unlock();
        }
        // Every event reaches the superclass whether or not it was recorded.
        super.dispatchEvent(eventId, isRevert);
    }

    @Override
    protected void dispatchEvent(String eventId) {
        // A plain dispatch counts as a non-revert event.
        dispatchEvent(eventId, false);
    }

    /**
     * @param saveState the snapshot of a state of the current settings.
     */
    public void revertState(SaveState saveState) {
        // Unlike the no-argument revertState, this uses the caller's snapshot and leaves the
        // internally stored one untouched.
        if (isFrozen) {
            return;
        }
        if (!isRevertible) {
            throw new RuntimeException("\n The Settings class \"" + this.getClass() + "\" is not revertible please check #isRevertible()");
        }
        if (saveState == null) {
            Log.w("Settings", "A revert without a saveState are ignored.");
        } else {
            if (saveState.revertTo(this)) {
                dispatchRevertEvents();
            }
        }
    }


    /**
     * Returns a internal frozen state of the object.
     * Every action on the instance will not change the value of the frozen object.
     *
     * @param <StateClass> class of the snapshot
     * @return new instance of the same object type.
     */
    public <StateClass extends Settings<?>> StateClass getFrozenSettings() {
        // Only the clone is marked frozen; this instance keeps accepting changes. If clone()
        // throws CloneNotSupportedException, the catch is empty and this same unfrozen instance is
        // returned instead.
        try {
            @SuppressWarnings("unchecked")
            StateClass clone = (StateClass) clone();
            ((Settings) clone).isFrozen = true;

            return clone;
        } catch (CloneNotSupportedException e) {
        }
        //noinspection unchecked
        return (StateClass) this;
    }

    public <StateClass extends Settings> StateClass getSettingsModel(Class<StateClass> settingsClass)
            throws StateObservable.StateUnboundedException {
        // Unchecked cast of the model the superclass looks up for the given class.
        return (StateClass) super.getStateModel(settingsClass);
    }

    /**
     * This Object stores the value of the state settings.
     * So you can revert your state changes.
     */
    public static class SaveState extends HashMap<String, Object> {

        /**
         * Class description of the snapshotted settings; it is written to and read from the parcel
         * but not used in comparisons.
         */
        private String type;
        /**
         * Names of stored fields whose annotation has isNonHasChangesMarker set; nonEquals skips
         * them.
         */
        private HashSet<String> compareIgnore = new HashSet<>();
        /**
         * Present only for ImglySettings snapshots and null otherwise; size() reports its length
         * when it is set.
         */
        private Object[] valueDump = null;
        /**
         * Runs parallel to valueDump: index i is compared in nonEquals only when isChangeMarker[i]
         * is true.
         */
        private Boolean[] isChangeMarker = null;

        /**
         * Create a new state snapshot of a given settings object.
         *
         * @param settings a settings object to create state snapshot from.
         */
        SaveState(Settings<?> settings) {
            super();
            type = settings.getClass().toString();
            // Annotated fields are read before the ImglySettings dump is taken, so both parts come
            // from the same moment.
            readFields(settings);
            if (settings instanceof ImglySettings) {
                ImglySettings imglySettings = (ImglySettings) settings;
                valueDump = imglySettings.createValueDump();
                isChangeMarker = imglySettings.getChangeMarkerList();
            }
        }

        /**
         * Reads the layout that writeToParcel produces: type, compareIgnore, markers, entry count
         * and entries, then the dump length or -1 followed by the dump items.
         */
        public SaveState(Parcel in) {
            super();
            type = in.readString();
            compareIgnore = (HashSet<String>) in.readSerializable();
            isChangeMarker = (Boolean[]) in.readSerializable();
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                String key = in.readString();
                Object value = readObject(in);
                put(key, value);
            }
            size = in.readInt();
            // -1 marks a null dump. A length of 0 still yields an empty array, which is not the
            // same as null.
            if (size != -1) {
                valueDump = new Object[size];
                for (int i = 0; i < valueDump.length; i++) {
                    valueDump[i] = readObject(in);
                }
            }
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeSerializable(compareIgnore);
            dest.writeSerializable(isChangeMarker);
            // super.size() is used because the overridden size() returns the dump length when a
            // dump exists. The map entry count written here must match what the loop writes.
            dest.writeInt(super.size());
            for (Map.Entry<String, Object> stringObjectEntry : this.entrySet()) {
                dest.writeString(stringObjectEntry.getKey());
                writeObject(dest, flags, stringObjectEntry.getValue());
            }
            if (valueDump != null) {
                dest.writeInt(valueDump.length);
                for (Object obj : valueDump) {
                    writeObject(dest, flags, obj);
                }
            } else {
                dest.writeInt(-1);
            }
        }

        @SuppressWarnings("unchecked")
        private Object readObject(Parcel in) {
            // Each item is a flag byte (0 for null), then its class as a Serializable, then a
            // payload that depends on that class.
            boolean nonNull = (in.readByte() != 0);
            if (nonNull) {
                Class<?> klass = (Class<?>) in.readSerializable();
                // Wrapped non-persistent values come back as the shared Empty instance, whatever
                // value was wrapped when written.
                if (NonPersistentWrapper.class.isAssignableFrom(klass)) {
                    return NonPersistentWrapper.Empty.INSTANCE;
                } else if (List.class.isAssignableFrom(klass)) {
                    try {
                        int size = in.readInt();
                        // The recorded List class is instantiated through its no-argument
                        // constructor and filled by recursion. An ArrayList of two strings reads
                        // back as a new ArrayList holding both strings.
                        List<Object> result = (List<Object>) klass.newInstance();
                        for (int i = 0; i < size; i++) {
                            result.add(readObject(in));
                        }
                        return result;
                    } catch (IllegalAccessException | InstantiationException e) {
                        throw new IllegalStateException("List implementation must have a default constructor!", e);
                    }
                } else if (SettingsListHistoryItem.class.isAssignableFrom(klass)) {
                    //noinspection unchecked
                    return new SettingsListHistoryItem(in);
                } else if (Parcelable.class.isAssignableFrom(klass)) {
                    // Parcelable payloads are read with the loader of the recorded class.
                    return in.readParcelable(klass.getClassLoader());
                } else {
                    // Any other class falls through to a plain Serializable read, mirroring the
                    // last accepted branch of writeObject.
                    return in.readSerializable();
                }
            } else {
                return null;
            }
        }

        /**
         * The branch order has to mirror readObject. Wrappers are checked first so their contents
         * are never written, and Lists come before Parcelable and Serializable so that each
         * element goes through writeObject itself.
         */
        private void writeObject(Parcel dest, int flags, Object item) {
            if (item == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeSerializable(item.getClass());
                if (item instanceof NonPersistentWrapper) {
                    // non persistent values only store their class
                } else if (item instanceof List) {
                    List<Object> list = (List<Object>) item;
                    dest.writeInt(list.size());
                    for (Object i : list) {
                        writeObject(dest, flags, i);
                    }
                } else if (item instanceof SettingsListHistoryItem) {
                    ((SettingsListHistoryItem) item).writeToParcel(dest, flags);
                } else if (item instanceof Parcelable) {
                    dest.writeParcelable((Parcelable) item, flags);
                } else if (item instanceof Serializable) {
                    dest.writeSerializable((Serializable) item);
                } else {
                    // Values that are neither wrappers, lists, history items, Parcelable nor
                    // Serializable cannot be parcelled and fail here.
                    throw new IllegalStateException("Unsupported type in parcel. "
                            + "Value dump item should be either serializable, parcelable or persistent = false: "
                            + "type = " + item.getClass());
                }
            }
        }

        /**
         * Binds every layer held in the map's layer-list values to the handler; the valueDump
         * array is not walked.
         */
        public void initLayerSettings(@NonNull StateHandler stateHandler) {
            //noinspection unchecked,rawtypes
            for (Object value : values()) {
                if (isLayersValueDump(value)) {
                    for (Object item : (List<Object>) value) {
                        ((SettingsListHistoryItem) item).initLayerSettings(stateHandler);
                    }
                }
            }
        }

        private boolean isLayersValueDump(Object value) {
            // Only the first element is checked, so an empty list is never treated as a layer
            // dump.
            return value instanceof List && !((List) value).isEmpty()
                    && ((List) value).get(0) instanceof SettingsListHistoryItem;
        }

        @Override
        public int size() {
            // For ImglySettings snapshots this reports the number of dump entries, not map
            // entries; nonEquals therefore counts through entrySet().
            if (valueDump != null) {
                return valueDump.length;
            }
            return super.size();
        }

        /**
         * This is a easy way to save a bunch of field from a given settings object.
         */
        private void readFields(Settings<?> settings) {
            for (Map.Entry<Field, RevertibleField> fieldEntry : settings.revertibleFields.entrySet()) {
                Field field = fieldEntry.getKey();
                RevertibleField annotation = fieldEntry.getValue();
                try {
                    // A null result, from a null value or the NONE strategy, leaves the field out
                    // of the map entirely. revertFieldTo later reads such a field as null through
                    // get(name).
                    Object fieldValue = createDumpByStrategy(field.get(settings), annotation.strategy());
                    if (fieldValue != null) {
                        // A field is added to compareIgnore only when it was actually stored.
                        if (annotation.isNonHasChangesMarker()) {
                            compareIgnore.add(field.getName());
                        }
                        put(field.getName(), fieldValue);
                    }

                } catch (IllegalAccessException e) {
                    Log.w("Settings", "Value \"" + field.getName() + "\" is not readable.", e);
                }
            }
        }

        /**
         * Creates a dump of the value according to the given strategy.
         *
         * @param value    the value
         * @param strategy the strategy
         * @return the dump, or null if nothing is to be stored
         */
        protected static Object createDumpByStrategy(Object value, RevertStrategy strategy) {
            if (value == null) {
                return null;
            } else {
                // NONE stores nothing, PRIMITIVE keeps the reference, CLONE_REVERT deep-copies it
                // through a Parcel, SETTINGS_LIST_REVERT wraps each layer, and
                // REVERTIBLE_INTERFACE asks the value for its own snapshot.
                switch (strategy) {
                    case NONE:
                        return null;
                    case PRIMITIVE:
                        return value;
                    case CLONE_REVERT:
                        return clone(value);
                    case SETTINGS_LIST_REVERT:
                        return cloneSettingsList(value);
                    case REVERTIBLE_INTERFACE:
                        // The field value must implement Revertible, or this cast throws
                        // ClassCastException.
                        return ((Revertible) value).createSaveState();
                    default:
                        throw new NotImplementedError("Strategy: " + strategy.name());
                }
            }
        }

        protected static Object unwrapDumpByStrategy(Object value, RevertStrategy strategy) {
            // CLONE_REVERT hands out a fresh copy, so a caller cannot change the stored value
            // through what it receives.
            if (strategy == RevertStrategy.CLONE_REVERT) {
                return clone(value);
            }
            return value;
        }

        /**
         * Deep copy by writing the value into a Parcel and reading it back. setDataPosition(0)
         * rewinds so the read starts at the written data. The value must be a type
         * Parcel.writeValue can marshal.
         */
        public static Object clone(Object serializable) {
            if (serializable != null) {
                Parcel parcel = Parcel.obtain();
                parcel.writeValue(serializable);
                parcel.setDataPosition(0);
                Object copy = parcel.readValue(serializable.getClass().getClassLoader());
                parcel.recycle();
                return copy;
            }
            return null;
        }

        /**
         * Layers whose canDumpValue is false are dropped. Three layers with one non-dumpable layer
         * give a list of two history items, each holding its layer and, where allowed, that
         * layer's snapshot.
         */
        public static Object cloneSettingsList(Object value) {
            if (value == null) {
                return null;
            }

            if (value instanceof List) {
                List<AbsLayerSettings> list = (List<AbsLayerSettings>) value;
                List<SettingsListHistoryItem> items = new ArrayList<>(list.size());
                for (AbsLayerSettings layerSettings : list) {
                    if (layerSettings.canDumpValue()) {
                        items.add(new SettingsListHistoryItem(layerSettings));
                    }
                }

                return items;
            } else {
                // SETTINGS_LIST_REVERT only accepts List values; anything else throws.
                throw new RuntimeException("SETTINGS_LIST_REVERT Strategy for type " + value.getClass() + " is not possible");
            }
        }

        /**
         * Reverts the given settings object to this state.
         *
         * @param settings a settings object to revert.
         * @return true if any value was changed.
         */
        public boolean revertTo(Settings<?> settings) {
            // The fields are reverted first. restoreValueDump is evaluated before the ||, so the
            // dump is always restored even when the fields already changed.
            boolean result = revertFieldTo(settings);

            if (settings instanceof ImglySettings) {
                boolean dumpResult = ((ImglySettings) settings).restoreValueDump(valueDump);
                result = result || dumpResult;
            }

            return result;
        }

        private boolean revertFieldTo(Settings<?> settings) {
            boolean hasChanges = false;
            for (Map.Entry<Field, RevertibleField> fieldEntry : settings.revertibleFields.entrySet()) {
                Field field = fieldEntry.getKey();
                RevertibleField annotation = fieldEntry.getValue();
                // Fields marked only as change markers take part in comparisons but are never
                // written back.
                if (annotation.isOnlyHasChangesMarker()) {
                    continue;
                }

                try {
                    String name = field.getName();
                    Object value = get(name);
                    Object oldValue = field.get(settings);
                    // Only differing values are written back, and each one sets hasChanges.
                    if (valuesNonEquals(oldValue, value, name)) {
                        hasChanges = true;
                        if (annotation.strategy() == RevertStrategy.CLONE_REVERT) {
                            // The stored value is cloned again so the live field never shares an
                            // object with the snapshot, which keeps the snapshot usable for later
                            // reverts.
                            field.set(settings, clone(value));
                        } else if (annotation.strategy() == RevertStrategy.REVERTIBLE_INTERFACE) {
                            Revertible revertible = (Revertible) oldValue;
                            // The current object restores itself from its stored snapshot. When
                            // the field is null nothing is restored, but the difference has
                            // already counted as a change.
                            if (oldValue != null) {
                                revertible.revertState(value);
                            }
                        } else if (annotation.strategy() == RevertStrategy.SETTINGS_LIST_REVERT) {
                            if (value instanceof List) {
                                List<AbsLayerSettings> layerList = (List<AbsLayerSettings>) field.get(settings);
                                if (layerList != null) {
                                    // The existing list object is kept. It is emptied and refilled
                                    // in snapshot order with each item's own layer object after
                                    // that layer has been reverted; entries that are not history
                                    // items are skipped.
                                    layerList.clear();
                                    for (Object item : (List) value) {
                                        if (item instanceof SettingsListHistoryItem) {
                                            SettingsListHistoryItem settingsItem = (SettingsListHistoryItem) item;
                                            settingsItem.revertState();
                                            //noinspection unchecked
                                            layerList.add(settingsItem.layerSettings);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Writing null into a primitive field would throw
                            // IllegalArgumentException, so an absent value leaves a primitive
                            // field as it is.
                            if (!(field.getType().isPrimitive() && value == null)) {
                                field.set(settings, value);
                            }
                        }
                    }
                } catch (IllegalAccessException e) {
                    Log.w("Settings", "Value \"" + field.getName() + "\" is not revertible.", e);
                }
            }

            return hasChanges;
        }

        public boolean nonEquals(@Nullable SaveState state) {
            if (state == null) {
                return true;
            }

            // The map entry counts are compared through entrySet because size() may report the
            // dump length instead.
            if (entrySet().size() != state.entrySet().size()) {
                return true;
            }

            for (Map.Entry<String, Object> stringObjectEntry : this.entrySet()) {
                String name = stringObjectEntry.getKey();
                // Only this snapshot's compareIgnore is consulted when deciding which names to
                // skip.
                if (!compareIgnore.contains(name)) {
                    Object value = stringObjectEntry.getValue();
                    Object otherValue = state.get(name);

                    if (valuesNonEquals(value, otherValue, stringObjectEntry.getKey())) {
                        return true;
                    }
                }
            }

            // Only snapshots of ImglySettings carry a value dump, and both snapshots of the same
            // settings do or both don't; only indices flagged as change markers take part in the
            // comparison.
            int dumpLength = valueDump != null ? valueDump.length : 0;
            for (int i = 0; i < dumpLength; i++) {
                // The Boolean markers are unboxed here, and the other snapshot's dump is read at
                // the same index.
                if (isChangeMarker[i]) {
                    Object val1 = valueDump[i];
                    Object val2 = state.valueDump[i];

                    if (valuesNonEquals(val1, val2, "Value at index:" + i)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private boolean valuesNonEquals(Object val1, Object val2, String fieldName) {
            // Exactly one null counts as different. Two nulls reach the last branch, where val1 !=
            // val2 is false, so they count as equal.
            if ((val1 == null || val2 == null) && val1 != val2) {
                return true;
            } else {
                // Lists must match in size and then element by element, recursively, in order.
                if (val1 instanceof List && val2 instanceof List) {
                    List list1 = (List) val1;
                    List list2 = (List) val2;
                    if (list1.size() != list2.size()) {
                        return true;
                    } else {
                        int l = list1.size();
                        for (int j = 0; j < l; j++) {
                            if (valuesNonEquals(list1.get(j), list2.get(j), fieldName)) {
                                return true;
                            }
                        }
                    }
                } else if (val1 instanceof Map && val2 instanceof Map) {
                    // Maps must match in size, and each key of map1 is looked up in map2; a key
                    // missing from map2 compares as null.
                    Map map1 = (Map) val1;
                    Map map2 = (Map) val2;
                    if (map1.size() != map2.size()) {
                        return true;
                    } else {
                        //noinspection unchecked
                        for (Object x : map1.keySet()) {
                            if (valuesNonEquals(map1.get(x), map2.get(x), fieldName)) {
                                return true;
                            }
                        }
                    }
                } else if (val1 instanceof Set && val2 instanceof Set) {
                    // Sets are compared by size and membership, without recursing into the
                    // elements.
                    Set set1 = (Set) val1;
                    Set set2 = (Set) val2;
                    if (set1.size() != set2.size()) {
                        return true;
                    } else {
                        for (Object x : set1) {
                            if (!set2.contains(x)) {
                                return true;
                            }
                        }
                    }
                } else if (val1 instanceof AbsLayerSettings && val2 instanceof AbsLayerSettings
                        && val1.getClass() == val2.getClass()) {
                    return false;
                } else if (val1 instanceof Settings && val2 instanceof Settings) {
                    // Nested settings count as equal only if they are of the same class and fresh
                    // snapshots of both show no difference.
                    Settings settings1 = (Settings) val1;
                    Settings settings2 = (Settings) val2;
                    if (val1.getClass() != val2.getClass()
                            || new SaveState(settings1).nonEquals(new SaveState(settings2))) {
                        return true;
                    }
                } else if (val1 instanceof NonPersistentWrapper && val2 instanceof NonPersistentWrapper) {
                    // Only two wrapped values are compared with equals; any other pair of
                    // wrappers, such as the Empty instance read from a parcel, counts as equal.
                    if (val1 instanceof NonPersistentWrapper.Value && val2 instanceof NonPersistentWrapper.Value) {
                        return !val1.equals(val2);
                    }
                } else if (val1 != val2 && !val1.equals(val2)) {
                    if (MathUtils.numbersAlmostEqual(val1, val2)) {
                        return false;
                    }
                    if (val1 instanceof RelativeRectFast && val2 instanceof RelativeRectFast
                            && ((RelativeRectFast) val1).similar(val2)) {
                        return false;
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * Pairs a layer with its class and, when allowed, the layer's own snapshot, so a list of
         * layers can be restored or parcelled.
         */
        protected static final class SettingsListHistoryItem {
            @NonNull
            private final Class<? extends AbsLayerSettings> layerSettingsClass;
            protected AbsLayerSettings layerSettings;
            private AbsStaticLayerReferance staticLayerReference;
            @Nullable
            private final SaveState saveState;

            public SettingsListHistoryItem(@NonNull AbsLayerSettings layerSettings) {
                this.layerSettingsClass = layerSettings.getClass();
                this.layerSettings = layerSettings;
                // Singleton layers and layers excluded from parcels get no snapshot, so
                // revertState leaves them unchanged.
                saveState = (layerSettings.isSingleton() || layerSettings.excludeInParcel()) ? null : layerSettings.createSaveState();
            }

            /**
             * Reads what writeToParcel writes: the class, the layer or null, a flag byte, then the
             * nested SaveState when the flag is 1.
             */
            private SettingsListHistoryItem(Parcel in) {
                layerSettingsClass = (Class<? extends AbsLayerSettings>) in.readSerializable();

                // The layer is null when it was not parcelled; initLayerSettings then fetches it
                // from the handler by its class.
                layerSettings = in.readParcelable(AbsLayerSettings.class.getClassLoader());
                boolean hasSavedState = in.readByte() == 1;
                if (hasSavedState) {
                    //noinspection unchecked
                    saveState = new SaveState(in);
                } else {
                    saveState = null;
                }
            }

            /**
             * Must run after unparcelling and before revertState, so that layerSettings is set and
             * bound.
             */
            public void initLayerSettings(@NonNull StateHandler stateHandler) {
                if (layerSettings == null) {
                    layerSettings = stateHandler.getSettingsModel(layerSettingsClass);
                } else {
                    layerSettings.onBind(stateHandler);
                }
            }

            public void writeToParcel(Parcel dest, int flags) {
                dest.writeSerializable(layerSettingsClass);

                //Do not save singletons and layers that can be recreated
                if (layerSettings != null && !layerSettings.excludeInParcel() && !layerSettings.isSingleton()) {
                    // Only layers that are neither singletons nor excluded are written; the others
                    // are written as null and later recovered through initLayerSettings.
                    dest.writeParcelable(layerSettings, flags);
                } else {
                    dest.writeParcelable(null, flags);
                }

                if (saveState != null) {
                    dest.writeByte((byte) 1);
                    saveState.writeToParcel(dest, flags);
                } else {
                    dest.writeByte((byte) 0);
                }
            }

            public void revertState() {
                // Requires layerSettings to be set; an item without a snapshot leaves its layer
                // unchanged.
                if (saveState != null) {
                    layerSettings.revertState(saveState);
                }
            }

            @SuppressWarnings("SimplifiableIfStatement")
            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj == null || getClass() != obj.getClass()) {
                    return false;
                }
                SettingsListHistoryItem that = (SettingsListHistoryItem) obj;

                if (layerSettingsClass != that.layerSettingsClass) {
                    return false;
                }
                // Items are equal when their classes match and either both snapshots are null or
                // neither differs. nonEquals(null) returns true, so a snapshot compared with a
                // missing one counts as unequal.
                return saveState != null ? !saveState.nonEquals(that.saveState) : that.saveState == null;

            }

            @Override
            public String toString() {
                return "SettingsListHistoryItem{" +
                        "layerSettings=" + layerSettingsClass +
                        ", saveState=" + saveState +
                        '}';
            }

            @Override
            public int hashCode() {
                int result = layerSettings.hashCode();
                result = 31 * result + (saveState != null ? saveState.hashCode() : 0);
                return result;
            }
        }
    }

    /**
     * This Annotation will mark the field for save or revert or both.
     * The parameter defines the Strategy how a value will be saved.
     */
    @Keep
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface RevertibleField {
        /**
         * Set this to true to exclude this field from hasChanges
         */
        boolean isNonHasChangesMarker() default false;

        /**
         * Such a field is compared by hasChanges but skipped by revertFieldTo.
         */
        boolean isOnlyHasChangesMarker() default false;

        /**
         * PRIMITIVE stores the field reference as it is, without copying.
         */
        RevertStrategy strategy() default RevertStrategy.PRIMITIVE;
    }

    /**
     * @return true if this object is different to the initial state.
     */
    public boolean hasChanges() {
        // The field is read once into a local, so the null check and the comparison use the same
        // snapshot. The result is false for config objects, for non-revertible settings, and
        // before saveInitState has run.
        SaveState initState = this.initState;
        return !isConfigObject && isRevertible() && initState != null &&
                initState.nonEquals(new SaveState(this));
    }

    /**
     * Save current state as a initialisation state.
     * After this you can use #hasChanges to compare
     * with the current state and the init state.
     */
    public void saveInitState() {
        if (!isConfigObject && isRevertible()) {
            // The snapshot is kept here for hasChanges and also handed to HistoryState, keyed by
            // this concrete class.
            initState = new SaveState(this);
            getStateModel(HistoryState.class).saveInitialState(getClass(), initState);
        }
    }

    /**
     * Checks if there are any non default values
     *
     * @return returns true if there are not default values
     */
    public abstract boolean hasNonDefaults();
}
