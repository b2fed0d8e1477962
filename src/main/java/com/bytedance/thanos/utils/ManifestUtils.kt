/*
 * Locates and rewrites the host app's manifest and resource package for an Android application
 * variant during a Gradle build. getManifest and getApFile find the variant's process tasks by
 * name and read their outputs through reflection. modifyApplicationName then parses the manifest
 * with dom4j through getXmlDocument, points the application's name attribute at the injected
 * application class and writes the file back in place through writeManifestAsXmlFormat. Each
 * failure path shown ends in a RuntimeException.
 */
package com.bytedance.thanos.utils

import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.internal.res.LinkApplicationAndroidResourcesTask
import com.bytedance.thanos.constant.Constants
import java.io.File
import java.io.FileOutputStream
import org.dom4j.Document
import org.dom4j.DocumentException
import org.dom4j.io.OutputFormat
import org.dom4j.io.SAXReader
import org.dom4j.io.XMLWriter
import org.gradle.api.Project
import org.gradle.api.internal.file.DefaultFilePropertyFactory.DefaultDirectoryVar
import org.gradle.api.tasks.TaskOutputs

object ManifestUtils {

    /**
     * 获取AndroidManifest.xml
     */
    fun getManifest(project: Project, variant: ApplicationVariant): File {
        // Task names are built from the capitalized variant name, so variant "debug" looks up
        // "processDebugManifest".
        val processApplicationManifest =
            project.tasks.findByName("process${variant.name.capitalize()}Manifest")
        if (processApplicationManifest != null) {
            var manifestFile: File? = null
            // Public methods are scanned in reflection order. The first matching getter that
            // yields a file wins, because the null check at the end of each iteration returns at
            // once.
            processApplicationManifest.javaClass.methods.forEach {
                if (it.name == "getManifestOutputDirectory") {
                    val manifestOutputDirectory = it.invoke(processApplicationManifest)
                    // this is a File object
                    if (manifestOutputDirectory is File) {
                        manifestFile = File(
                            manifestOutputDirectory.toString(),
                            Constants.MANIFEST_FILE_PATH
                        )
                    }
                    // otherwise resolve the provider through getOrNull
                    else {
                        // A result that is not a File is treated as an object with a getOrNull
                        // method, and that result's string form is used as the directory path.
                        manifestFile = File(
                            manifestOutputDirectory.javaClass.getMethod("getOrNull")
                                .invoke(manifestOutputDirectory).toString(),
                            Constants.MANIFEST_FILE_PATH
                        )
                    }
                }
                else if (it.name == "getManifestOutputFile") {
                    manifestFile = it.invoke(processApplicationManifest) as File
                }
                else if (it.name == "getOutputs") {
                    // Only the first file of the task outputs is listed. If several of its
                    // children end with AndroidManifest.xml, the last one listed is kept.
                    val fileTree = (it.invoke(processApplicationManifest) as TaskOutputs)
                        .files.files.first()
                    fileTree.listFiles().forEach { file ->
                        if (file.name.endsWith(Constants.MANIFEST_FILE_PATH)) {
                            manifestFile = file
                        }
                    }
                }
                if (manifestFile != null) {
                    return manifestFile as File
                }
            }
            if (manifestFile == null) {
                throw RuntimeException("manifestFile获取失败")
            }
            return manifestFile as File
        } else {
            throw RuntimeException("获取processApplicationManifest失败")
        }
    }

    fun getApFile(project: Project, variant: ApplicationVariant): File {
        // The cast throws if the resources task is missing or of another type. For example,
        // variant "release" reads processReleaseResources.
        val hostProcessTask =
            project.tasks.findByName("process${variant.name.capitalize()}Resources") as LinkApplicationAndroidResourcesTask
        // 取出ap_文件所在目录, 字段为空时通过 getter 取 DefaultDirectoryVar
        var resPackageOutputFolder: Any? =
            FieldUtils.readField(hostProcessTask, "resPackageOutputFolder")
        // When the field holds null, this falls back to the getter and unwraps the
        // DefaultDirectoryVar to its File.
        if (resPackageOutputFolder == null) {
            resPackageOutputFolder =
                (MethodUtils.invokeMethod(hostProcessTask, "getResPackageOutputFolder") as DefaultDirectoryVar).asFile.get()
        }
        // 构造ap_路径
        val resApFile =
            File(resPackageOutputFolder as File, "resources-${variant.name}.ap_")
        // The path is only built, for example "resources-release.ap_" inside that folder, and
        // nothing checks that the file exists.
        return resApFile
    }

    /**
     * Parses the file at the given path with SAXReader, with external general and parameter
     * entities turned off. A DocumentException is printed and rethrown wrapped in a
     * RuntimeException.
     */
    private fun getXmlDocument(manifestFilePath: String): Document{
        val reader = SAXReader()
        // 不解析外部实体
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false)
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        try {
            return reader.read(File(manifestFilePath))
        } catch (e: DocumentException) {
            e.printStackTrace()
            throw RuntimeException("解析宿主清单文件失败",e)
        }
    }

    /**
     * 修改 application name
     */
    fun modifyApplicationName(manifest: File):String {
        var originApplicationName = ""
        val path = manifest.absolutePath
        val doc = getXmlDocument(path)
        val root = doc.rootElement
        val applicationElement = root.element(Constants.APPLICATION_TAG)
        //  获取 name 属性，name 不存在则直接添加
        val nameAtr = applicationElement.attribute(Constants.APPLICATION_NAME_TAG)
        // With no name attribute, android:name is added with the injected class and nothing
        // previous is recorded. Otherwise the old value is kept for the caller before it is
        // replaced.
        if (nameAtr == null) {
            applicationElement.addAttribute(
                Constants.APPLICATION_NAME_ATTRIBUTE,
                Constants.THANOS_APPLICATION_NAME
            )
        } else {
            originApplicationName = nameAtr.value
            nameAtr.value = Constants.THANOS_APPLICATION_NAME
        }
        // The same manifest path is overwritten, so all edits must be made on the document before
        // this write.
        writeManifestAsXmlFormat(path,doc)
        return originApplicationName
    }

    private fun writeManifestAsXmlFormat(
        manifestFilePath: String,
        doc: Document
    ) {
        // 由于 AndroidManifest 是 XML 格式，故需要使用 XML 输出
        var xmlWriter: XMLWriter? = null
        // Output is pretty-printed, so the manifest's original whitespace layout is not kept.
        val format = OutputFormat.createPrettyPrint()
        format.encoding = "UTF-8"
        try {
            // FileOutputStream replaces the existing manifest contents. The finally block hands
            // the writer to FileUtils.safeCloseXMLWriter in every case, even while it is still
            // null.
            xmlWriter = XMLWriter(FileOutputStream(manifestFilePath), format)
            xmlWriter.write(doc)
        } catch (e: Exception) {
            e.printStackTrace()
            throw RuntimeException("修改宿主清单文件失败",e)
        } finally {
            FileUtils.safeCloseXMLWriter(xmlWriter)
        }
    }
}
