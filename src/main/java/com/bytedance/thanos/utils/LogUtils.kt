/*
 * Prints debug messages to standard output with a fixed "[Thanos-Plus]:" prefix.
 */
package com.bytedance.thanos.utils

object LogUtils {
    fun d(msg: String) {
        println("[Thanos-Plus]:" + msg)
    }
}
