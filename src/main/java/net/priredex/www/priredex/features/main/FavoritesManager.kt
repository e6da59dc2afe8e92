package net.priredex.www.priredex.features.main

import android.webkit.WebView
import net.priredex.www.priredex.core.Section
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * Stores favourite pages in filesDir as a "<title>.mht" web archive plus an optional "<title>.srl"
 * table of contents.
 */
class FavoritesManager(private val filesDir: File) {
    fun isFavorite(title: String): Boolean {
        val favoritesFile = File(filesDir, sanitizeTitle(title) + ".mht")
        return favoritesFile.exists()
    }

    fun save(title: String, webView: WebView, sections: List<Section>) {
        // The first section is dropped from the saved contents, so with one or no section no .srl
        // file is written.
        if (sections.size > 1) {
            val tocSections: List<Section> = sections.drop(1)
            saveToc(title, tocSections)
        }

        webView.saveWebArchive(filesDir.absolutePath + File.separator + sanitizeTitle(title) + ".mht")
    }

    fun remove(title: String) {
        // Both deletes are attempted; a missing .srl file is simply ignored.
        File(filesDir, sanitizeTitle(title) + ".mht").delete()
        File(filesDir, sanitizeTitle(title) + ".srl").delete()
    }

    fun offlineFilePath(title: String): String {
        return filesDir.absolutePath + File.separator + sanitizeTitle(title) + ".mht"
    }

    fun hasTocFile(title: String): Boolean {
        val tocFile = File(filesDir, sanitizeTitle(title) + ".srl")
        return tocFile.exists()
    }

    private fun saveToc(title: String, sections: List<Section>) {
        val outputPath = filesDir.absolutePath + File.separator + sanitizeTitle(title) + ".srl"
        val file = File(outputPath)

        try {
            val fos = FileOutputStream(file)
            val os = ObjectOutputStream(fos)
            os.writeObject(sections)
            fos.close()
            if (!file.exists()) file.mkdirs()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null when no .srl file exists or when reading fails, after printing the error.
     */
    fun loadToc(title: String): MutableList<Section?>? {
        if (!hasTocFile(title)) {
            return null
        }

        val inputPath = filesDir.absolutePath + File.separator + sanitizeTitle(title) + ".srl"
        var sections: MutableList<Section?>? = null

        try {
            val fis = FileInputStream(File(inputPath))
            // use closes the file even when reading it throws
            fis.use {
                val ois = ObjectInputStream(fis)
                // The cast is unchecked: element types are not verified when the file is read.
                sections = ois.readObject() as MutableList<Section?>
                ois.close()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }

        return sections
    }

    companion object {
        // I put .mht files on the favorite pages' titles, which could be named
        // something like 'Archivo:Foo_123.jpg'. There's a problem with slashes
        // '/' (for example 'Usuario:Foo/Bar'), because the slashes in the file
        // name is how we distinguish folders in a path. My solution to this
        // problem is just replacing slashes '/' for '__' (2 underscores).
        fun sanitizeTitle(title: String): String {
            // For example 'Usuario:Foo/Bar' becomes 'Usuario:Foo__Bar', keeping the file inside
            // filesDir.
            return title.replace("/", "__")
        }
    }
}
