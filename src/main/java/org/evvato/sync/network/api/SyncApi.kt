package org.evvato.sync.network.api

import okhttp3.ResponseBody

import org.evvato.sync.data.diagnostics.DiagnosticsSnapshot
import org.evvato.sync.network.api.dto.AckGroupMessagesRequest
import org.evvato.sync.network.api.dto.AckMessagesRequest
import org.evvato.sync.network.api.dto.AckMessagesResponse
import org.evvato.sync.network.api.dto.AddGroupMemberRequest
import org.evvato.sync.network.api.dto.CreateGroupRequest
import org.evvato.sync.network.api.dto.CreateGroupResponse
import org.evvato.sync.network.api.dto.DeleteConfirmResponse
import org.evvato.sync.network.api.dto.DonationResponse
import org.evvato.sync.network.api.dto.GenerateInviteResponse
import org.evvato.sync.network.api.dto.GroupAvatarResponse
import org.evvato.sync.network.api.dto.GroupAvatarUpdateResponse
import org.evvato.sync.network.api.dto.GroupInfoResponse
import org.evvato.sync.network.api.dto.GroupPendingMessagesResponse
import org.evvato.sync.network.api.dto.HealthResponse
import org.evvato.sync.network.api.dto.KeyBundleResponse
import org.evvato.sync.network.api.dto.ListGroupsResponse
import org.evvato.sync.network.api.dto.ListInvitesResponse
import org.evvato.sync.network.api.dto.OkResponse
import org.evvato.sync.network.api.dto.PendingMessagesResponse
import org.evvato.sync.network.api.dto.RedeemInviteRequest
import org.evvato.sync.network.api.dto.RedeemInviteResponse
import org.evvato.sync.network.api.dto.RegisterRequest
import org.evvato.sync.network.api.dto.RegisterResponse
import org.evvato.sync.network.api.dto.RelatedContactsResponse
import org.evvato.sync.network.api.dto.ReplenishKeysRequest
import org.evvato.sync.network.api.dto.ReplenishKeysResponse
import org.evvato.sync.network.api.dto.RotateSignedPreKeyRequest
import org.evvato.sync.network.api.dto.SearchUsersResponse
import org.evvato.sync.network.api.dto.TurnCredentialsResponse
import org.evvato.sync.network.api.dto.UpdateGroupNameRequest
import org.evvato.sync.network.api.dto.UploadAvatarRequest
import org.evvato.sync.network.api.dto.UploadBackupRequest
import org.evvato.sync.network.api.dto.UploadGroupAvatarRequest
import org.evvato.sync.network.api.dto.UserProfileResponse
import org.evvato.sync.network.api.dto.VerifyInviteRequest
import org.evvato.sync.network.api.dto.VerifyInviteResponse

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit 接口 — 服务端 HTTP API。
 *
 * 约定:
 * - 返回 [Response]<T> 的端点用于需要读取 HTTP 状态码的场景
 *
 * 按功能分组:
 *   1. 认证 (register, login)
 *   2. 健康 + 捐赠
 *   3. 用户搜索 + 关联联系人
 *   4. 密钥管理 (bundle 查询, 补充, 轮换)
 *   5. 消息 (pending 拉取, 确认)
 *   6. 邀请码 (生成, 验证, 兑换, 列表)
 *   7. 群组 (CRUD, 成员管理)
 *   8. 头像 (用户 + 群组)
 *   9. 备份
 *  10. 配置证明 + 遥测
 *  11. TURN 凭证
 *  12. 账户删除
 */
interface SyncApi {

    // ── 认证 ──────────────────────────────────────────────────────

    /** 注册新用户 */
    @POST("/api/auth/register")
    suspend fun register(@Body request: RegisterRequest): RegisterResponse

    /** 登录 */
    @POST("/api/auth/login")
    suspend fun login(@Body request: RegisterRequest): RegisterResponse

    // ── 健康 + 捐赠 ───────────────────────────────────────────────

    /** 健康检查 */
    @GET("/api/health")
    suspend fun getHealth(): HealthResponse

    /** 获取捐赠地址 */
    @GET("/api/donation/address")
    suspend fun getDonationAddress(): DonationResponse

    // ── 用户搜索 + 关联联系人 ──────────────────────────────────────

    /**
     * 搜索用户。
     * @param query 搜索关键词
     */
    @GET("/api/users/search")
    suspend fun searchUsers(
        @Query("q") query: String,
    ): SearchUsersResponse

    /** 获取关联联系人 */
    @GET("/api/users/related")
    suspend fun getRelatedContacts(): RelatedContactsResponse

    // ── 密钥管理 ──────────────────────────────────────────────────

    /**
     * 获取用户公钥束。
     * @param userId 目标用户的 ID
     */
    @GET("/api/keys/{userId}")
    suspend fun getKeyBundle(@Path("userId") userId: String): KeyBundleResponse

    /** 补充一次性 prekey —— 本地生成后上传。 */
    @POST("/api/keys/replenish")
    suspend fun replenishKeys(@Body request: ReplenishKeysRequest): ReplenishKeysResponse

    /** 轮换 signed prekey —— 本地生成新 key 后上传。 */
    @POST("/api/keys/rotate-signed")
    suspend fun rotateSignedPreKey(@Body request: RotateSignedPreKeyRequest): OkResponse

    // ── 消息 (Pull 模型) ─────────────────────────────────────────

    /**
     * 拉取待接收消息 —— 按 after_id 增量拉取。
     *
     * @param limit 单次最大返回条数 (默认 100)
     * @param afterId 上次最大 ID
     */
    @GET("/api/messages/pending")
    suspend fun getPendingMessages(
        @Query("limit") limit: Int = 100,
        @Query("after_id") afterId: Long = 0,
    ): PendingMessagesResponse

    /** 确认消息 */
    @POST("/api/messages/ack")
    suspend fun ackMessages(@Body request: AckMessagesRequest): AckMessagesResponse

    // ── 邀请码 ────────────────────────────────────────────────────

    /** 生成新邀请码 */
    @POST("/api/invites/generate")
    suspend fun generateInvite(): GenerateInviteResponse

    /** 验证邀请码 */
    @POST("/api/auth/verify-invite")
    suspend fun verifyInvite(@Body request: VerifyInviteRequest): VerifyInviteResponse

    /** 兑换邀请码 */
    @POST("/api/invites/redeem")
    suspend fun redeemInvite(@Body request: RedeemInviteRequest): RedeemInviteResponse

    /** 列出邀请码 */
    @GET("/api/invites/list")
    suspend fun listInvites(): ListInvitesResponse

    // ── 群组 ──────────────────────────────────────────────────────

    /** 创建群组 */
    @POST("/api/groups")
    suspend fun createGroup(@Body request: CreateGroupRequest): CreateGroupResponse

    /** 列出用户所属群组 */
    @GET("/api/groups")
    suspend fun getGroups(): ListGroupsResponse

    /** 获取群组信息 */
    @GET("/api/groups/{groupId}")
    suspend fun getGroupInfo(@Path("groupId") groupId: String): GroupInfoResponse

    /** 修改群组名称 */
    @PATCH("/api/groups/{groupId}")
    suspend fun updateGroupName(
        @Path("groupId") groupId: String,
        @Body request: UpdateGroupNameRequest,
    ): OkResponse

    /** 拉取群组待接收消息 */
    @GET("/api/groups/{groupId}/messages/pending")
    suspend fun getGroupPendingMessages(@Path("groupId") groupId: String): GroupPendingMessagesResponse

    /** 确认群组消息 */
    @POST("/api/groups/{groupId}/messages/ack")
    suspend fun ackGroupMessages(
        @Path("groupId") groupId: String,
        @Body request: AckGroupMessagesRequest,
    ): OkResponse

    /** 添加群组成员 */
    @POST("/api/groups/{groupId}/members")
    suspend fun addGroupMember(
        @Path("groupId") groupId: String,
        @Body request: AddGroupMemberRequest,
    ): OkResponse

    /** 移除群组成员 */
    @DELETE("/api/groups/{groupId}/members/{userId}")
    suspend fun removeGroupMember(
        @Path("groupId") groupId: String,
        @Path("userId") userId: String,
    ): OkResponse

    // ── 头像 ──────────────────────────────────────────────────────

    /** 上传自己头像 */
    @PUT("/api/users/avatar")
    suspend fun uploadAvatar(@Body request: UploadAvatarRequest): OkResponse

    /** 获取他人头像 —— 返回原始响应体 */
    @GET("/api/users/{id}/avatar")
    suspend fun downloadAvatar(@Path("id") id: String): Response<ResponseBody>

    /** 获取用户公开资料 */
    @GET("/api/users/{id}/profile")
    suspend fun getUserProfile(@Path("id") id: String): UserProfileResponse

    /** 上传群组头像 */
    @PUT("/api/groups/{groupId}/avatar")
    suspend fun uploadGroupAvatar(
        @Path("groupId") groupId: String,
        @Body request: UploadGroupAvatarRequest,
    ): GroupAvatarUpdateResponse

    /** 获取群头像 —— 返回 [Response] 以便读取状态码。 */
    @GET("/api/groups/{groupId}/avatar")
    suspend fun fetchGroupAvatar(@Path("groupId") groupId: String): Response<GroupAvatarResponse>

    /** 删除群头像 */
    @DELETE("/api/groups/{groupId}/avatar")
    suspend fun deleteGroupAvatar(@Path("groupId") groupId: String): OkResponse

    // ── 备份 ──────────────────────────────────────────────────────

    /** 上传备份 */
    @PUT("/api/backup")
    suspend fun uploadBackup(@Body request: UploadBackupRequest): OkResponse

    // ── 配置证明 + 遥测 ───────────────────────────────────────────

    /** 配置证明 */
    @POST("/api/diagnostics/config-attest")
    suspend fun configAttest(@Body request: ConfigAttestRequest): ConfigAttestResponse

    /** 发送应用层诊断快照 */
    @POST("/api/diagnostics")
    suspend fun sendDiagnostics(@retrofit2.http.Body snap: DiagnosticsSnapshot): OkResponse

    // ── TURN 凭证 ─────────────────────────────────────────────────

    /** 获取 TURN 凭证 */
    @GET("/api/turn/credentials")
    suspend fun getTurnCredentials(): TurnCredentialsResponse

    // ── 账户删除 ──────────────────────────────────────────────────

    /** 删除账户 —— 需要 X-Delete-Confirm token header（通过请求确认码获取） */
    @DELETE("/api/auth/account")
    suspend fun deleteAccount(@Header("X-Delete-Confirm") token: String): OkResponse

    /** 请求删除确认码 */
    @POST("/api/auth/request-delete-confirm")
    suspend fun requestDeleteConfirm(): DeleteConfirmResponse
}
