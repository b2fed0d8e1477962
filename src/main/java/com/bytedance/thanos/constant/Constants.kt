/*
 * Gathers the plugin's string constants in one singleton: the injected application class,
 * build-thanos output subpaths, host asset and resource paths, manifest names and tags, and regex
 * patterns whose group 1 captures an attribute value from textual manifest dumps.
 */
package com.bytedance.thanos.constant

import java.io.File

object Constants {
    // <editor-fold desc="reflect method name">
    val ATTACH_BASE_CONTEXT_METHOD_NAME = "attachBaseContext"
    // </editor-fold>

    // <editor-fold desc="aar Constants">
    val THANOS_APPLICATION_NAME = "com.volcengine.thanos.ThanosApplication"
    /**
     * The same class as THANOS_APPLICATION_NAME, written as a class-file path: its dots become
     * slashes and ".class" is appended.
     */
    val THANOS_APPLICATION_FILE_NAME = "com/volcengine/thanos/ThanosApplication.class"
    // </editor-fold>

    // <editor-fold desc="build-thanos to dir">
    val BUILD_DIR = "/build-thanos"
    /**
     * The template puts BUILD_DIR first, so this is "/build-thanos/unZipApk". The next lines
     * follow the same pattern, and RESTORE_HOST_INFO also keeps a trailing slash.
     */
    val UNZIP_GAME_DIR = "${BUILD_DIR}/unZipApk"
    val OUTPUT_APK_DIR = "${BUILD_DIR}/apk"
    val OUTPUT_MAPPING_DIR = "${BUILD_DIR}/mapping"
    val RESTORE_HOST_INFO = "${BUILD_DIR}/restoreHostInfo/"
    // </editor-fold>

    // <editor-fold desc="host Constants">
    val HOST_ASSETS_DIR = "/src/main/assets"
    val HOST_BG_PIC_NAME = "thanos_bg.png"
    val HOST_DYNAMIC_RES_DIR_NAME = "thanosDynamic"
    val HOST_RES_DIR = "/src/main/res"
    val HOST_DYNAMIC_RES_DIR_PATH =
        HOST_ASSETS_DIR + File.separator + HOST_DYNAMIC_RES_DIR_NAME

    // </editor-fold>

    // <editor-fold desc="manifest Constants">
    val MANIFEST_FILE_PATH = "AndroidManifest.xml"
    val THANOS_CONFIG_FILE = "thanos_config.txt"
    val THANOS_MANIFEST_FILE = "thanos_manifest.txt"

    val APPLICATION_TAG = "application"
    val APPLICATION_NAME_TAG = "name"

    // </editor-fold>

    // <editor-fold desc="apk info Constants">
    val MANIFEST_VERSION_CODE_REGEX = "android:versionCode\\(0x01.*\\)=(.*)"

    val APPLICATION_ICON_REGEX = "android:icon\\(0x01.*\\)=@0x(.*)"

    val APPLICATION_ROUND_ICON_REGEX = "android:roundIcon\\(0x01.*\\)=@0x(.*)"

    val APPLICATION_NETWORK_SECURITY_REGEX =
        "android:networkSecurityConfig\\(0x01010527\\)=@0x(.*)"

    val APPLICATION_LABEL_REGEX = "android:label\\(0x01.*\\)=@0x(.*)"

    val APPLICATION_THEME_REGEX = "android:theme\\(0x01.*\\)=@0x(.*)"

    /**
     * Lazily matches from "E: application" up to the first "E: activity" after it. [\S\s] lets the
     * match cross line breaks, and group 1 captures only the closing "E: activity".
     */
    val APPLICATION_CONTENT_REGEX = "E: application[\\S\\s]*?(E: activity)"

    val APPLICATION_NAME_ATTRIBUTE = "android:name"
    // </editor-fold>
}
