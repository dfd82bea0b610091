package org.evvato.sync.network.api

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Watches for 401 responses on requests that carried an
 * `Authorization: Bearer ...` header. Such responses are only logged; no local
 * state is wiped and the response is passed on unchanged. Requests to the
 * paths in [EXCLUDED_PATHS] are not logged.
 */
@Singleton
class InvalidTokenInterceptor @Inject constructor(
    @ApplicationContext private val context: Context
) : Interceptor {

    /**
     * Proceeds with the request and returns the response untouched; the calling
     * code is responsible for handling HTTP errors.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The request always proceeds first; every branch below returns this same response, so the
        // checks only decide whether to log.
        val response = chain.proceed(request)

        if (response.code != 401) return response

        // Only Bearer-authenticated requests count; a 401 without that header is expected and
        // passed on silently.
        val hasAuth = request.header("Authorization")?.startsWith("Bearer ") == true
        if (!hasAuth) return response

        val path = request.url.encodedPath
        // Prefix match, so subpaths of an excluded path are skipped as well.
        if (EXCLUDED_PATHS.any { path.startsWith(it) }) return response

        Log.w(TAG, "401 on authenticated request: $path (no wipe — see class doc)")
        return response
    }

    companion object {
        private const val TAG = "InvalidTokenInterceptor"
        private val EXCLUDED_PATHS = setOf(
            "/api/auth/register",
            "/api/auth/verify-invite",
            "/api/auth/login",
            "/api/auth/account",
            "/api/health",
            "/api/donation/address"
        )
    }
}
