/*
 * Lets String-keyed maps back delegated properties: a read fetches the entry named after the
 * property and casts it unchecked to the declared type, and a write puts the value under that
 * name.
 */
package unnamed

import kotlin.reflect.KProperty

inline operator fun <V, V1: V> Map<in String, V>.getValue(thisRef: Any?, property: KProperty<*>): V1 {
  @Suppress("UNCHECKED_CAST")
  return getValue(property.name) as V1
}

/**
 * The separate JVM name keeps this overload from clashing with the read-only one, since both take
 * a java.util.Map on the JVM.
 */
@JvmName("getVar")
inline operator fun <V, V1: V> MutableMap<in String, out V>.getValue(thisRef: Any?, property: KProperty<*>): V1 {
  @Suppress("UNCHECKED_CAST")
  return getValue(property.name) as V1
}

inline operator fun <V> MutableMap<in String, in V>.setValue(thisRef: Any?, property: KProperty<*>, value: V) {
  put(property.name, value)
}
