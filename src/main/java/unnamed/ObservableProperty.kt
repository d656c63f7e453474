/*
 * Backs a delegated property with one stored value: reads return it as is, while each write first
 * asks beforeChange, which may veto it, and only then stores the new value and calls afterChange
 * with the old and new values.
 */
package unnamed

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * 可观察的属性 委托 基类
 * - 支持 赋值 之前
 * - 支持 赋值 之后
 */
public abstract class ObservableProperty<V>(initialValue: V) : ReadWriteProperty<Any?, V> {

    /**
     * 属性值
     */
    @JvmField
    public var value: V = initialValue

    public open fun beforeChange(property: KProperty<*>, oldValue: V, newValue: V): Boolean = true
    public open fun afterChange(property: KProperty<*>, oldValue: V, newValue: V) {}

    override fun getValue(thisRef: Any?, property: KProperty<*>): V {
        return value
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: V) {
        val oldValue = this.value
        // A false result keeps the old value and skips afterChange.
        if (!beforeChange(property, oldValue, value)) return
        this.value = value
        afterChange(property, oldValue, value)
    }

    override fun toString(): String {
        return "ObservableProperty(value=$value)"
    }
}
