/*
 * Provides the app-wide network stack. One base OkHttpClient holds DNS, retry and timeouts, and
 * every other client copies it with newBuilder(), adding interceptors or changing timeouts. The
 * exchange client backs the main Retrofit, which four API interfaces are created from. The quant
 * store has its own client and Retrofit under separate qualifiers. Every binding is a singleton,
 * so each is built once per component.
 */
package org.callavia.phoneos.exchange.network

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Named
import javax.inject.Singleton
import okhttp3.OkHttpClient
import org.callavia.phoneos.dapp.DAppApi
import org.callavia.phoneos.exchange.proai.ProAIChatApi
import org.callavia.phoneos.exchange.quant.network.QuantStoreApi
import org.callavia.phoneos.exchange.quant.network.QuantStoreTokenInterceptor
import org.callavia.phoneos.exchange.quant.network.QuantTokenApi
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object ExchangeNetworkModule {

    /** ProZuul gateway; every ProZuulApi path hangs off it. */
    const val BASE_URL = "https://exchange.example/prozuul/"

    /** Quant store, served under the same gateway. */
    const val QUANT_STORE_BASE_URL = "https://exchange.example/prozuul/aiChat/quant/"

    /** Base client: tiered DNS, retries of idempotent calls, plain timeouts. */
    @Provides
    @Singleton
    fun provideBaseOkHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .dns(ProbeDns())
        .addInterceptor(RetryInterceptor())
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Exchange client: auth headers and encryption, then the active host. */
    @Provides
    @Singleton
    @Named("exchange")
    fun provideOkHttpClient(
        base: OkHttpClient,
        authInterceptor: AuthInterceptor,
        hostSwitchInterceptor: HostSwitchInterceptor,
    ): OkHttpClient = base.newBuilder()
        .addInterceptor(authInterceptor)
        .addInterceptor(hostSwitchInterceptor)
        .build()

    /**
     * Relative API paths resolve under BASE_URL, e.g. "a/b" becomes .../prozuul/a/b, while a path
     * starting with "/" drops the prozuul segment. HostSwitchInterceptor then moves the exchange
     * host to the active origin.
     */
    @Provides
    @Singleton
    fun provideRetrofit(@Named("exchange") client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /**
     * ProZuulApi, ProAIChatApi, DAppApi and QuantTokenApi all share this Retrofit, and so share
     * its auth interceptor and base URL.
     */
    @Provides
    @Singleton
    fun provideProZuulApi(retrofit: Retrofit): ProZuulApi = retrofit.create(ProZuulApi::class.java)

    @Provides
    @Singleton
    fun provideProAIChatApi(retrofit: Retrofit): ProAIChatApi = retrofit.create(ProAIChatApi::class.java)

    @Provides
    @Singleton
    fun provideDAppApi(retrofit: Retrofit): DAppApi = retrofit.create(DAppApi::class.java)

    @Provides
    @Singleton
    fun provideQuantTokenApi(retrofit: Retrofit): QuantTokenApi = retrofit.create(QuantTokenApi::class.java)

    /** Quant store client: token headers instead of the exchange auth headers. */
    @Provides
    @Singleton
    @QuantStoreOkHttp
    fun provideQuantStoreOkHttp(
        base: OkHttpClient,
        quantStoreTokenInterceptor: QuantStoreTokenInterceptor,
        hostSwitchInterceptor: HostSwitchInterceptor,
    ): OkHttpClient = base.newBuilder()
        .addInterceptor(quantStoreTokenInterceptor)
        .addInterceptor(hostSwitchInterceptor)
        .build()

    /**
     * The qualifier keeps this Retrofit apart from the unqualified exchange one. Paths resolve
     * under aiChat/quant/ because the base URL ends in a slash.
     */
    @Provides
    @Singleton
    @QuantStoreRetrofit
    fun provideQuantStoreRetrofit(@QuantStoreOkHttp client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(QUANT_STORE_BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /**
     * The qualifier on the parameter selects the quant Retrofit. Without it, QuantStoreApi would
     * bind to the exchange Retrofit and its base URL.
     */
    @Provides
    @Singleton
    fun provideQuantStoreApi(@QuantStoreRetrofit retrofit: Retrofit): QuantStoreApi =
        retrofit.create(QuantStoreApi::class.java)

    /** Voice client (STT/TTS): session headers, longer reads for audio. */
    @Provides
    @Singleton
    @ProAIVoiceOkHttp
    fun provideVoiceOkHttp(base: OkHttpClient, authManager: AuthManager): OkHttpClient = base.newBuilder()
        .addInterceptor { chain ->
            val builder = chain.request().newBuilder()
            // AuthManager is read on every request, so new tokens apply to the next call without
            // rebuilding the client. A header is set only for a non-null token, and header()
            // replaces any existing value.
            authManager.getAccessToken()?.let { builder.header("accessToken", it) }
            authManager.getRefreshToken()?.let { builder.header("refreshToken", it) }
            // An id of zero or less sends neither uid header. A positive id, e.g. 42, goes out as
            // "42" under both names.
            val uid = authManager.getUserId()
            if (uid > 0) {
                builder.header("uid", uid.toString())
                builder.header("loginuserinfoid", uid.toString())
            }
            // This client adds no HostSwitchInterceptor, so requests keep the host their URL
            // names.
            chain.proceed(builder.build())
        }
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Market streams: no read timeout on a long-lived socket. */
    @Provides
    @Singleton
    @WebSocketOkHttp
    fun provideWebSocketClient(base: OkHttpClient): OkHttpClient = base.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /**
     * DNS and retry come from the base client. Connect time rises from 15 s to 30 s, and read and
     * write rise from 30 s to 120 s.
     */
    @Provides
    @Singleton
    @Named("longTimeout")
    fun provideLongTimeoutClient(base: OkHttpClient): OkHttpClient = base.newBuilder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()
}
