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
import org.objectweb.asm.Opcodes

object ExampleHost {
    val work = File("target/example-run").absoluteFile
    private val classes = File(work, "classes")
    /** Where the transform writes its copy of the classes folder. */
    val transformedClasses = File(work, "transformed/classes")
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
    fun project(): Project {
        val dir = File(work, "app")
        dir.deleteRecursively()
        File("example/src").copyRecursively(File(dir, "src"))
        File(dir, "local.properties").writeText("sdk.dir=${sdk().absolutePath}\n")
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply("com.android.application")
        project.pluginManager.apply("com.bytedance.thanos.plus")
        project.extensions.getByType(AppExtension::class.java).run {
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

    /** Runs the plugin's doFirst; AGP's merge after it needs Gradle's incremental execution. */
    fun stampAssets(project: Project) {
        val task = project.tasks.getByName("mergeDebugAssets")
        task.actions.first().execute(task)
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

    /** Compiles the app's Application class and the stand-in from stubs/ into one jar. */
    fun appJar(project: Project): File {
        val sources = listOf(File(project.projectDir, "src/main/java/com/example/app/App.java"), File("stubs/com/volcengine/thanos/ThanosApplication.java"))
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-cp", androidJar.path, "-d", classes.path, *sources.map { it.path }.toTypedArray())
        val jar = File(work, "app.jar")
        JarOutputStream(jar.outputStream()).use { out ->
            classes.walk().filter { it.isFile }.forEach {
                out.putNextEntry(ZipEntry(it.relativeTo(classes).invariantSeparatorsPath))
                out.write(it.readBytes())
            }
        }
        return jar
    }

    /**
     * Runs the transform the plugin registered, as AGP's pipeline would, on the compiled classes
     * folder (as an app module's own) and the jar (as a library's); returns the output jar.
     */
    fun transform(project: Project, jar: File): File {
        val transform = project.extensions.getByType(AppExtension::class.java).transforms.first { it.name == "modifyApplication" }
        val output = File(work, "transformed/app.jar")
        val directoryInput = object : DirectoryInput {
            override fun getName() = "classes"
            override fun getFile() = classes
            override fun getContentTypes() = transform.inputTypes
            override fun getScopes() = transform.scopes
            override fun getChangedFiles() = mapOf<File, Status>()
        }
        val jarInput = object : JarInput {
            override fun getName() = jar.name
            override fun getFile() = jar
            override fun getContentTypes() = transform.inputTypes
            override fun getScopes() = transform.scopes
            override fun getStatus() = Status.NOTCHANGED
        }
        transform.transform(object : TransformInvocation {
            override fun getContext() = null
            override fun getInputs() = listOf(object : TransformInput {
                override fun getJarInputs() = listOf(jarInput)
                override fun getDirectoryInputs() = listOf(directoryInput)
            })
            override fun getReferencedInputs() = listOf<TransformInput>()
            override fun getSecondaryInputs() = listOf<SecondaryInput>()
            override fun isIncremental() = false
            override fun getOutputProvider() = object : TransformOutputProvider {
                override fun deleteAll() {}
                override fun getContentLocation(name: String, types: MutableSet<QualifiedContent.ContentType>, scopes: MutableSet<in QualifiedContent.Scope>, format: Format) =
                    (if (format == Format.JAR) output else transformedClasses).also { it.parentFile.mkdirs() }
            }
        })
        return output
    }

    fun readClass(jar: File, name: String): ClassReader = JarFile(jar).use {
        ClassReader(it.getInputStream(it.getEntry(name.replace(".", "/") + ".class")))
    }

    @JvmStatic
    fun main(args: Array<String>) {
        println("AGP ${Version.ANDROID_GRADLE_PLUGIN_VERSION}")
        val project = project()
        val variant = debug(project)
        stampAssets(project)
        println(File(project.projectDir, "src/main/assets/${Constants.THANOS_CONFIG_FILE}").readText())
        processManifest(project)
        println(ManifestUtils.getManifest(project, variant).readText())
        println("origin: ${ModifyApplicationTransform.originApplicationName}")
        val jar = transform(project, appJar(project))
        val access = readClass(jar, ModifyApplicationTransform.originApplicationName).access
        println("origin class final: ${access and Opcodes.ACC_FINAL != 0}")
        val classFile = File(transformedClasses, "${ModifyApplicationTransform.originApplicationName.replace(".", "/")}.class")
        println("origin class final in the classes folder: ${ClassReader(classFile.readBytes()).access and Opcodes.ACC_FINAL != 0}")
        println("ThanosApplication extends ${readClass(jar, Constants.THANOS_APPLICATION_NAME).superName}")
        println("manifest: ${ManifestUtils.getManifest(project, variant)}")
        println("ap_: ${ManifestUtils.getApFile(project, variant)}")
    }
}
