/*
 * Gradle plugin for Android application modules that stops the build unless the application plugin
 * is already applied, then registers ModifyApplicationTransform. After the project is evaluated,
 * it hands every application variant to ThanosTaskManager, which hooks that variant's asset
 * merging and manifest processing.
 */
package com.bytedance.thanos

import com.android.build.gradle.AppExtension
import com.android.build.gradle.AppPlugin
import com.android.builder.model.Version
import com.bytedance.thanos.transform.ModifyApplicationTransform
import com.bytedance.thanos.utils.LogUtils
import org.gradle.api.Plugin
import org.gradle.api.Project

class ThanosPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        LogUtils.d("agp version:${Version.ANDROID_GRADLE_PLUGIN_VERSION}")
        // Checks the plugin type, not the plugin id, and fails during configuration.
        if (!project.plugins.hasPlugin(AppPlugin::class.java)) {
            throw RuntimeException("Please write \"apply plugin: 'com.bytedance.thanos.plus'\" under \"apply plugin: 'com.android.application'\" in the build.gradle file for the main module.");
        }

        //斩神plus init
        project.extensions.findByType(AppExtension::class.java)?.run {
            registerTransform(ModifyApplicationTransform())
        }

        // Variant hooks wait for evaluation, while the transform above is registered at apply
        // time.
        project.afterEvaluate {
            project.extensions.findByType(AppExtension::class.java)?.run {
                // `all` runs the action for variants already present and for any added later.
                applicationVariants?.all { variant ->
                    ThanosTaskManager.createModifyConfTask(project, variant)
                    ThanosTaskManager.modifyManifestApplication(project, variant)
                }
            }
        }
    }
}
