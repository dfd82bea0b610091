/*
 * Retrofit suspend endpoints for one drop box: create it, push and fetch messages, read or change
 * its invite policy, and delete it. The box id returned by create addresses every later call, and
 * its delete token goes in a header for destroy and policy updates.
 */
package org.evvato.sync.network.api

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface DropApi {
    /**
     * When since is null, Retrofit leaves the query parameter out of the request.
     */
    @GET("/api/drops/{boxId}")
    suspend fun fetch(
        @Path("boxId") boxId: String,
        @Query("since") since: String? = null,
    ): FetchDropsResponse

    @POST("/api/drops/{boxId}")
    suspend fun push(
        @Path("boxId") boxId: String,
        @Body request: PushDropRequest,
    ): DropOkResponse

    @POST("/api/drops/create")
    suspend fun create(@Body request: CreateDropRequest): CreateDropResponse

    @DELETE("/api/drops/{boxId}")
    suspend fun destroy(
        @Path("boxId") boxId: String,
        @Header("X-Delete-Token") deleteToken: String,
    ): DropOkResponse

    @GET("/api/drops/{boxId}/policy")
    suspend fun getPolicy(@Path("boxId") boxId: String): PolicyResponse

    @PUT("/api/drops/{boxId}/policy")
    suspend fun updatePolicy(
        @Path("boxId") boxId: String,
        @Header("X-Delete-Token") deleteToken: String,
        @Body request: UpdatePolicyRequest,
    ): PolicyResponse
}

/**
 * Known invite policy strings, sent and read as the invitePolicy text field.
 */
const val INVITE_POLICY_CREATOR_ONLY = "creator_only"
const val INVITE_POLICY_ANYONE = "anyone"
