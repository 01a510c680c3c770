/*
 * Reads a file's bytes off the caller's thread, on Dispatchers.Default. Because coroutineScope
 * waits for its async child, the returned Deferred has already finished by the time either
 * function returns. A missing file makes the call itself throw. The String overload turns a URI
 * into a File and hands it to the File overload.
 */
package com.norvofen.arabits.utils

import android.net.Uri
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.net.URISyntaxException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.apache.commons.io.IOUtils

@Throws(FileNotFoundException::class)
suspend fun fileToByteArrayAsync(file: File): Deferred<ByteArray> {
    return coroutineScope {
        async(Dispatchers.Default) {
            if (!file.exists()) throw FileNotFoundException("No file found at the provided ${file.absolutePath}")
            BufferedInputStream(FileInputStream(file)).use { IOUtils.toByteArray(it) }
        }
    }
}

@Throws(FileNotFoundException::class)
suspend fun fileToByteArrayAsync(uriString: String): Deferred<ByteArray> {
    val parsedUri = Uri.parse(uriString)
    // Only a null encoded path is rejected here; any other path is used as a local file path.
    if (parsedUri.encodedPath == null) {
        throw URISyntaxException(parsedUri.toString(), "Uri Provided Is Hierarchical")
    }
    val file = File(parsedUri.path!!)
    return fileToByteArrayAsync(file)
}
