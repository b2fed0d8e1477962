/*
 * The example: the host's part and no more. It builds the example/ module in Gradle in-process
 * (ProjectBuilder) with the real AGP, lets AGP create the debug variant and the plugin hook it,
 * runs the hooked tasks and the registered transform, and prints what each job gave. The tests
 * run the same steps.
 */
package com.bytedance.thanos

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.SecondaryInput
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import com.android.builder.model.Version
import com.bytedance.thanos.constant.Constants
import com.bytedance.thanos.transform.ModifyApplicationTransform
import com.bytedance.thanos.utils.ManifestUtils
import java.io.File
import java.nio.file.Files
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import javax.tools.ToolProvider
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.objectweb.asm.ClassReader

object ExampleHost {
    val work = File("target/example-run").absoluteFile
    private val androidJar = File(android.app.Application::class.java.protectionDomain.codeSource.location.toURI())

    /** A copy of Debian's Android SDK, with a platform made from the served android.jar. */
    private fun sdk(): File {
        val sdk = File(work, "android-sdk")
        val platform = File(sdk, "platforms/android-16")
        if (!platform.exists()) {
            val debian = File(System.getenv("ANDROID_SDK_ROOT") ?: "/usr/lib/android-sdk")
            sdk.mkdirs()
            listOf("build-tools", "platform-tools", "licenses").forEach {
                Files.createSymbolicLink(File(sdk, it).toPath(), File(debian, it).toPath())
            }
            androidJar.copyTo(File(platform, "android.jar"), true)
            File(platform, "package.xml").writeText(
                """<ns2:repository xmlns:ns2="http://schemas.android.com/repository/android/common/01" xmlns:ns3="http://schemas.android.com/sdk/android/repo/repository2/01">
                  <localPackage path="platforms;android-16"><type-details xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:type="ns3:platformDetailsType"><api-level>16</api-level><layoutlib api="15"/></type-details>
                  <revision><major>1</major></revision><display-name>Android SDK Platform 16</display-name></localPackage></ns2:repository>"""
            )
        }
        return sdk
    }

    /**
     * A fresh copy of example/, set up as its build.gradle says (Gradle 6.5's Groovy can't compile
     * scripts on Java 17), then evaluated.
     */
    fun project(plugins: List<String> = listOf("com.android.application", "com.bytedance.thanos.plus")): Project {
        val dir = File(work, "app")
        dir.deleteRecursively()
        File("example/src").copyRecursively(File(dir, "src"))
        File(dir, "local.properties").writeText("sdk.dir=${sdk().absolutePath}\n")
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        plugins.forEach { project.pluginManager.apply(it) }
        project.extensions.findByType(AppExtension::class.java)?.run {
            compileSdkVersion(16)
            buildToolsVersion("29.0.3")
            defaultConfig.applicationId = "com.example.app"
            defaultConfig.minSdkVersion(16)
            defaultConfig.targetSdkVersion(16)
        }
        (project as ProjectInternal).evaluate()
        return project
    }

    fun debug(project: Project): ApplicationVariant =
        project.extensions.getByType(AppExtension::class.java).applicationVariants.first { it.name == "debug" }

    /** Runs the task's actions; the real merge needs Gradle's incremental execution, so not it. */
    fun runTask(project: Project, name: String, actions: Int = Int.MAX_VALUE) {
        val task = project.tasks.getByName(name)
        task.actions.take(actions).forEach { it.execute(task) }
    }

    /**
     * AGP's manifest merger needs Gradle's incremental execution too: the app's single manifest is
     * placed in the task's output folder, as the merge would, and then the plugin's doLast runs.
     */
    fun processManifest(project: Project) {
        val task = project.tasks.getByName("processDebugManifest")
        File(project.projectDir, "src/main/AndroidManifest.xml")
            .copyTo(File(task.outputs.files.files.first(), Constants.MANIFEST_FILE_PATH), true)
        task.actions.last().execute(task)
    }

    @JvmStatic
    fun main(args: Array<String>) {
        println("AGP ${Version.ANDROID_GRADLE_PLUGIN_VERSION}")
        val project = project()
        val variant = debug(project)
        runTask(project, "mergeDebugAssets", 1)
        println(File(project.projectDir, "src/main/assets/${Constants.THANOS_CONFIG_FILE}").readText())
        processManifest(project)
        println(ManifestUtils.getManifest(project, variant).readText())
        println("origin: ${ModifyApplicationTransform.originApplicationName}")
        println("ap_: ${ManifestUtils.getApFile(project, variant)}")
    }
}
