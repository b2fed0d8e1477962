/*
 * Checks the thanos plugin against the example module that ExampleHost builds. The checks cover
 * five behaviours: it refuses a project without the Android application plugin, stamps a JSON
 * config into assets, rewrites or adds the manifest's application name, makes ThanosApplication
 * extend the app's own class, and reports the variant's resource package path. All tests share one
 * evaluated project whose manifest step has already run.
 */
package com.bytedance.thanos

import com.bytedance.thanos.constant.Constants
import com.bytedance.thanos.transform.ModifyApplicationTransform
import com.bytedance.thanos.utils.ManifestUtils
import java.io.File
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.json.simple.JSONObject
import org.json.simple.JSONValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

class ThanosPluginTest {
    companion object {
        /**
         * Set once in evaluateExample and reused by every test, so tests see each other's side
         * effects on the project folder.
         */
        lateinit var project: Project

        @BeforeClass
        @JvmStatic
        fun evaluateExample() {
            project = ExampleHost.project()
            // Runs the manifest step up front, which sets
            // ModifyApplicationTransform.originApplicationName before any test reads it.
            ExampleHost.processManifest(project)
        }
    }

    @Test
    fun refusesModuleWithoutApplicationPlugin() {
        // A bare project with no Android plugin applied; runCatching turns the expected failure
        // into a value.
        val error = runCatching { ProjectBuilder.builder().build().pluginManager.apply("com.bytedance.thanos.plus") }
            .exceptionOrNull()
        // Walks the whole cause chain, so a wrapped RuntimeException naming the missing plugin
        // still matches.
        assertTrue(generateSequence(error) { it.cause }.any { it is RuntimeException && it.message!!.contains("com.android.application") })
    }

    @Test
    fun stampsConfigBeforeMergingAssets() {
        ExampleHost.stampAssets(project)
        val json = JSONValue.parse(File(project.projectDir, "src/main/assets/thanos_config.txt").readText()) as JSONObject
        assertEquals("2.0.1-rc.28", json["thanos_plugin"])
        // json-simple parses whole numbers as Long, so this also checks the time was written as an
        // integer.
        assertTrue(json["buildTime"] is Long)
    }

    @Test
    fun rewritesApplicationNameAfterProcessingManifest() {
        val manifest = ManifestUtils.getManifest(project, ExampleHost.debug(project))
        assertEquals(File(project.buildDir, "intermediates/merged_manifests/debug/AndroidManifest.xml"), manifest)
        assertTrue(manifest.readText().contains("android:name=\"${Constants.THANOS_APPLICATION_NAME}\""))
        assertEquals("com.example.app.App", ModifyApplicationTransform.originApplicationName)
    }

    @Test
    fun addsApplicationNameWhenManifestHasNone() {
        val manifest = File(ExampleHost.work, "NoName.xml")
        manifest.writeText("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"><application/></manifest>")
        // An application element without android:name gives an empty original name, and the stub's
        // name is still added.
        assertEquals("", ManifestUtils.modifyApplicationName(manifest))
        assertTrue(manifest.readText().contains("android:name=\"${Constants.THANOS_APPLICATION_NAME}\""))
    }

    private fun callOwners(reader: ClassReader): List<String> {
        val owners = mutableListOf<String>()
        // Gathers the owner of every method call in every method, in order and with duplicates;
        // flags 0 means method bodies are read.
        reader.accept(object : ClassVisitor(Opcodes.ASM7) {
            override fun visitMethod(access: Int, name: String?, desc: String?, signature: String?, exceptions: Array<out String>?) =
                object : MethodVisitor(Opcodes.ASM7) {
                    override fun visitMethodInsn(opcode: Int, owner: String, name: String?, desc: String?, isInterface: Boolean) {
                        owners.add(owner)
                    }
                }
        }, 0)
        return owners
    }

    @Test
    fun transformMakesThanosApplicationExtendTheOriginClass() {
        val input = ExampleHost.appJar(project)
        val jar = ExampleHost.transform(project, input)
        assertEquals(0, ExampleHost.readClass(jar, "com.example.app.App").access and Opcodes.ACC_FINAL)
        assertEquals("com/example/app/App", ExampleHost.readClass(jar, Constants.THANOS_APPLICATION_NAME).superName)
        // Exactly one call remains in the stub, its constructor's super call, and it now targets
        // App.
        assertEquals(listOf("com/example/app/App"), callOwners(ExampleHost.readClass(jar, Constants.THANOS_APPLICATION_NAME)))
        // The original class keeps calling its own parent, and the input jar is left as it was.
        assertEquals(listOf("android/app/Application"), callOwners(ExampleHost.readClass(jar, "com.example.app.App")))
        // The input jar still has the untouched stub, so the transform wrote its result to a
        // separate output.
        assertEquals("android/app/Application", ExampleHost.readClass(input, Constants.THANOS_APPLICATION_NAME).superName)
        // In a classes folder, as the app module's own classes come, the original class loses final too.
        val classFile = File(ExampleHost.transformedClasses, "com/example/app/App.class")
        assertEquals(0, ClassReader(classFile.readBytes()).access and Opcodes.ACC_FINAL)
    }

    @Test
    fun getApFileAnswersForTheVariant() {
        assertEquals(
            File(project.buildDir, "intermediates/processed_res/debug/out/resources-debug.ap_"),
            ManifestUtils.getApFile(project, ExampleHost.debug(project))
        )
    }
}
