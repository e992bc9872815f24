/*
 * Keeps an undo/redo history for one photo book as JSON snapshot files in the app cache, with one
 * directory per book uuid. initBook must run first: it resets all state, creates the directory and
 * writes the version-0 snapshot at the bottom of the undo stack. After each edit, bookHasChanged
 * compares the book with the newest snapshot; if they differ, it writes a new file, pushes its
 * name and deletes the redo files. loadPreviousBook and loadNextBook move names between the two
 * stacks and rebuild a PhotoBook from disk. saveCallBack is told after each move whether undo and
 * redo are possible.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook

import android.content.Context
import com.alnoro.wrenda.commonlibrary.database.JsonFileReader
import com.alnoro.wrenda.commonlibrary.tools.Logger
import com.zalrolix.wrenda.PurpleRainApp
import com.zalrolix.wrenda.helper.TrackerHelper
import com.zalrolix.wrenda.mode.PhotoBook
import org.json.JSONObject
import java.io.File
import java.util.LinkedList

object PhotoBookUndoManager {

    /**
     * This is the book that snapshots are taken from; it is lateinit, so saving or comparing
     * before initBook or updateBook throws UninitializedPropertyAccessException.
     */
    private  lateinit var photoBook: PhotoBook
    private lateinit var uuid  : String
    private lateinit var bookBackupDir: String
    /**
     * Counts recorded changes since initBook and only grows, even on undo, so together with the
     * timestamp each file name is distinct; for example, the third change writes
     * version_3_time_<millis>.json.
     */
    private var version = 0
    private val backupDir: String
    /**
     * Both lists act as stacks through push, pop and peek on their head, so the newest entry comes
     * first; they hold bare file names that are resolved against bookBackupDir when read.
     */
    private val redoList = LinkedList<String>()
    private val undoList = LinkedList<String>()
    /**
     * Must be assigned before bookHasChanged, showUndoRedo or either load call, because each of
     * them invokes it.
     */
    lateinit var saveCallBack: BookStatusCallback

    /**
     * Runs on first use of the object and fixes the shared backup root under the cache directory.
     */
    init {
        val context = PurpleRainApp.getLastInstance()
        backupDir = context.cacheDir.absolutePath + File.separator + "photobook_backup"
    }

    /**
     * Swaps in another book object without touching the stacks or files; the next bookHasChanged
     * compares it with the current top snapshot.
     */
    fun updateBook(book: PhotoBook) {
        photoBook = book
    }

    fun initBook(book: PhotoBook) {
        // The clean-up is given the shared root rather than this book's directory, and it runs
        // before the new directory is prepared.
        removeBackups()
        version = 0
        redoList.clear()
        undoList.clear()
        // The first snapshot is stored with page index -1, before any page is marked as edited.
        book.currentPageIndex = -1
        photoBook = book
        // uuid must be set before prepareBookDir, which builds the directory path from it.
        uuid = photoBook.uuid
        prepareBookDir()
        val versionFile = buildVersionFileName()
        undoList.push(versionFile)
        saveVersion(versionFile)
    }

    private fun prepareBookDir() {
        bookBackupDir = backupDir + File.separator + uuid
        val dir = File(bookBackupDir)
        when (!dir.exists()) {
            true -> dir.mkdirs()
            else -> { }
        }
    }

    fun removeBackups() {
        JsonFileReader.removeBackupJSONFromInternalStorage(backupDir)
    }

    /**
     * Nothing happens when the content matches the top snapshot, so repeated calls after one edit
     * add only one version.
     */
    fun bookHasChanged(pageIndex : Int) {
        if (isBookChanged()) {
            Logger.i("UndoRedoManager", "pageIndex = $pageIndex")
            // The page index is written into the book before saving, so the new snapshot records
            // which page was edited.
            photoBook.currentPageIndex = pageIndex
            version++
            val lastFile = buildVersionFileName()

            if (undoList.size > +Int.MAX_VALUE) {
                val file = undoList.pollLast()
                if (file != null) {
                    deleteBackupFile(file)
                }
            }

            saveVersion(lastFile)

            undoList.push(lastFile)

            // A new change invalidates every redo step
            for (file in redoList) {
                // Redo entries are bare names, so each one is resolved to a full path before
                // deletion.
                deleteBackupFile(resolveBackupPath(file))
            }
            redoList.clear()

            // Example: after initBook and one change, undo holds two names and redo none, so the
            // callback gets (true, false).
            saveCallBack.onBookStatusChange(undoList.size > 1, redoList.isNotEmpty())
        }
    }

    fun showUndoRedo() {
        saveCallBack.onBookStatusChange(undoList.size > 1, redoList.isNotEmpty())
    }

    private fun buildVersionFileName(): String {
        return "version_" + version + "_time_" + System.currentTimeMillis() + ".json"
    }

    private fun saveVersion(fileName: String) {
        val json = photoBook.save()
        writeBackupJson(json, fileName)
    }

    /**
     * Overwrites the newest snapshot with the current book instead of adding a version, so edits
     * made before this call are not later seen as a change by isBookChanged.
     */
    fun updateLatelySavedFile() {
        val file = undoList.peek()
        file?.let {
            val json = photoBook.save()
            writeBackupJson(json, file)
        }
    }

    private fun hasRedoRevision(): Boolean = redoList.isNotEmpty()

    /**
     * The bottom entry is the initBook snapshot, which this guard keeps from being popped, so one
     * version always remains to load.
     */
    fun hasPreviousRevision(): Boolean = undoList.size > 1

    @JvmOverloads
    fun loadPreviousBook(pushRedo: Boolean = true): PhotoBook? {
        if (!hasPreviousRevision()) {
            return null
        }

        logUndoRedoLists("loadPreviousBook")
        val poped = undoList.pop()
        if (pushRedo) {
            redoList.push(poped)
        }

        saveCallBack.onBookStatusChange(undoList.size > 1, redoList.isNotEmpty())

        // The stacks and callback are already updated here, so a failed load still leaves the move
        // applied and returns null.
        return loadBackupBook(undoList.peek())
    }

    /**
     * Moves the newest redo name back onto the undo stack and loads that same file; for example,
     * redo [v2] from the case above restores v2.
     */
    fun loadNextBook(): PhotoBook? {
        if (!hasRedoRevision()) {
            return null
        }

        logUndoRedoLists("loadNextBook")
        val poped = redoList.pop()
        undoList.push(poped)
        saveCallBack.onBookStatusChange(undoList.size > 1, redoList.isNotEmpty())
        return loadBackupBook(poped)
    }

    // Compares the current book with the latest saved version
    private fun isBookChanged(): Boolean {
        var bookChange = false

        undoList.peek()?.let {
            val backupJSON = JsonFileReader.getBackupJSONFromInternalStorage(resolveBackupPath(it))
            val currentBackupJSON = photoBook.save()
            // Reports no change when the undo stack is empty or either JSON is null; otherwise it
            // compares the two serialized strings.
            bookChange = (currentBackupJSON != null && backupJSON != null && currentBackupJSON.toString() != backupJSON.toString())
        }
        Logger.i("UndoRedoManager"," isBookChange :  $bookChange")
        return bookChange
    }

    /**
     * Returns null for a null name, and also when reading or loading throws, after printing the
     * stack trace.
     */
    private fun loadBackupBook(fileName: String?): PhotoBook? {

        fileName?.let {
            try {
                val path = resolveBackupPath(fileName)
                val backupJSON = JsonFileReader.getBackupJSONFromInternalStorage(path)
                val photoBook = PhotoBook()
                photoBook.load(backupJSON)
                return photoBook
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return null
    }

    /**
     * A failed write is not thrown; it is only reported as a tracker event that carries uuid and
     * version.
     */
    private fun writeBackupJson(json: JSONObject, fileName: String) {
        val success = JsonFileReader.saveBackupJSONToInternalStorage(bookBackupDir, fileName, json)

        if (!success) {
            val context = PurpleRainApp.getLastInstance() as Context
            TrackerHelper.sendEvent(context, "Exception", "PhotoBook", "Save backup failed uuid = $uuid" +
                    "  version = $version", 1)
        }
    }

    private fun logUndoRedoLists(action: String) {
        for (item in undoList) {
            Logger.i("UndoRedoManager", "$action undoList $item")
        }

        for (item in redoList) {
            Logger.i("UndoRedoManager", "$action redoList $item")
        }
    }

    private fun resolveBackupPath(fileName: String) : String{
        return bookBackupDir + File.separator+ fileName
    }

    /**
     * The result of delete is ignored, so a missing file is passed over silently.
     */
    private fun deleteBackupFile(fileName: String) {
        try {
           val file = File(fileName)
            file.delete()
        }catch (e: Exception) {
            e.printStackTrace()
        }
    }

    interface BookStatusCallback {

        /**
         * hasUndo is true only when the undo stack holds more than the initial snapshot.
         */
        fun onBookStatusChange(hasUndo: Boolean, hasRedo: Boolean)

    }
}
