/*
 * Assembles the main OkHttpClient from three provided parts: a base client, an AuthInterceptor and
 * a HostSwitchInterceptor. All three go to ExchangeNetworkModule.INSTANCE.provideOkHttpClient. get
 * resolves the providers left to right before the module call, and the static method lets a caller
 * pass ready objects instead.
 */
package org.callavia.phoneos.exchange.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ExchangeNetworkModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<OkHttpClient> baseProvider;

  // The QuantStore client factory in this package takes the same base and host-switch inputs but
  // replaces this auth interceptor with a QuantStoreTokenInterceptor.
  private final Provider<AuthInterceptor> authInterceptorProvider;

  // HostSwitchInterceptor_Factory in this package builds this type from a HostSwitchManager.
  private final Provider<HostSwitchInterceptor> hostSwitchInterceptorProvider;

  private ExchangeNetworkModule_ProvideOkHttpClientFactory(Provider<OkHttpClient> baseProvider,
      Provider<AuthInterceptor> authInterceptorProvider,
      Provider<HostSwitchInterceptor> hostSwitchInterceptorProvider) {
    this.baseProvider = baseProvider;
    this.authInterceptorProvider = authInterceptorProvider;
    this.hostSwitchInterceptorProvider = hostSwitchInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // Each provider is asked once per get, so a fresh base and interceptor pair is fetched on
    // every call unless those providers cache.
    return provideOkHttpClient(baseProvider.get(), authInterceptorProvider.get(), hostSwitchInterceptorProvider.get());
  }

  public static ExchangeNetworkModule_ProvideOkHttpClientFactory create(
      Provider<OkHttpClient> baseProvider, Provider<AuthInterceptor> authInterceptorProvider,
      Provider<HostSwitchInterceptor> hostSwitchInterceptorProvider) {
    return new ExchangeNetworkModule_ProvideOkHttpClientFactory(baseProvider, authInterceptorProvider, hostSwitchInterceptorProvider);
  }

  public static OkHttpClient provideOkHttpClient(OkHttpClient base, AuthInterceptor authInterceptor,
      HostSwitchInterceptor hostSwitchInterceptor) {
    // A null client from the module is turned into a NullPointerException here instead of failing
    // later in a request.
    return Preconditions.checkNotNullFromProvides(ExchangeNetworkModule.INSTANCE.provideOkHttpClient(base, authInterceptor, hostSwitchInterceptor));
  }
}
