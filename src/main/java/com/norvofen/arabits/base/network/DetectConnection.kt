package com.norvofen.arabits.base.network

import android.content.Context
import android.net.ConnectivityManager
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tells whether the device is online and turns failures that are not HTTP errors into error
 * results: 408 for a timeout, NO_CONNECTION when offline, CONNECTION_ERROR otherwise.
 */
object DetectConnection {
    const val NO_CONNECTION = 1010
    const val CONNECTION_ERROR = 1020
    private const val host = "api.learning-app.example"

    private var connectivityManager: ConnectivityManager? = null

    fun initialize(context: Context) {
        // The application context is used, so this object never holds an activity.
        connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Whether the device has a connected network; true until initialize has run.
     */
    @Suppress("DEPRECATION")
    fun isInternetAvailable(): Boolean =
        connectivityManager?.let { it.activeNetworkInfo?.isConnected == true } ?: true

    /**
     * True when there is a problem: no network, or the backend cannot be reached.
     */
    suspend fun internetConnectivityIssue(): Boolean = withContext(Dispatchers.IO) {
        // When there is no network, no socket is opened. Otherwise any failure to connect within
        // 5000 ms counts as an issue: lookup, refusal or timeout. use closes the socket.
        !isInternetAvailable() || try {
            Socket().use { it.connect(InetSocketAddress(host, 443), 5000) }
            false
        } catch (e: Exception) {
            true
        }
    }

    fun getErrorMessage(exception: Exception? = null): ErrorResult<Nothing> = when {
        // A timeout is checked first, so it reports 408 whatever the network state.
        exception is SocketTimeoutException -> ErrorResult(408, "The request timed out")
        !isInternetAvailable() -> ErrorResult(NO_CONNECTION, "No internet connection")
        else -> ErrorResult(CONNECTION_ERROR, "Something went wrong")
    }
}
