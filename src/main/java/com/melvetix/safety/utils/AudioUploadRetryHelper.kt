/*
 * Keeps a saved set of audio file paths still waiting for upload in private SharedPreferences, and
 * retries those uploads later. savePendingFile and removePendingFile each read the current set
 * through getPendingFiles, change a copy, and write it back with apply, which stores it
 * asynchronously. retryPendingUploads walks the set and runs the caller's upload on the IO
 * dispatcher. Paths that upload successfully, or whose file no longer exists, are removed; failed
 * ones stay for the next call.
 */
package com.melvetix.safety.utils

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AudioUploadRetryHelper {
    private const val PREFS_NAME = "audio_upload_prefs"
    private const val PENDING_FILES_KEY = "pending_audio_files"

    fun savePendingFile(context: Context, filePath: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The stored set is copied before it is changed, because SharedPreferences does not allow
        // the set returned by getStringSet to be modified in place.
        val pendingList = getPendingFiles(context).toMutableSet()
        pendingList.add(filePath)
        prefs.edit().putStringSet(PENDING_FILES_KEY, pendingList).apply()
    }

    fun removePendingFile(context: Context, filePath: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val pendingList = getPendingFiles(context).toMutableSet()
        pendingList.remove(filePath)
        prefs.edit().putStringSet(PENDING_FILES_KEY, pendingList).apply()
    }

    fun getPendingFiles(context: Context): Set<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Gives an empty set when the key was never written, so callers never see null.
        return prefs.getStringSet(PENDING_FILES_KEY, emptySet()) ?: emptySet()
    }

    /**
     * Retries uploading every pending file; files that no longer exist are dropped from the list.
     * @param context context used to access the shared preferences
     * @param uploadFunc suspending function that accepts File and returns boolean success
     */
    suspend fun retryPendingUploads(context: Context, uploadFunc: suspend (File) -> Boolean) {
        // Takes a snapshot list, so the removals made inside the loop do not change what is being
        // iterated.
        val pending = getPendingFiles(context).toList()
        for (path in pending) {
            val file = File(path)
            if (file.exists()) {
                val success = withContext(Dispatchers.IO) {
                    uploadFunc(file)
                }
                // A false result leaves the path stored, so the next call tries it again.
                if (success) {
                    removePendingFile(context, path)
                    Log.d("AudioUploadRetryHelper", "Retried and uploaded $path")
                }
            } else {
                removePendingFile(context, path)
            }
        }
    }
}
