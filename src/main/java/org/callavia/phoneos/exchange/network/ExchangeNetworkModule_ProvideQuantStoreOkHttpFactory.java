/*
 * Builds an OkHttpClient for QuantStore traffic from a base client, a QuantStoreTokenInterceptor
 * and a HostSwitchInterceptor, all passed to
 * ExchangeNetworkModule.INSTANCE.provideQuantStoreOkHttp. It mirrors the main client factory but
 * takes a QuantStoreTokenInterceptor where that one takes an AuthInterceptor. get resolves the
 * three providers in field order and then calls the module.
 */
package org.callavia.phoneos.exchange.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

import org.callavia.phoneos.exchange.quant.network.QuantStoreTokenInterceptor;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ExchangeNetworkModule_ProvideQuantStoreOkHttpFactory implements Factory<OkHttpClient> {
  // The same base type the other client factories in this package start from.
  private final Provider<OkHttpClient> baseProvider;

  // The one input that sets this client apart from the main client factory; it is imported from
  // the quant network package.
  private final Provider<QuantStoreTokenInterceptor> quantStoreTokenInterceptorProvider;

  // Shared type with the main client factory, so both clients take a HostSwitchInterceptor.
  private final Provider<HostSwitchInterceptor> hostSwitchInterceptorProvider;

  private ExchangeNetworkModule_ProvideQuantStoreOkHttpFactory(Provider<OkHttpClient> baseProvider,
      Provider<QuantStoreTokenInterceptor> quantStoreTokenInterceptorProvider,
      Provider<HostSwitchInterceptor> hostSwitchInterceptorProvider) {
    this.baseProvider = baseProvider;
    this.quantStoreTokenInterceptorProvider = quantStoreTokenInterceptorProvider;
    this.hostSwitchInterceptorProvider = hostSwitchInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // Arguments must stay in the module's parameter order: base, token interceptor, host switch.
    return provideQuantStoreOkHttp(baseProvider.get(), quantStoreTokenInterceptorProvider.get(), hostSwitchInterceptorProvider.get());
  }

  public static ExchangeNetworkModule_ProvideQuantStoreOkHttpFactory create(
      Provider<OkHttpClient> baseProvider,
      Provider<QuantStoreTokenInterceptor> quantStoreTokenInterceptorProvider,
      Provider<HostSwitchInterceptor> hostSwitchInterceptorProvider) {
    return new ExchangeNetworkModule_ProvideQuantStoreOkHttpFactory(baseProvider, quantStoreTokenInterceptorProvider, hostSwitchInterceptorProvider);
  }

  public static OkHttpClient provideQuantStoreOkHttp(OkHttpClient base,
      QuantStoreTokenInterceptor quantStoreTokenInterceptor,
      HostSwitchInterceptor hostSwitchInterceptor) {
    // A null from the module throws NullPointerException rather than being returned.
    return Preconditions.checkNotNullFromProvides(ExchangeNetworkModule.INSTANCE.provideQuantStoreOkHttp(base, quantStoreTokenInterceptor, hostSwitchInterceptor));
  }
}
