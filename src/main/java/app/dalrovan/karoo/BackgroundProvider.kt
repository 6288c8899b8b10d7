/*
 * Serves one fixed file, the downloaded background in the app's files directory, as a read-only
 * stream to whoever opens the content URL. The query, insert, update and delete operations do
 * nothing.
 */
package app.dalrovan.karoo

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/** Serves the downloaded launcher background, read-only, to the launcher at [contentUrl]. */
class BackgroundProvider : ContentProvider() {

    /**
     * There is nothing to prepare, because each open looks the file up again.
     */
    override fun onCreate() = true

    // ParcelFileDescriptor.open throws FileNotFoundException when no background was downloaded.
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(context!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        /**
         * openFile reads this file for every URI and ignores the requested mode, so a caller
         * asking to write still gets a read-only descriptor.
         */
        fun file(context: Context) = File(context.filesDir, "background/bg.webp")

        fun contentUrl(context: Context) = "content://${context.packageName}.background/bg.webp"
    }
}
