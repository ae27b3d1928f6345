package ly.img.android.pesdk.backend.model

import android.content.Intent
import android.net.Uri
import androidx.annotation.AnyThread
import androidx.annotation.CallSuper
import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads
import kotlin.reflect.KProperty
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.kotlin_extension.read
import ly.img.android.pesdk.kotlin_extension.write

/**
 * This is the result supplied by the [ly.img.android.pesdk.ui.activity.PhotoEditorBuilder] or
 * [ly.img.android.pesdk.ui.activity.VideoEditorBuilder]
 * You can focus only on the variables you need and ignore the rest
 *
 * @param intent The Intent which contains the result data
 */
class EditorSDKResult(intent: Intent) {

    /**
     * The Intent which contains the result data
     */
    var intent: Intent = intent

    /**
     * The product that was comes from the editor no matter if there is was edit or not
     */
    var product: IMGLYProduct by Extra.PRODUCT
        internal set

    /**
     * The uri which was source for the current editing state
     */
    var sourceUri: Uri? by Extra.SOURCE_URI
        internal set

    /**
     * The uri to the result. This is always not null if resultIsDifferentThenSource is true
     */
    var resultUri: Uri? by Extra.RESULT_URI
        internal set

    /**
     * This is to get the resulting [Status] of Editor
     */
    var resultStatus: Status by Extra.RESULT_STATUS
        internal set

    private var needToReleaseSettingsList = true
    private var settingsListField: SettingsList by Extra.SETTINGS_LIST

    /**
     * The list after the editor was finished and contains the content of the resulting image
     */
    val settingsList: SettingsList
        get() {
            // Reading the list hands ownership to the caller, so finalize will no longer release
            // it; the caller must release it when done.
            needToReleaseSettingsList = false
            return settingsListValue
        }

    /**
     * Cached so finalize and every later read use the same instance that was read once from the
     * intent.
     */
    private val settingsListValue by lazy { settingsListField }


    /**
     * This is a helper method to check if the result and the source are different.
     */
    val resultIsDifferentThanSource: Boolean by lazy { resultUri != sourceUri }

    init {
        // An intent without this extra set to true is rejected, so every instance is backed by an
        // intent written by the editor or by Builder.
        val isImgResult = this.intent.getBooleanExtra(IS_IMGLY_RESULT_EXTRA, false)
        if (!isImgResult) {
            throw NotAnImglyResultException()
        }
    }

    /**
     * Finalize method to release temporary data of [SettingsList]
     */
    @CallSuper
    @AnyThread
    protected fun finalize() {
        // Only a result whose settingsList was never read releases it here; results made by
        // Builder never release it.
        if (needToReleaseSettingsList) {
            settingsListValue.release()
        }
    }


    @Deprecated("Use resultIsDifferentThanSource instead", ReplaceWith("resultIsDifferentThanSource"))
    val resultIsDifferentThenSource: Boolean
        get() = resultIsDifferentThanSource

    /**
     * The Annotation to define which annotation has to be updated
     */
    @IntDef(
        flag = true,
        value = [
            UPDATE_SOURCE,
            UPDATE_RESULT
        ]
    )
    @Retention(AnnotationRetention.SOURCE)
    private annotation class ToUpdate


    /**
     * This will add the result and source image to the android gallery for the given specific type.
     * If either source or result is null the function will be ignored.
     * <br>
     * example for updating both for notifying the result of the Editor to the androids gallery app.
     * <code>
     * <pre>
     * notifyGallery(EditorSDKResult.UPDATE_RESULT and EditorSDKResult.UPDATE_SOURCE)
     * </pre>
     * </code>
     *
     * @param to A combination of which image should be added to gallery
     * @see ToUpdate
     */
    @Deprecated("Is not needed anymore")
    fun notifyGallery(@ToUpdate to: Int) {
        // The flags are stored inverted, so they are combined with `and` and tested on the inverted value.
        if (to.inv() and UPDATE_SOURCE.inv() != 0) {
            // UPDATE_SOURCE is -2, so its inverse is 1; UPDATE_RESULT is -3, so its inverse is 2.
            // Combining both with `and` gives -4, whose inverse 3 has both bits set.
            notifyUrlToGallery(sourceUri)
        }
        // With to = UPDATE_SOURCE (-2) the inverse is 1, and 1 and 2 is 0, so only the source is
        // sent.
        if (to.inv() and UPDATE_RESULT.inv() != 0) {
            notifyUrlToGallery(resultUri)
        }
    }

    /**
     * Call the internal method to add the uri to the android gallery.
     * This will be not easy if scoped storages comes
     *
     */
    @Deprecated(
        "No need for with Scoped Storage"
    )
    private fun notifyUrlToGallery(uri: Uri?) {
        if (uri != null) {
            // Does nothing for a null uri; otherwise the media scanner is asked by broadcast to
            // index the file.
            IMGLY.getAppContext().sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
        }
    }

    /**
     * This builder class is for builds the [EditorSDKResult] manually. This can be used by doing
     * some on editor controls and export the image in android studio instance.
     *
     * @param status The current status of the editor
     * @param intent Optional a initial intent
     */
    class Builder @JvmOverloads constructor(
        val status: EditorSDKResult.Status,
        var intent: Intent = Intent()
    ) {

        /**
         * This is result which is filled with the values into the constructor
         */
        val result: EditorSDKResult

        init {
            // Set before the constructor call, because the EditorSDKResult init block throws
            // NotAnImglyResultException without this extra.
            intent.putExtra(EditorSDKResult.IS_IMGLY_RESULT_EXTRA, true)
            result = EditorSDKResult(intent)
            // A hand-built result never releases its settings list in finalize, so whoever
            // supplied the list keeps ownership of it.
            result.needToReleaseSettingsList = false
            result.resultStatus = status
        }

        /**
         * This can be used to change the status of the [result] after to build so that e.g.
         * you can change you status after you get the export data.
         *
         * @param status The new status
         */
        fun changeStatus(status: EditorSDKResult.Status) {
            result.resultStatus = status
        }

        /**
         * Set the new current [product]
         *
         * @param value  The new product
         */
        fun setProduct(value: IMGLYProduct) {
            result.product = value
        }

        /**
         * This can be used to set a new sourceUri to the [result] after you created it.
         *
         * @param value [sourceUri]
         */
        fun setSourceUri(value: Uri?) {
            // A null value is ignored, so an earlier uri stays and these setters can't clear one.
            if (value != null) {
                result.sourceUri = value
            }
        }

        /**
         * This can be used to set a new resultUri to the [result] after you created it.
         *
         * @param value [resultUri]
         */
        fun setResultUri(value: Uri?) {
            if (value != null) {
                result.resultUri = value
            }
        }

        /**
         * This can be used to set a new settingList to the [result] after you created it.
         *
         * @param value [SettingsList]
         */
        fun setSettingsList(value: SettingsList) {
            // This writes the intent only; if settingsList was already read on this result, the
            // lazy cache keeps the older value.
            result.settingsListField = value
        }
    }

    /**
     * This enum is used for catching the results for all actions in the Editor.
     *
     * You always get a [Status] for it, so that you can change your workspace.
     *
     * For example, if the user wants to cancel the Editor then you can drop the resulting [Intent]
     * and only do some cleanup in your project.
     */
    enum class Status {

        /**
         * This status is used if the editor was cancelled by the user or by the system.
         */
        CANCELED,

        /**
         * This status is used if the editor was cancelled by the system and not by the user.
         *
         * @example If the EditorActivity was destroyed to save memory because a phone call occurs on top of the Editor.
         */
        CANCELED_BY_SYSTEM,

        /**
         * This status is used if the user pressed the done button without exporting the image to new one.
         * This in case that the user pressed e.g. the done button without doing some editing.
         *
         * @example If the user starts the editor and just presses the "Done" button.
         */
        DONE_WITHOUT_EXPORT,

        /**
         * This status is used if the user pressed the done button and wants to export the image. In this case a new background task started to encode the new image.
         *
         * @example If the user starts the editor and pressed the done button, to save the edited image.
         */
        EXPORT_STARTED,

        /**
         * This status is used after the new image was successfully exported. Only in this case this status in the result of a [PhotoEditorBuilder].
         *
         * @example If the user pressed the done button and the image was export successfully.
         */
        EXPORT_DONE
    }

    /**
     * All extras are mapped for the intent here. This is for setting and getting the right type
     * (data, intent...) from the intent via extension functions. Each Extra is defined by his
     * [id] on the [EditorSDKResult.intent]
     */
    private enum class Extra(id: String? = null) {
        RESULT_STATUS,
        SETTINGS_LIST,
        SOURCE_URI,
        RESULT_URI,
        PRODUCT;

        /**
         * With no id given, the constant's name is the intent extra key, e.g. SOURCE_URI is stored
         * under "SOURCE_URI". LegacySupport relies on this by exposing the same names.
         */
        var id: String = id ?: name

        inline operator fun <reified T> getValue(thisRef: EditorSDKResult, property: KProperty<*>): T {
            // The reified type of the property decides how the extra is read; renaming a constant
            // changes its key and breaks reading older intents.
            return thisRef.intent.read(id, T::class) as T
        }

        inline operator fun <reified T> setValue(thisRef: EditorSDKResult, property: KProperty<*>, value: T) {
            thisRef.intent.write(id, T::class, value)
        }

    }

    /**
     * This is the subclass definition for the backward API of the EditorSDKResult so that all
     * extra Data is available. This is needed for backward compatibility
     */
    @Suppress("PropertyName")
    @Deprecated("Wrap your intent with EditorSDKResult(intent) instead.")
    public object LegacySupport {
        /**
         * These keys are the enum names, so they match what Extra writes only while no Extra sets
         * its own id.
         */
        @JvmField
        val SETTINGS_LIST = Extra.SETTINGS_LIST.name

        @JvmField
        val SOURCE_IMAGE_URI = Extra.SOURCE_URI.name

        @JvmField
        val RESULT_IMAGE_URI = Extra.RESULT_URI.name
    }

    /**
     * This exception is thrown if the given intent is not an [EditorSDKResult] based Intent
     */
    class NotAnImglyResultException : RuntimeException("This intent is not an EditorSDKResult.")

    companion object {
        /**
         * Flag to define that the source image should be added to the gallery
         *
         * @see notifyGallery
         * @see ToUpdate
         */
        @Deprecated("Is not needed anymore")
        const val UPDATE_SOURCE = -2

        /**
         * Flag to define that the result image should be added to the gallery
         *
         * @see notifyGallery
         * @see ToUpdate
         */
        @Deprecated("Is not needed anymore")
        const val UPDATE_RESULT = -3

        /**
         * The marker extra key checked in init and set by Builder.
         */
        internal const val IS_IMGLY_RESULT_EXTRA = "IS_IMGLY_RESULT"
    }
}
