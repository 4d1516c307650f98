/*
 * Builds AuthManager objects by calling its constructor with a Context, a WalletManager and an
 * OkHttpClient, each drawn from its own provider. get resolves all three and then delegates to
 * newInstance, which other wiring can also call directly with ready values. Nothing is cached, so
 * every get produces a new AuthManager.
 */
package org.callavia.phoneos.exchange.network;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

import org.callavia.phoneos.wallet.WalletManager;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AuthManager_Factory implements Factory<AuthManager> {
  private final Provider<Context> contextProvider;

  private final Provider<WalletManager> walletManagerProvider;

  // AuthManager is given an OkHttpClient instead of building one; the voice client factory in this
  // package, in turn, takes an AuthManager.
  private final Provider<OkHttpClient> baseOkHttpClientProvider;

  private AuthManager_Factory(Provider<Context> contextProvider,
      Provider<WalletManager> walletManagerProvider,
      Provider<OkHttpClient> baseOkHttpClientProvider) {
    this.contextProvider = contextProvider;
    this.walletManagerProvider = walletManagerProvider;
    this.baseOkHttpClientProvider = baseOkHttpClientProvider;
  }

  @Override
  public AuthManager get() {
    // Providers are resolved left to right, so if the Context provider throws, the other two are
    // never asked.
    return newInstance(contextProvider.get(), walletManagerProvider.get(), baseOkHttpClientProvider.get());
  }

  public static AuthManager_Factory create(Provider<Context> contextProvider,
      Provider<WalletManager> walletManagerProvider,
      Provider<OkHttpClient> baseOkHttpClientProvider) {
    return new AuthManager_Factory(contextProvider, walletManagerProvider, baseOkHttpClientProvider);
  }

  public static AuthManager newInstance(Context context, WalletManager walletManager,
      OkHttpClient baseOkHttpClient) {
    // No null check here, unlike the module-based factories, because a constructor call cannot
    // yield null.
    return new AuthManager(context, walletManager, baseOkHttpClient);
  }
}
