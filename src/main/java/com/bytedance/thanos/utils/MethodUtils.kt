/*
 * Calls a public no-argument method of an object by name through reflection.
 */
package com.bytedance.thanos.utils

object MethodUtils {
    fun invokeMethod(target: Any, methodName: String): Any? {
        return target.javaClass.getMethod(methodName).invoke(target)
    }
}
