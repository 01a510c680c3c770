/*
 * Runs a network call, wraps its value in Success or an error Result, and on an HTTP 401 asks the
 * session controller for a token refresh, then retries once. Other HTTP failures keep their status
 * code, and any other exception is turned into a result by the connection helper.
 */
package com.norvofen.arabits.base.network

import android.util.Log
import com.norvofen.arabits.base.auth.SessionController
import kotlinx.coroutines.Deferred
import retrofit2.HttpException

abstract class BaseAuthenticatedRepository(private val sessionController :SessionController ,private val connectionUtil: DetectConnection) {

    /**
     * The request is a factory lambda rather than a Deferred, so a retry can start a fresh call
     * after the refresh instead of awaiting the failed one again.
     */
    suspend fun <T, U> executeForResponse(mapper: (T) -> U, request: suspend () -> Deferred<T>): Result<U> {

        try {

            // Getting response and mapping to the response.
            val response: T = request().await()
            // If the mapper throws, the generic catch below handles it.
            return Success(mapper(response))

        }
        catch (exception : HttpException){
            logit("Exception code: ${exception.code()}\nmessage: ${exception.message()}\netc: ${exception}")
            // Only an unauthorized response triggers a token refresh and retry
           if( exception.code() != 401)
               // For example, a 404 returns ErrorResult(404, "Something went wrong") at once, with
               // no refresh.
               return ErrorResult(exception.code(), "Something went wrong")

            // A second 401 during the retry comes back as an error without another refresh.
            return retryWithRefresh(mapper, request)

        }
      catch (exception: Exception) {

            // Logging error and returning error object.
            logit("Exception message: ${exception.message}")
           exception.printStackTrace()
            return connectionUtil.getErrorMessage(exception)
        }
    }

    /**
     * This overload awaits an already started Deferred and does no mapping or refresh, so a 401
     * here ends as an ErrorResult.
     */
    suspend fun <T> executeForResponse(request: Deferred<T>): Result<T> {
        return try {
            val response =  request.await()
            logit("Login Request Response: $response")
            Success(response)
        } catch (e: HttpException) {
            logit("Login Request Error Response: ${e.message()}")
            ErrorResult(e.code(), e.message())
        } catch (e: Exception) {
            logit("Login Request Exception: ${e.message}")
            connectionUtil.getErrorMessage()
        }
    }
    internal suspend fun <T, U> retryWithRefresh(mapper: (T) -> U, request: suspend () -> Deferred<T>):Result<U>{
        try {
           val refreshCode = sessionController.refreshToken()
            // Map the refresh status to a retry of the request or an error result
            when(refreshCode){
                TokenCodes.TOKEN_VALID -> {
                    val response = request().await()
                    return Success(mapper(response))
                }
                TokenCodes.REFRESH_LOGOUT -> {
                   return ErrorResult(479,"Need LogOut")

                }
                TokenCodes.REFRESH_ERROR -> {
                    return ErrorResult(603,"Unable to refresh token")
                }
                else -> {
                    return ErrorResult(500,"Unable to refresh token")
                }
            }

        }

        catch (exception : HttpException){
            // This catch covers failures of both the refresh and the retried request.
            return ErrorResult(exception.code(), "Something went wrong")

        }
         catch (exception: Exception) {

            return connectionUtil.getErrorMessage()
        }
    }

    private fun logit(message: String) {
        // The log tag is the concrete subclass's name, so each repository logs under its own name.
        Log.d(javaClass.simpleName, message)
    }
}
