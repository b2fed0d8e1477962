/*
 * Rewrites bytecode inside the project's inputs so that a class named by
 * Constants.THANOS_APPLICATION_NAME becomes a subclass of the app's own Application class. For
 * each jar, transform first copies the jar to the output, then makes that original class
 * non-final, and then changes the superclass and super calls of the Constants class. Both rewrites
 * go through ASM, write a sibling ".temp.jar" and then rename it over the output jar, so the input
 * jar is never edited. Everything depends on the shared originApplicationName; while it is
 * empty, both rewrites return at once and jars pass through unchanged.
 */
package com.bytedance.thanos.transform

import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.internal.pipeline.TransformManager
import com.android.utils.FileUtils
import com.bytedance.thanos.constant.Constants
import com.bytedance.thanos.utils.LogUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import kotlin.math.max
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

class ModifyApplicationTransform : Transform() {

    companion object {
        /**
         * Dotted class name, such as "com.example.App"; every method turns it into the internal
         * form "com/example/App" before comparing with jar entries or bytecode names. It must be
         * set before transform runs.
         */
        var originApplicationName: String = ""
    }

    override fun getName(): String = "modifyApplication"

    override fun getInputTypes(): MutableSet<QualifiedContent.ContentType> = TransformManager.CONTENT_CLASS

    /**
     * Not incremental, so each build gets every input and the whole output is rewritten.
     */
    override fun isIncremental(): Boolean = false

    override fun getScopes(): MutableSet<in QualifiedContent.Scope> = TransformManager.SCOPE_FULL_PROJECT

    private fun getContentLocation(content: QualifiedContent,
                                   transformInvocation: TransformInvocation,
                                   format: Format): File {
       return transformInvocation.outputProvider
            .getContentLocation(content.name, content.contentTypes, content.scopes, format)
    }

    override fun transform(transformInvocation: TransformInvocation) {
        super.transform(transformInvocation)
        transformInvocation.inputs?.forEach {
            // Directory inputs, such as the app module's own classes, are copied; in the copy the
            // original class loses its final flag, as it does inside jars below.
            it.directoryInputs.forEach { directoryInput ->
                val outputDirectory = getContentLocation(directoryInput, transformInvocation, Format.DIRECTORY)
                FileUtils.copyDirectory(
                    directoryInput.file,
                    outputDirectory
                )
                modifyOriginApplicationClass(File(outputDirectory, originApplicationName.replace(".", "/") + ".class"))
            }

            // Order matters: the original class loses its final flag before another class is made
            // to extend it. The jar is copied to the output first and both methods rewrite that
            // copy, so an input jar (maybe in the shared dependency cache) stays as it was.
            it.jarInputs.forEach { jarInput ->
                val outputJar = getContentLocation(jarInput, transformInvocation, Format.JAR)
                FileUtils.copyFile(jarInput.file, outputJar)
                modifyOriginApplication(outputJar)
                modifyThanosApplication(outputJar)
            }
        }
    }

    /**
     * Reads the class entry whose path matches originApplicationName and clears ACC_FINAL on it,
     * leaving its method calls as they are. The jar is rebuilt only when the class is found; the
     * new bytes are used only if the class was final.
     */
    private fun modifyOriginApplication(jar: File) {

        if (originApplicationName.isEmpty()) {
            return
        }

        val jarFile = JarFile(jar)
        var tempJar: File? = null
        var isFinal = false
        // For "com.example.App" the expected entry name is "com/example/App.class"; if no entry
        // matches, nothing is rewritten and tempJar stays null.
        jarFile.entries().asSequence().firstOrNull {
            it.name == originApplicationName.replace(".", "/") + ".class"
        }?.let { jarEntry ->
            val inputStream = jarFile.getInputStream(jarEntry)
            val cr = ClassReader(inputStream)
            // Flags of 0 keep the stack sizes and frames read from the class, which stay valid
            // because only the class access flags change, never instructions.
            val cw = ClassWriter(cr, 0)
            val cv = object : ClassVisitor(Opcodes.ASM5, cw) {
                override fun visit(
                    version: Int,
                    access: Int,
                    name: String?,
                    signature: String?,
                    superName: String?,
                    interfaces: Array<out String>?
                ) {
                    if (name.equals(originApplicationName.replace(".", "/"))) {
                        LogUtils.d("try to modify origin application")
                        // Example: ACC_PUBLIC|ACC_FINAL is 0x0011; the xor on the next lines
                        // clears 0x0010 and leaves 0x0001. isFinal records this so the rebuild
                        // writes the new bytes.
                        if (access and Opcodes.ACC_FINAL == Opcodes.ACC_FINAL) {

                            isFinal = true
                            val newaccess = access xor Opcodes.ACC_FINAL

                            LogUtils.d("modify origin application, remove final, newaccess $newaccess")
                            super.visit(version, newaccess, name, signature, superName, interfaces)
                        } else {
                            super.visit(version, access, name, signature, superName, interfaces)
                        }
                    }
                }

                override fun visitMethod(
                    access: Int,
                    methodName: String?,
                    desc: String?,
                    signature: String?,
                    exceptions: Array<out String>?
                ): MethodVisitor {
                    return object :
                        MethodVisitor(Opcodes.ASM5, cv.visitMethod(access, methodName, desc, signature, exceptions)) {
                        override fun visitMethodInsn(
                            opcode: Int,
                            owner: String?,
                            name: String?,
                            descriptor: String?,
                            isInterface: Boolean
                        ) {
                            // The original class still extends android/app/Application, so its
                            // super calls keep their owner; retargeting them to the class itself
                            // would make its constructor and overrides call themselves.
                            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                        }
                    }
                }
            }
            // Runs the visitor chain so that cw holds the rewritten class before the jar is
            // rebuilt below.
            cr.accept(cv, 0)
            inputStream.close()

            // Example: "/out/lib.jar" becomes "/out/lib.temp.jar"; any stale file from an earlier
            // run is removed first.
            tempJar = File(jar.absolutePath.replace(".jar", ".temp.jar"))
            if (tempJar!!.exists()) {
                tempJar!!.delete()
            }
            // Every entry is copied in its original order; only the matched class entry is
            // replaced, and then only when it was final, so a non-final class keeps its original
            // bytes.
            JarOutputStream(FileOutputStream(tempJar)).use { jarOutputStream ->
                jarFile.entries().asSequence().forEach {
                    jarOutputStream.putNextEntry(ZipEntry(it.name))
                    if (it.name == originApplicationName.replace(".", "/") + ".class" && isFinal) {
                        LogUtils.d("write class ${it.name}")
                        jarOutputStream.write(cw.toByteArray())
                    } else {

                        jarFile.getInputStream(it).use { jarInputStream ->
                            jarOutputStream.write(jarInputStream.readBytesCompat())
                        }
                    }
                    jarOutputStream.closeEntry()
                }

                jarOutputStream.flush()
                jarOutputStream.close()
            }


        }
        // The source jar is closed before the rename so the input file can be replaced.
        jarFile.close()
        // Maps "/out/lib.temp.jar" back to "/out/lib.jar", deletes the original and renames the
        // temp file over it. The two log lines show whether the rename took effect.
        tempJar?.let { temp ->
            val newFile = File(temp.absolutePath.replace(".temp.jar", ".jar"))
            if (newFile.exists()) {
                newFile.delete()
            }
            temp.renameTo(newFile)
            LogUtils.d("tempJar ${temp.absolutePath} ${temp.exists()}")
            LogUtils.d("file ${newFile.absolutePath} ${newFile.exists()}")
        }

    }

    /**
     * Clears ACC_FINAL on the original class when it is a class file in a directory output.
     */
    private fun modifyOriginApplicationClass(classFile: File) {
        if (originApplicationName.isEmpty() || !classFile.exists()) {
            return
        }
        val cr = ClassReader(classFile.readBytes())
        val cw = ClassWriter(cr, 0)
        cr.accept(object : ClassVisitor(Opcodes.ASM5, cw) {
            override fun visit(version: Int, access: Int, name: String?, signature: String?, superName: String?, interfaces: Array<out String>?) {
                super.visit(version, access and Opcodes.ACC_FINAL.inv(), name, signature, superName, interfaces)
            }
        }, 0)
        classFile.writeBytes(cw.toByteArray())
    }

    /**
     * Mirrors modifyOriginApplication, but targets the entry
     * Constants.THANOS_APPLICATION_FILE_NAME and always writes the rewritten bytes when it finds
     * that entry.
     */
    private fun modifyThanosApplication(jar: File) {
        if (originApplicationName.isEmpty()) {
            return
        }
        val jarFile = JarFile(jar)
        var tempJar: File? = null
        jarFile.entries().asSequence().firstOrNull {
            it.name == Constants.THANOS_APPLICATION_FILE_NAME
        }?.let { jarEntry ->
            val inputStream = jarFile.getInputStream(jarEntry)
            val cr = ClassReader(inputStream)
            val cw = ClassWriter(cr, 0)
            val cv = object : ClassVisitor(Opcodes.ASM5, cw) {
                override fun visit(
                    version: Int,
                    access: Int,
                    name: String?,
                    signature: String?,
                    superName: String?,
                    interfaces: Array<out String>?
                ) {
                    // Example: with originApplicationName "com.example.App", the matched class is
                    // emitted with superName "com/example/App" instead of its declared parent.
                    if (name.equals(Constants.THANOS_APPLICATION_NAME.replace(".", "/"))) {
                        LogUtils.d("modify thanos application")
                        super.visit(version, access, name, signature, originApplicationName.replace(".", "/"), interfaces)
                    }
                }

                override fun visitMethod(
                    access: Int,
                    methodName: String?,
                    desc: String?,
                    signature: String?,
                    exceptions: Array<out String>?
                ): MethodVisitor {
                    return object :
                        MethodVisitor(Opcodes.ASM5, cv.visitMethod(access, methodName, desc, signature, exceptions)) {
                        override fun visitMethodInsn(
                            opcode: Int,
                            owner: String?,
                            name: String?,
                            descriptor: String?,
                            isInterface: Boolean
                        ) {
                            // The super constructor call must follow the new parent; otherwise the
                            // constructor would still call into android/app/Application while the
                            // declared superclass differs.
                            val newOwner = if (opcode == Opcodes.INVOKESPECIAL && owner.equals("android/app/Application")) {
                                originApplicationName.replace(".", "/")
                            } else {
                                owner
                            }
                            super.visitMethodInsn(opcode, newOwner, name, descriptor, isInterface)
                        }
                    }
                }
            }
            cr.accept(cv, 0)
            inputStream.close()

            tempJar = File(jar.absolutePath.replace(".jar", ".temp.jar"))

            if (tempJar!!.exists()) {
                tempJar!!.delete()
            }
            JarOutputStream(FileOutputStream(tempJar)).use { jarOutputStream ->
                jarFile.entries().asSequence().forEach {
                    jarOutputStream.putNextEntry(ZipEntry(it.name))
                    // Unlike the first method, no extra flag gates this write: a matched entry
                    // always receives cw's bytes.
                    if (it.name == Constants.THANOS_APPLICATION_FILE_NAME) {
                        LogUtils.d("write class ${it.name}")
                        jarOutputStream.write(cw.toByteArray())
                    } else {
                        jarFile.getInputStream(it).use { jarInputStream ->
                            jarOutputStream.write(jarInputStream.readBytesCompat())
                        }
                    }
                    jarOutputStream.closeEntry()
                }

                jarOutputStream.flush()
                jarOutputStream.close()
            }


        }
        jarFile.close()
        // Same swap as in the first method; it runs only if the Constants entry was found in this
        // jar.
        tempJar?.let { temp ->
            val newFile = File(temp.absolutePath.replace(".temp.jar", ".jar"))
            if (newFile.exists()) {
                newFile.delete()
            }
            temp.renameTo(newFile)
            LogUtils.d("tempJar ${temp.absolutePath} ${temp.exists()}")
            LogUtils.d("file ${newFile.absolutePath} ${newFile.exists()}")
        }

    }

    /**
     * Reads the whole stream into memory for copying a jar entry into the rebuilt jar.
     */
    fun InputStream.readBytesCompat(): ByteArray {
        // available() is only an estimate, so it serves just as the starting capacity. For
        // example, 100 gives max(8192, 100) = 8192, and the buffer grows past that if the entry is
        // larger.
        val initialBufferSize = max(DEFAULT_BUFFER_SIZE, available())
        val buffer = ByteArrayOutputStream(initialBufferSize)
        copyTo(buffer)
        return buffer.toByteArray()
    }
}
