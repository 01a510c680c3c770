/*
 * Sends the learner's drawing to the handwriting endpoint and returns the verdict wrapped in a
 * Result. Session handling and connection failures are left to
 * BaseAuthenticatedRepository.executeForResponse.
 */
package com.norvofen.arabits.activities.network.writing

import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.network.BaseAuthenticatedRepository
import com.norvofen.arabits.base.network.DetectConnection
import com.norvofen.arabits.base.network.Result
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class WritingRepository(
    private val service: WritingAndPronunciationService,
    sessionController: SessionController,
    connectionUtil: DetectConnection
) : BaseAuthenticatedRepository(sessionController, connectionUtil) {

    /**
     * Uploads the drawing (a PNG) as the part "file" and asks whether it shows text.
     */
    suspend fun predict(text: String, file: File): Result<WritingPrediction> {
        // The body is built from the file rather than from a copy of its bytes. The PNG must
        // therefore still exist when the request is actually written.
        val body: RequestBody = RequestBody.create(MediaType.parse("image/png"), file)
        val filePart = MultipartBody.Part.createFormData("file", file.name, body)
        // The identity mapper { it } returns the WritingPrediction exactly as the service decoded
        // it.
        return executeForResponse({ it }, { service.predictWriting(text, filePart) })
    }
}
