/*
 * Runs one photo export headlessly under Robolectric. It initialises the SDK with the test
 * application and points the load settings at the input file. It then lets the main looper process
 * the load and drives a RoxOperator with load, layer-combine and save operations until the save
 * state leaves export mode. Input and output come from system properties. A missing input or an
 * unreadable source ends the test early with a printed message rather than a failure.
 */
package ly.img.android.pesdk.example

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import java.io.File
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxLayerCombineOperation
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation
import ly.img.android.pesdk.backend.operator.rox.RoxOperator
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Exports a photo as a host app would, with Robolectric as the Android host:
 * `mvn -q test -Dtest=ExportExample -Dinput=photo.jpg -Doutput=out.jpg` (a `.png` output gives PNG).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportExample {
    @Test
    fun export() {
        val input = System.getProperty("input")
        if (input.isNullOrEmpty()) {
            println("ExportExample: no input given; run with -Dinput=photo.jpg -Doutput=out.jpg")
            return
        }
        // An absent or empty output property falls back to out.jpg, resolved against the working
        // directory.
        val output = File(System.getProperty("output")?.takeIf { it.isNotEmpty() } ?: "out.jpg").absoluteFile
        val app = RuntimeEnvironment.getApplication()
        IMGLY.initSDK(app)
        val stateHandler = StateHandler(app)

        stateHandler.getSettingsModel(LoadSettings::class.java).source = Uri.fromFile(File(input).absoluteFile)
        val loadState = stateHandler.getStateModel(LoadState::class.java)
        loadState.loadSourceInfo()
        // Runs the tasks queued on the main looper before the source is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (loadState.isSourceBroken()) {
            println("ExportExample: $input is missing or not an image")
            return
        }

        val saveState = stateHandler.getStateModel(EditorSaveState::class.java)
        saveState.startExport(Uri.fromFile(output))
        val operator = RoxOperator(stateHandler)
        operator.setExportOperations(RoxLoadOperation::class.java, RoxLayerCombineOperation::class.java, RoxSaveOperation::class.java)
        // Calls render until the save state reports it has left export mode.
        while (saveState.isInExportMode) operator.render(false)

        // Reads only the written file's dimensions, without decoding pixels, so they can be
        // reported.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(output.path, options)
        println("ExportExample: wrote ${output.path} (${saveState.determineExportFormat()}, ${options.outWidth}x${options.outHeight})")
    }
}
