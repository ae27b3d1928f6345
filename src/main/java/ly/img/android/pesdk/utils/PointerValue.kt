package ly.img.android.pesdk.utils

/** A mutable box, for passing a value out of a function. */
class PointerValue<T>(var value: T?)
