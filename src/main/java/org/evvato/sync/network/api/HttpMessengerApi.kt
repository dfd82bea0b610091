package org.evvato.sync.network.api

import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * HTTP messaging transport (send, long-poll, ack; call signals; oversize bodies). Shares the
 * SyncApi Retrofit instance, so requests carry the same auth header.
 */
interface HttpMessengerApi {
    @POST("/api/http/messages")
    suspend fun sendMessage(@Body request: SendMessageRequest): MessageAck

    @GET("/api/http/messages/poll")
    suspend fun pollMessages(
        @Query("cursor") cursor: String,
        @Query("timeout") timeoutSeconds: Int,
    ): PollMessagesResponse

    @POST("/api/http/messages/ack")
    suspend fun ackMessages(@Body request: AckMessageIdsRequest): AckMessagesResult

    @POST("/api/http/signals")
    suspend fun sendCallSignal(@Body request: SendCallSignalRequest): SignalOkResponse

    @GET("/api/http/signals/poll")
    suspend fun pollCallSignals(
        @Query("cursor") cursor: String,
        @Query("timeout") timeoutSeconds: Int,
    ): PollCallSignalsResponse

    @GET("/api/http/messages/{id}/body")
    suspend fun fetchMessageBody(@Path("id") id: String): ResponseBody
}
