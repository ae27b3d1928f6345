/*
 * Starts a headless render service in the foreground when its class exists at runtime, passing the
 * state handler id and the optional broadcast action and permission as intent extras. The class is
 * looked up once by reflection. When it is missing, startExport does nothing, while
 * errorIfUnavailable throws.
 */
package ly.img.android.pesdk.backend.operator.headless

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

object RenderServiceDispatcher {

    /**
     * Null when the class is not on the classpath, which makes the dispatcher unavailable.
     */
    private val renderServiceClass: Class<*>? = try {
        Class.forName("ly.img.android.pesdk.backend.operator.headless.RenderService")
    } catch (e: ClassNotFoundException) {
        null
    }

    private val isAvailable: Boolean  = renderServiceClass != null


    const val EXTRA_STATE_HANDLER_ID = "STATE_HANDLER_ID"
    const val EXTRA_BROADCAST_ACTION = "BROADCAST_ACTION"
    const val EXTRA_BROADCAST_PERMISSION = "BROADCAST_PERMISSION"

    fun isAvailable() = isAvailable

    @JvmStatic
    fun startExport(context: Context, stateHandler: StateHandler, broadcastAction: String?, broadcastPermission: String?) {
        if (isAvailable) {
            val intent = Intent(context, renderServiceClass)
            intent.putExtra(EXTRA_STATE_HANDLER_ID, stateHandler.id)
            intent.putExtra(EXTRA_BROADCAST_ACTION, broadcastAction)
            intent.putExtra(EXTRA_BROADCAST_PERMISSION, broadcastPermission)

            // On newer Android versions this is a foreground start, so the started service must
            // promote itself to the foreground.
            ContextCompat.startForegroundService(context, intent)
        }
    }

    @JvmStatic
    fun errorIfUnavailable() {
        if (!isAvailable) {
            throw NoClassDefFoundError("Please enable headless rendering in your configuration.")
        }
    }

    @JvmStatic
    fun getBroadcastPermissionForReceiver(context: Context, name: String): String? {
        val manager = context.packageManager
        val intent = Intent().apply { action = name }
        val infos = manager.queryBroadcastReceivers(intent, 0)

        // Only the first matching receiver's permission is returned. The result is null when no
        // receiver matches or that receiver declares no permission.
        return if (infos.size > 0) {
            infos[0].activityInfo.permission
        } else {
            null
        }
    }
}
