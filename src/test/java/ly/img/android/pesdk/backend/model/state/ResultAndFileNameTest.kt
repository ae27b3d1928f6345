/*
 * An EditorSDKResult built through its Builder, written into an Intent and sent through a Parcel
 * reads back with the same status, product, URIs and settings. A plain Intent is rejected with
 * NotAnImglyResultException. FileNameConverter replaces known date placeholders and leaves other
 * text, including unknown tags, as written.
 */
package ly.img.android.pesdk.backend.model.state

import android.content.Intent
import android.net.Uri
import android.os.Parcel
import java.util.Calendar
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResultAndFileNameTest {

    @Test
    fun resultRoundTripsThroughParcel() {
        val source = Uri.parse("file:///sdcard/in.jpg")
        val output = Uri.parse("file:///sdcard/out.jpg")
        val loadSettings = StateHandler(RuntimeEnvironment.getApplication())
            .getStateModel(LoadSettings::class.java).also { it.source = source }
        val builder = EditorSDKResult.Builder(EditorSDKResult.Status.EXPORT_STARTED).apply {
            setProduct(IMGLYProduct.VESDK)
            setSourceUri(source)
            setResultUri(output)
            setSettingsList(SettingsList(listOf(loadSettings)))
            // Only the last status set on the builder is kept: EXPORT_DONE replaces
            // EXPORT_STARTED.
            changeStatus(EditorSDKResult.Status.EXPORT_DONE)
        }

        val parcel = Parcel.obtain()
        builder.intent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // Without the test's class loader, the settings held in the extras could not be
        // unparcelled.
        val intent = Intent.CREATOR.createFromParcel(parcel).also { it.setExtrasClassLoader(javaClass.classLoader) }
        parcel.recycle()

        val result = EditorSDKResult(intent)
        assertEquals(EditorSDKResult.Status.EXPORT_DONE, result.resultStatus)
        assertEquals(IMGLYProduct.VESDK, result.product)
        assertEquals(source, result.sourceUri)
        assertEquals(output, result.resultUri)
        // True because the source and output URIs differ.
        assertTrue(result.resultIsDifferentThanSource)
        val settings = result.settingsList.settings
        assertEquals(1, settings.size)
        assertEquals(source, (settings[0] as LoadSettings).source)
    }

    @Test(expected = EditorSDKResult.NotAnImglyResultException::class)
    fun plainIntentIsRejected() {
        EditorSDKResult(Intent())
    }

    @Test
    fun fileNamePlaceholdersAreReplaced() {
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // <yyyy> becomes the current year, while <Q> is no placeholder it knows and stays as
        // written.
        assertEquals("photo_$year-<Q>.jpg", FileNameConverter()("photo_<yyyy>-<Q>.jpg"))
        assertEquals("plain.jpg", FileNameConverter()("plain.jpg"))
        // <MM> is a known placeholder, so no angle bracket is left.
        assertFalse(FileNameConverter()("a<MM>b").contains("<"))
    }
}
