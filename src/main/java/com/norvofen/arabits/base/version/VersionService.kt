/*
 * Declares a Retrofit GET call that puts the version string in the path and returns the update
 * reply as a Deferred.
 */
package com.norvofen.arabits.base.version

import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.Path

interface VersionService {
    @GET("arabits-version/{versionNumber}")
    fun getVersionUpdateAsync(@Path("versionNumber") versionNumber: String): Deferred<VersionResponse>
}
