package org.evvato.sync.network.api

import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Interceptor
import okhttp3.Response
import org.evvato.sync.data.repository.AuthRepository

/**
 * Adds `Authorization: Bearer <token>` to every request while a token is stored; requests go out
 * unchanged before registration.
 */
@Singleton
class AuthInterceptor @Inject constructor(
    private val authRepository: AuthRepository,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = authRepository.authToken ?: return chain.proceed(chain.request())
        return chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
    }
}
