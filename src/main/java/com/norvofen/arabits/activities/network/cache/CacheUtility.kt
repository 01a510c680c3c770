/*
 * Pre-fetches the media referenced by one bit's questions and options. cacheAllAssetsAsync
 * collects image and audio URLs on the main thread into two shared lists, hands each image to
 * Picasso's fetch, then downloads each audio file on IO through Retrofit into the app's external
 * music directory, skipping files already present. Counters of assets and bytes accumulate during
 * a run and are logged and reset when the audio pass ends. clearAll cancels the current jobs and
 * deletes the whole audio directory.
 */
package com.norvofen.arabits.activities.network.cache

import android.content.Context
import android.os.Environment
import android.util.Log

import com.norvofen.arabits.activities.model.BitQuestionsResponse
import com.norvofen.arabits.activities.model.audioURL
import com.norvofen.arabits.activities.model.imageURL
import com.norvofen.arabits.activities.model.hasAssets
import com.norvofen.arabits.activities.model.hasAudio
import com.norvofen.arabits.activities.model.hasImage
import com.norvofen.arabits.base.utils.appendBaseContentURL
import com.norvofen.arabits.base.utils.fileExistsInLocalStorage
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.squareup.picasso.Picasso

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.HttpException
import retrofit2.Retrofit

class CacheUtility(private val context: Context, private val service: FileDownloadService, private val client: OkHttpClient) {

    /**
     * Counts every image URL queued plus each audio file not already on disk; logTotalAssets
     * resets it to zero.
     */
    private var totalAssets = 0

    /**
     * Sums the contentLength of each written audio body, which OkHttp reports as -1 when the
     * length is unknown.
     */
    private var totalSizeOfAssets = 0L

    /**
     * Cleared at the start of each cacheAllAssetsAsync, so only the current bit's URLs are
     * requested.
     */
    private val imageURLs = arrayListOf<String>()

    private val audioURLs = arrayListOf<String>()

    /**
     * Starts as an empty Job, so clearAll can cancel it even before any run has begun.
     */
    private var urlExtractionJob: Job = Job()

    private var audioCacheJob: Job = Job()

    private val picasso: Picasso = Picasso.get()

    fun cacheAllAssetsAsync(
        questionsResponse: BitQuestionsResponse
    ) {
        // Each call assigns its new job here, and clearAll cancels whichever job is held at that
        // moment.
        urlExtractionJob = CoroutineScope(Dispatchers.Main).launch {
            logIt("Caching assets initiated for bitID: ${questionsResponse.data.bitID}")
            imageURLs.clear()
            audioURLs.clear()
            // Extracting urls of assets
            questionsResponse.data.questions.forEach { question ->
                if (question.hasAssets()) {
                    // For example, a question with one png and one mp3, plus four options with one
                    // mp3 each, yields one image URL and five audio URLs.
                    if (question.hasImage()) {
                        imageURLs.add(question.imageURL)
                    }
                    if (question.hasAudio()) {
                        audioURLs.add(question.audioURL)
                    }
                }

                question.options.forEach { option ->
                    if (option.hasAssets()) {
                        if (option.hasImage()) {
                            imageURLs.add(option.imageURL)
                        }
                        if (option.hasAudio()) {
                            audioURLs.add(option.audioURL)
                        }
                    }
                }
            }

            // Start caching assets
            /**
             * Do note if the image url are same for two entity as the totalAssets count will be off also the same with audio because of
             * local file duplicate checks
             */
            downloadAllImages()
            // downloadAllImages returns as soon as the fetches are queued, but this call suspends
            // until every audio file is handled, so image fetches may still be running when the
            // totals are logged.
            downloadAllAudios()

            logTotalAssets()
        }
    }

    private fun downloadAllImages() {
        /**
         * Cache all images asynchronously
         */
        imageURLs.forEach { imageURL ->
            cacheImage(imageURL)
        }
    }

    private suspend fun downloadAllAudios() {
        // A new Job per run so clearAll can cancel the current audio downloads, and the previous
        // run's are cancelled, so two runs never download at once. This job is not a child of
        // urlExtractionJob. A copy of the list is walked on IO, as the next run refills the list
        // on Main.
        audioCacheJob.cancel()
        audioCacheJob = Job()
        withContext(Dispatchers.IO + audioCacheJob) {
            audioURLs.toList().forEach { audioURL ->
                cacheAudio(audioURL)
            }
        }
    }

    /**
     * Counts every call, including repeated URLs, because Picasso is not asked whether it already
     * holds the image.
     */
    private fun cacheImage(imageURL: String) {
        logIt("Caching $imageURL")
        totalAssets++;

        // Loading it in fetch mode as we don't have a imageView to display it in
        picasso.load(imageURL).fetch()
    }

    private suspend fun cacheAudio(audioURL: String) {
        logIt("Downloading $audioURL to internal storage")
        val fileName = audioURL.replace("https://assets.example/", "").replace("/", "")
        val path = fileName.appendLocalMusicStoragePath(context)
        val finalURL = appendBaseContentURL(audioURL)
        // An existing file is neither downloaded again nor counted in totalAssets.
        if (fileExistsInLocalStorage(path)) {
            logIt("Skipping File ${fileName}: already exists ")
            return
        } else {
            totalAssets++;
        }
        withContext(Dispatchers.IO) {
            try {
                // A new Retrofit instance is built per file, over the injected OkHttpClient, and
                // the full finalURL is passed as the request's dynamic URL.
                val fileDownloadService = Retrofit.Builder()
                    .baseUrl("https://assets.example/")
                    .addCallAdapterFactory(CoroutineCallAdapterFactory())
                    .client(client)
                    .build()
                    .create(FileDownloadService::class.java)
                val response = fileDownloadService.downloadFileWithDynamicUrlAsync(finalURL)
                // Suspends until the body arrives; a non-2xx response surfaces as HttpException,
                // while other failures reach the general catch, and both are only logged.
                val body = response.await()
                writeResponseBodyToDisk(body, fileName)
            } catch (httpException: HttpException) {
                logIt("HTTPException code: ${httpException.code()}\nmessage: ${httpException.message()}\netc: ${httpException}")
                httpException.printStackTrace()
            } catch (e: Exception) {
                logIt("Exception occurred while trying to save $finalURL")
                e.printStackTrace()
            }
        }
    }

    /**
     * Runs blocking I/O, so it is only called from the IO context in cacheAudio.
     */
    private fun writeResponseBodyToDisk(body: ResponseBody, filename: String) {
        val file = File(getAudioCacheDirectory(context), filename)
        val fileReader = ByteArray(4096)
        val fileSize = body.contentLength()
        var fileSizeDownloaded: Int = 0

        val inputStream: InputStream = body.byteStream()
        var outputStream: FileOutputStream? = null

        try {
            outputStream = FileOutputStream(file)

            var read: Int
            // Reads in chunks of at most 4096 bytes until read returns -1, e.g. a 10,000-byte body
            // arrives as 4096 + 4096 + 1808.
            do {
                read = inputStream.read(fileReader)
                if (read == -1) {
                    break
                } else {
                    outputStream.write(fileReader, 0, read)
                    fileSizeDownloaded += read
                }
            } while (true)
            logIt("file downloaded: $fileSizeDownloaded of $fileSize to ${file.absolutePath}")
            // Adds the advertised length rather than fileSizeDownloaded, so an unknown length
            // lowers the total by 1.
            totalSizeOfAssets += fileSize
            outputStream.flush()
            outputStream.close()
            inputStream.close()
        } catch (e: Exception) {
            logIt("Exception")
            e.printStackTrace()
            // A part-written file would later be skipped as already cached.
            file.delete()
        } finally {
            // Closes the streams on the failure path too; on success they are already closed here.
            outputStream?.flush()
            outputStream?.close()
            inputStream?.close()
        }
    }

    /**
     * Resets the counters so the next run counts from zero.
     */
    private fun logTotalAssets() {
        logIt("$totalAssets assets downloaded, total size: $totalSizeOfAssets")
        totalAssets = 0
        totalSizeOfAssets = 0L
    }

    private fun logIt(message:String) {
        Log.d("CacheUtility", message)
    }

    /**
     * Both jobs are cancelled before the deletion is launched. The deletion runs in its own IO
     * scope, so it is not tied to the jobs just cancelled. res is null when there is no directory,
     * and false when some file could not be removed.
     */
    fun clearAll() {
        audioCacheJob.cancelChildren()
        audioCacheJob.cancel("Bit was closed, saving aborted")
        urlExtractionJob.cancelChildren()
        urlExtractionJob.cancel("Bit was closed, downloading tasks aborted")

        CoroutineScope(Dispatchers.IO).launch {
            val dir = getAudioCacheDirectory(context)
            val res = dir?.deleteRecursively()
            Log.d("CacheUtility", "Deleting success: $res")
        }
    }

    companion object {
        /**
         * Returns null when shared storage is unavailable, as getExternalFilesDir does.
         */
        fun getAudioCacheDirectory(context: Context): File? {
            return context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
        }

        /**
         * Joins the directory and the receiver with "/", e.g. "audiosnake" becomes "<music
         * dir>/audiosnake"; cacheAudio compares this same path against files already on disk.
         */
        fun String.appendLocalMusicStoragePath(context: Context): String {
            return getAudioCacheDirectory(context).toString() + "/" + this
        }
    }

}
