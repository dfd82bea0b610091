package org.evvato.sync.network.api

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.evvato.sync.data.repository.messaging.StandInServerRule
import org.evvato.sync.native_.PhantomCore
import org.evvato.sync.network.api.dto.PreKeyDto
import org.evvato.sync.network.api.dto.RedeemInviteRequest
import org.evvato.sync.network.api.dto.RegisterRequest
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import retrofit2.Retrofit

/** SyncApi's paths and DTOs against the server stand-in, with the Bearer header the app sends. */
class SyncApiTest {
    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
    }

    private fun api(token: String?): SyncApi {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val req = chain.request()
            chain.proceed(if (token == null) req else req.newBuilder().header("Authorization", "Bearer $token").build())
        }.build()
        val json = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true }
        return Retrofit.Builder().baseUrl(PhantomCore.baseUrl).client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build().create(SyncApi::class.java)
    }

    private fun register(code: String, nickname: String) = runBlocking {
        api(null).register(
            RegisterRequest(
                code = code, nickname = nickname, identityKey = "ik-$nickname", signedPreKey = "spk",
                signedPreKeySignature = "sig", signedPreKeyId = 1, preKeys = listOf(PreKeyDto(1, "pk")),
                registrationId = 7,
            )
        )
    }

    @Test
    fun registerThenRedeemAnInviteAndListIt() = runBlocking {
        val alice = register("PH-123456789", "alice")
        val bob = register(api(alice.authToken).generateInvite().code, "bob")
        assertEquals(alice.userId, bob.inviterId)

        val code = api(alice.authToken).generateInvite().code
        val redeemed = api(bob.authToken).redeemInvite(RedeemInviteRequest(code, inboxQueueId = "q-bob"))
        assertEquals(alice.userId, redeemed.contactId)
        assertEquals("alice", redeemed.contactNickname)

        val invites = api(alice.authToken).listInvites().invites
        assertEquals(listOf("used", "used"), invites.map { it.status })
        assertEquals(code, invites.single { it.code == code }.code)
    }
}
