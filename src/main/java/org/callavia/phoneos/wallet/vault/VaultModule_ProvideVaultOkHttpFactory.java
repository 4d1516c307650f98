/*
 * Dagger factory for the vault OkHttpClient. get() takes a base client and a VaultAuthInterceptor
 * from their providers and passes both to VaultModule.provideVaultOkHttp, whose result must be
 * non-null. Both providers are called again on every get().
 */
package org.callavia.phoneos.wallet.vault;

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
public final class VaultModule_ProvideVaultOkHttpFactory implements Factory<OkHttpClient> {
  private final Provider<OkHttpClient> baseProvider;
  private final Provider<VaultAuthInterceptor> vaultAuthProvider;

  private VaultModule_ProvideVaultOkHttpFactory(Provider<OkHttpClient> baseProvider, Provider<VaultAuthInterceptor> vaultAuthProvider) {
    this.baseProvider = baseProvider;
    this.vaultAuthProvider = vaultAuthProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideVaultOkHttp(baseProvider.get(), vaultAuthProvider.get());
  }

  public static VaultModule_ProvideVaultOkHttpFactory create(Provider<OkHttpClient> baseProvider, Provider<VaultAuthInterceptor> vaultAuthProvider) {
    return new VaultModule_ProvideVaultOkHttpFactory(baseProvider, vaultAuthProvider);
  }

  // Usable without providers when the base client and interceptor are already at hand; a null from
  // the module throws.
  public static OkHttpClient provideVaultOkHttp(OkHttpClient base, VaultAuthInterceptor vaultAuth) {
    return Preconditions.checkNotNullFromProvides(VaultModule.INSTANCE.provideVaultOkHttp(base, vaultAuth));
  }
}
