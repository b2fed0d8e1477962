/*
 * Hooks two per-variant Gradle tasks. Before assets are merged, every matching config file in the
 * merge inputs is overwritten with a small JSON build stamp. After manifest processing, each
 * output AndroidManifest.xml is rewritten through ManifestUtils, and the original application name
 * it returns is stored in ModifyApplicationTransform's shared field for the transform to read. The
 * manifest task is forced to run on every build so that rewrite is never skipped.
 */
package com.bytedance.thanos

import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.tasks.MergeSourceSetFolders
import com.bytedance.thanos.constant.Constants
import com.bytedance.thanos.transform.ModifyApplicationTransform
import com.bytedance.thanos.utils.LogUtils
import com.bytedance.thanos.utils.ManifestUtils
import org.gradle.api.Project
import org.gradle.api.tasks.TaskOutputs
import org.json.simple.JSONObject
import java.util.regex.Pattern

object ThanosTaskManager {
    fun createModifyConfTask(
        project: Project,
        variant: ApplicationVariant
    ) {
        // The task name comes from the variant, so variant "debug" gives "mergeDebugAssets".
        val mergeAssets = project.tasks.findByName("merge${variant.name.capitalize()}Assets") as MergeSourceSetFolders
        mergeAssets.doFirst {
            // Runs before the merge, so the merged output picks up the rewritten content.
            mergeAssets.inputs.files.files.forEach {
                if (it.isDirectory) {
                    // Only direct children of each input directory are checked, not nested
                    // folders.
                    it.listFiles().forEach {
                        if (it.name.contains(Constants.THANOS_CONFIG_FILE)) {
                            // The JSON is rebuilt for each matching file, so their buildTime
                            // values can differ.
                            it.writeText(getConfigContent(project, variant))
                        }
                    }
                }
            }
        }
    }

    fun modifyManifestApplication(project: Project, variant: ApplicationVariant) {
        val processApplicationManifest =
                project.tasks.findByName("process${variant.name.capitalize()}Manifest")
        processApplicationManifest?.outputs?.upToDateWhen { return@upToDateWhen false }
        processApplicationManifest?.doLast {
            val processApplicationManifestTask =
                    project.tasks.findByName("process${variant.name.capitalize()}Manifest")
            if (processApplicationManifestTask != null) {
                val alreadyModifiedFilePath = HashSet<String>()
                // The outputs are found by reflection; if several methods share this name, the
                // path set below keeps each manifest from being rewritten twice.
                for (method in processApplicationManifestTask.javaClass.methods) {
                    if (method.name == "getOutputs") {
                        val outputs = method.invoke(processApplicationManifestTask) as TaskOutputs
                        for (outter in outputs.files.files) {
                            // listFiles returns null for a plain file, so an output that is a file
                            // adds nothing.
                            for (inner in outter.listFiles() ?: arrayOf()) {
                                if (inner.name.endsWith(Constants.MANIFEST_FILE_PATH)) {
                                    val fullPath = inner.absolutePath
                                    if (!alreadyModifiedFilePath.contains(fullPath)) {
                                        val originName =
                                                ManifestUtils.modifyApplicationName(inner)
                                        // With several manifests, the name returned by the last
                                        // one rewritten is the one kept.
                                        ModifyApplicationTransform.originApplicationName = originName
                                        alreadyModifiedFilePath.add(fullPath)
                                    }
                                }
                            }
                        }
                    }
                }
                LogUtils.d(
                        "modifyManifestApplication, files: ${alreadyModifiedFilePath}, originName: ${ModifyApplicationTransform.originApplicationName}"
                )
            } else {
                // Reached only when the lookup by name returns null.
                throw RuntimeException("获取processApplicationManifest失败")
            }
        }
    }

    /**
     * Produces JSON such as {"buildTime":<millis>,"thanos_plugin":"2.0.1-rc.28"}. Key order is not
     * fixed.
     */
    private fun getConfigContent(project: Project, variant: ApplicationVariant): String {
        val jsonObject = JSONObject()
        jsonObject.put("buildTime", System.currentTimeMillis())
        jsonObject.put("thanos_plugin", "2.0.1-rc.28")

        return jsonObject.toString()

    }

    /**
     * Returns the whole first match, or "" when nothing matches.
     */
    private fun findText(regex: String, content: String): String {
        val pattern = Pattern.compile(regex)
        val matcher = pattern.matcher(content)
        var result = ""
        if (matcher.find()) {
            result = matcher.group()
        }
        return result
    }

    /**
     * Stores capture group 1 under key only when the regex matches; otherwise jsonObject is left
     * unchanged. The regex needs at least one group.
     */
    private fun appendManifestProp(
        jsonObject: JSONObject,
        regex: String,
        content: String,
        key: String
    ) {
        val pattern = Pattern.compile(regex)
        val matcher = pattern.matcher(content)
        if (matcher.find()) {
            jsonObject.put(key, matcher.group(1))
        }
    }


}
