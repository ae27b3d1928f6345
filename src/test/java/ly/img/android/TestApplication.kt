package ly.img.android

import android.app.Application

/** The tests' host app: it hands its context to the SDK at start-up, as a host app does. */
class TestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Robolectric calls onCreate before each test body, so SDK calls in the tests find it
        // initialised.
        IMGLY.initSDK(this)
    }
}
