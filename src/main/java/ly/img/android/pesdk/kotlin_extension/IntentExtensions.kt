package ly.img.android.pesdk.kotlin_extension

import android.content.Intent
import android.os.Parcelable
import kotlin.reflect.KClass

/**
 * Reads the extra [key] as [type]: enums (stored by name) and Parcelables. Null if it is missing.
 */
fun Intent.read(key: String, type: KClass<*>): Any? {
    val javaType = type.java
    return when {
        // Enums are read by name. A missing extra or an unknown name gives null, not an exception.
        javaType.isEnum -> getStringExtra(key)?.let { name ->
            javaType.enumConstants?.firstOrNull { (it as Enum<*>).name == name }
        }
        Parcelable::class.java.isAssignableFrom(javaType) -> {
            @Suppress("DEPRECATION")
            getParcelableExtra<Parcelable>(key)?.takeIf { javaType.isInstance(it) }
        }
        else -> throw IllegalArgumentException("Unsupported extra type $type")
    }
}

/**
 * Writes [value] as the extra [key], in the form [read] expects for [type]. Null removes the extra.
 */
fun Intent.write(key: String, type: KClass<*>, value: Any?) {
    when {
        value == null -> removeExtra(key)
        // The enum is written by name; a value that is not an Enum throws ClassCastException.
        type.java.isEnum -> putExtra(key, (value as Enum<*>).name)
        // Checked on the value, not on type; any other non-null value throws.
        value is Parcelable -> putExtra(key, value)
        else -> throw IllegalArgumentException("Unsupported extra type $type")
    }
}
