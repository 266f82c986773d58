package com.telrizo.sdk.core

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

/**
 * Created by Android from the SDK's manifest before Application.onCreate, so the app's context
 * is in place when the app calls Telrizo.initialize("key"). It serves no data.
 */
class TelrizoInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        context?.let { Telrizo.setApplicationContext(it) }
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
