package ly.img.android.pesdk.annotations

/** Marks the object that declares the event names of a state class. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class ImglyEvents
