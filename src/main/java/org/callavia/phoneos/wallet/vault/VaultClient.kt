/*
 * Declares the vault backend endpoints as suspend Retrofit calls that return the raw Response, so
 * VaultRepository and VaultPublicKeyCache read status codes and error bodies themselves. Paths
 * have no leading slash, so they resolve beneath the base URL's path. Restore and delete send a
 * step-up token as a header. The passkey and wallet sign-in calls return the tokens that the
 * repository stores.
 */
package org.callavia.phoneos.wallet.vault

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Retrofit surface for the vault backend API. Endpoints are
 * relative to the Retrofit baseUrl ([VaultModule.VAULT_BASE_URL]).
 */
interface VaultClient {

    // ── Public key ────────────────────────────────────────────────────
    @GET("api/v1/wallet/vault/public-key")
    suspend fun getPublicKey(): Response<PublicKeyResponse>

    // ── Backup ────────────────────────────────────────────────────────
    @POST("api/v1/wallet/vault/backup")
    suspend fun backup(@Body body: BackupRequest): Response<BackupResponse>

    /**
     * VaultRepository turns a 403 here into StepUpRequired, and a 400 whose body mentions no
     * backup found into NoBackup.
     */
    @POST("api/v1/wallet/vault/restore")
    suspend fun restore(
        @Header("X-StepUp-Token") stepUpToken: String,
        @Body body: RestoreRequest,
    ): Response<RestoreResponse>

    /**
     * A null secretType makes Retrofit drop the query parameter, so the call asks about a backup
     * of any secret type.
     */
    @GET("api/v1/wallet/vault/exists")
    suspend fun exists(
        @Query("secretType") secretType: String? = null,
    ): Response<ExistsResponse>

    @DELETE("api/v1/wallet/vault")
    suspend fun delete(
        @Header("X-StepUp-Token") stepUpToken: String,
        @Query("secretType") secretType: String,
    ): Response<DeleteResponse>

    // ── Wallet-only sign-in ──────────────────────────────────────────
    @POST("api/v1/wallet/auth/wallet-signin")
    suspend fun walletSignIn(@Body body: WalletSignInRequest): Response<WalletSignInResponse>

    // ── Passkey ceremony ──────────────────────────────────────────────

    @POST("api/v1/wallet/passkey/register/begin")
    suspend fun passkeyRegisterBegin(
        @Body body: PasskeyRegisterBeginRequest,
    ): Response<PasskeyRegisterBeginResponse>

    @POST("api/v1/wallet/passkey/register/complete")
    suspend fun passkeyRegisterComplete(
        @Body body: PasskeyRegisterCompleteRequest,
    ): Response<PasskeyRegisterCompleteResponse>

    /**
     * The token and step-up token in this response are stored by
     * VaultRepository.acceptAuthCompleteResponse.
     */
    @POST("api/v1/wallet/passkey/auth/complete")
    suspend fun passkeyAuthComplete(
        @Body body: PasskeyAuthCompleteRequest,
    ): Response<PasskeyAuthCompleteResponse>
}
