/*
 * Closes writers without letting an error while closing replace the one being thrown.
 */
package com.bytedance.thanos.utils

import org.dom4j.io.XMLWriter

object FileUtils {
    fun safeCloseXMLWriter(xmlWriter: XMLWriter?) {
        try {
            xmlWriter?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
