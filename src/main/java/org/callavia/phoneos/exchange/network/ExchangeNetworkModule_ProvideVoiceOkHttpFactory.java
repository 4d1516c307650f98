/*
 * Builds an OkHttpClient for voice traffic by passing a base client and an AuthManager to
 * ExchangeNetworkModule.INSTANCE.provideVoiceOkHttp. Unlike the main client factory, it receives
 * the AuthManager itself rather than an interceptor.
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
public final class ExchangeNetworkModule_ProvideVoiceOkHttpFactory implements Factory<OkHttpClient> {
  private final Provider<OkHttpClient> baseProvider;

  // AuthManager_Factory in this package constructs this type, and it takes an OkHttpClient of its
  // own.
  private final Provider<AuthManager> authManagerProvider;

  private ExchangeNetworkModule_ProvideVoiceOkHttpFactory(Provider<OkHttpClient> baseProvider,
      Provider<AuthManager> authManagerProvider) {
    this.baseProvider = baseProvider;
    this.authManagerProvider = authManagerProvider;
  }

  @Override
  public OkHttpClient get() {
    // Base first, then AuthManager; a failure in the base provider means the AuthManager provider
    // is not asked.
    return provideVoiceOkHttp(baseProvider.get(), authManagerProvider.get());
  }

  public static ExchangeNetworkModule_ProvideVoiceOkHttpFactory create(
      Provider<OkHttpClient> baseProvider, Provider<AuthManager> authManagerProvider) {
    return new ExchangeNetworkModule_ProvideVoiceOkHttpFactory(baseProvider, authManagerProvider);
  }

  public static OkHttpClient provideVoiceOkHttp(OkHttpClient base, AuthManager authManager) {
    // A null from the module surfaces here as NullPointerException.
    return Preconditions.checkNotNullFromProvides(ExchangeNetworkModule.INSTANCE.provideVoiceOkHttp(base, authManager));
  }
}
