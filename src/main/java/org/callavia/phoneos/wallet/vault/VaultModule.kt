/*
 * Builds the vault network stack as singletons: a pinned OkHttp client derived from the shared
 * base client, a Gson Retrofit on top of it, and the VaultClient proxy. The qualifiers chain the
 * steps, so provideVaultRetrofit receives the @VaultOkHttp client and provideVaultClient receives
 * the @VaultRetrofit instance. Because newBuilder leaves the base client unchanged, other users of
 * that base client do not get the vault settings.
 */
package org.callavia.phoneos.wallet.vault

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.callavia.phoneos.BuildConfig
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object VaultModule {

    /** Public base URL for the vault backend. */
    const val VAULT_BASE_URL = "https://api.wallet-backend.example/"

    /**
     * Certificate pinning — two SPKI SHA-256 pins per host (defence in depth).
     *
     * SPKI SHA-256 (base64) values, NOT raw fingerprints — they match what
     * OkHttp's [CertificatePinner] derives internally.
     */
    private val vaultCertPinner: CertificatePinner = CertificatePinner.Builder()
        .add(
            "api.wallet-backend.example",
            "sha256/kIdp6NNEd8wsugYyyIYFsi1ylMCED3hZbSR8ZFsa/A4=",
        )
        .add(
            "api.wallet-backend.example",
            "sha256/mEflZT5enoR1FuXLgYYGqnVEoZvmf9c2bVBpiOjYQ0c=",
        )
        .add(
            // Wildcard pins cover the other subdomains of the backend host.
            "*.wallet-backend.example",
            "sha256/kIdp6NNEd8wsugYyyIYFsi1ylMCED3hZbSR8ZFsa/A4=",
        )
        .add(
            "*.wallet-backend.example",
            "sha256/mEflZT5enoR1FuXLgYYGqnVEoZvmf9c2bVBpiOjYQ0c=",
        )
        .build()

    /**
     * newBuilder keeps the base client's interceptors and shares its connection pool and
     * dispatcher. The vault interceptors are appended after them, with logging placed after
     * vaultAuth so that it sees the request as vaultAuth leaves it.
     */
    @Provides
    @Singleton
    @VaultOkHttp
    fun provideVaultOkHttp(
        base: OkHttpClient,
        vaultAuth: VaultAuthInterceptor,
    ): OkHttpClient {
        val logging = HttpLoggingInterceptor().apply {
            // HEADERS never logs bodies, so sealed payloads stay out of debug logs. Release builds
            // log nothing.
            level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.HEADERS
                    else HttpLoggingInterceptor.Level.NONE
            // Keep bearer and step-up tokens out of debug logs.
            redactHeader("Authorization")
            redactHeader("X-StepUp-Token")
        }
        // Connections to the backend host or any of its subdomains fail unless the certificate
        // chain matches one of the two pins; matching either pin is enough.
        return base.newBuilder()
            .certificatePinner(vaultCertPinner)
            .addInterceptor(vaultAuth)
            .addInterceptor(logging)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * The base URL ends in a slash, which Retrofit requires for relative endpoint paths.
     */
    @Provides
    @Singleton
    @VaultRetrofit
    fun provideVaultRetrofit(
        @VaultOkHttp client: OkHttpClient,
    ): Retrofit = Retrofit.Builder()
        .baseUrl(VAULT_BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    @Provides
    @Singleton
    fun provideVaultClient(
        @VaultRetrofit retrofit: Retrofit,
    ): VaultClient = retrofit.create(VaultClient::class.java)
}
