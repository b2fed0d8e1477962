/*
 * Reads a field of an object by name through reflection, private fields and those declared in
 * superclasses included.
 */
package com.bytedance.thanos.utils

object FieldUtils {
    /**
     * Returns the field's value, or null when it holds null or no class in the hierarchy has it.
     */
    fun readField(target: Any, fieldName: String): Any? {
        var clazz: Class<*>? = target.javaClass
        while (clazz != null) {
            val field = clazz.declaredFields.firstOrNull { it.name == fieldName }
            if (field != null) {
                field.isAccessible = true
                return field.get(target)
            }
            clazz = clazz.superclass
        }
        return null
    }
}
