package com.pridazo.demo.ui

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import kotlinx.coroutines.CoroutineScope

// Opens the picked content URI read-only for local-file casting.
internal class OpenPfd(private val app: Context, private val uri: Uri) : CastStep<ParcelFileDescriptor?> {
    /**
     * The caller owns the returned descriptor, which FileCastCleanup closes; a null result passes
     * through.
     */
    override suspend fun invoke(scope: CoroutineScope): ParcelFileDescriptor? = app.contentResolver.openFileDescriptor(uri, "r")
}
