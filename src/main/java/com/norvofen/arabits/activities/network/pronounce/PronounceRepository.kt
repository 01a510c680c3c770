/*
 * Uploads a recorded audio file with its text and locale to a pronunciation service and returns
 * the scored result. predictAsync wraps the file as a multipart part and hands it to predict.
 * predict runs the service call through the authenticated base repository and maps the response
 * with PronunciationResponseMapper. On success the local file path is stored in the result, and
 * either outcome is logged.
 */
package com.norvofen.arabits.activities.network.pronounce

import android.util.Log

import com.norvofen.arabits.activities.model.pronounce.PronunciationResult
import com.norvofen.arabits.activities.network.writing.WritingAndPronunciationService
import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.network.BaseAuthenticatedRepository
import com.norvofen.arabits.base.network.DetectConnection
import com.norvofen.arabits.base.network.ErrorResult
import com.norvofen.arabits.base.network.Result
import com.norvofen.arabits.base.network.Success

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class PronounceRepository(
    private val service: WritingAndPronunciationService,
    private val sessionController: SessionController,
    connectionUtil: DetectConnection
) : BaseAuthenticatedRepository(sessionController, connectionUtil) {

    suspend fun predictAsync(
        text: String,
        locale: String,
        file: File
    ): Result<PronunciationResult> {
        // The file is always declared as audio/wav and sent under the multipart field name "file",
        // whatever its actual contents.
        val body: RequestBody =
            RequestBody.create(MediaType.parse("audio/wav"), file)
        val filePart = MultipartBody.Part.createFormData("file", file.name, body)
        val result = predict(
            text, locale, filePart
        )

        if (result is Success) {
            // Records which local recording produced this result, so callers can find the file
            // again.
            result.data.wavFile = file.path
            logIt("Pronunciation Success")
        } else if (result is ErrorResult) {
            logIt("Call failed, result code: ${result.errorCode}, message: ${result.errorMessage}")
        }

        return result
    }


    suspend fun predict(
        text: String,
        locale: String,
        file: MultipartBody.Part
    ): Result<PronunciationResult> {
        return executeForResponse(PronunciationResponseMapper::map) { service.predict(text, locale, file) }
    }

    fun logIt(message: String): Int {
        return Log.d("PronunciationRepository", message)
    }
}
