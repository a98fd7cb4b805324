/*
 * Builds a delegate that stores every assigned value but fires onChange only on a change from the
 * value last reported; the initial value itself is never reported until it is assigned.
 */
package com.norranex.library.pdf.overlay

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property that starts at initialValue and calls onChange with each assigned value that differs
 * from the last one it was called with (at first lastNotifiedValue).
 */
fun <T> onChangeDelegate(initialValue: T, lastNotifiedValue: T, onChange: (T) -> Unit): ReadWriteProperty<Any?, T> =
        object : ReadWriteProperty<Any?, T> {
            private var value = initialValue
            private var notifiedValue = lastNotifiedValue

            override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
                this.value = value
                // With initialValue false and lastNotifiedValue null, assigning false calls
                // onChange(false) once; a second false compares equal and does nothing.
                if (value != notifiedValue) {
                    notifiedValue = value
                    onChange(value)
                }
            }
        }
