package ly.img.android.pesdk.backend.operator.headless

import android.content.ComponentName
import android.content.IntentFilter
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Checks the dispatcher when the render service is absent: it reports itself unavailable,
 * startExport starts no service, and errorIfUnavailable throws NoClassDefFoundError. The broadcast
 * permission lookup returns null until a receiver that declares a permission has an intent filter
 * for the action. After that it returns the receiver's permission.
 */
@RunWith(RobolectricTestRunner::class)
class RenderServiceDispatcherTest {
    @Test
    fun withoutTheServiceExportIsANoOp() {
        val app = RuntimeEnvironment.getApplication()
        assertFalse(RenderServiceDispatcher.isAvailable())
        RenderServiceDispatcher.startExport(app, StateHandler(app), "ly.test.DONE", null)
        assertNull(shadowOf(app).nextStartedService)
        assertThrows(NoClassDefFoundError::class.java) { RenderServiceDispatcher.errorIfUnavailable() }

        assertNull(RenderServiceDispatcher.getBroadcastPermissionForReceiver(app, "ly.test.DONE"))
        val receiver = ComponentName(app, "ly.test.Receiver")
        val packageManager = shadowOf(app.packageManager)
        // The shadow package manager stands in for a manifest entry: a receiver with a permission
        // and a filter for the done action.
        packageManager.addReceiverIfNotPresent(receiver).permission = "ly.test.PERMISSION"
        packageManager.addIntentFilterForReceiver(receiver, IntentFilter("ly.test.DONE"))
        assertEquals("ly.test.PERMISSION", RenderServiceDispatcher.getBroadcastPermissionForReceiver(app, "ly.test.DONE"))
    }
}
